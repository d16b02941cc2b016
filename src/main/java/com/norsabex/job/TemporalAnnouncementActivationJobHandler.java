/*
 * Declares the compat-scheduler handler key for temporal announcement activation, named after its
 * implementing class, and a prefix string for its job keys.
 */
package com.norsabex.job;

import com.atlassian.scheduler.compat.JobHandler;
import com.atlassian.scheduler.compat.JobHandlerKey;

public interface TemporalAnnouncementActivationJobHandler extends JobHandler {
    JobHandlerKey TEMPORAL_ANNOUNCEMENT_ACTIVATION_KEY = JobHandlerKey.of(TemporalAnnouncementActivationJobHandlerImpl.class.getName());
    String JOB_KEY_PREFIX = "Temporal announcement activation job for id=";

}
