// Stand-in for the Stash API type com.atlassian.stash.user.StashUser: only the members the plugin calls.
package com.atlassian.stash.user;

public interface StashUser {
    String getName();
}
