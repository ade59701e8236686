/*
 * Holds raw key bytes in memory under string names, in three separate static maps for symmetric,
 * public and private keys. Each map is guarded by synchronizing on the map itself. Every store and
 * load first sweeps that map for expired entries, so expiry happens lazily with no background
 * thread. An entry expires once two days pass since it was last stored or loaded, and loading
 * refreshes that time. Values are copied when stored and when loaded, so callers never share the
 * cached array.
 */
package io.soft.algorithm.util;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

public class KeyCache {

    /**
     * Lifetime in milliseconds: 24 * 3600 * 1000 * 2 = 172,800,000, that is 48 hours; the 1000L
     * switches the product to long arithmetic.
     */
    private static final long cacheLiveTime = 24 * 3600 * 1000L * 2;

    private static final Map<String, Entry> secretCache = new HashMap<>();
    private static final Map<String, Entry> publicCache = new HashMap<>();
    private static final Map<String, Entry> privateCache = new HashMap<>();

    /**
     * Storing under an existing name replaces the old entry and restarts its timer; a null value
     * fails when Entry copies it.
     */
    public static void storeSymmetricKey(String name, byte[] value) {
        synchronized (secretCache) {
            evict(secretCache);
            secretCache.put(name, new Entry(value));
        }
    }

    public static void storePublicKey(String name, byte[] value) {
        synchronized (publicCache) {
            evict(publicCache);
            publicCache.put(name, new Entry(value));
        }
    }

    public static void storePrivateKey(String name, byte[] value) {
        synchronized (privateCache) {
            evict(privateCache);
            privateCache.put(name, new Entry(value));
        }
    }

    /**
     * Returns null both for an unknown name and for an entry that had expired and was just swept.
     */
    public static byte[] loadSymmetricKey(String name) {
        synchronized (secretCache) {
            evict(secretCache);
            Entry entry = secretCache.get(name);
            if (entry != null) {
                // Refreshing the access time grants another full lifetime from now; the put stores
                // the same object again.
                secretCache.put(name, entry.setAccessTime());
                return entry.getValue();
            }
            return null;
        }
    }

    public static byte[] loadPublicKey(String name) {
        synchronized (publicCache) {
            evict(publicCache);
            Entry entry = publicCache.get(name);
            if (entry != null) {
                publicCache.put(name, entry.setAccessTime());
                return entry.getValue();
            }
            return null;
        }
    }

    public static byte[] loadPrivateKey(String name) {
        synchronized (privateCache) {
            evict(privateCache);
            Entry entry = privateCache.get(name);
            if (entry != null) {
                privateCache.put(name, entry.setAccessTime());
                return entry.getValue();
            }
            return null;
        }
    }

    /**
     * Removes the entry with exactly this name whether or not it has expired; an unknown name
     * leaves the map unchanged.
     */
    public static void evictSymmetricKey(String name) {
        synchronized (secretCache) {
            for (Iterator<Map.Entry<String, Entry>> iterator = secretCache.entrySet().iterator(); iterator.hasNext(); ) {
                Map.Entry<String, Entry> next = iterator.next();
                if (next.getKey().equals(name)) {
                    iterator.remove();
                }
            }
        }
    }

    public static void evictPublicKey(String name) {
        synchronized (publicCache) {
            for (Iterator<Map.Entry<String, Entry>> iterator = publicCache.entrySet().iterator(); iterator.hasNext(); ) {
                Map.Entry<String, Entry> next = iterator.next();
                if (next.getKey().equals(name)) {
                    iterator.remove();
                }
            }
        }
    }

    public static void evictPrivateKey(String name) {
        synchronized (privateCache) {
            for (Iterator<Map.Entry<String, Entry>> iterator = privateCache.entrySet().iterator(); iterator.hasNext(); ) {
                Map.Entry<String, Entry> next = iterator.next();
                if (next.getKey().equals(name)) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Not synchronized itself: the caller must hold the lock of the map it passes, as each caller
     * here does.
     */
    static void evict(Map<String, Entry> cache) {
        for (Iterator<Map.Entry<String, Entry>> iterator = cache.entrySet().iterator(); iterator.hasNext(); ) {
            Entry entry = iterator.next().getValue();
            if (entry.invalid()) {
                iterator.remove();
            }
        }
    }

    /**
     * Cached value with its creation and last-access times; only the access time decides expiry.
     */
    static class Entry {

        private final byte[] value;

        private final long createTime;

        private long accessTime;

        public Entry(byte[] value) {
            this.value = value.clone();
            this.createTime = System.currentTimeMillis();
            this.accessTime = System.currentTimeMillis();
        }

        public byte[] getValue() {
            return this.value.clone();
        }

        public long getCreateTime() {
            return createTime;
        }

        public long getAccessTime() {
            return accessTime;
        }

        public Entry setAccessTime() {
            this.accessTime = System.currentTimeMillis();
            return this;
        }

        public boolean invalid() {
            // Example: accessed at time T, the entry is still valid at exactly T + 172,800,000 ms
            // and invalid one millisecond later.
            return (this.accessTime + KeyCache.cacheLiveTime) < System.currentTimeMillis();
        }

        /**
         * Two entries are equal only if their bytes and both timestamps match.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Entry entry = (Entry) o;
            return createTime == entry.createTime && accessTime == entry.accessTime && Arrays.equals(value, entry.value);
        }

        @Override
        public int hashCode() {
            int result = Objects.hash(createTime, accessTime);
            result = 31 * result + Arrays.hashCode(value);
            return result;
        }
    }
}
