// Stand-in for the Bitbucket API type com.atlassian.bitbucket.mail.MailService: only the members the plugin calls.
package com.atlassian.bitbucket.mail;

public interface MailService {
    void submit(MailMessage message);
}
