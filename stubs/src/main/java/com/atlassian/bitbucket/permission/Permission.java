// Stand-in for the Bitbucket API type com.atlassian.bitbucket.permission.Permission: only the members the plugin calls.
package com.atlassian.bitbucket.permission;

public enum Permission {
    LICENSED_USER,
    PROJECT_ADMIN
}
