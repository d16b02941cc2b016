// Stand-in for the Bitbucket API type com.atlassian.bitbucket.mail.MailMessage: only the members the plugin calls.
package com.atlassian.bitbucket.mail;

public interface MailMessage {
}
