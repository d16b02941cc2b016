// Stand-in for the Jira API: published by the host when a user logs in.
package com.atlassian.jira.event.user;

import com.atlassian.jira.user.ApplicationUser;

public class LoginEvent extends UserEvent {
    public LoginEvent(ApplicationUser user) {
        super(user);
    }
}
