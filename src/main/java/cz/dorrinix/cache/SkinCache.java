/*
 * Keeps skin data in a concurrent map keyed by the lowercased username and treats an entry as
 * expired once more than the TTL has passed since its fetchedAtTimestamp. get drops an expired
 * entry when it is read, and cleanExpired sweeps all of them. put runs that sweep only when the
 * map has reached 5000 entries, then removes one arbitrary key if it is still full.
 */
package cz.dorrinix.cache;

import cz.dorrinix.model.PlayerSkinData;

import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Thread-safe, TTL-aware cache for PlayerSkinData mapped by normalized username.
 */
public class SkinCache {

    private static final int MAX_ENTRIES = 5000;
    private static final long DEFAULT_TTL_SECONDS = 3600L; // 1 hour

    private final Map<String, PlayerSkinData> cache = new ConcurrentHashMap<>();
    private final long ttlMillis;

    public SkinCache() {
        this(DEFAULT_TTL_SECONDS);
    }

    public SkinCache(long ttlSeconds) {
        // The TTL is floored at 10 seconds before conversion, so new SkinCache(0) expires after
        // 10000 ms and the default 3600 gives 3600000 ms.
        this.ttlMillis = Math.max(10, ttlSeconds) * 1000L;
    }

    public Optional<PlayerSkinData> get(String username) {
        if (username == null || username.isBlank()) {
            return Optional.empty();
        }
        String key = username.toLowerCase();
        PlayerSkinData cached = cache.get(key);
        if (cached == null) {
            return Optional.empty();
        }
        // Check expiration
        if (System.currentTimeMillis() - cached.fetchedAtTimestamp() > ttlMillis) {
            // The two-argument remove deletes only if the key still maps to this exact expired
            // object, so a fresh value put by another thread in between is kept.
            cache.remove(key, cached);
            return Optional.empty();
        }
        return Optional.of(cached);
    }

    public void put(String username, PlayerSkinData data) {
        if (username == null || data == null) {
            return;
        }
        // Evict if over capacity
        if (cache.size() >= MAX_ENTRIES) {
            cleanExpired();
            if (cache.size() >= MAX_ENTRIES) {
                // ConcurrentHashMap iteration order is not insertion order, so the removed key is
                // not necessarily the oldest.
                Iterator<String> it = cache.keySet().iterator();
                if (it.hasNext()) {
                    cache.remove(it.next());
                }
            }
        }
        cache.put(username.toLowerCase(), data);
    }

    public void invalidate(String username) {
        if (username == null || username.isBlank()) {
            return;
        }
        cache.remove(username.toLowerCase());
    }

    public void cleanExpired() {
        long now = System.currentTimeMillis();
        cache.entrySet().removeIf(entry -> now - entry.getValue().fetchedAtTimestamp() > ttlMillis);
    }

    public void clear() {
        cache.clear();
    }

    public int size() {
        return cache.size();
    }
}
