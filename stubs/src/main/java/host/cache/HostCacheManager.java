// Stand-in host: the cache manager; in-memory caches that honour the loader, expiry after write or
// access, and the entry limit of their settings.
package host.cache;

import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheLoader;
import com.atlassian.cache.CacheManager;
import com.atlassian.cache.CacheSettings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HostCacheManager implements CacheManager {
    private final Map<String, HostCache<?, ?>> caches = new ConcurrentHashMap<>();

    @Override
    @SuppressWarnings("unchecked")
    public <K, V> Cache<K, V> getCache(String name, CacheLoader<K, V> loader, CacheSettings settings) {
        return (Cache<K, V>) caches.computeIfAbsent(name, n -> new HostCache<>(loader, settings));
    }

    static final class HostCache<K, V> implements Cache<K, V> {
        private final CacheLoader<K, V> loader;
        private final CacheSettings settings;
        private final Map<K, Entry<V>> entries = new LinkedHashMap<>();

        HostCache(CacheLoader<K, V> loader, CacheSettings settings) {
            this.loader = loader;
            this.settings = settings;
        }

        @Override
        public synchronized V get(K key) {
            Entry<V> entry = entries.get(key);
            long now = System.currentTimeMillis();
            if (entry != null && expired(entry, now)) {
                entries.remove(key);
                entry = null;
            }
            if (entry == null) {
                if (loader == null) {
                    return null;
                }
                V value = loader.load(key);
                put(key, value);
                return value;
            }
            entry.readAt = now;
            return entry.value;
        }

        @Override
        public synchronized void put(K key, V value) {
            entries.remove(key);
            entries.put(key, new Entry<>(value, System.currentTimeMillis()));
            Integer max = settings == null ? null : settings.getMaxEntries();
            for (Iterator<K> oldest = entries.keySet().iterator(); max != null && entries.size() > max; ) {
                oldest.next();
                oldest.remove();
            }
        }

        @Override
        public synchronized void remove(K key) {
            entries.remove(key);
        }

        @Override
        public synchronized void removeAll() {
            entries.clear();
        }

        @Override
        public synchronized Collection<K> getKeys() {
            long now = System.currentTimeMillis();
            entries.values().removeIf(entry -> expired(entry, now));
            return new ArrayList<>(entries.keySet());
        }

        private boolean expired(Entry<V> entry, long now) {
            Long afterWrite = settings == null ? null : settings.getExpireAfterWriteMillis();
            Long afterAccess = settings == null ? null : settings.getExpireAfterAccessMillis();
            return afterWrite != null && now - entry.writtenAt >= afterWrite
                    || afterAccess != null && now - entry.readAt >= afterAccess;
        }
    }

    private static final class Entry<V> {
        final V value;
        final long writtenAt;
        long readAt;

        Entry(V value, long writtenAt) {
            this.value = value;
            this.writtenAt = writtenAt;
            this.readAt = writtenAt;
        }
    }
}
