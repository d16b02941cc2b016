// Stand-in for the mail API: an outgoing mail server.
package com.atlassian.mail.server;

public interface SMTPMailServer {
    String getDefaultFrom();
}
