// Stand-in for the Stash API type com.atlassian.stash.mail.MailMessage: only the members the plugin calls.
package com.atlassian.stash.mail;

public class MailMessage {
    private final String to;
    private final String subject;
    private final String text;

    private MailMessage(Builder builder) {
        this.to = builder.to;
        this.subject = builder.subject;
        this.text = builder.text;
    }

    public String getTo() {
        return to;
    }

    public String getSubject() {
        return subject;
    }

    public String getText() {
        return text;
    }

    public static class Builder {
        private String to;
        private String subject;
        private String text;

        public Builder to(String value) {
            this.to = value;
            return this;
        }

        public Builder subject(String value) {
            this.subject = value;
            return this;
        }

        public Builder text(String value) {
            this.text = value;
            return this;
        }

        public MailMessage build() {
            return new MailMessage(this);
        }
    }
}
