// Stand-in for the scheduler compatibility API type com.atlassian.scheduler.compat.CompatibilityPluginScheduler: only the members the plugin calls.
package com.atlassian.scheduler.compat;

import java.util.Date;

public interface CompatibilityPluginScheduler {
    void registerJobHandler(JobHandlerKey jobHandlerKey, JobHandler jobHandler);

    void unregisterJobHandler(JobHandlerKey jobHandlerKey);

    void scheduleClusteredJob(String jobKey, JobHandlerKey jobHandlerKey, Date startTime, long repeatIntervalMillis);

    void unscheduleClusteredJob(String jobKey);
}
