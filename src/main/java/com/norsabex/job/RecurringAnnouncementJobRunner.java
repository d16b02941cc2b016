/*
 * Marker interface that types the recurring announcement runner as a scheduler JobRunner.
 */
package com.norsabex.job;

import com.atlassian.scheduler.JobRunner;

public interface RecurringAnnouncementJobRunner extends JobRunner {
}
