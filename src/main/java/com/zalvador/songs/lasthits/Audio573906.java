/*
 * Shows a fixed playlist of audio tracks in a RecyclerView, with play, pause, previous, next,
 * shuffle and repeat controls, a seek bar and a track title line. Playback is done by a bound
 * AudioService, and the cache state of each track comes from AudioCacheService. The playlist is
 * either built directly from resource arrays or loaded and expanded by the
 * Audio573906_PlaylistManager service. That service answers through local broadcasts, which
 * PlaylistManagerReceiver turns into playlist swaps and adapter refreshes. AudioServiceReceiver
 * updates the player UI only while the service is playing a list that matches this one. onStart
 * binds the service and registers the receivers, and onStop unbinds it, unregisters them and saves
 * the playlist, so everything between those two calls can rely on both being live.
 */
package com.zalvador.songs.lasthits;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvador.songs.lasthits.AudioService.PlaybackState;
import com.zalvador.songs.lasthits.Playlist.RepeatMode;
import com.zalvador.songs.lasthits.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class Audio573906 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {

	private LocalBroadcastManager localBroadcastManager;
	
	/**
	 * Background task that checks every tracked cache entry against the files on external storage
	 * and against the player's current item, then reports whether any entry changed so
	 * onPostExecute can redraw the list. doInBackground reads activity at once, so the activity
	 * field must be assigned before execute is called.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {

		Audio573906 activity;

		@Override
		protected Boolean doInBackground(Object[] params) {
			// Becomes true whenever an entry is re-marked or given a new state; the adapter is
			// only told to redraw when this is true.
			boolean isListChanged = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				String mediaState = Environment.getExternalStorageState();
				boolean isExternalStorageAvailable = (Environment.MEDIA_MOUNTED.equals(mediaState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(mediaState));
				boolean cacheEnabled = CacheSettings.isCacheEnabled();

				AudioItem currentItem;
				// With a bound audio service, the loop also syncs PLAYING, STREAMING and PAUSED
				// states with the player. Without one, the else branch only reconciles the
				// download state of each entry against the files.
				if (activity.audioService != null) {
					// Player states are only written to entries when the service's list matches
					// this activity's list; otherwise every entry in a playing state is reset to
					// STOPPED below.
					boolean playingThisList = activity.playlist.matches(activity.audioService.getPlaylist());
					if (playingThisList) {
						// get the currently playing item
						currentItem = activity.audioService.getCurrentItem();
					} else {
						// get an empty item to avoid checking for null
						currentItem = AudioItem.empty();
					}
					// The length is read once, so the loop assumes the playlist is not resized
					// while the task runs.
					int len = activity.playlist.size();
					for (int i = 0; i < len; i++) {

						// check for cancellation before starting a new item
						if (isCancelled()) { 
							break;
						}

						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.url;
							
							// check if currently playing
							boolean currentlyPlaying = false;
							// URLs are compared after normalizeUrl and without regard to case, so
							// two spellings of the same URL that differ only in letter case count
							// as the current track.
							if (currentItem != null && item.url != null && currentItem.url != null) {
								currentlyPlaying = (AudioItem.normalizeUrl(item.url).equalsIgnoreCase(AudioItem.normalizeUrl(currentItem.url)));
							}							
							
							// handle any state that's out of date
							if (activity.audioCacheService.isTracked(url)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
								// A persistent entry is only ever downgraded here: if its file is
								// missing, or storage is not mounted, markDownloaded(url, false)
								// is called; if the file exists, the entry is left alone and the
								// list is not flagged.
								if (cacheItem.persistent) {
									// check to ensure that any marked cache is available
									boolean cachedLocally = false;
									if (isExternalStorageAvailable && activity.audioCacheService != null) {
										if (cacheItem.filePath != null && cacheItem.filePath.length() > 0) {
											cachedLocally = (new File(activity.audioCacheService.getFilePath(cacheItem.filePath))).exists();
										}
									}

									// if the track is not cached locally, note its entry as stale
									if (!cachedLocally) {
										activity.audioCacheService.markDownloaded(url, false);
										
										// note this will get refreshed later because of the call in the onPostExecute
										isListChanged = true;
									} 
								} else {
									// A non-persistent entry marked DOWNLOADED is re-marked as
									// downloaded when the file exists and reset to NONE when it
									// does not; the list is flagged in both cases.
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										// check to ensure that any marked cache is available
										boolean cachedLocally = false;
										if (isExternalStorageAvailable && activity.audioCacheService != null) {
											if (cacheItem.filePath != null && cacheItem.filePath.length() > 0) {
												cachedLocally = (new File(activity.audioCacheService.getFilePath(cacheItem.filePath))).exists();
											}
										}

										// if the track is cached locally, note its entry as cached locally
										// if not, note its entry as stale
										if (cachedLocally) {
											activity.audioCacheService.markDownloaded(url, true);
										} else {
											activity.audioCacheService.updateStatus(url, CacheItem.CacheState.NONE);
										}

										// note this will get refreshed later because of the call in the onPostExecute
										isListChanged = true;
									}
								}

								// Queued entries are restarted only while caching is enabled and
								// the item can be cached and is not a live stream; any other
								// queued entry stays queued.
								CacheItem.CacheState cacheState = cacheItem.state;
								if (cacheEnabled && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.mediaType.isLiveStream()) {
										activity.audioCacheService.download(item.url);
									}
								} else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
									// if this is no longer the playing item, mark that it's no longer playing
									if (!playingThisList || !currentlyPlaying) {
										// An entry left in a playing state for a track the player
										// no longer has is moved to STOPPED, so the list stops
										// showing it as active.
										activity.audioCacheService.updateStatus(url, CacheItem.CacheState.STOPPED);
										isListChanged = true;
									}
								}
							}

							// reflect the player state on the item that is currently playing
							if (playingThisList && currentlyPlaying) {
								// A stopped player leaves the current entry as it is; only playing
								// (split into streaming or playing) and paused are written here.
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.updateStatus(url, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.updateStatus(url, CacheItem.CacheState.PLAYING);
									}

									// note this will get refreshed later because of the call in the onPostExecute
									isListChanged = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.updateStatus(url, CacheItem.CacheState.PAUSED);

									// note this will get refreshed later because of the call in the onPostExecute
									isListChanged = true;
								}
							}
						}
					}
				} else {
					// we need to ensure the correct caching state of each file

					int len = activity.playlist.size();
					// Same file checks as above, but with no player to compare against, playing
					// states are not touched.
					for (int i = 0; i < len; i++) {

						// check for cancellation before starting a new item
						if (isCancelled()) { 
							break;
						}

						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.url;

							// handle any state that's out of date
							if (activity.audioCacheService.isTracked(url)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
								if (cacheItem.persistent) {
									// check to ensure that any marked cache is available
									boolean downloadedLocally = false;
									if (isExternalStorageAvailable && activity.audioCacheService != null) {
										if (cacheItem.filePath != null && cacheItem.filePath.length() > 0) {
											downloadedLocally = (new File(activity.audioCacheService.getFilePath(cacheItem.filePath))).exists();
										}
									}

									// if the track is not cached locally, note its entry as stale
									if (!downloadedLocally) {
										activity.audioCacheService.markDownloaded(url, false);
										
										// note this will get refreshed later because of the call in the onPostExecute
										isListChanged = true;
									} 
								} else {
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										// check to ensure that any marked cache is available
										boolean downloadedLocally = false;
										if (isExternalStorageAvailable && activity.audioCacheService != null) {
											if (cacheItem.filePath != null && cacheItem.filePath.length() > 0) {
												downloadedLocally = (new File(activity.audioCacheService.getFilePath(cacheItem.filePath))).exists();
											}
										}

										// if the track is cached locally, note its entry as cached locally
										// if not, note its entry as stale
										if (downloadedLocally) {
											activity.audioCacheService.markDownloaded(url, true);
										} else {
											activity.audioCacheService.updateStatus(url, CacheItem.CacheState.NONE);
										}

										// note this will get refreshed later because of the call in the onPostExecute
										isListChanged = true;
									}
								}
							}
						}
					}
				}
			}

			// Returns false when the playlist or cache service is missing, or when every entry was
			// already consistent.
			return isListChanged;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// if this has been cancelled or no updates are required, there is nothing to do here
			if (isCancelled() || !result.booleanValue()) {
				// A cancelled run returns before the adapter is touched, so a task cancelled in
				// onStop never redraws a list that is no longer on screen.
				return;
			}
			
			// if the list changed, make sure it's reflected in the UI
			if (result && activity.playlistView != null) {
				RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled() {
		}

	}

	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Index of this class in the activity class-name array, or -1 when it is not listed; onCreate
	 * fills it and the share actions use it to look up a fallback title.
	 */
	int activityIndex = -1;

	/**
	 * Text for the track-info dialog (dialog 2); showTrackInfo fills these and onSaveInstanceState
	 * stores them so the dialog can be rebuilt after recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose metadata is being fetched. A non-null value saved in the state bundle makes
	 * onCreate treat the dialog as still in use.
	 */
	AudioItem trackInfoItem;
	MetadataTask trackInfoTask;
    /**
     * A stream URL for which isNewHtml returns false, so dialog 3 shows empty metadata right away
     * instead of starting a StreamMetadataTask; kept across recreation under the "LastBad7Html"
     * key.
     */
    volatile String lastBadHtml;
	
	/**
	 * Last text given to setTrackTitle. It is kept even when the title view is missing, and the
	 * player callbacks compare it with the "no track" string to decide whether to clear or replace
	 * the title.
	 */
	private String statusText;

	/**
	 * Handles the playlist manager's replies. A load or expand swaps in the manager's current
	 * playlist, reapplies the stored shuffle and repeat modes, and pushes the list to the audio
	 * service.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.zalvador.songs.lasthits.Audio573906.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// we need to reconcile the playlist and adapter
				boolean forceAudioServiceReload = ((audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
				// The modes are read from preferences before the swap, so the user's stored
				// choices override whatever modes the loaded file held.
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();

				Playlist curList = Audio573906_PlaylistManager.getCurrentPlaylist();
				// When the manager has no current playlist, the broadcast changes nothing.
				if (curList != null) {
					playlist = curList;

					// force the repeat mode and shuffle mode
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					mergeWithServicePlaylist(playlist);

					refreshPlaylistAdapter();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// Only the load branch writes the list back through the manager; the expand
					// branch relies on the SAVE_AFTER_EXPANDING extra that expandPlaylist sends.
					savePlaylist();
					if (forceAudioServiceReload) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					updatePlayerUi();
					// A loaded list that the service is holding paused gets the blinking time
					// display back, since the player UI was just rebuilt.
					if (audioService != null && isPlaylistPlaying() && audioService.getPlaybackState() == PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.zalvador.songs.lasthits.Audio573906.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// we need to expand the playlist and save it
				expandPlaylist();
			} else if ("com.zalvador.songs.lasthits.Audio573906.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// we need to reconcile the playlist and adapter
				boolean forceAudioServiceReload = ((audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();

				Playlist curList = Audio573906_PlaylistManager.getCurrentPlaylist();
				if (curList != null) {
					playlist = curList;

					// force the repeat mode and shuffle mode
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					mergeWithServicePlaylist(playlist);

					refreshPlaylistAdapter();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (forceAudioServiceReload) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				hideRefreshSpinner();
			} else if ("com.zalvador.songs.lasthits.Audio573906.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// the list has been saved, so do nothing here
			} else if ("com.zalvador.songs.lasthits.Audio573906.PlaylistManager.broadcast.ERROR".equals(action)) {
				// handle an error from the playlist manager
				String result = intent.getStringExtra("com.zalvador.songs.lasthits.PlaylistManager.extra.STATUS");
				if (result != null) {
					// valueOf throws IllegalArgumentException if the STATUS extra is not a
					// PlaylistStatus name.
					PlaylistStatus status = PlaylistStatus.valueOf(result);
					switch (status) {
						case ERROR_LOADING: {
							break;
						}

						case ERROR_SAVING: {
							break;
						}

						// Only an expansion error hides the spinner, because expansion is the only
						// request that shows it.
						case ERROR_EXPANDING: {
							hideRefreshSpinner();
							break;
						}

						default: {
							break;
						}
					}
				}
			}
		}

	}

	/**
	 * Reacts to the audio service's broadcasts by updating the seek bar, time labels, title, play
	 * and pause buttons and blinking, then redrawing the list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// only update the UI when this playlist is the one being played
			boolean playlistIsPlaying = isPlaylistPlaying();
			// Every broadcast from a service that is playing some other list is dropped, including
			// error messages.
			if (!playlistIsPlaying) {
				return;
			}

			if ("com.zalvador.songs.lasthits.broadcast.STATE_CHANGED".equals(action)) {

				String state = intent.getStringExtra("com.zalvador.songs.lasthits.extra.STATE");
				intent.getIntExtra("com.zalvador.songs.lasthits.extra.PLAYER_TYPE", 0);
				// The STATE extra must hold a PlaybackState name; anything else makes valueOf
				// throw.
				PlaybackState playbackState = PlaybackState.valueOf(state);

				switch (playbackState) {
					case Playing: {
						// update the stream info
						updatePlayerUi();

						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					}

					// seekBar is looked up again here because onStop drops the cached reference.
					case Stopped: {
						// reset the time display
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();

						// clear the title unless it shows the "no track" message
						String noTrackMsg = getString(R.string.no_track);
						// A title already showing nothing or the "no track" message is left alone;
						// any other title is cleared when playback stops.
						if (statusText == null || statusText.equals(noTrackMsg)) {
						} else {
							setTrackTitle("");
						}
						break;
					}

					case Paused: {
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					}

					// The service's track title is shown at once because the stream may not have
					// sent metadata yet.
					case Preparing: {
						// the new track may not have metadata yet, so set the title to match it
						if (audioService != null) {
							setTrackTitle(audioService.getTrackTitle());
						}

						updatePlayPauseButtons(true);
						stopBlinking();

						// reset the time display
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");

						break;
					}

					default: {
						break;
					}
				}

				// update the adapter to reflect the changes
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				// Redrawn for every state change so rows reflect the new playing, paused or
				// stopped state.
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("com.zalvador.songs.lasthits.broadcast.POSITION_CHANGED".equals(action)) {
				// update the time display
				if (seekBar != null) {

					// The position uses the same units as getDuration, which updatePlayerUi sets
					// as the seek bar's maximum.
					int position = intent.getIntExtra("com.zalvador.songs.lasthits.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormat.format(position));
				}
			} else if ("com.zalvador.songs.lasthits.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String info = intent.getStringExtra("com.zalvador.songs.lasthits.extra.NOW_PLAYING_TEXT");
				// An empty or missing text shows the "no track" message.
				if (info == null || info.length() == 0) {
					info = getString(R.string.no_track);
				} else {
					// suppress this message while stopped and a track title is still set
					if (audioService != null && audioService.getPlaybackState() == PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
						// Example: after Stopped, statusText holds a song name, so new now-playing
						// text is replaced by an empty string and the title goes blank rather than
						// showing stale text.
						info = "";
					}
				}

				setTrackTitle(info);
			} else if ("com.zalvador.songs.lasthits.broadcast.ERROR".equals(action)) {
				// handle an error message from the audio service
				String msg = intent.getStringExtra("com.zalvador.songs.lasthits.extra.ERROR_MESSAGE");
				// A missing message leaves the title unchanged.
				if (msg != null) {
					setTrackTitle(msg);
				}
			}
		}

	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.zalvador.songs.lasthits.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.zalvador.songs.lasthits.SetRingtoneService.ERROR".equals(action)) {
			}
		}

	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}

	}

	private static boolean defaultFlag = true;
	/**
	 * Used by isParentReachable to decide whether a parent activity can be navigated to.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * True while the track-info dialog is meant to be visible. The dialog's OK and cancel handlers
	 * clear it, and onCreate uses it to choose the playlist's maximum age.
	 */
	boolean showingTrackInfo;
	/**
	 * Vertical scroll offset of the track-info description, restored when the dialog is prepared
	 * again.
	 */
	int trackInfoScrollY;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	private View trackInfoView;

	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;
	/**
	 * List shown by the adapter. It is replaced by a loaded or expanded list, or by the service's
	 * own object when the two lists match, so index and state changes are shared.
	 */
	private Playlist playlist;
	/**
	 * Request to start track 0 once both the playlist and the service are available; onCreate
	 * resets it to false.
	 */
	private boolean autoPlayPending;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, or -1. It is consumed once,
	 * either by the service connection or by refreshPlaylistAdapter, and takes priority over
	 * autoPlayPending.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Set when the activity hands out a non-configuration instance and cleared in every onPause.
	 */
	private boolean retainingConfig;

	/**
	 * One Toast reused by showToast, so quick repeated taps replace its text instead of queuing
	 * several toasts.
	 */
	private Toast toast = null;
	/**
	 * Tint for the play, pause, previous and next icons and the text views; activeTint below
	 * colours the shuffle and repeat icons in their off states. applyThemeColors replaces both
	 * starting values.
	 */
	private int normalTint = -536870913;
	private int activeTint = -536870913;

	/**
	 * Stored preference first; the playlist, the service and SEQUENTIAL are only fallbacks when no
	 * preferences object comes back. Example: nothing stored yields "SEQUENTIAL", and that name
	 * parses back to SEQUENTIAL. A stored name that is not a ShuffleMode makes valueOf throw.
	 */
	private ShuffleMode getShuffleMode() {
		ShuffleMode result;

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			result = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
		} else {
			result = null;
		}

		if (result == null) {
			if (playlist != null) {
				result = playlist.shuffleMode;
			} else if (audioService != null) {
				result = audioService.getShuffleMode();
			} else {
				result = ShuffleMode.SEQUENTIAL;
			}
		}

		return result;
	}

	/**
	 * Same lookup as getShuffleMode with "REPEAT_MODE" and a default of OFF; a stored name that is
	 * not a RepeatMode makes valueOf throw.
	 */
	private RepeatMode getRepeatMode() {
		RepeatMode result;

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			result = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		} else {
			result = null;
		}
		if (result == null) {
			if (playlist != null) {
				result = playlist.repeatMode;
			} else if (audioService != null) {
				result = audioService.getRepeatMode();
			} else {
				result = RepeatMode.OFF;
			}
		}

		return result;
	}

	/**
	 * Named preference file holding the shuffle and repeat modes, separate from the
	 * activity-private preferences that savePlaybackState uses.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.zalvador.songs.lasthits.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Writes the first fully visible row, or 0 when no row is fully visible, plus the playlist's
	 * playback state and current index to the activity-private preferences; refreshPlaylistAdapter
	 * later scrolls back to "listIndex". Nothing is saved before layoutManager exists.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {

			int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (pos == RecyclerView.NO_POSITION) {
				pos = 0;
			}

			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putInt("listIndex", pos);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the row index is on disk before a refresh or
					// pause continues.
					editor.commit();
				}
			}
		}
	}

	/**
	 * Asks the manager service to load the saved playlist file. maxAge is in milliseconds. The
	 * answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAge) {
		// load the playlist
		Intent svc = new Intent("com.zalvador.songs.lasthits.Audio573906.PlaylistManager.action.LOAD", null, this, Audio573906_PlaylistManager.class);
		svc.putExtra("com.zalvador.songs.lasthits.PlaylistManager.extra.FILENAME", "Audio573906_playlist.json");
		svc.putExtra("com.zalvador.songs.lasthits.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(svc);
	}

	/**
	 * On connection, stores the service, refreshes the player UI, settles which playlist object
	 * both sides use, then runs any pending auto play and refreshes the mode icons.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The reference behind the binder can yield null, so the steps below check
			// audioService before using it.
			audioService = (AudioService) ((LocalServiceBinder) service).serviceReference.get();
			audioServiceBound = true;

			updatePlayerUi();
			if (audioService != null && isPlaylistPlaying() && audioService.getPlaybackState() == PlaybackState.Paused) {
				startBlinking();
			}

			if (playlist != null && audioService != null) {
				// potentially replace the playlist with the one being played
				Playlist audioPlaylist = audioService.getPlaylist();
				// A service with no list, or an empty one, is given this activity's list without a
				// reload.
				if (audioPlaylist == null || audioPlaylist.size() == 0) {
					// the service has nothing to play, so give it the current playlist
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setNeedsReload(false);
				} else if (playlist.matches(audioPlaylist)) {
					// use the audio service list
					playlist = audioPlaylist;
					// With matching lists, the activity adopts the service's instance so both
					// share one current index and state, and the adapter is pointed at that
					// instance.
					audioService.startPosition = 0;
					audioService.setNeedsReload(false);

					PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(audioPlaylist);
					}
				}

				// An explicit track from the intent wins over the generic pending auto play, and
				// both are cleared so a reconnect does not replay them.
				if (autoPlayTrack >= 0) {
					// this overrides the autoplay value
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}

			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			audioServiceBound = false;
		}
	};

	/**
	 * Makes position current, gives the service this playlist and sends it a play intent with the
	 * track index. The title view cache is dropped so the next title lookup finds the view again,
	 * and the service is bound if it is not already.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
		// The item is read from the adapter's playlist, not from this.playlist. A missing adapter,
		// item or service means nothing is sent, although the current index has already been
		// changed.
		AudioItem item = (adapter != null) ? (adapter.playlist != null ? adapter.playlist.getItem(position) : null) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setNeedsReload(false);

			String action = audioService.getPlayAction();
			// The play action comes from the service and the class from its runtime type, so the
			// intent reaches the same service that is bound.
			Intent svc = new Intent(action, null, this, audioService.getClass());
			svc.putExtra("com.zalvador.songs.lasthits.extra.TRACK_INDEX", position);
			startService(svc);

			// ensure the info is cleared until the track loads
			titleView = null;

			// if the service isn't bound, bind so we can track it
			// otherwise just ensure the UI updates
			if (!audioServiceBound) {
				audioServiceBinding = true;
				// Binds with the same play intent; onServiceConnected then refreshes the UI, which
				// is why the bound branch calls updatePlayerUi directly instead.
				bindService(svc, audioServiceConnection, BIND_AUTO_CREATE);
			} else {
				updatePlayerUi();
			}
		}
	}

	/**
	 * On connection, switches the cache service to the shared "audio_cache.dat" file and asks
	 * AudioCacheLoader to merge this activity's own cache file into it.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((LocalServiceBinder)service).serviceReference.get();
			cacheServiceBound = true;

			// switch the cache service to the shared cache file
			String userCacheFile = "audio_cache.dat";
			if (userCacheFile.length() > 0) {
				// Three cases: with no cache map, the file is set with false; with a map but no
				// current file, it is set with true; with a different current file, that file's
				// map is registered and saved before the switch, and the new file is set with
				// false.
				if (audioCacheService.cacheMap != null) {
					if (!userCacheFile.equals(audioCacheService.currentFile)) {
						if (audioCacheService.currentFile == null || audioCacheService.currentFile.length() <= 0) {
							// there is nothing to merge, so just set the file
							audioCacheService.setCurrentFile(userCacheFile, true);
						} else {
							// save the changes from the previous file
							AudioCacheService.registerCacheMap(audioCacheService.currentFile, audioCacheService.cacheMap);
							audioCacheService.saveCache(audioCacheService.currentFile);

							// set the new merged cache
							audioCacheService.setCurrentFile(userCacheFile, false);
						}
					}
				} else {
					// set the current file
					audioCacheService.setCurrentFile(userCacheFile, false);
				}
			}

			// merge this activity's cache file into the current one
			String builtInFileName = "Audio573906_cache.dat";
			if (builtInFileName.length() > 0) {
				// The merge is started only when the built-in file has not been recorded as not
				// found and is not already the current file; MERGE_AND_DELETE asks the loader to
				// merge it and then delete it.
				if (!AudioCacheService.wasNotFound(audioCacheService, builtInFileName)
						&& !builtInFileName.equals(audioCacheService.currentFile)) {
					Intent svc = new Intent(audioCacheService, AudioCacheLoader.class);
					svc.putExtra("com.zalvador.songs.lasthits.extra.FILENAME", builtInFileName);
					svc.putExtra("com.zalvador.songs.lasthits.extra.MERGE_AND_DELETE", true);
					audioCacheService.startService(svc);
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			// A cache load waiting for the connection is dropped along with it.
			pendingCacheLoad = null;
		}
	};

	/**
	 * Created on the thread that constructs the activity, so runnables posted from metadata
	 * callbacks run on that thread and can touch views and dialogs.
	 */
	private final Handler handler = new Handler();

	private boolean blinkVisible = false;

	// toggles the current time display while paused
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Each run applies blinkVisible and then flips it, so successive runs alternate
			// between hiding and showing the current time; nothing happens until the time view has
			// been looked up.
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Updates the seek bar and current time from the service. It reposts itself on the seek bar
	 * every 1000 ms only while the service reports playing, so the chain ends on its own after a
	 * pause or stop.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null && seekBar != null) {

				int pos = audioService.getPosition();
				if (pos != -1) {
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormat.format(pos));
				} else {
					// A position of -1 means the service has none; the bar is given -1, which
					// ProgressBar clamps to its minimum, and the label reads "0:00".
					seekBar.setProgress(pos);
					setCurrentTimeText("0:00");
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressRunnable, 1000L);
				}
			}
		}
	};

	/**
	 * Codes 1 to 3 serve both as storage-permission request codes and as pendingPermissionCode
	 * values naming the sound type to set; 50 identifies the return from the system write-settings
	 * screen.
	 */
	private static final int RINGTONE_PERMISSION = 1;
	private static final int NOTIFICATION_PERMISSION = 2;
	private static final int ALARM_PERMISSION = 3;
	private static final int WRITE_SETTINGS_PERMISSION = 50;

	/**
	 * The sound type and track chosen from the context menu, kept while permission prompts are
	 * open; -1 means nothing is pending, and every accept, deny or cancel path resets both.
	 */
	private int pendingPermissionCode = -1;
	private int pendingTrackIndex = -1;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;

	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Cache load waiting for the cache service; cleared when that service disconnects.
	 */
	private AudioCacheApi pendingCacheLoad;

	/**
	 * Display rotation read in onCreate.
	 */
	private int lastRotation = -1;

	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	/**
	 * audioServiceBinding covers the gap between bindService and onServiceConnected, so onStart
	 * does not bind a second time while a bind is in flight; onStop clears both flags after
	 * unbinding.
	 */
	private boolean audioServiceBound = false;
	private boolean audioServiceBinding = false;
	/**
	 * Switches for the ringtone, notification, alarm and share entries in the long-press menu, and
	 * for acting on those entries.
	 */
	private boolean showRingtoneOption = true;
	private boolean showNotificationOption = true;
	private boolean showAlarmOption = true;
	private boolean showShareOption = true;
	private boolean showShareMenuItem = true;

	private AudioService audioService;
	private int toolbarColor;


	@Override
	protected boolean isParentReachable() {
		return (parentChecker.check(this, "material"));
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		String[] parentClassNames = getResources().getStringArray(R.array.activity_000_classes);
		return parentClassNames;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio573906_activity_title);
	}

	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Before Android M, writing system settings needs no runtime grant, so this returns true.
	 */
	private boolean canWriteSettings() {
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	/**
	 * Back from the system write-settings screen: if writing is now allowed and a choice is
	 * pending, the storage-permission step continues; if not, the pending choice is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == WRITE_SETTINGS_PERMISSION) {
			if (canWriteSettings()) {
				if (pendingPermissionCode != -1 && pendingTrackIndex != -1) {
					setSoundWithPermission(pendingPermissionCode, pendingTrackIndex);
				}
			} else {
				pendingPermissionCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * A swatch colour recolours the control bar. The tint is always passed on, and
	 * applyThemeColors treats -1 as "take it from the toolbar theme".
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int tintColor) {
		// -1 means no swatch.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(tintColor);
	}

	/**
	 * With -1, normalTint comes from the toolbar theme and keeps its previous value if no theme
	 * attribute resolves. activeTint is the theme's tint colour, with normalTint given as its
	 * fallback argument, or simply normalTint when there is no theme. Play, pause, previous, next
	 * and the text views get normalTint; the shuffle and repeat indicators get activeTint.
	 */
	private void applyThemeColors(int tintColor) {
		if (tintColor == -1) {
			int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (theme != 0) {
				tintColor = ThemeUtils.getThemeColor(ThemeUtils.getThemeFor(this, theme));
				normalTint = tintColor;
			}
		} else {
			normalTint = tintColor;
		}

		activeTint = normalTint;
		int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (theme != 0) {
			activeTint = ThemeUtils.getTintColor(ThemeUtils.getThemeFor(this, theme), normalTint);
		}

		ImageView playIcon = (ImageView) findViewById(R.id.play);
		if (playIcon != null) {
			playIcon.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
		if (pauseIcon != null) {
			pauseIcon.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(normalTint);
		}

		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(normalTint);
		}

		ImageView prevIcon = (ImageView) findViewById(R.id.prev);
		if (prevIcon != null) {
			prevIcon.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextIcon = (ImageView) findViewById(R.id.next);
		if (nextIcon != null) {
			nextIcon.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(normalTint);
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onUserLeaveHint() {

	}

	/**
	 * Inflates the control bar, wires its buttons to onClick and sets up the list, finds this
	 * activity's index, restores the saved state, then either asks the manager to load the saved
	 * playlist or builds the playlist straight from resources.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio573906_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// View.NO_ID keeps the inflated layout's own root id, so R.id.music_controls still
			// finds it later.
			stub.setInflatedId(View.NO_ID);
			View control_view = stub.inflate();

			// When inflation yields no view, the stub is hidden so it takes no space.
			if (control_view == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prev = (ImageButton)findViewById(R.id.prev);
		if (prev != null) {
			prev.setOnClickListener(this);
		}

		ImageButton next = (ImageButton)findViewById(R.id.next);
		if (next != null) {
			next.setOnClickListener(this);
		}

		ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setOnClickListener(this);
		}

		ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setOnClickListener(this);
		}

		// No adapter is set yet; refreshPlaylistAdapter creates one once a playlist exists.
		playlistView = (RecyclerView) findViewById(R.id.recycler);

		// use this setting to improve performance if you know that changes
		// in content do not change the layout size of the RecyclerView
		playlistView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		// adapter will be set when we load the playlist

		if (activityIndex == -1) {
			// Example: with package "com.zalvador.songs.lasthits", an array entry "Audio573906"
			// matches this class's full name, and its position becomes activityIndex.
			String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
			String className = getClass().getName();
			String prefix = getPackageName() + ".";
			activityIndex = -1;
			for (int i = 0, len = classNames.length; i < len; i++) {
				if (className.equals(prefix + classNames[i])) {
					activityIndex = i;
					break;
				}
			}
		}

		boolean showingTrack = false;
		if (savedInstanceState != null) {
			showingTrack = savedInstanceState.getBoolean("ShowingTrackInfo");						
			showingTrackInfo = showingTrack;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			// A saved in-progress metadata request counts as the dialog being shown, so the
			// playlist load below uses a maximum age of 0.
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				showingTrack = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// The restored title is pushed to the view at once so it survives rotation before the
			// service reconnects.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			// Read on every creation, so after recreation the launching intent's track can be
			// auto-played again.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// if we have a saved list, load it instead of building a new one
		if (!Audio573906_PlaylistManager.isLoadingOrExpanding(this)) {
			// Only a saved playlist file makes the list refreshable; otherwise the list is built
			// from resources and the refresh action stays off.
			playlistExpandable = Playlist.hasSavedPlaylist(this);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Example: with no dialog involved, maxAge is DAY_IN_MILLIS, 86,400,000 ms; while
				// the track-info dialog is shown or being fetched it is 0. The manager answers
				// with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
				long maxAge = (!showingTrackInfo && !showingTrack) ? DateUtils.DAY_IN_MILLIS : 0L;
				loadPlaylist(maxAge);
			} else {

				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// The same playlist id is used by expandPlaylist, so lists built either way match
				// each other.
				builder.playlistId = "Audio573906/playlist_1013966_833090_573906";
				builder.kind = Playlist.PlaylistBuilder.Kind.ASSETS;
				Resources res = getResources();
				// The four resource arrays are passed in the order files, titles, descriptions,
				// types.
				builder.setTracks(res.getStringArray(R.array.Audio573906_track_files)
						, res.getStringArray(R.array.Audio573906_track_titles)
						, res.getStringArray(R.array.Audio573906_track_descriptions)
						, res.getStringArray(R.array.Audio573906_track_types)
				);

				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClassName = getClass().getName();

				playlist = builder.build();

				refreshPlaylistAdapter();
			}
		} else {
			// While the manager is busy, a fresh start recomputes the refresh flags; a recreation
			// keeps the values restored from the bundle.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.hasSavedPlaylist(this);
				needRefreshAction = playlistExpandable;
			}

			if (Audio573906_PlaylistManager.isExpanding(this)) {
				// we're expanding the list, so show the refresh action
				showRefreshSpinner();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// initialize the screen orientation value
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// The rotation is only recorded when a default display is returned.
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// Theme colours are applied now, before any toolbar swatch arrives.
		applyThemeColors(-1);
	}

	/**
	 * Dialog 2 shows track information and dialog 3 is the "getting info" spinner; onPrepareDialog
	 * fills dialog 2 and starts the metadata fetch for dialog 3 each time they are shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result;
		switch (id) {
		case 2: {
			// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState can
			// read its scroll offset.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			result = new android.support.v7.app.AlertDialog.Builder(this)
			.setTitle(R.string.track_info_dialog_title)
			.setView(trackInfoView)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					showingTrackInfo = false;
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			})
			.create();
			break;
		}

		case 3: {
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.getting_track_info));
			dialog.setIndeterminate(true);
			// Cancelling the spinner cancels the fetch, forgets the item and removes the dialog,
			// so the next showDialog(3) builds a fresh one; with no task running, the cancel
			// changes nothing.
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						trackInfoItem = null;
						removeDialog(3);
					}
				}
			});
			result = dialog;
			break;
		}

		default: {
			result = super.onCreateDialog(id);
		}
		}

		return result;
	}

	/**
	 * Share becomes an always-visible toolbar icon or is removed. The refresh item is kept only
	 * when a saved playlist exists, and a spinner requested before the menu existed
	 * (startProgressWhenReady) is started now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareMenuItem) {
			MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null) {
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any running metadata fetch and drops the service reference before the base class
	 * tears down.
	 */
	@Override
	protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;

		audioService = null;		
		super.onDestroy();
	}

	/**
	 * Items handled here return true. Anything marked not handled, including both shuffle items
	 * after their mode is set, is passed to the base class, whose answer is returned.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		boolean handled = true;
		switch (item.getItemId()) {
		case R.id.refresh: {
			// The scroll position is saved first so refreshPlaylistAdapter can restore it when the
			// expanded list arrives.
			savePlaybackState();
			expandPlaylist();

			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			break;
		}

		case R.id.stop: {
			// stop all audio service activity
			if (audioService != null) {
				String action = audioService.getStopAction();
				Intent intent = new Intent(action, null, this, audioService.getClass());
				startService(intent);
			}
			break;
		}

		case R.id.share: {
			String shareInfo = "";
			// share either the current track or the selected one (if any)
			if (audioService == null || !audioService.hasTrack()) {
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareInfo = describeTrack(playlist.getCurrentItem());
				}
			} else {
				String title = audioService.getTrackTitle();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					shareInfo = getString(R.string.listening_to, title);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null) {
					if (currentItem.showsUrl()) {
						if (shareInfo.length() > 0) {
							shareInfo += " ";
						}
						shareInfo += currentItem.url;
					}
				}
			}

			// if there's no info, send the title of the activity
			if (shareInfo.length() == 0) {
				// Example: with nothing to describe, the text becomes the listening_to string
				// formatted with this activity's title.
				shareInfo = getString(R.string.listening_to, ActivityNames.titleFor(this, activityIndex));
			}
			
			// setup a shared intent
			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, shareInfo);
			startActivity(sendIntent);
			break;
		}

		case R.id.goto_current_track: {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		}

		case R.id.shuffle_mode_off: {
			// the base class still gets to handle this item
			setShuffleMode(ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		}

		case R.id.shuffle_mode_on: {
			// the base class still gets to handle this item
			setShuffleMode(ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		}

		// Repeat items need a playlist; without one they go to the base class.
		case R.id.repeat_mode_off: {
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
			} else {
				handled = false;
			}
			break;
		}

		case R.id.repeat_mode_single: {
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
			} else {
				handled = false;
			}
			break;
		}

		case R.id.repeat_mode_all: {
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
			} else {
				handled = false;
			}
			break;
		}

		default: {
			handled = false;
			break;
		}
		}

		if (handled) {
			result = true;
		} else {
			if (super.onOptionsItemSelected(item)) {
				result = true;
			} else {
				result = false;
			}
		}
		
		return result;
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Saving on every pause keeps the list position current even if the process is killed
		// later.
		savePlaybackState();

		retainingConfig = false;
	}

	/**
	 * Dialog 2: fills the title and the artist, album, year, station and description sections.
	 * Each section's heading, rule and text are shown together when its value is non-empty and
	 * hidden together otherwise. Dialog 3: starts the metadata fetch for trackInfoItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case 2: {
			// Skipped while the dialog is not meant to be visible or its view has not been
			// inflated.
			if (!showingTrackInfo || trackInfoView == null) break;
			TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (title != null) {
				// An empty title shows the track_has_no_title string.
				title.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
			}

				View artistHead = trackInfoView.findViewById(R.id.artist_heading);
				View artistRule = trackInfoView.findViewById(R.id.artist_line);
				TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHead != null) {
						artistHead.setVisibility(View.VISIBLE);
					}

					if (artistRule != null) {
						artistRule.setVisibility(View.VISIBLE);
					}

					if (artist != null) {
						artist.setText(trackInfoArtist);
						artist.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHead != null) {
						artistHead.setVisibility(View.GONE);
					}

					if (artistRule != null) {
						artistRule.setVisibility(View.GONE);
					}

					if (artist != null) {
						artist.setVisibility(View.GONE);
					}
				}

				View albumHead = trackInfoView.findViewById(R.id.album_heading);
				View albumRule = trackInfoView.findViewById(R.id.album_line);
				TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHead != null) {
						albumHead.setVisibility(View.VISIBLE);
					}

					if (albumRule != null) {
						albumRule.setVisibility(View.VISIBLE);
					}

					if (album != null) {
						album.setText(trackInfoAlbum);
						album.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHead != null) {
						albumHead.setVisibility(View.GONE);
					}

					if (albumRule != null) {
						albumRule.setVisibility(View.GONE);
					}

					if (album != null) {
						album.setVisibility(View.GONE);
					}
				}

				View yearHead = trackInfoView.findViewById(R.id.year_heading);
				View yearRule = trackInfoView.findViewById(R.id.year_line);
				TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHead != null) {
						yearHead.setVisibility(View.VISIBLE);
					}

					if (yearRule != null) {
						yearRule.setVisibility(View.VISIBLE);
					}

					if (year != null) {
						year.setText(trackInfoYear);
						year.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHead != null) {
						yearHead.setVisibility(View.GONE);
					}

					if (yearRule != null) {
						yearRule.setVisibility(View.GONE);
					}

					if (year != null) {
						year.setVisibility(View.GONE);
					}
				}
				
				// The station section carries the stream status and listener lines built in
				// showTrackInfo.
				View shoutcastHead = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastRule = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHead != null) {
						shoutcastHead.setVisibility(View.VISIBLE);
					}

					if (shoutcastRule != null) {
						shoutcastRule.setVisibility(View.VISIBLE);
					}

					if (shoutcast != null) {
						shoutcast.setText(trackInfoShoutcast);
						shoutcast.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHead != null) {
						shoutcastHead.setVisibility(View.GONE);
					}

					if (shoutcastRule != null) {
						shoutcastRule.setVisibility(View.GONE);
					}

					if (shoutcast != null) {
						shoutcast.setVisibility(View.GONE);
					}
				}

			View descrHead = trackInfoView.findViewById(R.id.description_heading);
			View descrRule = trackInfoView.findViewById(R.id.description_line);
			TextView descr = (TextView) trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (descrHead != null) {
					descrHead.setVisibility(View.VISIBLE);
				}

				if (descrRule != null) {
					descrRule.setVisibility(View.VISIBLE);
				}

				if (descr != null) {
					descr.setText(trackInfoDescription);
					descr.setVisibility(View.VISIBLE);

					// The scroll is posted so it runs after layout, when the description's height
					// is known and the saved offset can be reached.
					final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scroll != null) {
						scroll.post(new Runnable() { 
								@Override
								public void run() { 
									scroll.scrollTo(0, trackInfoScrollY); 
								} 
							});
					}
				}
			} else {
				if (descrHead != null) {
					descrHead.setVisibility(View.GONE);
				}

				if (descrRule != null) {
					descrRule.setVisibility(View.GONE);
				}

				if (descr != null) {
					descr.setVisibility(View.GONE);
				}
			}
			break;
		}
		
		case 3: {
			AudioItem item = trackInfoItem;
			if (item != null) {
				// Live streams use StreamMetadataTask unless their URL equals lastBadHtml, in
				// which case empty metadata is shown at once. Other items use AssetMetadataTask
				// for bundled assets and RemoteMetadataTask for everything else; each task gets a
				// callback bound to this activity and the item.
				if (item.mediaType.isLiveStream()) {
					String url = item.url;
					if (isNewHtml(url)) {
						trackInfoItem = item;

						Audio573906_StreamMetadataListener callback = new Audio573906_StreamMetadataListener(this, item);
						StreamMetadataTask task = new StreamMetadataTask(callback);
						trackInfoTask = task;
						task.execute(new String[] {url});
					} else {
						showTrackInfo(item, TrackMetadata.empty());
					}
				} else {
					trackInfoItem = item;

					Audio573906_TrackInfoCallback callback = new Audio573906_TrackInfoCallback(this, item);
					if (item.isAsset()) {
						AssetMetadataTask task = new AssetMetadataTask(callback);
						trackInfoTask = task;

						try {
							String fn = item.url;
							String fld = this.playlist.folder;
							// Example: folder "audio" and url "a.mp3" open the asset
							// "audio/a.mp3"; an empty or null folder uses the url alone.
							if (fld != null && !"".equals(fld)) {
								fn = fld + "/" + fn;
							}

							task.execute(new AssetFileDescriptor[] {getAssets().openFd(fn)});
						} catch (IOException ex) {
							// When the asset cannot be opened, the fetch state is cleared and
							// basic track info is posted instead, so the spinner is not left
							// waiting.
							ex.printStackTrace();
							
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new Audio573906_BasicTrackInfo(this, item));
							}
						}
					} else {
						RemoteMetadataTask task = new RemoteMetadataTask(callback);
						trackInfoTask = task;
						task.execute(new String[] {item.url});
					}
				} 
			} else {
				// With no item to fetch, an error runnable is posted.
				if (handler != null) {
					handler.post(new Audio573906_TrackInfoError(this));
				}
			}
			break;
		}
		}
	}

    /**
     * True for any non-null URL that differs from lastBadHtml; a null URL gives false.
     */
    private boolean isNewHtml(String htmlSource) {
		return htmlSource != null && (!htmlSource.equals(lastBadHtml));
	}

	/**
	 * Ticks the submenu entry matching the stored modes: any shuffle mode other than SEQUENTIAL
	 * ticks "on", and any repeat mode other than ALL_TRACKS or ONE_TRACK ticks "off".
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
		if (shuffleMode != null) {
			SubMenu shuffleModeMenu = shuffleMode.getSubMenu();
			if (shuffleModeMenu != null) {
				int id;
				switch (getShuffleMode()) {
					case SEQUENTIAL: {
						id = R.id.shuffle_mode_off;
						break;
					}

					default: {
						id = R.id.shuffle_mode_on;
						break;
					}
				}

				MenuItem modeItem = shuffleModeMenu.findItem(id);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}

		MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
		if (repeatMode != null) {
			SubMenu repeatModeMenu = repeatMode.getSubMenu();
			if (repeatModeMenu != null) {
				int id;
				switch (getRepeatMode()) {
					case ALL_TRACKS: {
						id = R.id.repeat_mode_all;
						break;
					}

					case ONE_TRACK: {
						id = R.id.repeat_mode_single;
						break;
					}

					default: {
						id = R.id.repeat_mode_off;
						break;
					}
				}

				MenuItem modeItem = repeatModeMenu.findItem(id);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Codes 1 to 3 come from setSoundWithPermission; only the first grant result is checked, and a
	 * grant starts the sound-setting service for the pending track. The pending fields are reset
	 * afterwards for every code, including those passed to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, final String[] permissions, int[] grantResults) {
		boolean handled = true;
		switch (requestCode) {
			case RINGTONE_PERMISSION: {
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case NOTIFICATION_PERMISSION: {
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case ALARM_PERMISSION: {
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default: {
				handled = false;
				break;
			}
		}

		if (!handled) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		pendingPermissionCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Only a refreshable list reacts: EXPANDED status makes the list be expanded again, SAVED
	 * reloads it with a one-day maximum age, and any other status leaves it as it is.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Audio573906_PlaylistManager.loadStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				// we need to reexpand the playlist and reapply it
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				// we need to reload the playlist
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The description's scroll offset is read from the live view only while the dialog is shown;
	 * otherwise no offset is written and restoration falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}

		outState.putString("LastBad7Html", this.lastBadHtml);
		
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scroller = trackInfoView.findViewById(R.id.scrollview);
			if (scroller != null) {
				trackInfoScrollY = scroller.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		
		
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Reads the player type, binds the audio service once, registers the three local receivers and
	 * refreshes the player UI. The null checks stop a second registration, and onStop clears the
	 * fields so the next start registers again.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);
		
		// bind to the audio service (which will also start it)
		if (!audioServiceBound && !audioServiceBinding) {
			// Set before bindService so a second onStart before the connection arrives does not
			// bind again.
			audioServiceBinding = true;

			String action = "com.zalvador.songs.lasthits.audio.action.START";

			Intent intent = new Intent(action, null, this, AudioService.class);
			
			intent.putExtra("com.zalvador.songs.lasthits.extra.PLAYER_TYPE", 0);
			
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.zalvador.songs.lasthits.broadcast.STATE_CHANGED");
			filter.addAction("com.zalvador.songs.lasthits.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.zalvador.songs.lasthits.broadcast.POSITION_CHANGED");
			filter.addAction("com.zalvador.songs.lasthits.broadcast.TRACK_CHANGED");
			filter.addAction("com.zalvador.songs.lasthits.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				// Registered through LocalBroadcastManager, so only broadcasts sent within this
				// process reach the receiver.
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.zalvador.songs.lasthits.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.zalvador.songs.lasthits.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.zalvador.songs.lasthits.Audio573906.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.zalvador.songs.lasthits.Audio573906.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.zalvador.songs.lasthits.Audio573906.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.zalvador.songs.lasthits.Audio573906.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.zalvador.songs.lasthits.Audio573906.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Runs before the service connects too; with no service it resets the controls to the
		// stopped look.
		updatePlayerUi();
	}

	/**
	 * Saves the playlist unless the manager is already saving or expanding it, cancels cache
	 * syncing, unbinds the player, unregisters the receivers, drops cached views and hides the
	 * spinner.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// save the current playlist unless the manager is already saving or expanding it
		if (playlistExpandable && !Audio573906_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// unbind the audio player, but don't stop it

		if (audioServiceBound) {
			unbindService(audioServiceConnection);

			audioServiceBound = false;
			audioServiceBinding = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// The cached views are dropped so that setTrackTitle and the Stopped handler look them up
		// again after restart.
		titleView = null;
		seekBar = null;

		hideRefreshSpinner();
	}

	/**
	 * Applies the mode to the service and the playlist, redraws the icon, stores the mode name
	 * under "REPEAT_MODE" and shows the feedback text if there is any.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String feedback) {
		// update the audio service control
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		// update the playlist
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIcon(repeatMode);

		// save the setting
		SharedPreferences prefs =  getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		// if any feedback is requested, show it
		if (feedback != null && feedback.length() > 0) {
			showToast(feedback);
		}
	}

	/**
	 * ALL_TRACKS and ONE_TRACK are drawn with normalTint and a repeat or repeat-one icon; OFF and
	 * any other mode use the plain icon with activeTint.
	 */
	private void updateRepeatIcon(RepeatMode repeatMode) {
		// update the button
		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			switch (repeatMode) {
				case ALL_TRACKS: {
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					repeatButton.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
					break;
				}

				case ONE_TRACK: {
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatButton.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
					break;
				}
				case OFF: {
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
					break;
				}

				default: {
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * The activity's list is reshuffled when shuffle is turned on. The service's list gets the
	 * same shuffled order when the sizes allow it, so both play in one order; the mode name is
	 * then stored under "PLAYLIST_MODE".
	 */
	private void setShuffleMode(ShuffleMode shuffleMode, String feedback) {
		// update the playlist, which will persist until it is replaced
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		// update the audio service control's list, which will persist

		Playlist list = (audioService != null) ? audioService.getPlaylist() : null;
		if (list != null) {
			list.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {

				// get the shuffled list from the current playlist
				boolean sharedShuffle = false;

				// Example: a 10-item playlist shuffled beside a 10-item service list shares its
				// order; a 12-item service list is shuffled on its own instead. An empty or null
				// service item list also takes the shared order.
				if (playlist != null && playlist.shuffledItems != null
					&& (list.items == null || list.items.size() == 0 || playlist.shuffledItems.size() == list.items.size())) {
					// A new list is made so later reordering of one playlist does not change the
					// other's shuffled list object.
					list.shuffledItems = new ArrayList<>(playlist.shuffledItems);
					sharedShuffle = true;
				}
				if (!sharedShuffle) {
					list.shuffle();
				}
			}
		}

		updateShuffleIcon(shuffleMode);

		// save the setting
		SharedPreferences prefs =  getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		// if any feedback is requested, show it
		if (feedback != null && feedback.length() > 0) {
			showToast(feedback);
		}
	}

	/**
	 * SHUFFLE only changes the tint and keeps whatever drawable the button already has; other
	 * modes reset the drawable and use activeTint.
	 */
	private void updateShuffleIcon(ShuffleMode shuffleMode) {
		ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			switch (shuffleMode) {
				case SEQUENTIAL: {
					shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffle.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
					break;
				}

				case SHUFFLE: {
					shuffle.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
					break;
				}

				default: {
					shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffle.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * Empty or null feedback shows nothing.
	 */
	private void showToast(String feedback) {
		if (feedback != null && feedback.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(feedback);
				toast.show();
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (v == null) return;
		switch (v.getId()) {
			case R.id.play: {
				// The service is handed this playlist on every press and told to play its current
				// index, or 0 when there is no playlist.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent svc = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

					svc.putExtra("com.zalvador.songs.lasthits.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
					svc.putExtra("com.zalvador.songs.lasthits.extra.PLAYER_TYPE", 0);
					startService(svc);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
				break;
			}

			case R.id.pause: {

				if (audioService != null) {
					String action = audioService.getPauseAction();
					Intent svc = new Intent(action, null, this, audioService.getClass());
					startService(svc);
				}
				break;
			}

			case R.id.stop: {
				// stop all audio service activity
				if (audioService != null) {
					String action = audioService.getStopAction();
					Intent intent = new Intent(action, null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}

			case R.id.prev: {
				// isPlaylistPlaying also guarantees audioService is non-null here. When another
				// list is playing, previous and next only move this list's selection and redraw
				// the rows.
				if (isPlaylistPlaying()) {
					String action = audioService.getPrevAction();
					Intent intent = new Intent(action, null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;
			}

			case R.id.next: {
				if (isPlaylistPlaying()) {
					String action = audioService.getNextAction();
					Intent intent = new Intent(action, null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;
			}

			// Any mode other than SEQUENTIAL toggles back to SEQUENTIAL.
			case R.id.indicator_shuffle: {
				ShuffleMode shuffleMode = getShuffleMode();
				switch (shuffleMode) {
					case SEQUENTIAL: {
						String feedback = getString(R.string.audio_shuffle_is_on);
						setShuffleMode(ShuffleMode.SHUFFLE, feedback);
						break;
					}

					default: {
						String feedback = getString(R.string.audio_shuffle_is_off);
						setShuffleMode(ShuffleMode.SEQUENTIAL, feedback);
						break;
					}
				}
				break;
			}

			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the new
			// mode.
			case R.id.indicator_repeat: {
				RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case ALL_TRACKS: {
						String feedback = getString(R.string.repeat_is_off);
						setRepeatMode(RepeatMode.OFF, feedback);
						break;
					}

					case ONE_TRACK: {
						String feedback = getString(R.string.repeating_all_songs);
						setRepeatMode(RepeatMode.ALL_TRACKS, feedback);
						break;
					}

					case OFF: {
						String feedback = getString(R.string.repeating_current_song);
						setRepeatMode(RepeatMode.ONE_TRACK, feedback);
						break;
					}

					default: {
						break;
					}
				}
				break;
			}
		}
	}

	/**
	 * Called by the metadata callbacks. It clears the fetch state at once, then on the handler's
	 * thread closes the spinner, builds the dialog text and opens dialog 2.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		trackInfoTask = null;
		trackInfoItem = null;
		
		if (handler != null) {
			handler.post(new Runnable() {

					@Override
					public void run() {

						removeDialog(3);

						String info;
						// Metadata that is the same object as TrackMetadata.empty() is treated
						// like null: the title is the item's title and the station section is
						// empty.
						if (metadata != null && metadata != TrackMetadata.empty()) {
							String delimiter = System.getProperty("line.separator");
							if (metadata.getStationName().length() > 0) {
								// Example: title "Song" and station "Radio X" give "Song", a blank
								// line, then "Radio X", using the platform line separator.
								trackInfoTitle = item.title + delimiter + delimiter + metadata.getStationName();
							} else {
								trackInfoTitle = item.title;
							}

							// report the status
							info = getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);

							// return the station information
							info += delimiter + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
								+ delimiter + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
								+ delimiter + getString(R.string.metadata_max_listeners, metadata.maxListeners)
								+ delimiter + getString(R.string.metadata_bitrate, metadata.bitrate);
						} else {
							trackInfoTitle = item.title;
							info = "";
						}

						// Artist, album and year are blanked, so onPrepareDialog hides those
						// sections and shows only title, station and description.
						trackInfoShoutcast = info;
						trackInfoArtist = "";
						trackInfoAlbum = ""; 
						trackInfoYear = "";
						trackInfoDescription = item.description;

						trackInfoScrollY = 0;
						showingTrackInfo = true;
						// Dialog 2 is filled by onPrepareDialog using the fields just set.
						showDialog(2);

						isNewHtml(item.url);
					}

				});
		}
	}

	/**
	 * Returns true when no TelephonyManager is available; false only when the phone type is
	 * PHONE_TYPE_NONE.
	 */
	private boolean hasPhoneService() {
		boolean result = true;
		TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (manager != null) {
			result = (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		}
		return result;
	}

	/**
	 * Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)", then a
	 * space and the URL if showsUrl allows it, wrapped in the listening_to string. An item with no
	 * title is described by its URL alone, and a null item by an empty string.
	 */
	private String describeTrack(AudioItem item) {
		String delimiter = " ";
		String result = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean haveArtist = (artist != null && artist.length() > 0);
				boolean haveAlbum = (album != null && album.length() > 0);
				boolean haveYear = (year != null && year.length() > 0); 
				result = title;
				if (haveArtist || haveAlbum || haveYear) {
					result = title + " (";
					if (haveArtist) {
						result += artist;
						if (haveAlbum) {
							result += ", " + album;
						}
						if (haveYear) {
							result += ", " + year;
						}
					} else if (haveAlbum) {
						result += album;
						if (haveYear) {
							result += ", " + year;
						}
					} else if (haveYear) {
						result += year;
					}
					result += ")";
				}
				if (item.showsUrl()) {
					if (result.length() > 0) {
						result += delimiter;
					}
					result += item.url;
				}
			} else {
				String url = item.url;
				if (url != null && url.length() > 0) {
					result = item.url;
				}
			}
		}

		result = getString(R.string.listening_to, result);
		return result;
	}

	@Override
	public void onTrackSelected(int position) {
		// Negative positions are ignored.
		if (position < 0) return;
		playTrack(position);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * The group id carries the command (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and
	 * the item id carries the row, which onContextItemSelected reads back. The ringtone entry also
	 * needs phone service.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {
		// show menu upon long click
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);						
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (showRingtoneOption) {
				if (hasPhoneService()) {
					menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
				}
			}
			if (showNotificationOption) {
				menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (showAlarmOption) {
				menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (showShareOption) {
				menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Example: a long press on row 3 followed by "share" arrives with group 4 and item id 3.
	 * Groups not listed here, and items whose id is -1, go to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int id = menuItem.getItemId();
		if (id != -1) {

			// the group id holds the command, the item id holds the track index
			int command = menuItem.getGroupId();
			switch (command) {

				case 1: {
					if (showRingtoneOption) {
						// Write-settings access is checked first, then storage permission in
						// setSoundWithPermission; either can stop to ask the user and resume later
						// from its result callback.
						if (canWriteSettings()) {
							setSoundWithPermission(RINGTONE_PERMISSION, id);
						} else {
							requestWriteSettings(RINGTONE_PERMISSION, id);
						}
					}
					break;
				}

				case 2: {
					if (showNotificationOption) {
						if (canWriteSettings()) {
							setSoundWithPermission(NOTIFICATION_PERMISSION, id);
						} else {
							requestWriteSettings(NOTIFICATION_PERMISSION, id);
						}
					}
					break;
				}

				case 3: {
					if (showAlarmOption) {
						if (canWriteSettings()) {
							setSoundWithPermission(ALARM_PERMISSION, id);
						} else {
							requestWriteSettings(ALARM_PERMISSION, id);
						}
					}
					break;
				}

				case 4: {
					if (showShareOption) {
						Intent intent = null;
						// share the selected track (if any)
						if (playlist != null) {
							AudioItem item = playlist.getItem(id);
							if (item != null) {
								String shareInfo = describeTrack(item);
								if (shareInfo.length() == 0) {
									shareInfo = getString(R.string.listening_to, ActivityNames.titleFor(this, activityIndex));
								}

								// setup a shared intent
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, shareInfo);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				}

				case 6: {
					if (playlist != null) {
						AudioItem item = playlist.getItem(id);
						if (item != null) {
							item.mediaType.isLiveStream();
							// Showing dialog 3 makes onPrepareDialog start the fetch for this
							// item.
							trackInfoItem = item;
							showDialog(3);
						}
					}
					break;
				}

				case 11: {
					// download the track and play it once it is downloaded
					if (playlist != null) {
						AudioItem item = playlist.getItem(id);
						if (item != null && item.isCacheable() && !item.mediaType.isLiveStream()) {
							// The play intent is wrapped in a PendingIntent that the cache service
							// fires once the download finishes. Separate codes from
							// RequestCodes.next keep the play and playlist-load PendingIntents
							// from replacing each other, and the load intent lets the player
							// reload the saved playlist when it starts.
							int requestCode = RequestCodes.next();

							String title = item.title; 

							Intent intent = new Intent("com.zalvador.songs.lasthits.audio.action.PLAY", null, this, AudioService.class);
							intent.putExtra("com.zalvador.songs.lasthits.extra.TRACK_INDEX", id);
							intent.putExtra("com.zalvador.songs.lasthits.extra.PLAYER_TYPE", 0);

							if (playlist != null) {
								intent.putExtra("com.zalvador.songs.lasthits.extra.PLAYLIST_ID", playlist.id);
							}
							intent.putExtra("com.zalvador.songs.lasthits.extra.PLAYLIST_MANAGER_PREFIX", Audio573906_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty()) {
								intent.putExtra("com.zalvador.songs.lasthits.extra.TITLE", title);
							}

							Intent loader = Audio573906_PlaylistManager.createLoadIntent(this, "Audio573906_playlist.json");
							intent.putExtra("com.zalvador.songs.lasthits.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loader, 0));
							PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);

							if (pendingIntent != null) {
								// Without a bound cache service, a DOWNLOAD intent carrying the
								// same autoplay PendingIntent starts the service instead.
								if (audioCacheService !=  null) {
									audioCacheService.startDownload(item.url, false, true, pendingIntent);
								} else {
									Intent cacheServiceIntent = new Intent("com.zalvador.songs.lasthits.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									cacheServiceIntent.putExtra("com.zalvador.songs.lasthits.extra.FROM_URI", item.url);
									cacheServiceIntent.putExtra("com.zalvador.songs.lasthits.extra.AUTOPLAY", true);
									cacheServiceIntent.putExtra("com.zalvador.songs.lasthits.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(cacheServiceIntent);
								}

								getAnalyticsEventName();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				}

				case 12: {
					// download the track without playing it
					if (playlist != null) {
						AudioItem item = playlist.getItem(id);
						// Live streams and non-cacheable items are skipped.
						if (item != null && item.isCacheable() && !item.mediaType.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(item.url);
							} else {
								Intent cacheServiceIntent = new Intent("com.zalvador.songs.lasthits.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheServiceIntent.putExtra("com.zalvador.songs.lasthits.extra.FROM_URI", item.url);
								cacheServiceIntent.putExtra("com.zalvador.songs.lasthits.extra.AUTOPLAY", false);
								startService(cacheServiceIntent);
							}
						}
					}
					break;
				}

				case 13: {
					// cancel a queued or running download
					if (playlist != null && audioCacheService != null) {
						AudioItem item = playlist.getItem(id);
						if (item != null) {
							String url = item.url;
							if (audioCacheService.cacheMap != null && url != null && url.length() > 0) {
								CacheItem.CacheState state = audioCacheService.cacheMap.getState(url);
								// Only queued or running downloads are cancelled; the cancel
								// intent names the URL, the current time and the cache file in
								// use.
								if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
									Intent cancelIntent = new Intent("com.zalvador.songs.lasthits.FileDownloader.action.CANCEL", null, audioCacheService.getApplicationContext(), FileDownloader.class);
									cancelIntent.putExtra("com.zalvador.songs.lasthits.extra.FROM_URI", url);
									cancelIntent.putExtra("com.zalvador.songs.lasthits.extra.TIMESTAMP", System.currentTimeMillis());
									cancelIntent.putExtra("com.zalvador.songs.lasthits.extra.AUDIO_CACHE_FILENAME", audioCacheService.currentFile);
									audioCacheService.startService(cancelIntent);
								}
							}
						}
					}
					break;
				}

				case 14:
				case 15: {
					playTrack(id);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;
				}

				case 16: {
					// Pause and stop are sent only when this list is the service's list and the
					// row can be played.
					if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.canPlay(id)) {
						audioService.startPosition = 0;
						audioService.setNeedsReload(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				}

				case 17: {
					if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.canPlay(id)) {
						audioService.startPosition = 0;
						audioService.setNeedsReload(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				}
		
				case 18: {
					if (audioService != null && playlist != null) {
						boolean changed = false;
						// When this list is the one playing, the player is also sought to 0;
						// otherwise only the stored progress for that URL is reset. Either way the
						// rows are redrawn.
						if (playlist.matches(audioService.getPlaylist()) && playlist.canPlay(id)) {
							audioService.startPosition = 0;
							audioService.setNeedsReload(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.updateProgress(playlist.getUrl(id), 0);
							}
							changed = true;
						} else if (audioCacheService != null) {
							audioCacheService.updateProgress(playlist.getUrl(id), 0);
							changed = true;
						}

						if (changed) {
							RecyclerView.Adapter adapter = playlistView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}

				case 19: {
					if (playlist != null) {
						AudioItem item = playlist.getItem(id);
						if (item != null) {
							if (audioCacheService != null) {
								audioCacheService.delete(item.url);
							} else {
								Intent cacheServiceIntent = new Intent("com.zalvador.songs.lasthits.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								cacheServiceIntent.putExtra("com.zalvador.songs.lasthits.extra.FROM_URI", item.url);
								startService(cacheServiceIntent);
							}
						}
					}
					break;
				}

				default: {
			         // Unknown command groups are handed to the base class.
			         return super.onContextItemSelected(menuItem);
				}
			}
			return true;
		}
		return super.onContextItemSelected(menuItem);
	}

	/**
	 * Remembers the pending choice and asks first. OK opens the system write-settings screen for
	 * this package, whose return reaches onActivityResult with code 50; cancel or back clears the
	 * pending choice.
	 */
	private void requestWriteSettings(int permissionCode, int trackIndex) {		
		pendingPermissionCode = permissionCode;
		pendingTrackIndex = trackIndex;

		String message = getString(R.string.write_settings_permission_request);

		// use a dialog to get permission
		DialogInterface.OnClickListener okHandler = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.zalvador.songs.lasthits"));
						startActivityForResult(intent, WRITE_SETTINGS_PERMISSION);
						break;
					}

					case DialogInterface.BUTTON_NEGATIVE:
					default: {
						pendingPermissionCode = -1;
						pendingTrackIndex = -1;
						break;
					}
				}
			}
		};

		DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionCode = -1;
				pendingTrackIndex = -1;
			}
		};

		showPermissionDialog(message, okHandler, cancelHandler);
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener okHandler, DialogInterface.OnCancelListener cancelHandler) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, okHandler);
		// the same handler serves the cancel button
		builder.setNegativeButton(android.R.string.cancel, okHandler);
		builder.setOnCancelListener(cancelHandler).create().show();
	}

	/**
	 * With storage permission already granted, the service starts at once and the pending fields
	 * are reset. Otherwise an explanation dialog or a direct request is shown, using
	 * permissionCode as the request code so onRequestPermissionsResult knows which sound type to
	 * set.
	 */
	private void setSoundWithPermission(int permissionCode, int trackIndex) {
		pendingPermissionCode = permissionCode;
		pendingTrackIndex = trackIndex;

		String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
				String message = getString(R.string.file_save_permission_request);

				// use a dialog to get permission
				DialogInterface.OnClickListener okHandler = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								// pendingPermissionCode is read when OK is pressed, which is the
								// code stored at the start of this method.
								ActivityCompat.requestPermissions(Audio573906.this, 
									new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 
									pendingPermissionCode);
								// pendingPermissionCode and pendingTrackIndex will be used later
								break;
							}

							case DialogInterface.BUTTON_NEGATIVE:
							default: {
								// null out the pending fields
								pendingPermissionCode = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					}
				};

				DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionCode = -1;
						pendingTrackIndex = -1;
					}
				};

				showPermissionDialog(message, okHandler, cancelHandler);
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
							new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 
							permissionCode);

				// pendingPermissionCode and pendingTrackIndex will be used later
			}
		} else {
			switch (permissionCode) {
				case RINGTONE_PERMISSION: {
					startSetRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}

				case NOTIFICATION_PERMISSION: {
					startSetRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}

				case ALARM_PERMISSION: {
					startSetRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				}

				default: {
					break;
				}
			}

			// null out the pending fields
			pendingPermissionCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Maps RingtoneManager's ringtone, notification and alarm types to display names. Any other
	 * value throws.
	 */
	private String getSoundTypeName(int type) {
		int nameId;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE: {
				nameId = R.string.ringtone;
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				nameId = R.string.notification_sound;
				break;
			}
			case RingtoneManager.TYPE_ALARM: {
				nameId = R.string.alarm_sound;
				break;
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}

		String result = getString(nameId);
		return result;
	}

	/**
	 * Refuses, with a toast, when storage is not mounted for writing, there is no playlist, the
	 * index is invalid, the item is a live stream, or a ringtone is asked for without phone
	 * service. Otherwise it starts SetRingtoneService with the item, the playlist folder and the
	 * sound type.
	 */
	private void startSetRingtoneService(int itemIndex, int ringtoneType) {
		String state = Environment.getExternalStorageState();
		// Read-only storage is refused, because the sound file has to be written.
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			String typeName = getSoundTypeName(ringtoneType);
			String msg = getString(R.string.unable_to_set_no_external_storage, typeName);
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
			return;
		}

		// set up the ringtone
		if (playlist != null) {
			AudioItem foundItem = null;
			if (playlist.isValidIndex(itemIndex)) {
				foundItem = playlist.getItem(itemIndex);
			}

			if (foundItem != null) {
				// a live stream cannot be used as a sound
				if (foundItem.mediaType.isLiveStream()) {
					String typeName = getSoundTypeName(ringtoneType);
					String msg = getString(R.string.unable_to_set_live_stream, typeName);
					Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
				} else {
					// check if the phone is available before trying to set a ringtone
					boolean phoneOkay = hasPhoneService();
					// Notification and alarm sounds are still allowed without phone service; only
					// the ringtone is refused.
					if (!phoneOkay && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						String msg = getString(R.string.unable_to_set_ringtone_on_wifi);
						Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.zalvador.songs.lasthits.SetRingtoneService.AUDIO_ITEM", foundItem);
						intent.putExtra("com.zalvador.songs.lasthits.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.zalvador.songs.lasthits.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				}
			} else {
				String msg = getString(R.string.error_could_not_get_selected_item);
				Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
			}
		} else {
			String msg = getString(R.string.error_no_playlist);
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The view is looked up on first use and cached; a missing view makes this a no-op.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void setTrackTitle(String text) {
		// statusText is updated even when no title view is found, so the text still goes into the
		// saved state.
		statusText = text;

		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	/**
	 * Looks up the seek bar each time. When this list is playing: enables it, sets its maximum and
	 * position, fills the time labels and title, starts progress polling while playing, and sets a
	 * seek listener. Otherwise it resets everything to the stopped look. With no seek bar found,
	 * nothing changes.
	 */
	private void updatePlayerUi() {

		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlaylistPlaying()) {
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());

					// The service's title is only shown when no title view is cached, no text is
					// set, or the text is the "no track" message, so a title already on screen is
					// not overwritten.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getTrackTitle());
					}

					String time;
					int pos = audioService.getPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						time = TimeFormat.format(pos);
					} else {
						seekBar.setProgress(0);
						time = "0:00";
					}
					setCurrentTimeText(time);

					int duration = audioService.getDuration();
					// A duration of -1 shows "0:00".
					setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				} else {
					seekBar.setProgress(0);	
				}

				// A new listener is set on every call. A drag seeks the player only while this
				// list is still playing, but the time label always follows the drag.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
						@Override
						public void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser) {
							if (fromUser) {
								if (audioService != null) {
									if (isPlaylistPlaying()) {
										audioService.seekTo(progress);
									}
									String time = TimeFormat.format(progress);
									setCurrentTimeText(time);
								}
							}
						}

						@Override
						public void onStartTrackingTouch(SeekBar seekBar) {
						}

						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {
						}
					});

				// swap the buttons as appropriate
				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}

			// Reached when the service is missing or is playing another list.
			seekBar.setEnabled(false);
			seekBar.setProgress(0);

			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));

			// stop flashing the time
			stopBlinking();

			// update the adapter to reflect the changes
			RecyclerView.Adapter adapter = playlistView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}

	}

	/**
	 * True only when the service is present and its list matches this one; most UI updates check
	 * this first.
	 */
	private boolean isPlaylistPlaying() {
		return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
	}

	private void updatePlayPauseButtons(boolean isPlaying) {

		// Play is hidden and pause shown only when playing is reported and this list is the one
		// playing; otherwise the reverse, so exactly one of the two buttons is visible.
		isPlaying &= isPlaylistPlaying();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void startBlinking() {
		if (blinker != null) {
			// The running flag stops a second start from posting a second chain of ticks.
			if (!blinker.running) {
				blinker.handler.postDelayed(blinker.tick, blinker.interval);
				blinker.running = true;
			}
		}
	}

	private void stopBlinking() {
		// Does nothing until the current-time view has been looked up; otherwise it removes
		// pending ticks and makes the time visible again.
		if (blinker != null && currentTimeView != null) {
			blinker.handler.removeCallbacks(blinker.tick);
			blinker.running = false;
			currentTimeView.setVisibility(View.VISIBLE);			
		}
	}

	// hands the new playlist to the audio service, keeping the track that is currently playing
	private void mergeWithServicePlaylist(Playlist newList) {
		// If the service holds a list that is not this.playlist and does not match newList, the
		// method returns and the service keeps its list. Otherwise the service's current track is
		// found in newList, by equals and then by case-insensitive URL, that index is made
		// current, the playback state is copied, and newList becomes the service's list.
		if (audioService != null && newList != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureInitialized();
				if (!servicePlaylist.equals(playlist)) {
					if (!servicePlaylist.matches(newList)) {
						return;
					}

					int index = servicePlaylist.getCurrentIndex();
					// The service list's own index is kept when it still points at the track the
					// service reports as current; otherwise it is searched for.
					if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						index = -1;
						AudioItem current = audioService.getCurrentItem();
						if (current != null && newList.items != null) {
							int size = newList.items.size();
							for (int i = 0; i < size; i++) {
								if (current.equals(newList.items.get(i))) {
									index = i;
									break;
								}
							}

							// fall back to matching the url
							if (index == -1 && current.url != null) {
								for (int i = 0; i < size; i++) {
									if (current.url.equalsIgnoreCase(newList.items.get(i).url)) {
										index = i;
										break;
									}
								}
							}
						}
					}

					// An index of -1 (no match) leaves newList's current index unchanged.
					if (newList.isValidIndex(index)) {
						newList.setCurrentIndex(index);
					}
				}
				newList.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newList);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Creates the adapter or points it at the current playlist, scrolls to the saved row, then
	 * handles a pending auto play. It plays only when the service is preparing, or paused on a
	 * different list; the request is consumed either way once playlist and service both exist.
	 */
	private void refreshPlaylistAdapter() {

		if (playlistView == null) return;

		if (playlistView.getAdapter() == null) {
			playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// if we have a saved state, restore it
		SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
		if (settings != null) {
			int listIndex = settings.getInt("listIndex", 0);
			
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// play the requested track
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isSameMatch = playlist.matches(audioService.getPlaylist());
				
				if (audioService.isPreparing() || (audioService.isPaused() && !isSameMatch)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				boolean isSameMatch = playlist.matches(audioService.getPlaylist());

				if (audioService.isPreparing() || (audioService.isPaused() && !isSameMatch)) {
					playTrack(0);
				}
			} else {
				// With no auto play requested, autoPlayPending is left untouched.
				return;
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Publishes a playlist with the usual id but no tracks as the manager's current list, and
	 * passes the resource ids of the track arrays so the manager can build the tracks. The
	 * expanded list is saved afterwards and comes back as PLAYLIST_EXPANDED, or as ERROR with
	 * ERROR_EXPANDING.
	 */
	private void expandPlaylist() {
		Intent svc = new Intent("com.zalvador.songs.lasthits.Audio573906.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio573906_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.playlistId = "Audio573906/playlist_1013966_833090_573906";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();

		Audio573906_PlaylistManager.setCurrentPlaylist(builder.build());

		svc.putExtra("com.zalvador.songs.lasthits.PlaylistManager.extra.FILES_RES_ID", R.array.Audio573906_track_files);
		svc.putExtra("com.zalvador.songs.lasthits.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio573906_track_titles);
		svc.putExtra("com.zalvador.songs.lasthits.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio573906_track_descriptions);
		svc.putExtra("com.zalvador.songs.lasthits.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio573906_track_types);
		svc.putExtra("com.zalvador.songs.lasthits.PlaylistManager.extra.FILENAME", "Audio573906_playlist.json");

		svc.putExtra("com.zalvador.songs.lasthits.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(svc);

		showRefreshSpinner();
	}

	private void showRefreshSpinner() {
		// Before the menu exists, the request is kept in startProgressWhenReady and applied by
		// onCreateOptionsMenu.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void hideRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		startProgressWhenReady = false;
	}

	/**
	 * Set in onCreateOptionsMenu when the refresh action is kept, and null when it was removed.
	 */
	private MenuItem refreshMenuItem;
	private boolean startProgressWhenReady;

	/**
	 * playlistExpandable is true when a saved playlist file existed at creation; it controls the
	 * reload in onRestart and the save in onStop. needRefreshAction decides whether the refresh
	 * item stays in the menu.
	 */
	private boolean needRefreshAction;
	private boolean playlistExpandable;

	/**
	 * The playlist goes to the manager through its static current-playlist slot before SAVE
	 * starts, so the service saves this exact list to "Audio573906_playlist.json".
	 */
	private void savePlaylist() {
		Intent svc = new Intent("com.zalvador.songs.lasthits.Audio573906.PlaylistManager.action.SAVE", null, this, Audio573906_PlaylistManager.class);
		svc.putExtra("com.zalvador.songs.lasthits.PlaylistManager.extra.FILENAME", "Audio573906_playlist.json");
		Audio573906_PlaylistManager.setCurrentPlaylist(playlist);

		startService(svc);
	}

}
