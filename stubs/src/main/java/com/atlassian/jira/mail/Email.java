// Stand-in for the Jira API: an e-mail to be sent (addresses and subject).
package com.atlassian.jira.mail;

/**
 * Unlike Jira's Email, this stub has no body, cc or bcc fields.
 */
public class Email {
    private String to;
    private String from;
    private String fromName;
    private String subject;

    public Email(String to) {
        this.to = to;
    }

    public Email setTo(String to) {
        this.to = to;
        return this;
    }

    public Email setFrom(String from) {
        this.from = from;
        return this;
    }

    public Email setFromName(String fromName) {
        this.fromName = fromName;
        return this;
    }

    public Email setSubject(String subject) {
        this.subject = subject;
        return this;
    }

    public String getTo() {
        return to;
    }

    public String getFrom() {
        return from;
    }

    public String getFromName() {
        return fromName;
    }

    public String getSubject() {
        return subject;
    }
}
