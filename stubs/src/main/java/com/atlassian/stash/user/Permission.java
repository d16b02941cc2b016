// Stand-in for the Stash API type com.atlassian.stash.user.Permission: only the members the plugin calls.
package com.atlassian.stash.user;

public enum Permission {
    LICENSED_USER,
    PROJECT_ADMIN
}
