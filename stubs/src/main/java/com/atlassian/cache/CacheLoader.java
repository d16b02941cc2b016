// Stand-in for the cache API type com.atlassian.cache.CacheLoader: only the members the plugin calls.
package com.atlassian.cache;

public interface CacheLoader<K, V> {
    V load(K key);
}
