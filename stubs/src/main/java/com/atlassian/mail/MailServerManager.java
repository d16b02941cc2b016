// Stand-in for the mail API: the configured mail servers.
package com.atlassian.mail;

import com.atlassian.mail.server.SMTPMailServer;

public interface MailServerManager {
    SMTPMailServer getDefaultSMTPMailServer();
}
