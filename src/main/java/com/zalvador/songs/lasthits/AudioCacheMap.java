package com.zalvador.songs.lasthits;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The entries of one cache file, keyed by track url. The saver and loader threads read and fill
 * maps while the service changes them, so the entries sit in a concurrent map.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDelete(String key, String filepath, boolean success);
    }

    public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(null);
    /**
     * Shared by all maps, as maps are made without a Context. Set by setDirectory.
     */
    private static String directory = "";

    public StatusListener statusListener;
    public DeleteListener deleteListener;
    /**
     * ConcurrentHashMap throws on a null key. find guards against that for lookups, but obtain and
     * the setters need a non-null key.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Downloads go to "audio" under the app's external cache folder, or its internal one when
     * there is no external storage.
     */
    static void setDirectory(Context context) {
        // getExternalCacheDir returns null when external storage is not available.
        File cache = context.getExternalCacheDir();
        if (cache == null)
            cache = context.getCacheDir();
        directory = new File(cache, "audio").getPath();
    }
    public String getDirectory() {
        return directory;
    }

    private CacheItem find(String key) {
        return (key != null) ? items.get(key) : null;
    }
    /**
     * Creates and tracks an empty entry for an unknown key, so setters can record state for keys
     * not seen before.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public CacheItem getItem(String key) {
        CacheItem item = find(key);
        // An unknown key gives the shared empty item, never null.
        return (item != null) ? item : CacheItem.empty();
    }
    public boolean isTracked(String key) {
        return find(key) != null;
    }
    public boolean isCached(String key) {
        CacheItem item = find(key);
        // Cached means the entry is marked downloaded, not merely tracked.
        return (item != null) && item.persistent;
    }
    public String getPath(String key) {
        CacheItem item = find(key);
        return (item != null) ? item.filePath : "";
    }
    public CacheItem.CacheState getState(String key) {
        CacheItem item = find(key);
        return (item != null) ? item.state : CacheItem.CacheState.NONE;
    }

    /**
     * Tracks the key if it is new. The status listener hears only real changes.
     */
    public void setStatus(String key, CacheItem.CacheState state) {
        CacheItem item = obtain(key);
        // Setting the same state again fires no callback.
        if (item.state != state) {
            item.state = state;
            if (statusListener != null)
                statusListener.onStatusChanged(key, state);
        }
    }
    public void setProgress(String key, int progress) {
        // Progress for an untracked key is dropped. Status and path instead start tracking the
        // key.
        CacheItem item = find(key);
        if (item != null)
            item.progress = progress;
    }
    public void setDownloaded(String key, boolean downloaded) {
        obtain(key).persistent = downloaded;
    }
    /**
     * A new path means a new download: a file kept under the old path is deleted, and the outcome
     * goes to the delete listener.
     */
    public void setPath(final String key, String path) {
        CacheItem item = obtain(key);
        final String oldPath = item.filePath;
        // The same path again changes nothing, and the persistent flag is kept.
        if (!oldPath.equals(path)) {
            // Only a file marked downloaded and still on disk is deleted. Deletion runs in
            // FileDeleter, so the listener hears the result later.
            if (item.persistent && new File(oldPath).exists()) {
                new FileDeleter(new FileDeleter.DeleteCallback() {
                    @Override
                    public void onResult(boolean success) {
                        if (deleteListener != null)
                            deleteListener.onDelete(key, oldPath, success);
                    }
                }).execute(oldPath);
            }
            // The entry stays non-persistent until setDownloaded(true) is called for the new path,
            // which is why AudioCacheUpdater calls setPath first.
            item.persistent = false;
            item.filePath = path;
        }
    }

    /**
     * A free path in the directory, named after the url's last segment: no file is there and no
     * other entry uses it. A clash adds "-1", "-2"... before the extension.
     */
    public String allocatePath(String key) {
        // Example: a url ending in /music/song.mp3 gives song.mp3. Clashes give song-1.mp3, then
        // song-2.mp3.
        String name = Uri.parse(key).getLastPathSegment();
        if ((name == null) || (name.length() == 0))
            name = "audio";
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps a name starting with a dot whole, so ".mp3" becomes ".mp3-1" on a clash.
        String base = (dot > 0) ? name.substring(0, dot) : name;
        String extension = (dot > 0) ? name.substring(dot) : "";
        String path = new File(directory, name).getPath();
        // Both the disk and the other entries are checked, so a path already given to another key
        // is not handed out again. The key's own entry does not count.
        for (int n = 1; new File(path).exists() || isUsedByOther(key, path); n++)
            path = new File(directory, base + "-" + n + extension).getPath();
        return path;
    }
    private boolean isUsedByOther(String key, String path) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (!entry.getKey().equals(key) && path.equals(entry.getValue().filePath))
                return true;
        }
        return false;
    }

    /**
     * Takes in the entries of the other map; they replace this map's entries for the same keys.
     */
    public void absorb(AudioCacheMap other) {
        // The CacheItem objects are shared with the other map, not copied. Its listeners are not
        // taken.
        items.putAll(other.items);
    }

    void write(OutputStream stream) throws IOException {
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(stream));
        // The snapshot keeps the written count equal to the number of entries written while other
        // threads change the map.
        Map<String, CacheItem> snapshot = new HashMap<>(items);
        out.writeInt(snapshot.size());
        for (Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
            CacheItem item = entry.getValue();
            // Format per entry: key, path, state name, persistent flag, progress, after a leading
            // count. read must follow the same order.
            out.writeUTF(entry.getKey());
            out.writeUTF(item.filePath);
            out.writeUTF(item.state.name());
            out.writeBoolean(item.persistent);
            out.writeInt(item.progress);
        }
        // Flushes the buffer but leaves the stream open. The caller closes it.
        out.flush();
    }
    static AudioCacheMap read(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(stream));
        // A map that was read has no listeners; whoever uses it sets them.
        AudioCacheMap map = new AudioCacheMap(null);
        // A count of 0 or less gives an empty map.
        for (int n = in.readInt(); n > 0; n--) {
            String key = in.readUTF();
            CacheItem item = new CacheItem();
            item.filePath = in.readUTF();
            // valueOf needs the stored name, so renaming a CacheState constant stops older files
            // from being read.
            item.state = CacheItem.CacheState.valueOf(in.readUTF());
            item.persistent = in.readBoolean();
            item.progress = in.readInt();
            map.items.put(key, item);
        }
        return map;
    }
}
