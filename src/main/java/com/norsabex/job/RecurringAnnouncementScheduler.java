/*
 * Contract for creating, replacing and removing the recurring cron job tied to a single
 * notification.
 */
package com.norsabex.job;

import com.norsabex.ao.Notification;

public interface RecurringAnnouncementScheduler {

    void schedule(String cronExpression, Notification notification);

    void unscheduleJob(Notification notification);

    void reschedule(String cronExpression, Notification notification);

}
