/*
 * Turns a cron expression into a scheduled recurring job for one notification. It registers a
 * runner under a key built from the notification's title, then schedules a job whose id is the
 * notification id. The job runs once per cluster and carries the id and a recurring type as
 * parameters. A reschedule unschedules by that id and then schedules again. Unschedule uses the
 * same id, so all three operations work on one job per notification.
 */
package com.norsabex.job;

import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.SchedulerServiceException;
import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.atlassian.scheduler.config.RunMode;
import com.atlassian.scheduler.config.Schedule;
import com.google.common.collect.ImmutableMap;
import com.norsabex.ao.Notification;
import com.norsabex.ao.NotificationService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RecurringAnnouncementSchedulerImpl implements RecurringAnnouncementScheduler {
    private static Logger logger = LoggerFactory.getLogger(RecurringAnnouncementSchedulerImpl.class);

    private final SchedulerService schedulerService;
    private final NotificationService notificationService;

    public RecurringAnnouncementSchedulerImpl(SchedulerService schedulerService, NotificationService notificationService) {
        this.schedulerService = schedulerService;
        this.notificationService = notificationService;
    }

    @Override
    public void schedule(String cronExpression, Notification notification) {

        try {
            logger.debug(String.format("In schedule method for cron %s", cronExpression));
            logger.debug("For Notification ::: " + notification);
            // The runner key depends only on the title, so two notifications with the same title
            // get the same key.
            String jobRunnerKey = String.format("Recurring Job for Notification: %s", notification.getTitle());
            // The runner receives this scheduler so that it can unschedule its own job when the
            // notification becomes inactive.
            this.schedulerService.registerJobRunner(JobRunnerKey.of(jobRunnerKey), new RecurringAnnouncementJobRunnerImpl(this, notificationService));
            Schedule schedule = Schedule.forCronExpression(cronExpression);
            String recurringType = "";
            // Any cron containing the text "28-31" in any field, for example "0 0 9 28-31 * ?", is
            // marked as last-day-of-month. Every other cron gets the empty type.
            if (cronExpression.contains("28-31")) {
                recurringType = "lastDayOfMonthRecurring";
            }
            logger.debug(String.valueOf(schedule.getCronScheduleInfo()));
            // These parameter keys must match the ones the runner reads. RUN_ONCE_PER_CLUSTER
            // means a single node runs each fire.
            JobConfig jobConfig = JobConfig.forJobRunnerKey(JobRunnerKey.of(jobRunnerKey)).withSchedule(schedule).withRunMode(RunMode.RUN_ONCE_PER_CLUSTER).withParameters(ImmutableMap.of("NOTIFICATION_ID", notification.getID(), "RECURRING_TYPE", recurringType));
            // The job id is the notification id as a string, which is why reschedule and
            // unscheduleJob can rebuild it without any stored state.
            JobId jobId = JobId.of(String.valueOf(notification.getID()));
            this.schedulerService.scheduleJob(jobId, jobConfig);
            logger.debug(String.valueOf(jobId));
            logger.debug(String.valueOf(jobConfig));
            logger.debug(String.format("Job scheduled for %s", jobConfig.getSchedule()));
        } catch (SchedulerServiceException e) {
            e.printStackTrace();
            logger.warn("Failed to schedule recurring notifications job", e);
        }

    }

    @Override
    public void reschedule(String cronExpression, Notification notification) {
        logger.debug("Rescheduling with new cron expression...." + cronExpression);
        JobId jobId = JobId.of(String.valueOf(notification.getID()));
        // The old job is removed before the new one is scheduled under the same id.
        this.schedulerService.unscheduleJob(jobId);
        this.schedule(cronExpression, notification);
        logger.debug("Rescheduling done!");
    }

    @Override
    public void unscheduleJob(Notification notification) {
        JobId jobId = JobId.of(String.valueOf(notification.getID()));
        this.schedulerService.unscheduleJob(jobId);
    }
}
