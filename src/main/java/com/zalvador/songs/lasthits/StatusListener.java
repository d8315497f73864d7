package com.zalvador.songs.lasthits;

/**
 * Told when the state of a cache entry changes.
 */
public interface StatusListener {
    /**
     * Gets the key of the changed entry and the state it is now in.
     */
    void onStatusChanged(String key, CacheItem.CacheState state);
}
