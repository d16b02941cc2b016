// Stand-in for the cache API type com.atlassian.cache.Cache: only the members the plugin calls.
package com.atlassian.cache;

import java.util.Collection;

public interface Cache<K, V> {
    V get(K key);

    void put(K key, V value);

    void remove(K key);

    void removeAll();

    Collection<K> getKeys();
}
