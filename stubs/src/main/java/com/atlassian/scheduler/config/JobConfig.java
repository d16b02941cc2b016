// Stand-in for the scheduler API type com.atlassian.scheduler.config.JobConfig: only the members the plugin calls. A null schedule means run once, now.
package com.atlassian.scheduler.config;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public final class JobConfig {
    private final JobRunnerKey jobRunnerKey;
    private final Schedule schedule;
    private final RunMode runMode;
    private final Map<String, Serializable> parameters;

    private JobConfig(JobRunnerKey jobRunnerKey, Schedule schedule, RunMode runMode, Map<String, Serializable> parameters) {
        this.jobRunnerKey = jobRunnerKey;
        this.schedule = schedule;
        this.runMode = runMode;
        this.parameters = parameters;
    }

    public static JobConfig forJobRunnerKey(JobRunnerKey jobRunnerKey) {
        // The schedule starts null here, while the real JobConfig starts from
        // Schedule.runOnce(null), a run-now schedule; withSchedule also accepts null in this stub,
        // which the real one rejects.
        return new JobConfig(Objects.requireNonNull(jobRunnerKey, "jobRunnerKey"), null,
                RunMode.RUN_ONCE_PER_CLUSTER, Collections.<String, Serializable>emptyMap());
    }

    public JobConfig withSchedule(Schedule schedule) {
        return new JobConfig(jobRunnerKey, schedule, runMode, parameters);
    }

    public JobConfig withRunMode(RunMode runMode) {
        return new JobConfig(jobRunnerKey, schedule, Objects.requireNonNull(runMode, "runMode"), parameters);
    }

    public JobConfig withParameters(Map<String, Serializable> parameters) {
        return new JobConfig(jobRunnerKey, schedule, runMode,
                parameters == null ? Collections.<String, Serializable>emptyMap() : Collections.unmodifiableMap(new HashMap<>(parameters)));
    }

    public JobRunnerKey getJobRunnerKey() {
        return jobRunnerKey;
    }

    public Schedule getSchedule() {
        return schedule;
    }

    public RunMode getRunMode() {
        return runMode;
    }

    public Map<String, Serializable> getParameters() {
        return parameters;
    }

    @Override
    public String toString() {
        return "JobConfig[jobRunnerKey=" + jobRunnerKey + ", schedule=" + schedule + ", runMode=" + runMode + ", parameters=" + parameters + "]";
    }
}
