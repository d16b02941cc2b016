// Stand-in for the mail API: the queue of mails waiting to be sent.
package com.atlassian.mail.queue;

public interface MailQueue {
    void addItem(MailQueueItem item);
}
