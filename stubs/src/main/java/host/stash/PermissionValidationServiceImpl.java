// Stand-in Stash: checks the current user's project permission; site admins and the project's
// Administrators administer it.
package host.stash;

import com.atlassian.stash.exception.AuthorisationException;
import com.atlassian.stash.project.Project;
import com.atlassian.stash.user.Permission;
import com.atlassian.stash.user.PermissionValidationService;
import host.HostData;
import host.web.RequestContext;

public class PermissionValidationServiceImpl implements PermissionValidationService {
    private final HostData data;

    public PermissionValidationServiceImpl(HostData data) {
        this.data = data;
    }

    @Override
    public void validateForProject(Project project, Permission permission) {
        if (!data.canAdminister(RequestContext.user(), ((StashProject) project).project)) {
            throw new AuthorisationException("You need " + permission + " on the project " + project.getKey());
        }
    }
}
