/*
 * Checks Playlist navigation (advance with a reason, previous, repeat and shuffle modes), the
 * playlist manager's SAVE, LOAD and EXPAND commands, and PlaylistAdapter rows. The manager keeps
 * the current playlist in static state, which setUp clears so tests do not see one another's
 * lists. handle sends each command straight to onHandleIntent on the test thread, so the work is
 * done when it returns, and then reads the stored status back. Small three-track lists come from
 * list(), and the screen's list comes from the resource arrays.
 */
package com.zalvador.songs.lasthits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.zalvador.songs.lasthits.Playlist.AdvanceReason;
import com.zalvador.songs.lasthits.Playlist.RepeatMode;
import com.zalvador.songs.lasthits.Playlist.ShuffleMode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private static final String ID = "Audio573906/playlist_1013966_833090_573906";
    private static final String FILE = "Audio573906_playlist.json";
    private static final String EXTRA = "com.zalvador.songs.lasthits.PlaylistManager.extra.";

    private Audio573906_PlaylistManager manager;

    @Before
    public void setUp() {
        manager = Robolectric.buildService(Audio573906_PlaylistManager.class).create().get();
        // The current playlist is static and survives between tests, so it is cleared each time.
        Audio573906_PlaylistManager.setCurrentPlaylist(null);
    }

    private static Playlist list(RepeatMode repeat, ShuffleMode shuffle) {
        // No Context is given, so lists built here use no resources; the third track is typed as a
        // stream.
        Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(null);
        b.playlistId = "p";
        b.repeatMode = repeat;
        b.shuffleMode = shuffle;
        b.setTracks(new String[] {"a.wav", "b.wav", "c.wav"}, new String[] {"A", "B", "C"},
                new String[] {"da", "db", "dc"}, new String[] {"audio", "audio", "stream"});
        return b.build();
    }

    private Playlist screenList() {
        Resources res = manager.getResources();
        Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(manager);
        b.playlistId = ID;
        b.kind = Playlist.PlaylistBuilder.Kind.ASSETS;
        b.setTracks(res.getStringArray(R.array.Audio573906_track_files), res.getStringArray(R.array.Audio573906_track_titles),
                res.getStringArray(R.array.Audio573906_track_descriptions), res.getStringArray(R.array.Audio573906_track_types));
        return b.build();
    }

    /**
     * The action name is appended to the manager's prefix, and every extra is sent whatever the
     * action, so one helper serves SAVE, LOAD and EXPAND. The looper is idled so that posted
     * results are handled before the status is read.
     */
    private PlaylistStatus handle(String action, String file, long maxAge) {
        Intent i = new Intent(Audio573906_PlaylistManager.getActionPrefix() + "action." + action);
        i.putExtra(EXTRA + "FILENAME", file);
        i.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        i.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio573906_track_files);
        i.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio573906_track_titles);
        i.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio573906_track_descriptions);
        i.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio573906_track_types);
        i.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        manager.onHandleIntent(i);
        shadowOf(Looper.getMainLooper()).idle();
        return Audio573906_PlaylistManager.loadStatus(manager);
    }

    @Test
    public void screenListComesFromArraysAndPlaysThroughOnce() throws Exception {
        Resources res = manager.getResources();
        String[] titles = res.getStringArray(R.array.Audio573906_track_titles);
        Playlist p = screenList();
        assertEquals(titles.length, p.size());
        assertEquals(titles[0], p.getItem(0).title);
        assertEquals(res.getStringArray(R.array.Audio573906_track_descriptions)[0], p.getItem(0).description);
        // the asset folder is the playlist id, and the tracks are found in it
        manager.getAssets().open(p.folder + "/" + p.getItem(0).url).close();

        int played = 0;
        // The assertions imply the list starts before its first track: with three titles, advance
        // lands on 0, 1 and 2 and then returns false, leaving the index at 2.
        while (p.advance(AdvanceReason.COMPLETED)) {
            played++;
        }
        assertEquals(titles.length, played);
        assertEquals(titles.length - 1, p.getCurrentIndex());
    }

    @Test
    public void repeatModesDecideTheNextTrack() {
        // ONE_TRACK: a COMPLETED advance stays on 2, but a MANUAL one moves on and wraps to 0.
        Playlist p = list(RepeatMode.ONE_TRACK, ShuffleMode.SEQUENTIAL);
        p.setCurrentIndex(2);
        assertTrue(p.advance(AdvanceReason.COMPLETED));
        assertEquals(2, p.getCurrentIndex());
        assertTrue(p.advance(AdvanceReason.MANUAL));
        assertEquals(0, p.getCurrentIndex());

        // ALL_TRACKS: previous from 0 wraps to the last index, 2.
        p.repeatMode = RepeatMode.ALL_TRACKS;
        assertTrue(p.previous());
        assertEquals(2, p.getCurrentIndex());

        // OFF: advancing at the end and going back at the start both return false and leave the
        // index unchanged.
        p.repeatMode = RepeatMode.OFF;
        assertFalse(p.advance(AdvanceReason.MANUAL));
        assertEquals(2, p.getCurrentIndex());
        p.setCurrentIndex(0);
        assertFalse(p.previous());
        assertEquals(0, p.getCurrentIndex());
    }

    @Test
    public void shuffleFollowsShuffledItems() {
        Playlist p = list(RepeatMode.OFF, ShuffleMode.SHUFFLE);
        p.shuffledItems = new ArrayList<>(Arrays.asList(2, 0, 1));
        // From the initial position, the first advance goes to the first shuffled entry, 2; then 0
        // and 1 follow, and the end returns false.
        assertTrue(p.advance(AdvanceReason.MANUAL));
        assertEquals(2, p.getCurrentIndex());
        assertTrue(p.advance(AdvanceReason.COMPLETED));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.advance(AdvanceReason.COMPLETED));
        assertEquals(1, p.getCurrentIndex());
        assertFalse(p.advance(AdvanceReason.COMPLETED));
        assertTrue(p.previous());
        assertEquals(0, p.getCurrentIndex());

        // with no order yet, one is made and visits every track once
        Playlist q = list(RepeatMode.ALL_TRACKS, ShuffleMode.SHUFFLE);
        HashSet<Integer> seen = new HashSet<>();
        // Three advances over three tracks give three distinct indices, so the generated order
        // holds each track once.
        for (int n = 0; n < 3; n++) {
            q.advance(AdvanceReason.MANUAL);
            seen.add(q.getCurrentIndex());
        }
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2)), seen);
    }

    @Test
    public void managerSavesAndLoadsThePlaylistWhole() {
        // The activity is only built, not started; it serves as the Context for hasSavedPlaylist,
        // and the first assertion needs no saved file to exist yet.
        Activity screen = Robolectric.buildActivity(Audio573906.class).get();
        assertFalse(Playlist.hasSavedPlaylist(screen));

        Playlist p = list(RepeatMode.ALL_TRACKS, ShuffleMode.SHUFFLE);
        // Shuffle order, index 1 and an artist on item 0 alone are set, so the round trip shows
        // each field survives and an unset artist stays null.
        p.shuffle();
        p.setCurrentIndex(1);
        p.getItem(0).artist = "Artist";
        Audio573906_PlaylistManager.setCurrentPlaylist(p);
        assertEquals(PlaylistStatus.SAVED, handle("SAVE", FILE, 0));
        assertTrue(Playlist.hasSavedPlaylist(screen));

        Audio573906_PlaylistManager.setCurrentPlaylist(null);
        // A max age of 60000 ms is far longer than the time since the save, so the file counts as
        // FRESH.
        assertEquals(PlaylistStatus.FRESH, handle("LOAD", FILE, 60000));
        Playlist loaded = Audio573906_PlaylistManager.getCurrentPlaylist();
        assertTrue(loaded.matches(p));
        assertEquals(p.items, loaded.items);
        assertEquals("Artist", loaded.getItem(0).artist);
        assertNull(loaded.getItem(1).artist);
        assertEquals(p.shuffledItems, loaded.shuffledItems);
        assertEquals(1, loaded.getCurrentIndex());
        assertEquals(RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(ShuffleMode.SHUFFLE, loaded.shuffleMode);
    }

    @Test
    public void fileOlderThanMaxAgeIsStale() throws Exception {
        Audio573906_PlaylistManager.setCurrentPlaylist(list(RepeatMode.OFF, ShuffleMode.SEQUENTIAL));
        handle("SAVE", FILE, 0);
        Audio573906_PlaylistManager.setCurrentPlaylist(null);
        // Sleeping 30 ms makes the file older than the 10 ms max age, so LOAD reports STALE and
        // sets no current playlist.
        Thread.sleep(30);
        assertEquals(PlaylistStatus.STALE, handle("LOAD", FILE, 10));
        assertNull(Audio573906_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void missingOrBrokenFileIsNotLoaded() throws Exception {
        // A file that does not exist reports NOT_FOUND.
        assertEquals(PlaylistStatus.NOT_FOUND, handle("LOAD", "missing.json", 0));

        FileOutputStream out = manager.openFileOutput(FILE, 0);
        // JSON cut off after its first key cannot be parsed, so LOAD reports ERROR_LOADING and
        // leaves no current playlist.
        out.write("{\"id\":".getBytes("UTF-8"));
        out.close();
        assertEquals(PlaylistStatus.ERROR_LOADING, handle("LOAD", FILE, 0));
        assertNull(Audio573906_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void expandBuildsFromArraysAndSaves() {
        // The builder gets only the id and no tracks; EXPAND fills the tracks from the resource
        // arrays named in the extras and, with SAVE_AFTER_EXPANDING, saves, giving SAVED.
        Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(manager);
        b.playlistId = ID;
        Audio573906_PlaylistManager.setCurrentPlaylist(b.build());

        assertEquals(PlaylistStatus.SAVED, handle("EXPAND", FILE, 0));
        Playlist expanded = Audio573906_PlaylistManager.getCurrentPlaylist();
        Playlist expected = screenList();
        assertEquals(expected.items, expanded.items);
        // The expanded list's folder is the playlist id, as in the screen's list.
        assertEquals(ID, expanded.folder);
    }

    @Test
    public void adapterRowsShowTracksAndReportTapAndLongPress() {
        // A plain Activity hosts the list; the exact 480 by 800 measure and layout make all three
        // rows children 0 to 2.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Playlist p = list(RepeatMode.OFF, ShuffleMode.SEQUENTIAL);
        p.setCurrentIndex(1);
        final int[] got = {-1, -1};
        // The tap callback stores the position in got[0], and the long-press callback stores it in
        // got[1].
        PlaylistAdapter adapter = new PlaylistAdapter(activity, pos -> got[0] = pos, (menu, pos) -> got[1] = pos, p);
        RecyclerView recycler = new RecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        recycler.setAdapter(adapter);
        activity.setContentView(recycler);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);

        View row = recycler.getChildAt(1);
        assertEquals("B", ((TextView) row.findViewById(R.id.row_title)).getText().toString());
        assertEquals("db", ((TextView) row.findViewById(R.id.row_description)).getText().toString());
        // Row 1 is selected because it is the current index set above; row 0 is not.
        assertTrue(row.isSelected());
        assertFalse(recycler.getChildAt(0).isSelected());

        // A tap on row 1 reports 1 to the tap callback; a long press on row 2 reports 2 to the
        // long-press callback.
        row.performClick();
        assertEquals(1, got[0]);
        recycler.getChildAt(2).performLongClick();
        assertEquals(2, got[1]);
    }
}
