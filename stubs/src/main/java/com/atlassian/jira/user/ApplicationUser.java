// Stand-in for the Jira API: a user.
package com.atlassian.jira.user;

public interface ApplicationUser {
    String getKey();

    String getName();

    String getUsername();

    String getEmailAddress();

    String getDisplayName();
}
