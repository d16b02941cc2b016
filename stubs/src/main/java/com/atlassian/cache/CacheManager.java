// Stand-in for the cache API type com.atlassian.cache.CacheManager: only the members the plugin calls.
package com.atlassian.cache;

public interface CacheManager {
    <K, V> Cache<K, V> getCache(String name, CacheLoader<K, V> loader, CacheSettings settings);
}
