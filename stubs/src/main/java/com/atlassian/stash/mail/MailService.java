// Stand-in for the Stash API type com.atlassian.stash.mail.MailService: only the members the plugin calls.
package com.atlassian.stash.mail;

public interface MailService {
    void submit(MailMessage message);
}
