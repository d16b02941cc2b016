/*
 * Declares the scheduler runner key, built from the implementing class's name, and the
 * job-parameter name that carries the notification id.
 */
package com.norsabex.job;

import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.config.JobRunnerKey;

public interface AnnouncerReportJobRunner extends JobRunner {
    JobRunnerKey ANNOUNCER_JOB = JobRunnerKey.of(AnnouncerReportJobRunnerImpl.class.getName());
    String NOTIFICATION_ID = "notificationId";
}
