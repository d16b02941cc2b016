// Stand-in Jira: the group picker search (group names starting with the query, ignoring case).
package host.jira;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.bc.group.search.GroupPickerSearchService;
import host.HostData;

import java.util.List;
import java.util.stream.Collectors;

public class GroupPickerSearchServiceImpl implements GroupPickerSearchService {
    private final HostData data;

    public GroupPickerSearchServiceImpl(HostData data) {
        this.data = data;
    }

    @Override
    public List<Group> findGroups(String query) {
        String prefix = query == null ? "" : query.toLowerCase();
        return data.groups.keySet().stream().filter(n -> n.toLowerCase().startsWith(prefix)).sorted(String.CASE_INSENSITIVE_ORDER)
                .map(JiraGroup::new).collect(Collectors.toList());
    }
}
