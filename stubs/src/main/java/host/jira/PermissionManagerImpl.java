// Stand-in Jira: project permissions (browse, administer) decided by the host data.
package host.jira;

import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.plugin.ProjectPermissionKey;
import com.atlassian.jira.user.ApplicationUser;
import host.HostData;

import java.util.Collection;
import java.util.stream.Collectors;

public class PermissionManagerImpl implements PermissionManager {
    private final HostData data;
    private final ProjectManager projectManager;

    public PermissionManagerImpl(HostData data, ProjectManager projectManager) {
        this.data = data;
        this.projectManager = projectManager;
    }

    @Override
    public boolean hasPermission(ProjectPermissionKey permission, Project project, ApplicationUser user) {
        HostData.Project p = project == null ? null : data.project(project.getKey());
        if (p == null) {
            return false;
        }
        String userName = user == null ? null : user.getName();
        if (ProjectPermissions.BROWSE_PROJECTS.equals(permission)) {
            return data.canBrowse(userName, p);
        }
        if (ProjectPermissions.ADMINISTER_PROJECTS.equals(permission)) {
            return data.canAdminister(userName, p);
        }
        // Every permission other than browse and administer is refused here, whereas Jira
        // evaluates any project permission through the project's permission scheme.
        return false;
    }

    @Override
    public Collection<Project> getProjects(ProjectPermissionKey permission, ApplicationUser user) {
        return projectManager.getProjectObjects().stream().filter(p -> hasPermission(permission, p, user))
                .collect(Collectors.toList());
    }
}
