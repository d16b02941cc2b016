// Stand-in for the Bitbucket API type com.atlassian.bitbucket.permission.PermissionService: only the members the plugin calls.
package com.atlassian.bitbucket.permission;

import com.atlassian.bitbucket.user.ApplicationUser;
import com.atlassian.bitbucket.util.Page;
import com.atlassian.bitbucket.util.PageRequest;

public interface PermissionService {
    Page<ApplicationUser> getGrantedUsers(Permission permission, PageRequest pageRequest);

    Page<String> getGrantedGroups(Permission permission, PageRequest pageRequest);
}
