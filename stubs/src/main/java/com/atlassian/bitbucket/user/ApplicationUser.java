// Stand-in for the Bitbucket API type com.atlassian.bitbucket.user.ApplicationUser: only the members the plugin calls.
package com.atlassian.bitbucket.user;

public interface ApplicationUser {
    int getId();

    String getName();

    String getSlug();
}
