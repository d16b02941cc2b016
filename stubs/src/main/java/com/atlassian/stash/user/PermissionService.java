// Stand-in for the Stash API type com.atlassian.stash.user.PermissionService: only the members the plugin calls.
package com.atlassian.stash.user;

import com.atlassian.stash.util.Page;
import com.atlassian.stash.util.PageRequest;

public interface PermissionService {
    Page<? extends StashUser> getGrantedUsers(Permission permission, PageRequest pageRequest);

    Page<String> getGrantedGroups(Permission permission, PageRequest pageRequest);
}
