// Stand-in for the Stash API type com.atlassian.stash.user.StashAuthenticationContext: only the members the plugin calls.
package com.atlassian.stash.user;

public interface StashAuthenticationContext {
    boolean isAuthenticated();
}
