// Stand-in Jira: project roles and their holders per project, from the host data.
package host.jira;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.user.ApplicationUser;
import host.HostData;

import java.util.Collection;
import java.util.stream.Collectors;

public class ProjectRoleManagerImpl implements ProjectRoleManager {
    private final HostData data;

    public ProjectRoleManagerImpl(HostData data) {
        this.data = data;
    }

    @Override
    public Collection<ProjectRole> getProjectRoles() {
        return data.projectRoles.stream().map(ProjectRoleManagerImpl::role).collect(Collectors.toList());
    }

    @Override
    public ProjectRole getProjectRole(String name) {
        return data.projectRoles.contains(name) ? role(name) : null;
    }

    @Override
    public boolean isUserInProjectRole(ApplicationUser user, ProjectRole projectRole, Project project) {
        if (user == null || projectRole == null || project == null) {
            return false;
        }
        return data.isInRole(user.getName(), projectRole.getName(), data.project(project.getKey()));
    }

    private static ProjectRole role(String name) {
        // The role carries only its name in this stub; Jira's project roles also have an id and a
        // description.
        return () -> name;
    }
}
