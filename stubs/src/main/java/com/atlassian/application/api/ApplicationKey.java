// Stand-in for the application API type com.atlassian.application.api.ApplicationKey: the plugin only uses it as a map/set key; valueOf lets the host build one.
package com.atlassian.application.api;

import java.util.Objects;

public final class ApplicationKey {
    private final String key;

    private ApplicationKey(String key) {
        this.key = Objects.requireNonNull(key, "key");
    }

    /**
     * Any non-null string passes here; the real valueOf rejects invalid keys.
     */
    public static ApplicationKey valueOf(String key) {
        return new ApplicationKey(key);
    }

    public String value() {
        return key;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ApplicationKey && key.equals(((ApplicationKey) o).key);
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
