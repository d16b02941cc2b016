// Stand-in for the cache API type com.atlassian.cache.CacheSettingsBuilder: only the members the plugin calls.
package com.atlassian.cache;

import java.util.concurrent.TimeUnit;

public final class CacheSettingsBuilder {
    private boolean flushable;
    private boolean local;
    private Integer maxEntries;
    private Long expireAfterWriteMillis;
    private Long expireAfterAccessMillis;

    public CacheSettingsBuilder flushable() {
        flushable = true;
        return this;
    }

    public CacheSettingsBuilder local() {
        local = true;
        return this;
    }

    /**
     * Any int is stored here, zero and negatives included, unlike the library's builder, which
     * throws IllegalArgumentException for a value below one.
     */
    public CacheSettingsBuilder maxEntries(int maxEntries) {
        this.maxEntries = maxEntries;
        return this;
    }

    public CacheSettingsBuilder expireAfterWrite(long duration, TimeUnit unit) {
        expireAfterWriteMillis = unit.toMillis(duration);
        return this;
    }

    public CacheSettingsBuilder expireAfterAccess(long duration, TimeUnit unit) {
        expireAfterAccessMillis = unit.toMillis(duration);
        return this;
    }

    public CacheSettings build() {
        return new CacheSettings(flushable, local, maxEntries, expireAfterWriteMillis, expireAfterAccessMillis);
    }
}
