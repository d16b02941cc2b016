// Stand-in for the scheduler API type com.atlassian.scheduler.status.JobDetails: only the members the plugin calls.
package com.atlassian.scheduler.status;

public interface JobDetails {
}
