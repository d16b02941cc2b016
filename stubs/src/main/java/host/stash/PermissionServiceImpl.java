// Stand-in Stash: global permission grants from the host data file; the licensed groups hold the
// licence, and no user holds it on his own.
package host.stash;

import com.atlassian.stash.user.Permission;
import com.atlassian.stash.user.PermissionService;
import com.atlassian.stash.user.StashUser;
import com.atlassian.stash.util.Page;
import com.atlassian.stash.util.PageRequest;
import host.HostData;

import java.util.List;

public class PermissionServiceImpl implements PermissionService {
    private final HostData data;

    public PermissionServiceImpl(HostData data) {
        this.data = data;
    }

    @Override
    public Page<StashUser> getGrantedUsers(Permission permission, PageRequest pageRequest) {
        return StashPage.of(List.of(), pageRequest);
    }

    @Override
    public Page<String> getGrantedGroups(Permission permission, PageRequest pageRequest) {
        return StashPage.of(permission == Permission.LICENSED_USER ? data.licensedGroups : List.of(), pageRequest);
    }
}
