package com.zalvador.songs.lasthits;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in the cache file it belongs to when that is not the current one:
 * the file's registered map, else the map read from the file, else a new one. The map is saved,
 * then SAVED or ERROR is broadcast with the request's extras (KEY, PATH, AUTOPLAY,
 * AUTOPLAY_INTENT). Started through startForegroundService.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.enterForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // This service reads AUDIO_CACHE_FILENAME, not the FILENAME extra the loader and saver
        // use.
        String filename = intent.getStringExtra("com.zalvador.songs.lasthits.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.zalvador.songs.lasthits.extra.KEY");
        String result = "SAVED";
        try {
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
            // A map already in memory is used, so changes made since the last save are kept. A map
            // read from the file is registered so later calls share it.
            if (cacheMap == null) {
                try {
                    cacheMap = AudioCacheLoader.load(this, filename);
                } catch (FileNotFoundException e) {
                    // A missing file starts an empty map. Other read errors skip the update and
                    // report ERROR without registering anything.
                    cacheMap = new AudioCacheMap(null);
                }
                AudioCacheService.registerCacheMap(filename, cacheMap);
            }
            // Order matters: setPath clears the persistent flag, setDownloaded then marks the new
            // file as kept, and the status comes last so its listener sees a complete entry.
            cacheMap.setPath(key, intent.getStringExtra("com.zalvador.songs.lasthits.extra.PATH"));
            cacheMap.setDownloaded(key, true);
            cacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            AudioCacheSaver.save(this, filename, cacheMap);
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.zalvador.songs.lasthits.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras are copied so the receiver gets KEY, PATH, AUTOPLAY and
        // AUTOPLAY_INTENT back.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
