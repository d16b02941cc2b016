// Stand-in for the Stash API type com.atlassian.stash.auth.HttpAuthenticationSuccessContext: only the members the plugin calls.
package com.atlassian.stash.auth;

import com.atlassian.stash.user.StashUser;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface HttpAuthenticationSuccessContext {
    StashUser getUser();

    HttpServletRequest getRequest();

    HttpServletResponse getResponse();
}
