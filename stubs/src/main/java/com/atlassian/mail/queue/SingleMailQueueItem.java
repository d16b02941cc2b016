// Stand-in for the mail API: a queue item for one e-mail (e-mail, subject, body template, parameters).
package com.atlassian.mail.queue;

import com.atlassian.jira.mail.Email;

import java.util.Map;

public class SingleMailQueueItem implements MailQueueItem {
    private final Email email;
    private final String subject;
    private final String bodyTemplatePath;
    private final Map<String, Object> parameters;

    public SingleMailQueueItem(Email email, String subject, String bodyTemplatePath, Map<String, Object> parameters) {
        this.email = email;
        this.subject = subject;
        this.bodyTemplatePath = bodyTemplatePath;
        this.parameters = parameters;
    }

    public Email getEmail() {
        return email;
    }

    public String getSubject() {
        return subject;
    }

    public String getBodyTemplatePath() {
        return bodyTemplatePath;
    }

    public Map<String, Object> getParameters() {
        return parameters;
    }
}
