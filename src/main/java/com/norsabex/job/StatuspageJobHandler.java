/*
 * Declares the compat-scheduler handler key for status-page scans, named after this interface, and
 * a prefix for status-page job keys.
 */
package com.norsabex.job;

import com.atlassian.scheduler.compat.JobHandler;
import com.atlassian.scheduler.compat.JobHandlerKey;

public interface StatuspageJobHandler extends JobHandler {
    JobHandlerKey STATUS_PAGE_JOB = JobHandlerKey.of(StatuspageJobHandler.class.getName());
    String JOB_KEY_PREFIX = "STATUS_PAGE : ";

}
