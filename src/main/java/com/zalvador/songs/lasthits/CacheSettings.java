package com.zalvador.songs.lasthits;

/**
 * Settings of the download cache.
 */
public class CacheSettings {
    /**
     * Caching is on in this app.
     */
    public static boolean isCacheEnabled() {
        // A constant, so every caller sees caching as on.
        return true;
    }
}
