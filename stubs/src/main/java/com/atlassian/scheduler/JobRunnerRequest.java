// Stand-in for the scheduler API type com.atlassian.scheduler.JobRunnerRequest: only the members the plugin calls.
package com.atlassian.scheduler;

import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;

import java.util.Date;

public interface JobRunnerRequest {
    Date getStartTime();

    JobId getJobId();

    JobConfig getJobConfig();
}
