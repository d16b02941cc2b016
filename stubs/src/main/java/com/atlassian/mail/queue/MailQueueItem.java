// Stand-in for the mail API: an item in the mail queue.
package com.atlassian.mail.queue;

public interface MailQueueItem {
}
