// Stand-in Jira: application roles; the licensed groups are those the host data names.
package host.jira;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.application.ApplicationRoleManager;
import com.atlassian.jira.security.groups.GroupManager;
import host.HostData;

import java.util.LinkedHashSet;
import java.util.Set;

public class ApplicationRoleManagerImpl implements ApplicationRoleManager {
    private final HostData data;
    private final GroupManager groupManager;

    public ApplicationRoleManagerImpl(HostData data, GroupManager groupManager) {
        this.data = data;
        this.groupManager = groupManager;
    }

    @Override
    public Set<Group> getGroupsForLicensedRoles() {
        Set<Group> groups = new LinkedHashSet<>();
        for (String name : data.licensedGroups) {
            Group group = groupManager.getGroup(name);
            if (group != null) {
                groups.add(group);
            }
        }
        return groups;
    }
}
