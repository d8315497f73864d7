/*
 * Runs as an Android service that tracks which audio files are cached for a named cache file,
 * starts and follows their downloads, and saves and loads that cache file through separate
 * services. Requests arrive either through binding, via the AudioCacheApi methods, or as start
 * intents in onStartCommand. The work is handed to FileDownloader, AudioCacheSaver,
 * AudioCacheLoader and AudioCacheUpdater, whose results come back as local broadcasts to the four
 * inner receivers. Those receivers update the active AudioCacheMap, the pending-download count
 * that keeps the service in the foreground, and the timestamps that decide whether a save is due,
 * then rebroadcast outcomes under AudioCache actions. A static registry keyed by cache file name
 * holds maps apart from any one service instance; the saver and loader intents carry only that
 * name.
 */
package com.zalvador.songs.lasthits;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps one active map in cacheMap for the cache file named by currentFile. Switching files goes
 * through setCurrentFile, and onDestroy detaches the map's listeners so that a map still held in
 * the registry no longer calls back into a stopped service.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Shared by all instances and created on the first registration with a non-empty name, so
     * getCacheMap returns null until then. Being a ConcurrentHashMap, its entries can be read and
     * replaced from different threads.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Null or empty names are ignored. A non-null map replaces any map already under the name, and
     * a null map removes the entry, so passing null is the way to forget a file.
     */
    public static void registerCacheMap(String filename, AudioCacheMap cacheMap) {
        if ((filename != null)&&(filename.length()>0)) {
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<>();
            if (cacheMaps != null) {
                if (cacheMap != null)
                    AudioCacheService.cacheMaps.put(filename, cacheMap);
                else
                    AudioCacheService.cacheMaps.remove(filename);
            }
        }
    }
    /**
     * Returns null for a null or empty name, before any registration, or when nothing is
     * registered under the name; setCurrentFile takes null to mean the file has no map yet.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if ((filename != null)&&(filename.length()>0)) {
            if (cacheMaps != null)
                return cacheMaps.get(filename);
        }
        return null;
    }
    /**
     * Reads the flag that markNotFound stores per cache file in the private preferences file
     * "AudioCacheService", under "notfound_" plus the name. An empty name, missing preferences or
     * a flag never set all give false.
     */
    static boolean wasNotFound(Context context, String filename) {
        boolean rv = false;
        if (filename.length()>0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null)
                rv = preferences.getBoolean("notfound_"+filename, false);
        }
        return rv;
    }
    /**
     * Persists the not-found flag with apply(), which writes in the background. Nothing in this
     * class sets it back to false, so once a file is marked it stays marked. A null or empty name
     * writes nothing.
     */
    private static void markNotFound(Context context, String filename) {
        if ((filename != null)&&(filename.length()>0)) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_"+filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Keys whose downloads this service is following. The set is created by the first addPending
     * and reset to null whenever its last key is removed, so null and empty both mean nothing is
     * pending; isPending allows for the null.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of downloads keeping the service in the foreground. It is raised in startDownload and
     * for downloads first seen in a DOWNLOADING broadcast, lowered by each finish, cancel or error
     * that is counted, and clamped at zero. Reaching zero triggers saveIfChanged and
     * stopForeground.
     */
    private int pendingCount;
    /**
     * Time of the last status change, load or merge, set by statusListener and the loader
     * receiver; needsSave compares it with savedTime.
     */
    private long modifiedTime;
    private long savedTime;
    /**
     * Start time of the save in flight. It is copied into savedTime only when that save reports
     * SAVED, so a cancelled or failed save leaves every change counted as unsaved.
     */
    private long savingTime;
    /**
     * Name of the cache file being saved, or empty. saveFile drops a second request for the same
     * name until a SAVED, CANCELLED or ERROR broadcast for it clears this field.
     */
    private String savingFile;
    /**
     * Name of the cache file being loaded, or empty. loadFile ignores repeat requests for it, and
     * the loader receiver reports CANCELLED, FILE_NOT_FOUND and ERROR results only when they match
     * it.
     */
    private String loadingFile;
    /**
     * Name of the cache file whose map is active. It is the default for SAVE_CACHE and LOAD_CACHE,
     * is stamped on outgoing downloads, and is compared with each download result to decide
     * whether that result belongs to the active map.
     */
    String currentFile = "";
    /**
     * Name of a load waiting for the current save to end. The saver receiver starts it and clears
     * it, and loadFile clears it when it starts that same name.
     */
    private String queuedLoad = "";
    // Broadcasts
    android.support.v4.content.LocalBroadcastManager broadcaster;
    /**
     * Each receiver is created and registered in onCreate and is unregistered and nulled in
     * onDestroy; the null checks in onCreate keep one instance from registering twice.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    // Notifications
    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and reused, so each progress update only changes the
     * text and progress of the same notification.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * True when a status change happened after the start of the last confirmed save. Both values
     * are wall-clock milliseconds.
     */
    private boolean needsSave() {
        return (modifiedTime > savedTime);
    }
    /**
     * Lazily builds the ongoing notification on the "audio_cache" channel that onCreate creates;
     * it alerts only once. Callers set the content text or progress on this shared builder before
     * each build().
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Adds the key to the pending set, first creating the set if the last removal reset it to
     * null. Adding a key that is already present changes nothing; callers keep pendingCount
     * themselves.
     */
    private void addPending(String key) {
        if (pendingDownloads == null)
            pendingDownloads = new android.support.v4.util.ArraySet<>();
        pendingDownloads.add(key);
    }
    /**
     * Attached to every map this service makes active, so delete outcomes reported by the map
     * become DELETED broadcasts, or ERROR broadcasts whose message names the file path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDelete(String key, String filepath, boolean success) {
            if (success)
                broadcastDeleted(key, filepath);
            else
                broadcastError(key, getString(R.string.unable_to_delete_file, filepath));
        }
    };
    /**
     * Starts with the delete listener but no status listener. onCreate attaches the status
     * listener, and replaces the map when it is null or the shared EMPTY_MAP.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);
    /**
     * Attached to the active map. Each status change stamps modifiedTime, which keeps needsSave
     * true until a save started after that moment succeeds. It then broadcasts STATUS_CHANGE with
     * the state's enum name and the key, and passes the change on to externalListener when one is
     * set.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState state) {
            modifiedTime = System.currentTimeMillis();
            Intent broadcast = new Intent();
            broadcast.setAction("com.zalvador.songs.lasthits.AudioCache.broadcast.STATUS_CHANGE");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.zalvador.songs.lasthits.extra.STATUS", state.name());
            broadcast.putExtra("com.zalvador.songs.lasthits.extra.FILE", key);
            broadcaster.sendBroadcast(broadcast);
            if (externalListener != null)
                externalListener.onStatusChanged(key, state);
        }
    };
    private StatusListener externalListener;
    /**
     * Saves the active map under currentFile only when something changed after the start of the
     * last confirmed save. Example: with savedTime 1000 and modifiedTime 1500, a save is
     * requested; if savingFile already equals currentFile, saveFile drops the request.
     */
    private void saveIfChanged() {
        if (needsSave()) {
            saveFile(currentFile, cacheMap);
        }
    }
    /**
     * Hands a map to AudioCacheSaver, started as a foreground service. A null or empty name or a
     * null map does nothing, and a request for the name already being saved is dropped, not
     * queued. The intent carries only the filename, so the map is registered under that name
     * before the saver starts.
     */
    private void saveFile(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0&& cacheMap != null) {
            if (!filename.equals(savingFile)) {
                Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
                registerCacheMap(filename, cacheMap);
                intent.putExtra("com.zalvador.songs.lasthits.extra.FILENAME", filename);
                savingFile = filename;
                // Recorded before the saver starts. The SAVED handler copies this start time, not
                // the finish time, into savedTime.
                savingTime = System.currentTimeMillis();
                android.support.v4.content.ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    // AudioCacheApi base methods

    @Override
    public CacheItem getCacheItem(String key) {
        // The map is null only after onDestroy clears it; queries then return an empty item, false
        // or an empty path instead of failing.
        CacheItem rv;
        if (cacheMap != null)
            rv = cacheMap.getItem(key);
        else
            rv = CacheItem.empty();
        return rv;
    }
    @Override
    public boolean isTracked(String key) {
        boolean rv;
        if (cacheMap != null)
            rv = cacheMap.isTracked(key);
        else
            rv = false;
        return rv;
    }
    @Override
    public boolean isCached(String key) {
        boolean rv;
        if (cacheMap != null)
            rv = cacheMap.isCached(key);
        else
            rv = false;
        return rv;
    }

    @Override
    public String getFilePath(String key) {
        // An empty path stands for no file once the map is gone.
        String rv;
        if (cacheMap != null)
            rv = cacheMap.getPath(key);
        else
            rv = "";
        return rv;
    }

    @Override
    public void updateStatus(String key, CacheItem.CacheState state) {
        // The setters below write through the active map. Once onDestroy has cleared the map,
        // updates are dropped without notice.
        if (cacheMap != null)
            cacheMap.setStatus(key, state);
    }

    @Override
    public void updateProgress(String key, int progress) {
        if (cacheMap != null)
            cacheMap.setProgress(key, progress);
    }

    @Override
    public void markDownloaded(String key, boolean downloaded) {
        if (cacheMap != null)
            cacheMap.setDownloaded(key, downloaded);
    }

    /**
     * Saves the active map under the given name, which need not be currentFile; the SAVE_CACHE
     * command passes a name taken from its intent.
     */
    void saveCache(String filename) {
        saveFile(filename, cacheMap);
    }

    /**
     * Starts AudioCacheLoader for a cache file unless that name is already loading; the results
     * arrive at AudioCacheLoaderReceiver. loadingFile stays set until a matching LOADED,
     * CANCELLED, FILE_NOT_FOUND or ERROR result clears it, so until then later loads of that name
     * are ignored.
     */
    void loadFile(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFile)) {
                Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                intent.putExtra("com.zalvador.songs.lasthits.extra.FILENAME", filename);
                loadingFile = filename;
                startService(intent);
                if (filename.equals(queuedLoad))
                    queuedLoad = "";
            }
        }
    }
    /**
     * Switches the active map to the one registered under filename. If none is registered yet, a
     * fresh empty map is registered under the name and a load is started to fill it; the map that
     * was active is replaced without merging. If one is registered, it gets this service's
     * listeners and, when localChanges is true and it differs from the current map, absorbs the
     * current map before becoming active. currentFile is updated in both cases.
     */
    void setCurrentFile(String filename, boolean localChanges) {
        AudioCacheMap cacheMap = getCacheMap(filename);
        if (cacheMap == null) {
            this.cacheMap = new AudioCacheMap(deleteListener);
            this.cacheMap.statusListener = statusListener;
            registerCacheMap(filename, this.cacheMap);
            // The result arrives later as LOADED, whose handler calls setCurrentFile again for
            // this name with localChanges true.
            loadFile(filename);
        } else {
            cacheMap.deleteListener = deleteListener;
            cacheMap.statusListener = statusListener;
            if (localChanges && (this.cacheMap != null)&& (cacheMap != this.cacheMap))
                cacheMap.absorb(this.cacheMap);
            this.cacheMap = cacheMap;
        }
        currentFile = filename;
    }

    @Override
    public boolean download(String key) {
        // A plain download: no overwrite and no autoplay.
        return startDownload(key, false, false, null);
    }

    /**
     * Queues a download of key into the active map's directory. It returns true when the download
     * is queued, already pending or already on disk. A pending key returns true with no new work.
     * A cached key whose file exists, without overwriteExisting, is set to READY and announced as
     * ALREADY_IN_CACHE. Otherwise, with caching enabled, the service enters the foreground and
     * starts FileDownloader. A cached key whose file has vanished falls through and is downloaded
     * again. A null map, an empty key or disabled caching returns false.
     */
    public boolean startDownload(String key, boolean overwriteExisting, boolean autoplay,
                                 PendingIntent autoplayIntent) {
        boolean rv = false;
        if (isPending(key))
            return true;
        if (cacheMap != null) {
            if ((key != null) && (key.length() > 0)) {
                if (!overwriteExisting && cacheMap.isCached(key)) {
                    String filepath = cacheMap.getPath(key);
                    File file = new File(filepath);
                    if (file.exists()) {
                        cacheMap.setStatus(key, CacheItem.CacheState.READY);
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.zalvador.songs.lasthits.AudioCache.broadcast.ALREADY_IN_CACHE");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.zalvador.songs.lasthits.extra.FROM_URI", key);
                        broadcast.putExtra("com.zalvador.songs.lasthits.extra.TO_PATH", filepath);
                        broadcaster.sendBroadcast(broadcast);
                        return true;
                    }
                }
                // With caching disabled, nothing is queued and the method returns false.
                if (CacheSettings.isCacheEnabled()) {
                    Notification notification = getNotificationBuilder().setContentText("").build();
                    // Every queued download raises pendingCount and enters the foreground under the
                    // shared notification id. The DOWNLOADED, CANCELLED and ERROR handlers lower it
                    // again.
                    pendingCount++;
                    startForeground(R.id.audio_download_notification, notification);
                    // The key is set to QUEUED and given a fresh path before FileDownloader
                    // starts, so the TO_PATH sent is the path stored in the map.
                    cacheMap.setStatus(key, CacheItem.CacheState.QUEUED);
                    // Creates the cache directory and any missing parents before a path inside it
                    // is allocated.
                    File directory = new File(cacheMap.getDirectory());
                    directory.mkdirs();
                    String filepath = cacheMap.allocatePath(key);
                    cacheMap.setPath(key, filepath);
                    Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
                    intent.putExtra("com.zalvador.songs.lasthits.extra.FROM_URI", key);
                    intent.putExtra("com.zalvador.songs.lasthits.extra.TO_PATH", cacheMap.getPath(key));
                    intent.putExtra("com.zalvador.songs.lasthits.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.zalvador.songs.lasthits.extra.AUTOPLAY", autoplay);
                    // The current cache file name goes with the download and comes back in each
                    // FileDownloader broadcast, where the receiver compares it with currentFile.
                    intent.putExtra("com.zalvador.songs.lasthits.extra.AUDIO_CACHE_FILENAME", currentFile);
                    intent.putExtra("com.zalvador.songs.lasthits.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null)
                        intent.putExtra("com.zalvador.songs.lasthits.extra.AUTOPLAY_INTENT", autoplayIntent);
                    // OVERWRITE is always sent as false; overwriteExisting only decides whether
                    // the existing-file check above is skipped.
                    intent.putExtra("com.zalvador.songs.lasthits.extra.OVERWRITE", false);
                    ArrayList<String> mimeTypes = new ArrayList<>();
                    mimeTypes.add("text/html");
                    intent.putStringArrayListExtra("com.zalvador.songs.lasthits.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
                    startService(intent);
                    // Marks the key so that the receivers count it down when it ends and a repeat
                    // request returns true at once.
                    addPending(key);
                    rv = true;
                }
            }
        }
        return rv;
    }

    @Override
    public boolean delete(final String key) {
        // Returns true when the key was cached, even if the file was already gone or its deletion
        // is still running. With an existing file, FileDeleter removes it; on success the callback
        // marks the key not downloaded and READY and broadcasts DELETED, and otherwise it
        // broadcasts ERROR naming the path. A missing file only resets the key's state, and an
        // empty path changes nothing but still returns true. No map, an empty key, disabled
        // caching or an uncached key returns false.
        boolean rv = false;
        if ((cacheMap != null) && (key != null) && (key.length() > 0)) {
            if (CacheSettings.isCacheEnabled()) {
                if (cacheMap.isCached(key)) {
                    final String filepath = cacheMap.getPath(key);
                    if (filepath != null && filepath.length() > 0) {
                        File file = new File(filepath);
                        if (file.exists()) {
                            new FileDeleter(new FileDeleter.DeleteCallback() {
                                @Override
                                public void onResult(boolean success) {
                                    if (success) {
                                        cacheMap.setDownloaded(key, false);
                                        cacheMap.setStatus(key, CacheItem.CacheState.READY);
                                        broadcastDeleted(key, filepath);
                                    } else {
                                        broadcastError(
                                                key,
                                                getString(R.string.unable_to_delete_file,
                                                          filepath));
                                    }
                                }
                            }).execute(filepath);
                            // Returns before the deletion finishes; its outcome reaches listeners
                            // only through the broadcasts.
                            return true;
                        } else {
                            cacheMap.setDownloaded(key, false);
                            cacheMap.setStatus(key, CacheItem.CacheState.READY);
                        }
                    }
                    rv = true;
                }
            }
        }
        return rv;
    }

    // Broadcast receivers

    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Applies a FileDownloader result to the active map when its AUDIO_CACHE_FILENAME equals
         * currentFile or the active map already tracks the key. For downloads this service
         * counted, each finish, cancel or error lowers pendingCount; at zero the service saves if
         * needed and leaves the foreground.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String baseName = intent.getStringExtra("com.zalvador.songs.lasthits.extra.AUDIO_CACHE_FILENAME");
            // False when the broadcast names no cache file or a different one.
            boolean current = (baseName != null && baseName.equals(currentFile));
            // This test stands apart from the chain below it, and a DOWNLOADING action matches
            // none of that chain's branches.
            if ("com.zalvador.songs.lasthits.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.zalvador.songs.lasthits.extra.FROM_URI");
                if ((key != null) && (key.length() > 0)) {
                    if (current || cacheMap.isTracked(key)) {
                        String filepath = intent.getStringExtra("com.zalvador.songs.lasthits.extra.TO_PATH");
                        cacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADING);
                        // A download started elsewhere is counted and added to the pending set
                        // here, so lowering the count when it finishes leaves this service's own
                        // downloads counted.
                        if (!isPending(key))
                            pendingCount++;
                        addPending(key);
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.zalvador.songs.lasthits.AudioCache.broadcast.DOWNLOADING");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.zalvador.songs.lasthits.extra.FROM_URI", key);
                        broadcast.putExtra("com.zalvador.songs.lasthits.extra.TO_PATH", filepath);
                        broadcaster.sendBroadcast(broadcast);
                    }
                }
            }
            // Records the finished file in the active map when the download belongs to it, and
            // separately forwards it to AudioCacheUpdater when it belongs to another cache file. A
            // download for another file whose key the active map also tracks takes both paths.
            if ("com.zalvador.songs.lasthits.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.zalvador.songs.lasthits.extra.FROM_URI");
                if ((key != null) && (key.length() > 0)) {
                    if (current || cacheMap.isTracked(key)) {
                        String filepath = intent.getStringExtra("com.zalvador.songs.lasthits.extra.TO_PATH");
                        cacheMap.setDownloaded(key, true);
                        cacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                        // The autoplay PendingIntent is sent here; if it was cancelled the
                        // exception is ignored and the download still counts as done.
                        if (intent.getBooleanExtra("com.zalvador.songs.lasthits.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent =
                                    intent.getParcelableExtra("com.zalvador.songs.lasthits.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignore) {
                                }
                            }
                        }
                        // Read before the key is removed from the set, since isPending would be
                        // false afterwards. A current download is counted down even when it is not
                        // in the set.
                        boolean isPending = current || isPending(key);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(key, filepath);
                        // Example: with two pending downloads, the first finish leaves
                        // pendingCount at 1 and the notification stays. The second brings it to 0,
                        // starts a save if anything changed, and stopForeground(true) removes the
                        // notification.
                        if (isPending) {
                            pendingCount--;
                            if (pendingCount <= 0) {
                                pendingCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    if (!current) {
                        // Record the download in the cache file it belongs to
                        String filepath = intent.getStringExtra("com.zalvador.songs.lasthits.extra.TO_PATH");
                        if ((baseName != null) && (baseName.length() > 0)) {
                            if ((key != null) && (key.length() > 0)) {
                                if ((filepath != null) && (filepath.length() > 0)) {
                                    // Sends SET_DOWNLOADED to AudioCacheUpdater with every extra
                                    // of the download, autoplay data included, plus the cache file
                                    // name, key and path. Its SAVED broadcast is handled by
                                    // AudioCacheUpdaterReceiver.
                                    Intent updateIntent = new Intent(
                                            "com.zalvador.songs.lasthits.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                            AudioCacheService.this.getApplicationContext(),
                                            AudioCacheUpdater.class);
                                    if (intent != null)
                                        updateIntent.putExtras(intent.getExtras());
                                    updateIntent.putExtra("com.zalvador.songs.lasthits.extra.AUDIO_CACHE_FILENAME",
                                                    baseName);
                                    updateIntent.putExtra("com.zalvador.songs.lasthits.extra.KEY", key);
                                    updateIntent.putExtra("com.zalvador.songs.lasthits.extra.PATH", filepath);
                                    android.support.v4.content.ContextCompat.startForegroundService(
                                            AudioCacheService.this, updateIntent);
                                }
                            }
                        }
                    }
                }
            } else if ("com.zalvador.songs.lasthits.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.zalvador.songs.lasthits.extra.FROM_URI");
                if ((key != null) && (key.length() > 0)) {
                    if (current || cacheMap.isTracked(key)) {
                        // Shows the file name and byte progress in the shared notification; the
                        // map's own state and progress are not touched here.
                        long progress =
                                intent.getLongExtra("com.zalvador.songs.lasthits.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.zalvador.songs.lasthits.extra.TOTAL_BYTES", 0);
                        String filepath = intent.getStringExtra("com.zalvador.songs.lasthits.extra.TO_PATH");
                        String filename = "";
                        if (filepath != null) {
                            // Keeps the text after the last '/', or after the last backslash when
                            // there is no '/', and otherwise the whole path. Example:
                            // "/cache/audio/track.mp3" gives "track.mp3".
                            int index = filepath.lastIndexOf('/');
                            if (index < 0)
                                index = filepath.lastIndexOf('\\');
                            if (index >= 0) {
                                filename = filepath.substring(index + 1);
                            } else {
                                filename = filepath;
                            }
                        }
                        // When TOTAL_BYTES is absent both values are 0, and setProgress(0, 0,
                        // false) shows no progress bar.
                        Notification notification = getNotificationBuilder()
                                .setContentText(filename)
                                .setProgress((int) total, (int) progress, false)
                                .build();
                        // Posting under the foreground notification's id replaces that
                        // notification in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.zalvador.songs.lasthits.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.zalvador.songs.lasthits.extra.FROM_URI");
                if ((key != null) && (key.length() > 0)) {
                    if (current || cacheMap.isTracked(key)) {
                        // Marks the key CANCELLED. A current download is counted down even when it
                        // is not in the pending set; the clamp keeps pendingCount at zero or
                        // above.
                        cacheMap.setStatus(key, CacheItem.CacheState.CANCELLED);
                        if (current || isPending(key)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }
                            pendingCount--;
                            if (pendingCount <= 0) {
                                pendingCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.zalvador.songs.lasthits.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.zalvador.songs.lasthits.extra.FROM_URI");
                if ((key != null) && (key.length() > 0)) {
                    if (current || cacheMap.isTracked(key)) {
                        // Forwards the downloader's message together with the key when there is
                        // one; otherwise it sends an ERROR with an empty FILE and no message.
                        cacheMap.setStatus(key, CacheItem.CacheState.ERROR);
                        String message = intent.getStringExtra("com.zalvador.songs.lasthits.extra.ERROR_MESSAGE");
                        if ((message != null) && (message.length() > 0)) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.zalvador.songs.lasthits.AudioCache.broadcast.ERROR");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra("com.zalvador.songs.lasthits.extra.ERROR_MESSAGE", message);
                            broadcast.putExtra("com.zalvador.songs.lasthits.extra.FILE", key);
                            broadcaster.sendBroadcast(broadcast);
                        } else {
                            broadcastGenericError();
                        }
                        // Same count-down as for a cancel.
                        if (current || isPending(key)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }
                            pendingCount--;
                            if (pendingCount <= 0) {
                                pendingCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        /**
         * Handles AudioCacheSaver results and ignores any whose filename is not the save in
         * flight. Each outcome clears savingFile so the next save can start, and then runs the
         * load queued behind it; only SAVED moves savedTime forward.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zalvador.songs.lasthits.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.zalvador.songs.lasthits.extra.FILENAME");
                if ((filename != null) && (filename.equals(savingFile))) {
                    // Changes made after the save started may be missing from the file, so they
                    // still count as unsaved.
                    savedTime = savingTime;
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.zalvador.songs.lasthits.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.zalvador.songs.lasthits.extra.FILENAME", filename);
                    broadcaster.sendBroadcast(broadcast);
                    savingFile = "";
                    // A load waiting in queuedLoad starts now that no save is in flight; loadFile
                    // also clears it when it starts that name.
                    if ((queuedLoad != null)&&(queuedLoad.length() > 0)) {
                        loadFile(queuedLoad);
                        queuedLoad = "";
                    }
                }
            } else if ("com.zalvador.songs.lasthits.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.zalvador.songs.lasthits.extra.FILENAME");
                if ((filename != null) && (filename.equals(savingFile))) {
                    // savedTime is left unchanged, so needsSave stays true and a later
                    // saveIfChanged tries again.
                    broadcastCancelled(filename);
                    savingFile = "";
                    if ((queuedLoad != null)&&(queuedLoad.length() > 0)) {
                        loadFile(queuedLoad);
                        queuedLoad = "";
                    }
                }
            } else if ("com.zalvador.songs.lasthits.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.zalvador.songs.lasthits.extra.FILENAME");
                if ((filename != null) && (filename.equals(savingFile))) {
                    // A failed save is reported as an ERROR with no file key, and the changes stay
                    // counted as unsaved.
                    broadcastGenericError();
                    savingFile = "";
                    if ((queuedLoad != null)&&(queuedLoad.length() > 0)) {
                        loadFile(queuedLoad);
                        queuedLoad = "";
                    }
                }
            }
        }
    }
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        /**
         * LOADED either makes the loaded map active for currentFile or, with MERGE_AND_DELETE,
         * folds another cache file into the active data and retires that file. The other results
         * only clear loadingFile and report, or mark a merge source as not found.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zalvador.songs.lasthits.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.zalvador.songs.lasthits.extra.FILENAME");
                if ((filename != null) && (filename.length() > 0)) {
                    boolean mergeAndDelete = intent.getBooleanExtra(
                            "com.zalvador.songs.lasthits.extra.MERGE_AND_DELETE", false);
                    // Merge path: the map loaded under filename becomes the active map, absorbs
                    // the map that was active, and is registered under currentFile. The source
                    // file on disk is deleted, marked not found so that wasNotFound returns true
                    // for it, and removed from the registry, so the merged entries now live only
                    // under currentFile. A filename equal to currentFile, or one with no
                    // registered map, is ignored.
                    if (mergeAndDelete) {
                        if (!filename.equals(currentFile)) {
                            AudioCacheMap cacheMap = getCacheMap(filename);
                            if (cacheMap != null) {
                                cacheMap.deleteListener = deleteListener;
                                cacheMap.statusListener = statusListener;
                                if ((cacheMap != AudioCacheService.this.cacheMap) && (AudioCacheService.this.cacheMap != null))
                                    cacheMap.absorb(AudioCacheService.this.cacheMap);
                                AudioCacheService.this.cacheMap = cacheMap;
                                registerCacheMap(currentFile, AudioCacheService.this.cacheMap);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory.
                                File file = getFileStreamPath(filename);
                                String filepath = file.getAbsolutePath();
                                if (file.exists()) {
                                    // The merged cache file is removed without acting on the result
                                    new FileDeleter(new FileDeleter.DeleteCallback() {
                                        @Override
                                        public void onResult(boolean success) {
                                        }
                                    }).execute(filepath);
                                }
                                markNotFound(AudioCacheService.this, filename);
                                if ((filename.length() > 0) && (cacheMaps != null)) {
                                    cacheMaps.remove(filename);
                                }
                                // The merged data is not yet written under currentFile, so
                                // stamping modifiedTime makes needsSave true.
                                modifiedTime=System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }
                    } else {
                        // A plain load applies only to the current file. setCurrentFile adopts the
                        // map registered under that name and absorbs the map that was active in
                        // the meantime when the two differ.
                        if (filename.equals(currentFile)) {
                            setCurrentFile(filename, true);
                            if (filename.equals(queuedLoad))
                                queuedLoad = "";
                            // Stamped so that the loaded state counts as unsaved until the next
                            // successful save.
                            modifiedTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFile = "";
                        }
                    }
                }
            } else if ("com.zalvador.songs.lasthits.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.zalvador.songs.lasthits.extra.FILENAME");
                if ((filename != null) && (filename.equals(loadingFile))) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            } else if ("com.zalvador.songs.lasthits.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.zalvador.songs.lasthits.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.zalvador.songs.lasthits.extra.MERGE_AND_DELETE", false);
                // A missing merge source is only marked not found, and markNotFound ignores a null
                // name. A missing current file is reported as a generic error.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if ((filename != null) && (filename.equals(loadingFile))) {
                        broadcastGenericError();
                        loadingFile = "";
                    }
                }
            } else if ("com.zalvador.songs.lasthits.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.zalvador.songs.lasthits.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.zalvador.songs.lasthits.extra.MERGE_AND_DELETE", false);
                // Errors while loading a merge source are dropped without a broadcast.
                if (!mergeAndDelete) {
                    if ((filename != null) && (filename.equals(loadingFile))) {
                        broadcastGenericError();
                        loadingFile = "";
                    }
                }
            }
        }
    }
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        /**
         * Handles AudioCacheUpdater results for downloads recorded into another cache file. Only
         * keys in the pending set affect pendingCount. SAVED sends any autoplay intent and
         * broadcasts DOWNLOADED whether or not the key was pending.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zalvador.songs.lasthits.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.zalvador.songs.lasthits.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    String filepath = intent.getStringExtra("com.zalvador.songs.lasthits.extra.PATH");
                    if (intent.getBooleanExtra("com.zalvador.songs.lasthits.extra.AUTOPLAY", false)) {
                        PendingIntent
                                autoplayIntent =
                                intent.getParcelableExtra(
                                        "com.zalvador.songs.lasthits.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignore) {
                            }
                        }
                    }
                    // Unlike the downloader receiver, this checks only the pending set and not
                    // currentFile.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(key, filepath);
                        pendingCount--;
                        if (pendingCount <= 0) {
                            pendingCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, filepath);
                    }
                }
            } else if ("com.zalvador.songs.lasthits.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.zalvador.songs.lasthits.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    // A cancel or error from the updater sends no broadcast; it only releases the
                    // pending slot.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        pendingCount--;
                        if (pendingCount <= 0) {
                            pendingCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.zalvador.songs.lasthits.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.zalvador.songs.lasthits.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        pendingCount--;
                        if (pendingCount <= 0) {
                            pendingCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    // Broadcasts
    void broadcastDownloaded(String key, String filepath) {
        // Each broadcast below goes through the local broadcaster with the default category;
        // listeners match on the AudioCache action.
        Intent broadcast = new Intent();
        broadcast.setAction("com.zalvador.songs.lasthits.AudioCache.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.zalvador.songs.lasthits.extra.FROM_URI", key);
        broadcast.putExtra("com.zalvador.songs.lasthits.extra.TO_PATH", filepath);
        broadcaster.sendBroadcast(broadcast);
    }
    /**
     * Uses the same ERROR action as broadcastGenericError, but carries a message and the key in
     * FILE.
     */
    void broadcastError(String key, String message) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.zalvador.songs.lasthits.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.zalvador.songs.lasthits.extra.ERROR_MESSAGE", message);
        broadcast.putExtra("com.zalvador.songs.lasthits.extra.FILE", key);
        broadcaster.sendBroadcast(broadcast);
    }
    void broadcastDeleted(String key, String filepath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.zalvador.songs.lasthits.AudioCache.broadcast.DELETED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.zalvador.songs.lasthits.extra.FROM_URI", key);
        broadcast.putExtra("com.zalvador.songs.lasthits.extra.TO_PATH", filepath);
        broadcaster.sendBroadcast(broadcast);
    }
    void broadcastGenericError() {
        // An ERROR with an empty FILE and no ERROR_MESSAGE extra, so listeners cannot tell which
        // item failed.
        Intent broadcast = new Intent();
        broadcast.setAction("com.zalvador.songs.lasthits.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.zalvador.songs.lasthits.extra.FILE", "");
        broadcaster.sendBroadcast(broadcast);
    }
    void broadcastLoaded(String filename) {
        // Sent for plain loads and for merges, with the name of the loaded file.
        Intent broadcast = new Intent();
        broadcast.setAction("com.zalvador.songs.lasthits.AudioCache.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.zalvador.songs.lasthits.extra.FILENAME", filename);
        broadcaster.sendBroadcast(broadcast);
    }
    void broadcastCancelled(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.zalvador.songs.lasthits.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.zalvador.songs.lasthits.extra.FILENAME", filename);
        broadcaster.sendBroadcast(broadcast);
    }

    boolean isPending(String key) {
        boolean rv;
        // Gives false for a null set, which means nothing is pending, and for a null key.
        rv = pendingDownloads != null && key != null && pendingDownloads.contains(key);
        return rv;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns a new LocalServiceBinder wrapping this instance.
        return new LocalServiceBinder<>(this);
    }
    @Override
    public void onCreate() {
        // Setup runs in a fixed order. The broadcaster comes first, since the status listener and
        // every receiver registration use it. Then come the cache directory and the notification
        // channel, which on Android 8.0 and later must exist before a notification on
        // "audio_cache" is posted. Then the active map and its status listener, and finally one
        // receiver per helper service.
        super.onCreate();
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        AudioCacheMap.setDirectory(this);
        notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android 8.0. This one is low importance and hidden on the lock
        // screen, with no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel =
                    new NotificationChannel("audio_cache",
                                            getString(
                                                    R.string.audio_manager_notification_channel),
                                            NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Null or the shared EMPTY_MAP is replaced, so the status listener below is not attached
        // to the shared empty map.
        if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY_MAP))
            cacheMap = new AudioCacheMap(deleteListener);
        cacheMap.statusListener = statusListener;
        if (downloaderReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.zalvador.songs.lasthits.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.zalvador.songs.lasthits.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.zalvador.songs.lasthits.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.zalvador.songs.lasthits.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.zalvador.songs.lasthits.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcaster.registerReceiver(downloaderReceiver, intentFilter);
        }
        if (saverReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.zalvador.songs.lasthits.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.zalvador.songs.lasthits.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.zalvador.songs.lasthits.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcaster.registerReceiver(saverReceiver, intentFilter);
                // No save is in flight right after registration; loadingFile is reset the same way
                // below.
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.zalvador.songs.lasthits.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.zalvador.songs.lasthits.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.zalvador.songs.lasthits.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.zalvador.songs.lasthits.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcaster.registerReceiver(loaderReceiver, intentFilter);
                loadingFile = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.zalvador.songs.lasthits.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.zalvador.songs.lasthits.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.zalvador.songs.lasthits.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                broadcaster.registerReceiver(updaterReceiver, intentFilter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs one action per start command and returns START_NOT_STICKY, so the system does not
        // restart the service with a null intent after killing it.
        String action = intent.getAction();
        // START and SET_ITEM do nothing beyond starting the service.
        if (action.equals("com.zalvador.songs.lasthits.AudioCache.action.START")) {
        } else if (action.equals("com.zalvador.songs.lasthits.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.zalvador.songs.lasthits.extra.FILENAME");
            // An empty FILENAME falls back to currentFile; if both are empty, saveFile ignores the
            // request, and loadFile does the same below.
            if (((filename == null) || (filename.length() <= 0)) && (currentFile != null) &&
                    (currentFile.length() > 0))
                filename = currentFile;
            // With ONLY_IF_CHANGED the save runs only when needsSave is true; without it, the save
            // runs regardless.
            boolean onlyIfChanged = intent.getBooleanExtra("com.zalvador.songs.lasthits.extra.ONLY_IF_CHANGED",
                                                           false);
            if (!onlyIfChanged || needsSave())
                saveCache(filename);
        } else if (action.equals("com.zalvador.songs.lasthits.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.zalvador.songs.lasthits.extra.FILENAME");
            if (((filename == null) || (filename.length() <= 0)) && (currentFile != null) &&
                    (currentFile.length() > 0))
                filename = currentFile;
            loadFile(filename);
        } else if (action.equals("com.zalvador.songs.lasthits.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.zalvador.songs.lasthits.AudioCache.action.DOWNLOAD")) {
            String key = intent.getStringExtra("com.zalvador.songs.lasthits.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.zalvador.songs.lasthits.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.zalvador.songs.lasthits.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent =
                    intent.getParcelableExtra("com.zalvador.songs.lasthits.extra.AUTOPLAY_INTENT");
            // The boolean result is not passed back to the sender; the outcome reaches listeners
            // only through the broadcasts.
            startDownload(key, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.zalvador.songs.lasthits.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra("com.zalvador.songs.lasthits.extra.FROM_URI");
            // Returns early when caching is disabled or the key is not cached, as in the bound
            // call.
            delete(key);
        }
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when a client binds again after all
        // clients have unbound.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no result arrives while the service is being torn
        // down. Then the active map is saved under currentFile if anything changed, and its
        // listeners are detached before it is dropped.
        if (downloaderReceiver != null) {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFile here means a save for currentFile already in flight does not
            // block the final saveIfChanged below.
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Runs while cacheMap and currentFile are still set; saveFile registers the map, so the
        // saver can find it after this service is gone.
        saveIfChanged();
        if (cacheMap != null) {
            // The map may remain in the static registry, so its listeners are removed to stop it
            // from calling back into this destroyed service.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

}
