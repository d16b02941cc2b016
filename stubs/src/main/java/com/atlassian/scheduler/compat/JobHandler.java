// Stand-in for the scheduler compatibility API type com.atlassian.scheduler.compat.JobHandler: only the members the plugin calls.
package com.atlassian.scheduler.compat;

public interface JobHandler {
    void execute(JobInfo jobInfo);
}
