// Stand-in for the Bitbucket API type com.atlassian.bitbucket.auth.HttpAuthenticationHandler: only the members the plugin calls.
package com.atlassian.bitbucket.auth;

import com.atlassian.bitbucket.user.ApplicationUser;

public interface HttpAuthenticationHandler {
    ApplicationUser authenticate(HttpAuthenticationContext context);

    AuthenticationResult performAuthentication(HttpAuthenticationContext context);

    void validateAuthentication(HttpAuthenticationContext context);
}
