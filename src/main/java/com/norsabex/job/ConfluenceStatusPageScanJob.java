/*
 * Runs the status-page incident scan as a scheduler job. A successful scan returns success, and
 * any exception from the scan is caught, logged at info level and returned as a failed response.
 */
package com.norsabex.job;

import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;
import com.norsabex.services.statuspage.StatusPageService;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfluenceStatusPageScanJob implements JobRunner {
    private final Logger logger = LoggerFactory.getLogger(ConfluenceStatusPageScanJob.class);
    private final StatusPageService statusPageService;

    public ConfluenceStatusPageScanJob(StatusPageService statusPageService) {
        this.statusPageService = statusPageService;
    }

    @Nullable
    @Override
    public JobRunnerResponse runJob(JobRunnerRequest jobRunnerRequest) {
        try {
            logger.info("Executing Status page job.... ");
            // All of the work is delegated to the status page service, so the job result only
            // reflects whether the scan threw an exception.
            statusPageService.scanForIncidents();
            return JobRunnerResponse.success();
        } catch (Exception e) {
            e.printStackTrace();
            logger.info("Status page job execution failed.... ");
            return JobRunnerResponse.failed(e);
        }
    }
}
