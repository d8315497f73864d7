/*
 * An IntentService reads the cache file named by the FILENAME extra, registers the parsed map with
 * AudioCacheService and announces the outcome by local broadcast. AudioCacheUpdater also calls
 * load directly.
 */
package com.zalvador.songs.lasthits;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app file FILENAME into a new map and registers it under that name, then broadcasts
 * LOADED, FILE_NOT_FOUND or ERROR with FILENAME and MERGE_AND_DELETE passed through.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    static AudioCacheMap load(Context context, String filename) throws IOException {
        // try-with-resources closes the file even when read throws, and openFileInput's
        // FileNotFoundException reaches the caller unchanged.
        try (InputStream in = context.openFileInput(filename)) {
            return AudioCacheMap.read(in);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.zalvador.songs.lasthits.extra.FILENAME");
        String result;
        try {
            AudioCacheService.registerCacheMap(filename, load(this, filename));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.zalvador.songs.lasthits.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying every request extra hands FILENAME and any caller extra such as MERGE_AND_DELETE
        // back to the receiver.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
