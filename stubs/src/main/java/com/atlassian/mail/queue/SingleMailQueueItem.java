// Stand-in for the mail API type com.atlassian.mail.queue.SingleMailQueueItem: one rendered e-mail waiting in the mail queue.
package com.atlassian.mail.queue;

import com.atlassian.jira.mail.Email;

public class SingleMailQueueItem implements MailQueueItem {
    private final Email email;
    private final String body;

    public SingleMailQueueItem(Email email, String body) {
        this.email = email;
        this.body = body;
    }

    public Email getEmail() {
        return email;
    }

    public String getBody() {
        return body;
    }
}
