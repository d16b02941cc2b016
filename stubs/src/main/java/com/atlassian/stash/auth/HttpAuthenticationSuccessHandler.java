// Stand-in for the Stash API type com.atlassian.stash.auth.HttpAuthenticationSuccessHandler: only the members the plugin calls.
package com.atlassian.stash.auth;

public interface HttpAuthenticationSuccessHandler {
    boolean onAuthenticationSuccess(HttpAuthenticationSuccessContext context);
}
