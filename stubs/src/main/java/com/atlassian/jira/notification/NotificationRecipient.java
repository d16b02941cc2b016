// Stand-in for the Jira API: the recipient of a notification e-mail.
package com.atlassian.jira.notification;

import com.atlassian.jira.user.ApplicationUser;

public class NotificationRecipient {
    private final ApplicationUser user;

    public NotificationRecipient(ApplicationUser user) {
        this.user = user;
    }

    public ApplicationUser getUser() {
        return user;
    }
}
