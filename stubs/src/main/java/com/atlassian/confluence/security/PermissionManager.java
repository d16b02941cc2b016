// Stand-in for the Confluence API type com.atlassian.confluence.security.PermissionManager: only the members the plugin calls.
package com.atlassian.confluence.security;

import com.atlassian.user.User;

public interface PermissionManager {
    boolean hasPermission(User user, Permission permission, Object target);
}
