// Stand-in Jira: the group manager over the host data's groups (no nested groups).
package host.jira;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.ApplicationUser;
import host.HostData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Objects;
import java.util.stream.Collectors;

public class GroupManagerImpl implements GroupManager {
    private final HostData data;

    public GroupManagerImpl(HostData data) {
        this.data = data;
    }

    @Override
    public Group getGroup(String groupName) {
        String name = data.groupName(groupName);
        return name == null ? null : new JiraGroup(name);
    }

    @Override
    public Collection<String> getUserNamesInGroup(String groupName) {
        String name = data.groupName(groupName);
        return name == null ? new ArrayList<>() : new ArrayList<>(data.groups.get(name));
    }

    @Override
    public Collection<ApplicationUser> getDirectUsersInGroup(Group group) {
        return getUserNamesInGroup(group.getName()).stream()
                .map(n -> JiraUser.of(data.user(n))).filter(Objects::nonNull).collect(Collectors.toList());
    }
}
