// Stand-in for the Bitbucket API type com.atlassian.bitbucket.mail.SoyMailBuilder: only the members the plugin calls.
package com.atlassian.bitbucket.mail;

public interface SoyMailBuilder {
    Iterable<MailMessage> build(SoyMailMessageRequest request);
}
