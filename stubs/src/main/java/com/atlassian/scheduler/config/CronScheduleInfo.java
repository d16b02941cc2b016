// Stand-in for the scheduler API type com.atlassian.scheduler.config.CronScheduleInfo: only the members the plugin calls.
package com.atlassian.scheduler.config;

public final class CronScheduleInfo {
    private final String cronExpression;

    CronScheduleInfo(String cronExpression) {
        this.cronExpression = cronExpression;
    }

    public String getCronExpression() {
        return cronExpression;
    }

    @Override
    public String toString() {
        return "CronScheduleInfo[" + cronExpression + "]";
    }
}
