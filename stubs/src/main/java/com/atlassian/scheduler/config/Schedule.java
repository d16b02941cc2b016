// Stand-in for the scheduler API type com.atlassian.scheduler.config.Schedule: only the members the plugin calls.
package com.atlassian.scheduler.config;

import java.util.Objects;

public final class Schedule {
    private final CronScheduleInfo cronScheduleInfo;

    private Schedule(CronScheduleInfo cronScheduleInfo) {
        this.cronScheduleInfo = cronScheduleInfo;
    }

    public static Schedule forCronExpression(String cronExpression) {
        return new Schedule(new CronScheduleInfo(Objects.requireNonNull(cronExpression, "cronExpression")));
    }

    public CronScheduleInfo getCronScheduleInfo() {
        return cronScheduleInfo;
    }

    @Override
    public String toString() {
        return "Schedule[" + cronScheduleInfo + "]";
    }
}
