package com.zalvador.songs.lasthits;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under FILENAME to the app file of that name, then broadcasts SAVED or
 * ERROR with FILENAME. Started through startForegroundService.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Puts a service started through startForegroundService in the foreground on the cache
     * channel. It shares the cache service's notification id, so one notification stands for all
     * cache work and stays while any of it runs.
     */
    static void enterForeground(Service service) {
        // On Android 8 and later the "audio_cache" channel must exist for the notification to
        // show.
        Notification notification = new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build();
        service.startForeground(R.id.audio_download_notification, notification);
    }

    static void save(Context context, String filename, AudioCacheMap cacheMap) throws IOException {
        // MODE_PRIVATE replaces the whole file instead of appending to it.
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            cacheMap.write(out);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs for every start, on the main thread, before the intent is queued. The platform
        // requires startForeground soon after startForegroundService.
        enterForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.zalvador.songs.lasthits.extra.FILENAME");
        // With no map registered under the name, nothing is written and ERROR is broadcast.
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        boolean saved = false;
        if (cacheMap != null) {
            try {
                save(this, filename, cacheMap);
                saved = true;
            } catch (IOException ignore) {
            }
        }
        Intent broadcast = new Intent("com.zalvador.songs.lasthits.AudioCacheSaver.broadcast." + (saved ? "SAVED" : "ERROR"));
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Only FILENAME is passed on, unlike the loader and updater, which copy all extras.
        broadcast.putExtra("com.zalvador.songs.lasthits.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
