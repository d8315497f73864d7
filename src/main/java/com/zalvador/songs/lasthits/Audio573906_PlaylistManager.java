/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * picking the work from the intent action, which is the shared prefix plus "action.LOAD",
 * "action.EXPAND", "action.SAVE" or "action.CANCEL". Each step records a PlaylistStatus both in a
 * field and in shared preferences, so the static helpers such as isExpanding can read it from any
 * component. Results go out as local broadcasts carrying the filename, the playlist id or the
 * status. A load or expand stores its result in the static currentPlaylist, which later EXPAND and
 * SAVE intents work on, so a playlist must be loaded or set before those intents are sent. CANCEL
 * is caught in onStartCommand on the main thread, which flags the running tasks through volatile
 * fields.
 */
package com.zalvador.songs.lasthits;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;
import android.support.v4.content.LocalBroadcastManager;

import com.zalvador.songs.lasthits.Playlist.ExpandTask;
import com.zalvador.songs.lasthits.Playlist.LoadTask;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Saves, expands, and loads playlists.
 */
public class Audio573906_PlaylistManager extends IntentService {

  /**
   * Serves both as the preferences file name and, with a trailing dot, as the prefix of every
   * action and broadcast name.
   */
  private static final String PREFS_FILE = "com.zalvador.songs.lasthits.Audio573906.PlaylistManager";
  private static final String STATUS = "STATUS";
  
  /**
   * Written on the worker thread and read by onDestroy on the main thread. broadcastError sends
   * this value, so setStatus must run before it, as every caller here does.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Set by a CANCEL intent on the main thread and read by the worker. Nothing clears it, so it
   * stays true for the rest of this service instance.
   */
  private volatile boolean cancelled;

  /**
   * Hold the task of the current or last operation, so that onStartCommand and onDestroy can mark
   * it cancelled from the main thread while the worker is using it.
   */
  private volatile LoadTask loadTask;
  private volatile ExpandTask expandTask;
  
  private LocalBroadcastManager broadcastManager;
  
  /**
   * Static, so it outlives each service instance and is shared through the static getter and
   * setter. EXPAND and SAVE operate on it.
   */
  private static Playlist currentPlaylist;

  public Audio573906_PlaylistManager() {
    super("Audio573906_PlaylistManager");
  }

  /**
   * Creates an intent used with Context.startService to start an asynchronous load of a playlist of any age.
   * Look for the PLAYLIST_LOADED, PLAYLIST_NOT_LOADED, or ERROR broadcasts to know when this finishes.
   * @param context the context to send the intent.
   * @param filename the filename to load.
   * @return the intent.
   */
  static Intent createLoadIntent(
      final Context context,
      final String filename) {
    final Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio573906_PlaylistManager.class);
    intent.putExtra("com.zalvador.songs.lasthits.PlaylistManager.extra.FILENAME", filename);
    // 0 accepts a playlist of any age. Without this extra, onHandleIntent accepts one up to a day
    // old.
    intent.putExtra("com.zalvador.songs.lasthits.PlaylistManager.extra.MAX_AGE_MILLISECS",
        0L);

    return intent;
  }

  /**
   * Loads a playlist from a file, unless the file is older than the given maximum age.
   * @param filename the filename to load.
   * @param maxFileAgeMillis the maximum age of the playlist in milliseconds, or 0 or less to accept any age.
   * @return the playlist, or null if it was not loaded.
   */
  private Playlist loadPlaylist(
      final String filename,
      final long maxFileAgeMillis) {

    Playlist playlist = null;

    // Stored in the field rather than a local, so a CANCEL arriving during the load can set its
    // state to CANCELLED.
    loadTask = new LoadTask();
    if (loadTask != null) {
      try {
        // The time is taken before loading, so the age is measured from the start of the load.
        // Example: with the one-day default of 86,400,000 ms, a file stamped 90,000,000 ms before
        // now is STALE, while one stamped 3,600,000 ms before now is FRESH.
        final long now = System.currentTimeMillis();
        loadTask.load(this, filename);
        if (!loadTask.isCancelled()) {
          // If the task ends cancelled, or in ERROR without throwing, no status is set here and
          // null is returned, so the LOADING set by onHandleIntent stays in place.
          if (loadTask.state != LoadTask.State.ERROR) {
            final long playlistAge = now - loadTask.timestamp;
            // A negative age, from a timestamp later than now, is rejected unless any age is
            // accepted.
            if ((maxFileAgeMillis <= 0) || ((playlistAge >= 0) && (playlistAge <= maxFileAgeMillis))) {
              playlist = new Playlist(loadTask, this);
              setStatus(PlaylistStatus.FRESH);
              // AudioService is told of the playlist here, before onHandleIntent runs its cancel
              // check and sets currentPlaylist.
              AudioService.onPlaylistLoaded(playlist);
            } else {
              // Playlist is too old.
              setStatus(PlaylistStatus.STALE);
            }
          }
        }
      } catch (final FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (final IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return playlist;
  }

  /**
   * Reads the status of the last operation from the shared preferences.
   * @param context  the activity or service context.
   * @return the status.
   */
  static PlaylistStatus loadStatus(final ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    final SharedPreferences preferences = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
    if ((preferences != null) && preferences.contains(STATUS)) {
      // The stored name must match a PlaylistStatus constant, or valueOf throws
      // IllegalArgumentException.
      status = PlaylistStatus.valueOf(preferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
    }

    return status;
  }

  /**
   * For broadcast intent receivers, get the matching action for the given short name.
   * To use this, append the short name, such as "broadcast.ERROR"
   * @return the action name prefix.
   */
  public static String getActionPrefix() {
    return PREFS_FILE + ".";
  }

  /**
   * @param playlist the playlist to set.
   */
  static void setCurrentPlaylist(final Playlist playlist) {
    currentPlaylist = playlist;
  }

  private void savePlaylist(final Playlist playlist, final String filename) {
    // Null or empty input is reported as ERROR_SAVING with an ERROR broadcast and never reaches
    // openFileOutput.
    if ((playlist == null) || (filename == null) || ((filename != null) && ("".equals(filename)))) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }

    setStatus(PlaylistStatus.SAVING);

    // The playlist is wrapped in a LoadTask, whose write method serializes it. The task is kept in
    // the field so that a CANCEL can mark it.
    loadTask = new LoadTask(playlist);

    if (loadTask != null) {
      try {
        final LoadTask task = loadTask;
        task.state = LoadTask.State.SAVING;
        DataOutputStream outputStream = null;
        try {
          // openFileOutput with MODE_PRIVATE writes to the app's private files directory and
          // replaces any existing file of that name.
          outputStream = new DataOutputStream(new BufferedOutputStream(this.openFileOutput(filename, Context.MODE_PRIVATE)));
          task.write(outputStream);
          task.state = LoadTask.State.SAVED;
        }
        catch (final IOException saveError) {
          // The task is marked ERROR before the exception passes on to the outer catch.
          task.state = LoadTask.State.ERROR;
          throw saveError;
        }
        finally {
          // Flush and close run even after a write error, and close even when flushing fails. If
          // either throws, the outer catch reports ERROR_SAVING.
          if (outputStream != null) {
            try {
              outputStream.flush();
            }
            finally {
              outputStream.close();
            }
          }
        }

        // The stream is closed, so the saved file is complete.
        setStatus(PlaylistStatus.SAVED);
        final Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zalvador.songs.lasthits.PlaylistManager.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(intent);
        return;
      }
      catch (final IOException saveError) {
        saveError.printStackTrace();
      }

      // Reached only when writing, flushing or closing threw an IOException.
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  private void setStatus(final PlaylistStatus status) {
    this.status = status;

    final SharedPreferences preferences =
      getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
    if (preferences != null) {
      final SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString(STATUS, status.name());
        // commit writes synchronously, so a loadStatus call made afterwards from another component
        // sees the new value.
        editor.commit();
      }
    }
  }

  /**
   * Either argument may be null, and then its extra is left out. The status extra is always
   * present.
   */
  private void broadcastError(final String filename, final String playlistId) {
    final Intent intent = new Intent();
    intent.setAction(getActionPrefix() + "broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);

    intent.putExtra("com.zalvador.songs.lasthits.PlaylistManager.extra.STATUS", status.name());
    if (filename != null) {
      intent.putExtra("com.zalvador.songs.lasthits.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      intent.putExtra("com.zalvador.songs.lasthits.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }

    broadcastManager.sendBroadcast(intent);
  }

  /**
   * @return the current playlist.
   */
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * @param context the context wrapper for the containing activity.
   * @return true if the playlist is expanding.
   */
  static boolean isExpanding(final ContextWrapper context) {
    return (loadStatus(context) == PlaylistStatus.EXPANDING);
  }

  /**
   * @param context the context wrapper for the containing activity.
   * @return true if the playlist is loading or expanding.
   */
  static boolean isLoadingOrExpanding(final ContextWrapper context) {
    final PlaylistStatus status = loadStatus(context);
    return ((status == PlaylistStatus.LOADING) ||
            (status == PlaylistStatus.EXPANDING));
  }

  /**
   * @param context the context wrapper for the containing activity.
   * @return true if the playlist is saving or expanding.
   */
  static boolean isSavingOrExpanding(final ContextWrapper context) {
    final PlaylistStatus status = loadStatus(context);
    return ((status == PlaylistStatus.SAVING) ||
            (status == PlaylistStatus.EXPANDING));
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void onCreate() {
    super.onCreate();

    // Set up before any intent is handled, since every broadcast goes through it.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void onDestroy() {
    // A save in progress is left to finish. Otherwise a task that is still loading or saving is
    // marked CANCELLED.
    if (status != PlaylistStatus.SAVING) {
      if ((loadTask != null) &&
          ((loadTask.state == LoadTask.State.LOADING) || (loadTask.state == LoadTask.State.SAVING))) {
        loadTask.state = LoadTask.State.CANCELLED;
      }
    }

    // Only a running or pending expansion is cancelled; a finished one is left alone.
    if ((expandTask != null) &&
        ((expandTask.state == ExpandTask.State.RUNNING) || (expandTask.state == ExpandTask.State.PENDING))) {
      expandTask.cancel();
    }

    super.onDestroy();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void onHandleIntent(final Intent intent) {
    if (intent == null) {
      return;
    }

    final String action = intent.getAction();
    if ((getActionPrefix() + "action.LOAD").equals(action)) {
      setStatus(PlaylistStatus.LOADING);
      final String filename = intent.getStringExtra("com.zalvador.songs.lasthits.PlaylistManager.extra.FILENAME");
      final long maxFileAgeMillis = intent.getLongExtra("com.zalvador.songs.lasthits.PlaylistManager.extra.MAX_AGE_MILLISECS",
          DateUtils.DAY_IN_MILLIS);
      if ((filename == null) || ("".equals(filename))) {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }

      final Playlist playlist = loadPlaylist(filename, maxFileAgeMillis);

      // Cancellation wins over a loaded playlist: the result is dropped and CANCELLED_LOADING is
      // reported, although AudioService may already have been told of the playlist in
      // loadPlaylist.
      if (cancelled ||
          ((loadTask != null) && loadTask.isCancelled()) ||
          ((expandTask != null) && (expandTask.isCancelled()))) {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(filename, null);
        return;
      }
      else if (playlist != null) {
        if (playlist != null) {
          final Intent m = new Intent();
          m.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
          m.addCategory(Intent.CATEGORY_DEFAULT);

          currentPlaylist = playlist;
          m.putExtra("com.zalvador.songs.lasthits.PlaylistManager.extra.FILENAME", filename);
          m.putExtra("com.zalvador.songs.lasthits.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

          broadcastManager.sendBroadcast(m);
        }
      }
      else {
        // The status here is STALE, NOT_FOUND or ERROR_LOADING. It is still LOADING when the task
        // ended in ERROR without an exception.
        final Intent m = new Intent();
        m.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        m.addCategory(Intent.CATEGORY_DEFAULT);

        m.putExtra("com.zalvador.songs.lasthits.PlaylistManager.extra.STATUS", status.name());
        m.putExtra("com.zalvador.songs.lasthits.PlaylistManager.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(m);
      }
    }
    else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
      setStatus(PlaylistStatus.EXPANDING);
      // Read once into a local, so the rest of this branch works on one playlist even if the
      // static field is replaced.
      final Playlist currentPlaylist = Audio573906_PlaylistManager.currentPlaylist;
      if (currentPlaylist == null) {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      final String playlistId = currentPlaylist.id;
      // All four ids must name string-array resources. getStringArray throws
      // Resources.NotFoundException for an id with no resource, such as the default 0.
      final int filesResId = intent.getIntExtra("com.zalvador.songs.lasthits.PlaylistManager.extra.FILES_RES_ID", 0);
      final int titlesResId = intent.getIntExtra("com.zalvador.songs.lasthits.PlaylistManager.extra.TITLES_RES_ID", 0);
      final int descriptionsResId = intent.getIntExtra("com.zalvador.songs.lasthits.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
      final int trackTypesResId = intent.getIntExtra("com.zalvador.songs.lasthits.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
      final String fileName = intent.getStringExtra("com.zalvador.songs.lasthits.PlaylistManager.extra.FILENAME");
      // A null filename passes the empty check, so with the flag set the later save fails in
      // savePlaylist with ERROR_SAVING. An empty filename skips saving.
      final boolean saveAfterExpanding = (!"".equals(fileName)) && intent.getBooleanExtra("com.zalvador.songs.lasthits.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

      Playlist expandedPlaylist = null;

      if (cancelled) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, currentPlaylist.id);
      }
      else if (currentPlaylist != null) {
        final Resources resources = getResources();
        if (resources != null) {
          // Stored in the field so that a CANCEL can call cancel on it while expand runs. The
          // current playlist's name, location, info and image are copied onto it before expanding.
          expandTask = new ExpandTask(currentPlaylist.id, currentPlaylist.source);
          if (expandTask != null) {
            final String[] files = resources.getStringArray(filesResId);
            final String[] titles = resources.getStringArray(titlesResId);
            final String[] descriptions = resources.getStringArray(descriptionsResId);
            final String[] trackTypes = resources.getStringArray(trackTypesResId);
            final ExpandTask task = expandTask;
            task.name = currentPlaylist.name;
            task.location = currentPlaylist.location;
            task.info = currentPlaylist.info;
            task.image = currentPlaylist.image;
            expandedPlaylist = task.expand(files, titles, descriptions, trackTypes).build();
          }
        }
      }

      // A cancel during expansion is reported as CANCELLED_EXPANDING even if a playlist was built,
      // and that playlist is dropped.
      if ((expandTask != null) && expandTask.isCancelled()) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);
        return;
      }
      else if (expandedPlaylist != null) {
        setStatus(PlaylistStatus.EXPANDED);
        
        // AudioService is told before the broadcast is sent and before currentPlaylist is
        // replaced.
        AudioService.onPlaylistExpanded(expandedPlaylist);

        if (expandedPlaylist != null) {
          final Intent m = new Intent();
          m.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
          m.addCategory(Intent.CATEGORY_DEFAULT);

          Audio573906_PlaylistManager.currentPlaylist = expandedPlaylist;
          m.putExtra("com.zalvador.songs.lasthits.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);

          broadcastManager.sendBroadcast(m);
        }

        // Saving runs after EXPANDED is broadcast and moves the status on to SAVED or
        // ERROR_SAVING.
        if (saveAfterExpanding) {
          savePlaylist(expandedPlaylist, fileName);
        }
      }
      else {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, playlistId);
      }
    }
    else if ((getActionPrefix() + "action.SAVE").equals(action)) {
      // savePlaylist sets SAVING again, or ERROR_SAVING when currentPlaylist is null or the
      // filename is null or empty.
      setStatus(PlaylistStatus.SAVING);
      final String fileName = intent.getStringExtra("com.zalvador.songs.lasthits.PlaylistManager.extra.FILENAME");
      savePlaylist(Audio573906_PlaylistManager.currentPlaylist, fileName);
    }
    else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
      // Cancelling is handled in onStartCommand.
    }

  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int onStartCommand(
      final Intent i,
      final int flags,
      final int startId) {
    if (i != null) {
      final String action = i.getAction();
      // onStartCommand runs on the main thread before the intent is queued, so this reaches a task
      // the worker is busy with. In onHandleIntent it would arrive only after that work had ended.
      if ((getActionPrefix() + "action.CANCEL").equals(action)) {
        cancelled = true;
        
        if (loadTask != null) {
          loadTask.state = LoadTask.State.CANCELLED;
        }
        if (expandTask != null) {
          expandTask.cancel();
        }

        // Stopping leads to onDestroy, which checks the tasks again. The CANCEL intent is still
        // passed to super below, and onHandleIntent then ignores it.
        stopSelf();
      }
    }

    return super.onStartCommand(i, flags, startId);
  }
}
