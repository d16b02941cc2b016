/*
 * Declares the compat-scheduler handler key, named after the implementing class, and a string
 * prefix for clean-up job keys.
 */
package com.norsabex.job;

import com.atlassian.scheduler.compat.JobHandler;
import com.atlassian.scheduler.compat.JobHandlerKey;

public interface AnonUserCleanJobHandler extends JobHandler {
    JobHandlerKey CLEAN_UP_JOB = JobHandlerKey.of(AnonUserCleanJobHandlerImpl.class.getName());
    String JOB_KEY_PREFIX = "Anonymous user clean job";

}
