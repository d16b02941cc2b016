// Stand-in Bitbucket: permissions over the host data. The licensed groups hold the licensed-user
// permission (no user holds it directly); site admins and a project's Administrators administer it.
package host.bitbucket;

import com.atlassian.bitbucket.AuthorisationException;
import com.atlassian.bitbucket.permission.Permission;
import com.atlassian.bitbucket.permission.PermissionService;
import com.atlassian.bitbucket.permission.PermissionValidationService;
import com.atlassian.bitbucket.project.Project;
import com.atlassian.bitbucket.user.ApplicationUser;
import com.atlassian.bitbucket.util.Page;
import com.atlassian.bitbucket.util.PageRequest;
import host.HostData;
import host.web.RequestContext;

import java.util.List;

public class PermissionServiceImpl implements PermissionService, PermissionValidationService {
    private final HostData data;

    public PermissionServiceImpl(HostData data) {
        this.data = data;
    }

    @Override
    public Page<ApplicationUser> getGrantedUsers(Permission permission, PageRequest pageRequest) {
        return UserServiceImpl.page(List.of(), pageRequest);
    }

    @Override
    public Page<String> getGrantedGroups(Permission permission, PageRequest pageRequest) {
        return UserServiceImpl.page(permission == Permission.LICENSED_USER ? data.licensedGroups : List.of(), pageRequest);
    }

    @Override
    public void validateForProject(Project project, Permission permission) {
        HostData.Project known = data.project(project.getKey());
        String user = RequestContext.user();
        // Only PROJECT_ADMIN can pass, and any other permission throws even for a site admin;
        // Bitbucket checks whichever permission is asked.
        if (known == null || permission != Permission.PROJECT_ADMIN || !data.canAdminister(user, known)) {
            throw new AuthorisationException("You are not permitted to administer the project " + project.getKey());
        }
    }
}
