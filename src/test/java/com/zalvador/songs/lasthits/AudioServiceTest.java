/*
 * Drives AudioService under Robolectric by calling onStartCommand directly with action intents and
 * then idling the main looper, so posted work and media player callbacks run on the test thread.
 * Each local broadcast the service sends for the five registered actions lands in the sent list,
 * and helpers filter it by action and read extras from it. ShadowMediaPlayer gives every data
 * source a fixed length, so runFor can play a track to its end. setUp builds the playlist from the
 * resource arrays with sequential order and repeat off. tearDown unregisters the receiver and
 * destroys the service.
 */
package com.zalvador.songs.lasthits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Track length in milliseconds that the shadow player reports; runFor(DURATION + 100) moves
     * the clock past the end so completion fires.
     */
    private static final int DURATION = 3000;
    /**
     * Prefix joined with a short name to form each broadcast action the tests listen for and
     * filter on.
     */
    private static final String BROADCAST = "com.zalvador.songs.lasthits.broadcast.";
    private static final String EXTRA = "com.zalvador.songs.lasthits.extra.";

    /**
     * Broadcasts in arrival order; tests clear it before a step so that later assertions see only
     * what that step sent.
     */
    private final List<Intent> sent = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            sent.add(intent);
        }
    };
    private Context context;
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        // The second MediaInfo argument is the preparation delay, so zero makes prepare finish at
        // once; that is why one idle in send already shows both Preparing and Playing.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        context = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(BROADCAST + action);
        }
        // A broadcast that carries a category matches only if the filter lists it, so this lets
        // intents with CATEGORY_DEFAULT through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the service is created, so broadcasts sent from onCreate are recorded
        // too.
        LocalBroadcastManager.getInstance(context).registerReceiver(recorder, filter);
        // create() runs onCreate only; commands arrive later through send, not through a real
        // startService.
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
        Resources res = context.getResources();
        playlist = build(res.getStringArray(R.array.Audio573906_track_files), res.getStringArray(R.array.Audio573906_track_titles),
                res.getStringArray(R.array.Audio573906_track_descriptions), res.getStringArray(R.array.Audio573906_track_types));
        service.setPlaylist(playlist);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(recorder);
        controller.destroy();
    }

    /** The playlist as the screen builds it. */
    private Playlist build(String[] files, String[] titles, String[] descriptions, String[] types) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.playlistId = "Audio573906/playlist_1013966_833090_573906";
        builder.kind = Playlist.PlaylistBuilder.Kind.ASSETS;
        builder.setTracks(files, titles, descriptions, types);
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = Audio573906.class.getName();
        return builder.build();
    }

    /**
     * A negative index leaves out the TRACK_INDEX extra, as PAUSE and NEXT do here with -1. idle()
     * runs only tasks that are due now; delayed work needs runFor.
     */
    private void send(String action, int index) {
        Intent intent = new Intent("com.zalvador.songs.lasthits.audio.action." + action);
        if (index >= 0) {
            intent.putExtra(EXTRA + "TRACK_INDEX", index);
        }
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Advances the looper clock, so delayed tasks such as track completion, scheduled player
     * errors and timer ticks run.
     */
    private void runFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private List<Intent> sentOf(String action) {
        List<Intent> result = new ArrayList<>();
        for (Intent intent : sent) {
            if ((BROADCAST + action).equals(intent.getAction())) {
                result.add(intent);
            }
        }
        return result;
    }

    private List<String> states() {
        List<String> result = new ArrayList<>();
        for (Intent intent : sentOf("STATE_CHANGED")) {
            result.add(intent.getStringExtra(EXTRA + "STATE"));
        }
        return result;
    }

    /**
     * Needs at least one NOW_PLAYING_TEXT_CHANGED broadcast recorded; with none, get(-1) throws
     * IndexOutOfBoundsException.
     */
    private String lastText() {
        List<Intent> texts = sentOf("NOW_PLAYING_TEXT_CHANGED");
        return texts.get(texts.size() - 1).getStringExtra(EXTRA + "NOW_PLAYING_TEXT");
    }

    @Test
    public void playPreparesAndStartsBundledTrack() {
        send("PLAY", 1);

        assertEquals(Arrays.asList("Preparing", "Playing"), states());
        assertEquals(1, sentOf("TRACK_CHANGED").size());
        assertTrue(sentOf("ERROR").isEmpty());
        assertTrue(service.isPlaying());
        assertEquals(DURATION, service.getDuration());
        assertEquals(playlist.getItem(1).title, service.getTrackTitle());
        assertEquals(playlist.getItem(1).title, lastText());
        assertEquals(1, playlist.getCurrentIndex());
    }

    @Test
    public void pausedTrackResumesUnlessPlaylistWasReloaded() {
        // Plays 1000 ms, pauses, then seeks to 2000; the seek is reported through POSITION_CHANGED
        // with the new position.
        send("PLAY", 0);
        runFor(1000);
        send("PAUSE", -1);
        assertTrue(service.isPaused());
        service.seekTo(2000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2000, sentOf("POSITION_CHANGED").get(0).getIntExtra(EXTRA + "SEEK_POSITION", -1));

        sent.clear();
        // Playing the same index while paused resumes: only Playing is sent and the position stays
        // at 2000.
        send("PLAY", 0);
        assertEquals(Arrays.asList("Playing"), states());
        assertEquals(2000, service.getPosition());

        send("PAUSE", -1);
        sent.clear();
        // After onPlaylistLoaded replaces the list, the same index is prepared again from position
        // 0 instead of resuming.
        AudioService.onPlaylistLoaded(build(new String[] {"morning_light.wav"}, new String[] {"Morning Light"},
                new String[] {""}, new String[] {"audio"}));
        send("PLAY", 0);
        assertEquals(Arrays.asList("Preparing", "Playing"), states());
        assertEquals(0, service.getPosition());
    }

    @Test
    public void lastTrackWithRepeatOffStopsOnCompletionAndOnNext() {
        // With repeat OFF, reaching the end of the last track and pressing NEXT on it both end in
        // Stopped; the NEXT case also clears the track, so the position reads -1.
        int last = playlist.size() - 1;
        send("PLAY", last);
        sent.clear();
        runFor(DURATION + 100);
        assertEquals(Arrays.asList("Stopped"), states());
        assertEquals("", lastText());

        send("PLAY", last);
        sent.clear();
        send("NEXT", -1);
        assertEquals(Arrays.asList("Stopped"), states());
        assertFalse(service.hasTrack());
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void repeatOneTrackPlaysSameTrackAgain() {
        // ONE_TRACK: on completion the same index 1 goes through Preparing and Playing again.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send("PLAY", 1);
        sent.clear();
        runFor(DURATION + 100);

        assertEquals(Arrays.asList("Preparing", "Playing"), states());
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(playlist.getItem(1).title, service.getTrackTitle());
    }

    @Test
    public void repeatAllWrapsToFirstTrack() {
        // ALL_TRACKS: completion of the last index wraps to index 0 and keeps playing.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send("PLAY", playlist.size() - 1);
        runFor(DURATION + 100);

        assertTrue(service.isPlaying());
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals(playlist.getItem(0).title, service.getTrackTitle());
    }

    @Test
    public void shuffleFollowsShuffledItems() {
        // Fixed order [2, 0, 1], which needs at least three tracks in the resource arrays: from 2,
        // NEXT goes to 0 and then 1, and PREV returns to 0.
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffledItems = new ArrayList<>(Arrays.asList(2, 0, 1));
        send("PLAY", 2);

        send("NEXT", -1);
        assertEquals(0, playlist.getCurrentIndex());
        send("NEXT", -1);
        assertEquals(1, playlist.getCurrentIndex());
        send("PREV", -1);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        assertEquals(playlist.getItem(0).title, service.getTrackTitle());
    }

    @Test
    public void playerErrorAndMissingAssetStopAndReport() {
        String message = context.getString(R.string.unable_to_play_track);
        // The error is scheduled 500 ms into playback, so runFor(1000) reaches it after Playing;
        // the service then reports Stopped and the error text.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(DURATION, 0);
            info.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            return info;
        });
        send("PLAY", 0);
        runFor(1000);
        assertEquals(Arrays.asList("Preparing", "Playing", "Stopped"), states());
        assertEquals(message, sentOf("ERROR").get(0).getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertEquals(0, playlist.getCurrentIndex());

        sent.clear();
        // An asset that cannot be opened fails before preparing, so Stopped is the only state
        // sent.
        service.setPlaylist(build(new String[] {"missing.wav"}, new String[] {"Missing"}, new String[] {""}, new String[] {"audio"}));
        send("PLAY", 0);
        assertEquals(Arrays.asList("Stopped"), states());
        assertEquals(message, sentOf("ERROR").get(0).getStringExtra(EXTRA + "ERROR_MESSAGE"));
    }

    @Test
    public void timeFormatShowsMinutesAndSeconds() {
        assertEquals("0:00", TimeFormat.format(0));
        // 59999 ms shows 0:59, so partial seconds are dropped; 3661000 ms shows 61:01, so minutes
        // are not folded into hours.
        assertEquals("0:59", TimeFormat.format(59999));
        assertEquals("1:05", TimeFormat.format(65000));
        assertEquals("61:01", TimeFormat.format(3661000));
    }

    @Test
    public void blinkTimerTicksOnlyWhileRunning() {
        // One-element array so the lambda can change the count.
        int[] ticks = {0};
        BlinkTimer timer = new BlinkTimer(() -> ticks[0]++);
        timer.running = true;
        // The first tick is posted by hand; the three ticks in three intervals show that each tick
        // posts the next one while running is true.
        timer.handler.postDelayed(timer.tick, timer.interval);
        runFor(timer.interval * 3);
        assertEquals(3, ticks[0]);

        // After running goes false, the test expects exactly one more tick (the one already
        // queued) and none after it.
        timer.running = false;
        runFor(timer.interval * 3);
        assertEquals(4, ticks[0]);
    }
}
