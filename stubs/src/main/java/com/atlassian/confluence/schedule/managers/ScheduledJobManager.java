// Stand-in for the Confluence API type com.atlassian.confluence.schedule.managers.ScheduledJobManager: only the members the plugin calls.
package com.atlassian.confluence.schedule.managers;

import com.atlassian.scheduler.config.JobId;

public interface ScheduledJobManager {
    void runNow(JobId jobId);
}
