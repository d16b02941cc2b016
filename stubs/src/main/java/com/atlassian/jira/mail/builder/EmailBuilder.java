// Stand-in for the Jira API: builds a mail queue item from an e-mail, a body template and parameters.
package com.atlassian.jira.mail.builder;

import com.atlassian.jira.mail.Email;
import com.atlassian.jira.notification.NotificationRecipient;
import com.atlassian.mail.queue.SingleMailQueueItem;

import java.util.HashMap;
import java.util.Map;

import javax.mail.MessagingException;

public class EmailBuilder {
    private final Email email;
    private final Map<String, Object> parameters = new HashMap<>();
    private String bodyTemplatePath;
    private String subject;

    public EmailBuilder(Email email, NotificationRecipient recipient) {
        this.email = email;
    }

    public EmailBuilder withBodyFromFile(String templatePath) {
        this.bodyTemplatePath = templatePath;
        return this;
    }

    public EmailBuilder withSubject(String subject) {
        this.subject = subject;
        return this;
    }

    public EmailBuilder addParameters(Map<String, Object> parameters) {
        this.parameters.putAll(parameters);
        return this;
    }

    // For now the item only holds what was given; rendering comes with mail sending.
    public SingleMailQueueItem renderNowAsQueueItem() throws MessagingException {
        email.setSubject(subject);
        return new SingleMailQueueItem(email, subject, bodyTemplatePath, new HashMap<>(parameters));
    }
}
