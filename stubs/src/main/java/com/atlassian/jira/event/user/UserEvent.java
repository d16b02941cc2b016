// Stand-in for the Jira API: an event about a user, published by the host.
package com.atlassian.jira.event.user;

import com.atlassian.jira.user.ApplicationUser;

public class UserEvent {
    private final ApplicationUser user;

    public UserEvent(ApplicationUser user) {
        this.user = user;
    }

    public ApplicationUser getUser() {
        return user;
    }
}
