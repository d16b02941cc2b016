// Stand-in for the cache API type com.atlassian.cache.CacheSettings: the settings CacheSettingsBuilder records (null = not set).
package com.atlassian.cache;

public final class CacheSettings {
    /**
     * Flushable and local are plain booleans, so a flag never set reads false here, unlike the
     * library's settings, which give null for a flag left unset.
     */
    private final boolean flushable;
    private final boolean local;
    private final Integer maxEntries;
    private final Long expireAfterWriteMillis;
    private final Long expireAfterAccessMillis;

    CacheSettings(boolean flushable, boolean local, Integer maxEntries, Long expireAfterWriteMillis, Long expireAfterAccessMillis) {
        this.flushable = flushable;
        this.local = local;
        this.maxEntries = maxEntries;
        this.expireAfterWriteMillis = expireAfterWriteMillis;
        this.expireAfterAccessMillis = expireAfterAccessMillis;
    }

    public boolean isFlushable() {
        return flushable;
    }

    public boolean isLocal() {
        return local;
    }

    public Integer getMaxEntries() {
        return maxEntries;
    }

    public Long getExpireAfterWriteMillis() {
        return expireAfterWriteMillis;
    }

    public Long getExpireAfterAccessMillis() {
        return expireAfterAccessMillis;
    }
}
