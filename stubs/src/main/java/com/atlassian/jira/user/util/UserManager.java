// Stand-in for the Jira API: the user manager.
package com.atlassian.jira.user.util;

import com.atlassian.jira.user.ApplicationUser;

public interface UserManager {
    ApplicationUser getUserByName(String userName);

    ApplicationUser getUserByKey(String userKey);
}
