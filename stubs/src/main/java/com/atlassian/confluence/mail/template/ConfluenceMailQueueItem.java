// Stand-in for the Confluence API type com.atlassian.confluence.mail.template.ConfluenceMailQueueItem: only the members the plugin calls.
package com.atlassian.confluence.mail.template;

public class ConfluenceMailQueueItem {
    private final String toAddress;
    private final String fromAddress;
    private final String subject;
    private final String body;
    private final String mimeType;

    public ConfluenceMailQueueItem(String toAddress, String fromAddress, String subject, String body, String mimeType) {
        this.toAddress = toAddress;
        this.fromAddress = fromAddress;
        this.subject = subject;
        this.body = body;
        this.mimeType = mimeType;
    }

    public String getToAddress() {
        return toAddress;
    }

    public String getFromAddress() {
        return fromAddress;
    }

    public String getSubject() {
        return subject;
    }

    public String getBody() {
        return body;
    }

    public String getMimeType() {
        return mimeType;
    }

    /** Sends the message through the host's mail (its mail folder); with no sender, the mail server's. */
    public void send() {
        // The mime type is dropped here, unlike Confluence, which sends the body as that type.
        host.Registry.get(host.mail.HostMail.class).write(null, fromAddress, toAddress, subject, body);
    }
}
