// Stand-in for the scheduler compatibility API type com.atlassian.scheduler.compat.JobHandlerKey: only the members the plugin calls.
package com.atlassian.scheduler.compat;

import java.util.Objects;

public final class JobHandlerKey {
    private final String key;

    private JobHandlerKey(String key) {
        this.key = Objects.requireNonNull(key, "key");
    }

    public static JobHandlerKey of(String key) {
        return new JobHandlerKey(key);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof JobHandlerKey && key.equals(((JobHandlerKey) o).key);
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
