package com.zalvador.songs.lasthits;

/**
 * Calls a bound client makes on the download cache. Keys are the track urls.
 */
public interface AudioCacheApi {
    /**
     * Keys are matched as exact strings, as in AudioCacheMap, so every call must pass the same url
     * text.
     */
    CacheItem getCacheItem(String key);
    boolean isTracked(String key);
    boolean isCached(String key);
    String getFilePath(String key);
    void updateStatus(String key, CacheItem.CacheState state);
    void updateProgress(String key, int progress);
    void markDownloaded(String key, boolean downloaded);
    boolean download(String key);
    boolean delete(String key);
}
