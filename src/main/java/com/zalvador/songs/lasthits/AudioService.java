/*
 * Plays one playlist's tracks through a single MediaPlayer that lives from onCreate to onDestroy.
 * onStartCommand maps the PLAY, PAUSE, STOP, PREV and NEXT actions onto play, pause, stop and
 * prepare. prepare sets the data source and calls prepareAsync, and the player's onPrepared,
 * onCompletion and onError callbacks then carry playback on, advancing through the playlist or
 * stopping. Every state change is copied into the playlist and sent as a STATE_CHANGED broadcast.
 * A static reference to the running instance lets playlist reloads set needsReload, which makes
 * the next PLAY prepare afresh instead of resuming.
 */
package com.zalvador.songs.lasthits;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer. Commands arrive as startService actions,
 * the bound screen reads the state directly, and every change goes out as a local broadcast.
 * Playback goes on while no screen is bound.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Sent by name() in the STATE extra, so renaming a constant changes the string receivers get.
     */
    public enum PlaybackState { Playing, Paused, Stopped, Preparing }

    /**
     * Every action, broadcast and extra name is built from these prefixes, and senders and
     * receivers must use the same strings.
     */
    private static final String ACTION_PREFIX = "com.zalvador.songs.lasthits.audio.action.";
    private static final String BROADCAST_PREFIX = "com.zalvador.songs.lasthits.broadcast.";
    private static final String EXTRA_PREFIX = "com.zalvador.songs.lasthits.extra.";

    /**
     * The running instance, so the playlist manager's worker thread can flag a reload.
     */
    private static volatile AudioService runningService;

    /**
     * Milliseconds to seek to once the next track is prepared; used once, then cleared.
     */
    public int startPosition;

    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * True only between onPrepared and the next reset. It guards getDuration, getPosition and
     * seekTo, which MediaPlayer rejects before preparation.
     */
    private boolean prepared;
    /**
     * Volatile because markReload sets it from the playlist manager's thread while play reads it
     * on the main thread.
     */
    private volatile boolean needsReload;
    /**
     * Taken from each command's PLAYER_TYPE extra, keeping the last value when the extra is
     * absent, and echoed in every STATE_CHANGED broadcast.
     */
    private int playerType;
    private LocalBroadcastManager broadcastManager;

    /**
     * A freshly loaded copy of the playlist being played makes the next PLAY prepare its track anew.
     */
    public static void onPlaylistLoaded(Playlist loaded) {
        markReload(loaded);
    }

    public static void onPlaylistExpanded(Playlist expanded) {
        markReload(expanded);
    }

    private static void markReload(Playlist other) {
        // The volatile field is read once into a local, so an onDestroy clearing it cannot null it
        // between the check and the use. Only a playlist that matches the one being played sets
        // the flag.
        AudioService service = runningService;
        if (service != null && other != null && other.matches(service.playlist)) {
            service.needsReload = true;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        player = new MediaPlayer();
        // The service itself takes all three player callbacks, and these drive playback once
        // prepareAsync is called.
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        runningService = this;
    }

    @Override
    public void onDestroy() {
        // Cleared only while it still points here, so a newer instance that registered in the
        // meantime is kept.
        if (runningService == this) {
            runningService = null;
        }
        player.release();
        player = null;
        prepared = false;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or one without an action does nothing beyond returning START_NOT_STICKY.
        String action = (intent != null) ? intent.getAction() : null;
        if (action != null) {
            playerType = intent.getIntExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
            if (action.equals(getPlayAction())) {
                // A missing TRACK_INDEX gives -1, which play treats as the current track.
                play(intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1));
            } else if (action.equals(getPauseAction())) {
                pause();
            } else if (action.equals(getStopAction())) {
                stop();
            } else if (action.equals(getPrevAction())) {
                // PREV moves the playlist back and always prepares the resulting index anew, never
                // resuming a paused track.
                if (playlist != null) {
                    playlist.previous();
                    prepare(playlist.getCurrentIndex());
                }
            } else if (action.equals(getNextAction())) {
                if (playlist != null) {
                    // A false MANUAL advance means there is no next track, so playback stops and
                    // the service ends.
                    if (playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                        prepare(playlist.getCurrentIndex());
                    } else {
                        stop();
                    }
                }
            }
            // START only keeps the service running
        }
        // START_NOT_STICKY means the system does not recreate the service after its process is
        // killed until a new command arrives.
        return START_NOT_STICKY;
    }

    /**
     * Resumes the paused track when it is the one asked for and no reload is pending; otherwise
     * prepares the track. -1 means the playlist's current track, or the first.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        if (index < 0) {
            // Example: a current index of -1, with nothing chosen yet, gives max(-1, 0) = 0, the
            // first track.
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        // Resuming needs all four conditions: paused, prepared, no reload pending, and the same
        // trimmed url ignoring case. Anything else falls through to a fresh prepare.
        if (state == PlaybackState.Paused && prepared && !needsReload && AudioItem.isSameTrack(item, currentItem)) {
            playlist.setCurrentIndex(index);
            player.start();
            setState(PlaybackState.Playing);
        } else {
            prepare(index);
        }
    }

    private void prepare(int index) {
        AudioItem item = playlist.getItem(index);
        // An index outside the playlist ends playback instead of leaving the previous track
        // loaded.
        if (item == null) {
            stop();
            return;
        }
        playlist.setCurrentIndex(index);
        currentItem = item;
        // Clearing needsReload here uses up the reload request. prepared stays false until
        // onPrepared.
        needsReload = false;
        prepared = false;
        // reset returns the player to idle, whatever its state, and setDataSource is only allowed
        // from idle.
        player.reset();
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // Example: folder "tracks" and url "a.mp3" open the asset "tracks/a.mp3", while an
                // empty or null folder opens "a.mp3".
                String path = (folder == null || folder.length() == 0) ? item.url : folder + "/" + item.url;
                AssetFileDescriptor afd = getAssets().openFd(path);
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    afd.close();
                }
            } else {
                player.setDataSource(item.url);
            }
        } catch (IOException | IllegalArgumentException e) {
            // A source that cannot be opened halts, broadcasts ERROR with a message and returns
            // before prepareAsync.
            fail();
            return;
        }
        // TRACK_CHANGED goes out before the Preparing state, so a receiver of the state change
        // already sees the new currentItem.
        broadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
        setState(PlaybackState.Preparing);
        sendNowPlayingText(getTrackTitle());
        // onPrepared or onError follows later. Until then prepared is false, and seekTo only
        // stores startPosition.
        player.prepareAsync();
    }

    private void pause() {
        // In any other state, Preparing included, the command does nothing.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    /**
     * Stops playback and lets the service end once no screen is bound.
     */
    private void stop() {
        halt();
        sendNowPlayingText("");
        stopSelf();
    }

    /**
     * halt resets without ending the service, so after fail it stays alive for the next command.
     * stop also calls stopSelf.
     */
    private void halt() {
        prepared = false;
        player.reset();
        setState(PlaybackState.Stopped);
    }

    private void fail() {
        halt();
        Intent intent = new Intent(BROADCAST_PREFIX + "ERROR");
        intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", getString(R.string.unable_to_play_track));
        broadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // Example: seekTo(30000) while preparing stores 30000, and here the player seeks there.
        // Clearing it makes the next track start at 0.
        if (startPosition > 0) {
            mp.seekTo(startPosition);
            startPosition = 0;
        }
        mp.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // The playlist picks the track after a completed one. A false result ends playback and the
        // service.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
            prepare(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    /**
     * Returns true, so the player does not also report a completion.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        return true;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // Mirrored into the playlist so the playlist object carries the last playback state
            // with it.
            playlist.playbackState = newState;
        }
        Intent intent = new Intent(BROADCAST_PREFIX + "STATE_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "STATE", newState.name());
        intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
        broadcast(intent);
    }

    private void sendNowPlayingText(String text) {
        Intent intent = new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", text);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setNeedsReload(boolean needsReload) {
        this.needsReload = needsReload;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isPreparing() {
        return state == PlaybackState.Preparing;
    }

    /**
     * True while the current track comes over the network rather than from the app's assets.
     */
    public boolean isStreaming() {
        return hasTrack() && (currentItem.isCacheable() || currentItem.mediaType.isLiveStream());
    }

    public boolean hasTrack() {
        // A stopped service reports no track even though currentItem still holds the last prepared
        // item.
        return currentItem != null && state != PlaybackState.Stopped;
    }

    public String getTrackTitle() {
        return (currentItem != null) ? currentItem.title : "";
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    /**
     * Length of the prepared track in ms, or -1.
     */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    /**
     * Play position in ms, or -1 when no track is prepared.
     */
    public int getPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /**
     * Seeks the prepared track; while a track is preparing the position is kept for it.
     */
    public void seekTo(int position) {
        if (prepared) {
            player.seekTo(position);
            Intent intent = new Intent(BROADCAST_PREFIX + "POSITION_CHANGED");
            intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", position);
            broadcast(intent);
        } else if (state == PlaybackState.Preparing) {
            // In any state other than prepared or Preparing, the seek is dropped.
            startPosition = position;
        }
    }

    /**
     * The action names are constant. A caller sends one of them as the intent action, and
     * onStartCommand compares against the same method.
     */
    public String getPlayAction() {
        return ACTION_PREFIX + "PLAY";
    }

    public String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    public String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    public String getPrevAction() {
        return ACTION_PREFIX + "PREV";
    }

    public String getNextAction() {
        return ACTION_PREFIX + "NEXT";
    }
}
