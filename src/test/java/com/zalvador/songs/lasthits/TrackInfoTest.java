/*
 * Robolectric tests of the track-info dialog, opened from the track context menu with group 6 and
 * the track index as item id. A local HTTP server answers only /7.html, giving a 200 response with
 * statusPage or a 404, and it counts each request. Tag reads go through the MediaMetadataRetriever
 * shadow, seeded per test with tags or an exception. usePlaylist swaps in a one-track list,
 * showTrackInfo opens the dialog after the main looper settles, and text reads each field as the
 * user sees it.
 */
package com.zalvador.songs.lasthits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/**
 * Long-press a track, choose "Track info" (context group 6) and read the dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    private HttpServer server;
    private String base;
    private volatile String statusPage; // null: the server has no /7.html
    /**
     * Counts hits on /7.html so a test can prove a missing status page is requested only once.
     */
    private final AtomicInteger statusRequests = new AtomicInteger();
    private ActivityController<Audio573906> controller;
    private Audio573906 activity;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            statusRequests.incrementAndGet();
            byte[] body = (statusPage != null ? statusPage : "not found").getBytes(StandardCharsets.UTF_8);
            // Both branches send a body, so a missing page is a 404 with "not found" and never an
            // empty reply.
            exchange.sendResponseHeaders(statusPage != null ? 200 : 404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // No trailing slash, so paths are appended as "/song.mp3" or "/stream".
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        // the screen binds the player service as on a device
        Application app = RuntimeEnvironment.getApplication();
        // Binds the screen to a real AudioService binder, as in the ringtone tests.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                Robolectric.buildService(AudioService.class).create().get().onBind(null));
        // background work runs where it is started; results still go through the main looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        controller = Robolectric.buildActivity(Audio573906.class).setup();
        activity = controller.get();
        // Flushes work the screen posted during setup before any test changes the playlist.
        idle();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        server.stop(0);
    }

    @Test
    public void shippedTrackShowsItsTags() throws Exception {
        String file = activity.getResources().getStringArray(R.array.Audio573906_track_files)[0];
        AssetFileDescriptor fd = activity.getAssets().openFd("Audio573906/playlist_1013966_833090_573906/" + file);
        // Maps any descriptor read at an offset to the key "asset@<offset>", so the activity
        // opening the same asset hits the metadata seeded under that key.
        DataSource.setFileDescriptorTransform((descriptor, offset) -> "asset@" + offset);
        DataSource asset = DataSource.toDataSource("asset@" + fd.getStartOffset());
        // Only the start offset was needed, so the descriptor is closed before the dialog opens.
        fd.close();
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "First Album");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

        Dialog dialog = showTrackInfo(0);

        // Index 0 of the title and description arrays belongs to the same shipped track as file 0.
        assertEquals(activity.getResources().getStringArray(R.array.Audio573906_track_titles)[0], text(dialog, R.id.title_text));
        assertEquals("The Band", text(dialog, R.id.artist_text));
        assertEquals("First Album", text(dialog, R.id.album_text));
        assertEquals("1999", text(dialog, R.id.year_text));
        assertEquals(activity.getResources().getStringArray(R.array.Audio573906_track_descriptions)[0], text(dialog, R.id.description_text));
    }

    @Test
    public void unreadableUrlTrackStillShowsTitleAndDescription() {
        String url = base + "/song.mp3";
        // Reading tags from this URL throws, and the dialog must still fill title and description,
        // leaving artist and year blank or hidden.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(url), new IllegalArgumentException("not media"));
        usePlaylist(url, "audio");

        Dialog dialog = showTrackInfo(0);

        assertEquals("Remote Song", text(dialog, R.id.title_text));
        assertEquals("", text(dialog, R.id.artist_text));
        assertEquals("", text(dialog, R.id.year_text));
        assertEquals("Remote description", text(dialog, R.id.description_text));
    }

    @Test
    public void liveStreamShowsServerStatus() {
        // The assertions pair the fields as current listeners 12 and 25, status 1 shown as online,
        // peak 30, max 100 and bitrate 128. The song field keeps its own commas, so "Hits, Hits &
        // More" survives whole.
        statusPage = "<html><body>12,1,30,100,25,128,Hits, Hits & More</body></html>";
        usePlaylist(base + "/stream", "stream");

        Dialog dialog = showTrackInfo(0);

        assertTrue(text(dialog, R.id.title_text).startsWith("Remote Song"));
        assertTrue(text(dialog, R.id.title_text).endsWith("Hits, Hits & More"));
        String status = text(dialog, R.id.shoutcast_text);
        assertTrue(status, status.contains(activity.getString(R.string.metadata_status_online)));
        assertTrue(status, status.contains(activity.getString(R.string.metadata_current_listeners, 12, 25)));
        assertTrue(status, status.contains(activity.getString(R.string.metadata_peak_listeners, 30)));
        assertTrue(status, status.contains(activity.getString(R.string.metadata_max_listeners, 100)));
        assertTrue(status, status.contains(activity.getString(R.string.metadata_bitrate, 128)));
    }

    @Test
    public void streamWithoutStatusPageIsNotAskedAgain() {
        String url = base + "/stream";
        usePlaylist(url, "stream");

        Dialog dialog = showTrackInfo(0);
        assertTitleAndDescriptionOnly(dialog);
        // A 404 status page leaves the stream URL in lastBadHtml.
        assertEquals(url, activity.lastBadHtml);

        dialog.dismiss();
        assertTitleAndDescriptionOnly(showTrackInfo(0));
        // The second dialog reuses that record and makes no new request, so the count stays at 1.
        assertEquals(1, statusRequests.get());
    }

    @Test
    public void unreadableStatusPageShowsTitleAndDescription() {
        // "many" sits in the max-listeners field, so the page cannot be read and only title and
        // description are shown.
        statusPage = "<html><body>12,1,30,many,25,128,Radio</body></html>";
        usePlaylist(base + "/stream", "stream");

        assertTitleAndDescriptionOnly(showTrackInfo(0));
        assertEquals(base + "/stream", activity.lastBadHtml);
    }

    private void assertTitleAndDescriptionOnly(Dialog dialog) {
        assertEquals("Remote Song", text(dialog, R.id.title_text));
        assertEquals("", text(dialog, R.id.shoutcast_text));
        assertEquals("Remote description", text(dialog, R.id.description_text));
    }

    /** Puts a one-track list into the screen the way the playlist manager does. */
    private void usePlaylist(String url, String type) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(activity);
        builder.playlistId = "test_list";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.setTracks(new String[] {url}, new String[] {"Remote Song"},
                new String[] {"Remote description"}, new String[] {type});
        // Sets the list directly, then sends the PLAYLIST_EXPANDED broadcast so the screen reloads
        // it, and idles so that broadcast is delivered.
        Audio573906_PlaylistManager.setCurrentPlaylist(builder.build());
        LocalBroadcastManager.getInstance(activity).sendBroadcast(
                new Intent("com.zalvador.songs.lasthits.Audio573906.PlaylistManager.broadcast.PLAYLIST_EXPANDED"));
        idle();
    }

    private Dialog showTrackInfo(int index) {
        RoboMenuItem item = new RoboMenuItem(activity);
        item.setGroupId(6);
        item.setItemId(index);
        // The idle lets the background status or tag work post its result and show the dialog
        // before it is read.
        activity.onContextItemSelected(item);
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /** The text the user sees; "" when the view is hidden. */
    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // Hidden views count as empty, so a field the dialog hides compares equal to "".
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    private static void idle() {
        // Runs every task queued on the main looper, including results the inline executor posted
        // back.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
