// Stand-in Stash: permissions from the host data file. The licensed groups hold the licence (no user
// holds it on his own); site admins and the project's Administrators administer a project.
package host.stash;

import com.atlassian.stash.exception.AuthorisationException;
import com.atlassian.stash.project.Project;
import com.atlassian.stash.user.Permission;
import com.atlassian.stash.user.PermissionService;
import com.atlassian.stash.user.PermissionValidationService;
import com.atlassian.stash.user.StashUser;
import com.atlassian.stash.util.Page;
import com.atlassian.stash.util.PageRequest;
import host.HostData;
import host.web.RequestContext;

import java.util.List;

public class PermissionServiceImpl implements PermissionService, PermissionValidationService {
    private final HostData data;

    public PermissionServiceImpl(HostData data) {
        this.data = data;
    }

    @Override
    public Page<StashUser> getGrantedUsers(Permission permission, PageRequest pageRequest) {
        // Always empty, unlike Stash, which lists the users granted the permission directly.
        return UserServiceImpl.page(List.of(), pageRequest);
    }

    @Override
    public Page<String> getGrantedGroups(Permission permission, PageRequest pageRequest) {
        return UserServiceImpl.page(permission == Permission.LICENSED_USER ? data.licensedGroups : List.of(), pageRequest);
    }

    @Override
    public void validateForProject(Project project, Permission permission) {
        // The requested permission is not checked; only project administration counts here, unlike
        // Stash.
        if (!data.canAdminister(RequestContext.user(), ((StashProject) project).project)) {
            throw new AuthorisationException("You need " + permission + " on the project " + project.getKey());
        }
    }
}
