// Stand-in for the Bitbucket API type com.atlassian.bitbucket.auth.HttpLogoutHandler: only the members the plugin calls.
package com.atlassian.bitbucket.auth;

import com.atlassian.bitbucket.user.ApplicationUser;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface HttpLogoutHandler {
    void logout(ApplicationUser user, HttpServletRequest request, HttpServletResponse response);
}
