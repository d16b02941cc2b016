// Stand-in for the Jira API type com.atlassian.jira.mail.builder.EmailBuilder: builds an e-mail whose body is a template rendered with the given parameters by the host's template renderer.
package com.atlassian.jira.mail.builder;

import com.atlassian.jira.mail.Email;
import com.atlassian.jira.notification.NotificationRecipient;
import com.atlassian.mail.queue.SingleMailQueueItem;
import com.atlassian.templaterenderer.TemplateRenderer;
import host.Registry;

import javax.mail.MessagingException;
import java.io.IOException;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

public class EmailBuilder {
    private final Email email;
    private final Map<String, Object> parameters = new HashMap<>();
    private String bodyTemplatePath;
    private String subject;

    /**
     * The recipient is ignored in this stub, unlike Jira's builder, which keeps it and renders the
     * mail for that recipient.
     */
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

    public SingleMailQueueItem renderNowAsQueueItem() throws MessagingException {
        StringWriter body = new StringWriter();
        try {
            Registry.get(TemplateRenderer.class).render(bodyTemplatePath, parameters, body);
        } catch (IOException | RuntimeException e) {
            throw new MessagingException("Could not render " + bodyTemplatePath, e);
        }
        email.setSubject(subject);
        return new SingleMailQueueItem(email, body.toString());
    }
}
