package com.zalvador.songs.lasthits;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

/**
 * An ordered list of tracks with the current track, the shuffle order and the repeat and shuffle
 * modes that decide which track comes next.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /**
     * MANUAL is the next button, COMPLETED is the end of the current track.
     */
    public enum AdvanceReason { MANUAL, COMPLETED }

    public enum PlaylistSource { AUTOMATIC, SAVED }

    /**
     * Shared by all playlists. It is null until ensureInitialized, which shuffle() calls first.
     */
    private static Random random;

    public String id;
    public String name;
    public String location;
    public String info;
    public String image;
    /** Asset folder of the tracks; "" when the list is not built from assets. */
    public String folder;
    public PlaylistSource source = PlaylistSource.AUTOMATIC;
    public ArrayList<AudioItem> items = new ArrayList<>();
    /** Play order as item indices when shuffling; null until shuffle() runs. */
    public ArrayList<Integer> shuffledItems;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * -1 means no current track. setCurrentIndex stores either -1 or a valid index.
     */
    private int currentIndex = -1;

    private Playlist() {
    }

    /**
     * Makes the playlist a LoadTask read from a file.
     */
    Playlist(final LoadTask task, final Context context) {
        // The fields are taken over, not copied, so this playlist shares items and shuffledItems
        // with the loaded one. playbackState is not stored in the file and starts as Stopped.
        final Playlist loaded = task.playlist;
        id = loaded.id;
        name = loaded.name;
        location = loaded.location;
        info = loaded.info;
        image = loaded.image;
        folder = loaded.folder;
        source = loaded.source;
        items = loaded.items;
        shuffledItems = loaded.shuffledItems;
        repeatMode = loaded.repeatMode;
        shuffleMode = loaded.shuffleMode;
        // Already checked against items by setCurrentIndex when the file was read.
        currentIndex = loaded.currentIndex;
    }

    /**
     * Sets up the shared Random used by shuffle().
     */
    public static synchronized void ensureInitialized() {
        if (random == null) {
            random = new Random();
        }
    }

    /**
     * @return true when the screen's saved playlist file, "&lt;simple class name&gt;_playlist.json",
     * exists in the app's files folder.
     */
    public static boolean hasSavedPlaylist(final Context context) {
        // The file is named by the context's simple class name, so each screen has its own file.
        // Two classes with the same simple name share one file.
        return context.getFileStreamPath(context.getClass().getSimpleName() + "_playlist.json").exists();
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(final int index) {
        return (index >= 0) && (index < items.size());
    }

    public boolean canPlay(final int index) {
        return isValidIndex(index);
    }

    /**
     * @return the item, or null for an invalid index.
     */
    public AudioItem getItem(final int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUrl(final int index) {
        final AudioItem item = getItem(index);
        return (item != null) ? item.url : null;
    }

    /**
     * @return the current track's index, or -1 when there is none.
     */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * An invalid index clears the current track.
     */
    public void setCurrentIndex(final int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * @return true when other is the same playlist, by id.
     */
    public boolean matches(final Playlist other) {
        // Two playlists without an id match each other.
        return (other != null) && ((id == null) ? (other.id == null) : id.equals(other.id));
    }

    /**
     * Makes a new random play order in shuffledItems.
     */
    public void shuffle() {
        ensureInitialized();
        // Holds each index from 0 to size-1 once. For example, 3 items may give [2, 0, 1].
        final ArrayList<Integer> order = new ArrayList<>(items.size());
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order, random);
        shuffledItems = order;
    }

    /**
     * Moves to the next track. A completed track plays again under ONE_TRACK; past the last track
     * ALL_TRACKS (and ONE_TRACK for the next button) starts over, OFF stops.
     * @return false when there is nothing to play next.
     */
    public boolean advance(final AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // With no current track, the first track in play order starts: index 0, or
        // shuffledItems[0] when shuffling.
        if (currentIndex == -1) {
            currentIndex = trackAt(playOrder(), 0);
            return true;
        }
        // The index stays the same, so the completed track is current again.
        if ((repeatMode == RepeatMode.ONE_TRACK) && (reason == AdvanceReason.COMPLETED)) {
            return true;
        }
        return step(1);
    }

    /**
     * Moves to the track before the current one; before the first it wraps unless repeat is OFF.
     * @return false when the current track did not change.
     */
    public boolean previous() {
        if (items.isEmpty() || (currentIndex == -1)) {
            return false;
        }
        return step(-1);
    }

    private boolean step(final int delta) {
        final ArrayList<Integer> order = playOrder();
        final int size = items.size();
        // position is the current track's place in the play order, not its index. With order [2,
        // 0, 1] and current index 0, position is 1 + 1 = 2, so the next index is 1.
        int position = ((order != null) ? order.indexOf(currentIndex) : currentIndex) + delta;
        if ((position < 0) || (position >= size)) {
            if (repeatMode == RepeatMode.OFF) {
                return false;
            }
            // Wraps one step past either end. With size 3, position 3 becomes 0 and -1 becomes 2.
            // Every mode except OFF wraps, ONE_TRACK included.
            position = (position + size) % size;
        }
        currentIndex = trackAt(order, position);
        return true;
    }

    /**
     * @return the shuffle order (made when missing or out of date), or null when sequential.
     */
    private ArrayList<Integer> playOrder() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return null;
        }
        // A changed item count builds a new order, so every index in it is valid. The current
        // track then sits at a random place in the new order.
        if ((shuffledItems == null) || (shuffledItems.size() != items.size())) {
            shuffle();
        }
        return shuffledItems;
    }

    private static int trackAt(final ArrayList<Integer> order, final int position) {
        return (order != null) ? order.get(position) : position;
    }

    /**
     * Builds a playlist from the four track arrays.
     */
    public static class PlaylistBuilder {

        /** ASSETS: the tracks are files in the asset folder named by playlistId. */
        public enum Kind { ASSETS }

        public String playlistId;
        public Kind kind;
        public PlaylistSource source;
        public ShuffleMode shuffleMode;
        public RepeatMode repeatMode;
        /** Class name of the screen that owns the playlist. */
        public String ownerClassName;
        public String name;
        public String location;
        public String info;
        public String image;

        private final ArrayList<AudioItem> items = new ArrayList<>();

        public PlaylistBuilder(final Context context) {
            // A null context leaves the owner name null, as ExpandTask does.
            ownerClassName = (context != null) ? context.getClass().getName() : null;
        }

        /**
         * Adds one track per file; the arrays line up index by index.
         */
        public void setTracks(final String[] files, final String[] titles, final String[] descriptions, final String[] types) {
            // Replaces any earlier tracks. files sets the count, so the other three arrays must be
            // at least as long.
            items.clear();
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.MediaType.fromType(types[i])));
            }
        }

        public Playlist build() {
            final Playlist playlist = new Playlist();
            playlist.id = playlistId;
            playlist.name = name;
            playlist.location = location;
            playlist.info = info;
            playlist.image = image;
            // Only asset playlists name a folder. All others get an empty one, so folder is never
            // null after build().
            playlist.folder = (kind == Kind.ASSETS) ? playlistId : "";
            // A null field keeps the Playlist default: AUTOMATIC, SEQUENTIAL or OFF.
            if (source != null) {
                playlist.source = source;
            }
            if (shuffleMode != null) {
                playlist.shuffleMode = shuffleMode;
            }
            if (repeatMode != null) {
                playlist.repeatMode = repeatMode;
            }
            // Copied so that later setTracks calls do not change a built playlist. The built
            // playlist starts with no current track and no shuffle order.
            playlist.items = new ArrayList<>(items);
            return playlist;
        }
    }

    /**
     * Writes a playlist to a file as JSON, or reads one back with the time it was saved.
     */
    public static class LoadTask {

        public enum State { LOADING, LOADED, SAVING, SAVED, ERROR, CANCELLED }

        /**
         * volatile, as another thread may set CANCELLED while load or write runs.
         */
        public volatile State state;
        /** When the playlist was saved, in ms since the epoch. */
        public long timestamp;

        private Playlist playlist;

        public LoadTask() {
            state = State.LOADING;
        }

        public LoadTask(final Playlist playlist) {
            this.playlist = playlist;
            state = State.SAVING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Reads the playlist saved in the app's private file. A cancelled load keeps its state and
         * sets no playlist.
         * @throws java.io.FileNotFoundException when the file does not exist.
         * @throws IOException when it cannot be read or holds no playlist.
         */
        public void load(final Context context, final String filename) throws IOException {
            final InputStream in = context.openFileInput(filename);
            try {
                final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                final byte[] buffer = new byte[8192];
                int count;
                // Cancellation is checked after each read of up to 8 KB.
                while (((count = in.read(buffer)) != -1) && !isCancelled()) {
                    bytes.write(buffer, 0, count);
                }
                if (isCancelled()) {
                    return;
                }
                final JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                final Playlist loaded = fromJson(json);
                // A missing timestamp throws JSONException, which is reported as a bad file.
                timestamp = json.getLong("timestamp");
                playlist = loaded;
                // A cancel that arrives while parsing keeps CANCELLED as the state.
                if (!isCancelled()) {
                    state = State.LOADED;
                }
            } catch (final JSONException | IllegalArgumentException e) {
                state = State.ERROR;
                throw new IOException("Bad playlist file " + filename, e);
            } finally {
                // Runs on every path, including a cancel and a parse error.
                in.close();
            }
        }

        /**
         * Writes the playlist as JSON, stamped with the current time.
         */
        public void write(final DataOutputStream out) throws IOException {
            // Set before writing, so timestamp changes even when the write fails.
            timestamp = System.currentTimeMillis();
            try {
                final JSONObject json = toJson(playlist);
                json.put("timestamp", timestamp);
                // The stream is neither flushed nor closed here, so the caller must do both.
                out.write(json.toString().getBytes("UTF-8"));
            } catch (final JSONException e) {
                throw new IOException(e);
            }
        }

        private static JSONObject toJson(final Playlist p) throws JSONException {
            final JSONObject json = new JSONObject();
            // JSONObject.put with a null value removes the key, so null fields are left out and
            // text() reads them back as null.
            json.put("id", p.id);
            json.put("name", p.name);
            json.put("location", p.location);
            json.put("info", p.info);
            json.put("image", p.image);
            json.put("folder", p.folder);
            // Enums are stored by name. Renaming a constant makes files saved earlier fail to
            // load.
            json.put("source", p.source.name());
            json.put("repeatMode", p.repeatMode.name());
            json.put("shuffleMode", p.shuffleMode.name());
            // Saved as it is. Reading it back through setCurrentIndex turns an out-of-range value
            // into -1.
            json.put("currentIndex", p.currentIndex);
            if (p.shuffledItems != null) {
                json.put("shuffledItems", new JSONArray(p.shuffledItems));
            }
            final JSONArray items = new JSONArray();
            for (final AudioItem item : p.items) {
                final JSONObject i = new JSONObject();
                i.put("url", item.url);
                i.put("title", item.title);
                i.put("description", item.description);
                i.put("artist", item.artist);
                i.put("album", item.album);
                i.put("year", item.year);
                i.put("mediaType", item.mediaType.name());
                items.put(i);
            }
            json.put("items", items);
            return json;
        }

        private static Playlist fromJson(final JSONObject json) throws JSONException {
            final Playlist p = new Playlist();
            p.id = text(json, "id");
            p.name = text(json, "name");
            p.location = text(json, "location");
            p.info = text(json, "info");
            p.image = text(json, "image");
            p.folder = text(json, "folder");
            // valueOf throws IllegalArgumentException for an unknown name, which load reports as a
            // bad file.
            p.source = PlaylistSource.valueOf(json.getString("source"));
            p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            final JSONArray items = json.getJSONArray("items");
            for (int n = 0; n < items.length(); n++) {
                final JSONObject i = items.getJSONObject(n);
                final AudioItem item = new AudioItem(text(i, "url"), text(i, "title"), text(i, "description"),
                        AudioItem.MediaType.valueOf(i.getString("mediaType")));
                item.artist = text(i, "artist");
                item.album = text(i, "album");
                item.year = text(i, "year");
                p.items.add(item);
            }
            // Absent when no shuffle order had been made. playOrder rebuilds an order whose length
            // does not match items.
            final JSONArray order = json.optJSONArray("shuffledItems");
            if (order != null) {
                p.shuffledItems = new ArrayList<>(order.length());
                for (int n = 0; n < order.length(); n++) {
                    p.shuffledItems.add(order.getInt(n));
                }
            }
            // Read after the items, so the index is checked against the loaded list.
            p.setCurrentIndex(json.getInt("currentIndex"));
            return p;
        }

        /**
         * @return the string, or null when the key is missing (null values are not written).
         */
        private static String text(final JSONObject json, final String key) throws JSONException {
            // isNull is true both for a missing key and for a key holding JSON null.
            return json.isNull(key) ? null : json.getString(key);
        }
    }

    /**
     * Rebuilds a playlist's tracks from the resource arrays on the manager's worker thread.
     */
    public static class ExpandTask {

        public enum State { PENDING, RUNNING, FINISHED, CANCELLED }

        public volatile State state = State.PENDING;
        public String name;
        public String location;
        public String info;
        public String image;

        private final String id;
        private final PlaylistSource source;

        public ExpandTask(final String id, final PlaylistSource source) {
            this.id = id;
            this.source = source;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        /**
         * @return a builder for an asset playlist with this task's id, details and the given tracks.
         */
        public PlaylistBuilder expand(final String[] files, final String[] titles, final String[] descriptions, final String[] types) {
            // A task cancelled before or during expand stays CANCELLED, and the builder is still
            // returned.
            if (!isCancelled()) {
                state = State.RUNNING;
            }
            // With no context, the owner class name stays null.
            final PlaylistBuilder builder = new PlaylistBuilder(null);
            builder.playlistId = id;
            builder.kind = PlaylistBuilder.Kind.ASSETS;
            builder.source = source;
            builder.name = name;
            builder.location = location;
            builder.info = info;
            builder.image = image;
            builder.setTracks(files, titles, descriptions, types);
            if (!isCancelled()) {
                state = State.FINISHED;
            }
            return builder;
        }
    }
}
