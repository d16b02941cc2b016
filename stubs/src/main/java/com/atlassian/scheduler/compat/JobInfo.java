// Stand-in for the scheduler compatibility API type com.atlassian.scheduler.compat.JobInfo: the plugin only receives it; it carries the job key the host ran.
package com.atlassian.scheduler.compat;

public final class JobInfo {
    private final String jobKey;

    public JobInfo(String jobKey) {
        this.jobKey = jobKey;
    }

    public String getJobKey() {
        return jobKey;
    }
}
