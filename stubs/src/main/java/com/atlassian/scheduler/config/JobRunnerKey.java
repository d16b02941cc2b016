// Stand-in for the scheduler API type com.atlassian.scheduler.config.JobRunnerKey: only the members the plugin calls.
package com.atlassian.scheduler.config;

import java.util.Objects;

public final class JobRunnerKey {
    private final String key;

    private JobRunnerKey(String key) {
        this.key = Objects.requireNonNull(key, "key");
    }

    public static JobRunnerKey of(String key) {
        return new JobRunnerKey(key);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof JobRunnerKey && key.equals(((JobRunnerKey) o).key);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public String toString() {
        return key;
    }
}
