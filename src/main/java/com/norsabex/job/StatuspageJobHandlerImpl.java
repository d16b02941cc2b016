/*
 * Compat-scheduler handler that logs each run and then starts the status-page incident scan.
 */
package com.norsabex.job;

import com.atlassian.scheduler.compat.JobInfo;
import com.norsabex.services.statuspage.StatusPageService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StatuspageJobHandlerImpl implements StatuspageJobHandler {
    private final Logger logger = LoggerFactory.getLogger(StatuspageJobHandlerImpl.class);

    private final StatusPageService statusPageService;

    public StatuspageJobHandlerImpl(StatusPageService statusPageService) {
        this.statusPageService = statusPageService;
    }

    @Override
    public void execute(JobInfo jobInfo) {
        logger.info("Executing of Status page job.... ");

        // Unlike the JobRunner variant, this handler catches nothing, so any exception from the
        // scan propagates to the caller.
        statusPageService.scanForIncidents();

    }
}
