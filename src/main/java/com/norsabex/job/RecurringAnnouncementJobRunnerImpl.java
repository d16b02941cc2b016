/*
 * Fires on a notification's cron schedule. It reads the notification id and recurring type that
 * the scheduler stored in the job's parameters. If the notification is inactive, the runner
 * unschedules its own job through the scheduler it was given. If it is active, the runner resets
 * the notification, except that the last-day-of-month type resets only on the month's actual last
 * day.
 */
package com.norsabex.job;

import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.norsabex.ao.Notification;
import com.norsabex.ao.NotificationService;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RecurringAnnouncementJobRunnerImpl implements RecurringAnnouncementJobRunner {
    protected final Logger logger;

    private final RecurringAnnouncementScheduler recurringAnnouncementScheduler;
    private final NotificationService notificationService;

    public RecurringAnnouncementJobRunnerImpl(RecurringAnnouncementScheduler recurringAnnouncementScheduler, NotificationService notificationService) {
        this.logger = LoggerFactory.getLogger(RecurringAnnouncementJobRunnerImpl.class);
        this.recurringAnnouncementScheduler = recurringAnnouncementScheduler;
        this.notificationService = notificationService;
    }

    @Nullable
    @Override
    public JobRunnerResponse runJob(JobRunnerRequest jobRunnerRequest) {
        this.logger.debug("Running recurring announcement job.... " + new Date());
        // The keys "NOTIFICATION_ID" and "RECURRING_TYPE" must match the ones the scheduler writes
        // into the job's parameters.
        Map<String, Serializable> params = jobRunnerRequest.getJobConfig().getParameters();
        // The value is unboxed to int, so a missing id throws here. The returned notification is
        // then used without a null check.
        int notificationId = (Integer) params.get("NOTIFICATION_ID");
        String recurringType = (String) params.get("RECURRING_TYPE");
        Notification notification = this.notificationService.getThisNotification(notificationId);
        this.logger.debug("isActive " + notification.getActive());
        if (!notification.getActive()) {
            this.logger.debug("stopping scheduler...");
            // The job removes itself once its notification has been deactivated, so later cron
            // fires stop.
            this.recurringAnnouncementScheduler.unscheduleJob(notification);
            return JobRunnerResponse.success();
        } else {
            this.logger.debug("jobRunnerRequest:: " + jobRunnerRequest);
            this.logger.debug("jobRunnerRequest.getStartTime()----" + jobRunnerRequest.getStartTime());
            System.out.println(this.notificationService.getThisNotification(notificationId));
            // The cron fires on days 28-31, but the reset runs only on the month's real last day,
            // e.g. the 30th in April but not in May. Every other type, including "", resets on
            // each fire.
            if (recurringType.equals("lastDayOfMonthRecurring")) {
                this.logger.debug("Recurring type is lastDayOfMonth");
                Calendar cal = Calendar.getInstance();
                // getActualMaximum gives the real length of the current month, for example 28 or
                // 29 for February and 31 for January.
                if (cal.get(Calendar.DAY_OF_MONTH) == cal.getActualMaximum(Calendar.DAY_OF_MONTH)) {
                    this.logger.debug("Running reset notification for last day of month!!");
                    this.notificationService.resetNotification(this.notificationService.getThisNotification(notificationId));
                }
            } else {
                this.logger.debug(String.format("Running reset notification for %s", recurringType));
                // The notification is fetched again from the service rather than reusing the
                // instance loaded above.
                this.notificationService.resetNotification(this.notificationService.getThisNotification(notificationId));
            }

            return null;
        }
    }
}
