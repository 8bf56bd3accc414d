package com.selrorio.sdk;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps bid JSON strings under generated ids for a later render. An entry stays valid until it is
 * taken out or is older than CACHE_LIFETIME_MS.
 */
public class CacheManager {

    private static final long CACHE_LIFETIME_MS = 10 * 60 * 1000L;

    private static final Map<String, Entry> sCache = new ConcurrentHashMap<>();

    private static class Entry {
        final String json;
        final long savedTime;

        Entry(String json, long savedTime) {
            this.json = json;
            this.savedTime = savedTime;
        }
    }

    /**
     * Returns the new id the JSON is kept under.
     */
    public static String save(String json) {
        String cacheId = UUID.randomUUID().toString();
        sCache.put(cacheId, new Entry(json, System.currentTimeMillis()));
        return cacheId;
    }

    public static boolean isValid(String cacheId) {
        return getWithoutRemoving(cacheId) != null;
    }

    /**
     * The JSON of a valid entry, which stays in the cache; null otherwise. An outlived entry is
     * dropped.
     */
    public static String getWithoutRemoving(String cacheId) {
        Entry entry = cacheId != null ? sCache.get(cacheId) : null;
        if (entry == null) {
            return null;
        }
        if (System.currentTimeMillis() - entry.savedTime >= CACHE_LIFETIME_MS) {
            sCache.remove(cacheId);
            return null;
        }
        return entry.json;
    }

    /**
     * Takes a valid entry out and returns its JSON; null when there is none.
     */
    public static String get(String cacheId) {
        String json = getWithoutRemoving(cacheId);
        if (json != null) {
            sCache.remove(cacheId);
        }
        return json;
    }
}
