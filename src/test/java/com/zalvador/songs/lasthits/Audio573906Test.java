/*
 * Drives the Audio573906 screen under Robolectric as a user would, doing the host's part by hand.
 * setUp creates one AudioService and registers its binder for bindService. open() starts screens
 * and records them for tearDown. runStartedServices hands each queued start intent either to that
 * service or to a freshly created Audio573906_PlaylistManager. The tests tap rows, buttons and
 * menu items, then read both the views and the service's state. saveList writes a playlist file
 * through the manager's SAVE action so that a screen opened afterwards loads it.
 */
package com.zalvador.songs.lasthits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;

/** The screen as a user drives it, with the host's part done here: services started and bound. */
@RunWith(RobolectricTestRunner.class)
public class Audio573906Test {

	private final Application app = RuntimeEnvironment.getApplication();
	private AudioService service;
	private final java.util.List<ActivityController<Audio573906>> opened = new java.util.ArrayList<>();

	@Before
	public void setUp() {
		// Every media source reports a duration of 65000 ms and no preparation delay, which is
		// where the "1:05" totals below come from.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(65000, 0));
		service = Robolectric.buildService(AudioService.class).create().get();
		// Binds to AudioService now resolve to this one instance, so the screen and the tests see
		// the same player.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
	}

	/** Opens the screen as the launcher does; the screens are closed after the test. */
	private Audio573906 open() {
		ActivityController<Audio573906> controller = Robolectric.buildActivity(Audio573906.class).setup();
		opened.add(controller);
		return controller.get();
	}

	@After
	public void tearDown() {
		for (ActivityController<Audio573906> controller : opened) {
			// Each screen opened by the test is run down through pause, stop and destroy so none
			// stays bound into the next test.
			controller.pause().stop().destroy();
		}
	}

	/** Delivers what the screen started to the services, as the system would. */
	private void runStartedServices() {
		Intent intent;
		// The loop ends only when no started intent is left. Idling the main looper after each
		// intent runs the callbacks it posted, and those may queue further starts.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (intent.getComponent().getClassName().equals(AudioService.class.getName())) {
				service.onStartCommand(intent, 0, 1);
			} else if (intent.getComponent().getClassName().equals(Audio573906_PlaylistManager.class.getName())) {
				// Each manager intent gets a new instance whose onHandleIntent runs synchronously
				// on the test thread. Intents for other components are taken off the queue and
				// dropped.
				Robolectric.buildService(Audio573906_PlaylistManager.class).create().get().onHandleIntent(intent);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** A list saved by the manager, as an earlier refresh leaves it. */
	private void saveList() {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
		// Builds the list from the app's own track resources, makes it the manager's current
		// playlist, then saves it to Audio573906_playlist.json through a SAVE intent handled in
		// place.
		builder.playlistId = "Audio573906/playlist_1013966_833090_573906";
		builder.kind = Playlist.PlaylistBuilder.Kind.ASSETS;
		builder.setTracks(app.getResources().getStringArray(R.array.Audio573906_track_files), app.getResources().getStringArray(R.array.Audio573906_track_titles),
				app.getResources().getStringArray(R.array.Audio573906_track_descriptions), app.getResources().getStringArray(R.array.Audio573906_track_types));
		Audio573906_PlaylistManager.setCurrentPlaylist(builder.build());
		Intent save = new Intent(Audio573906_PlaylistManager.getActionPrefix() + "action.SAVE");
		save.putExtra("com.zalvador.songs.lasthits.PlaylistManager.extra.FILENAME", "Audio573906_playlist.json");
		Robolectric.buildService(Audio573906_PlaylistManager.class).create().get().onHandleIntent(save);
	}

	private static String text(Audio573906 activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static void tapTrack(Audio573906 activity, int position) {
		RecyclerView list = activity.findViewById(R.id.recycler);
		list.findViewHolderForAdapterPosition(position).itemView.performClick();
	}

	@Test
	public void opensWithTheTracksAndNoTrack() {
		Audio573906 activity = open();
		assertEquals("Songs", activity.getTitle().toString());
		RecyclerView list = activity.findViewById(R.id.recycler);
		assertEquals(3, list.getAdapter().getItemCount());
		assertEquals("City Nights", ((TextView) list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.row_title)).getText().toString());
		// Before anything is tapped, the player shows the placeholder title and a zero total.
		assertEquals("No track selected", text(activity, R.id.track_title));
		assertEquals("0:00", text(activity, R.id.time_total));
	}

	@Test
	public void tappedTracksPlayAndThePlayerFollows() {
		Audio573906 activity = open();
		tapTrack(activity, 1);
		runStartedServices();
		assertTrue(service.isPlaying());
		assertEquals("City Nights", text(activity, R.id.track_title));
		// 65000 ms is 65 s, which TimeFormat renders as 1 minute and 05 seconds.
		assertEquals("1:05", text(activity, R.id.time_total));
		// While a track plays, the play button is hidden.
		assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());

		tapTrack(activity, 2);
		runStartedServices();
		assertEquals("Slow River", service.getTrackTitle());
		assertEquals("Slow River", text(activity, R.id.track_title));

		activity.findViewById(R.id.pause).performClick();
		runStartedServices();
		assertTrue(service.isPaused());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());

		activity.findViewById(R.id.play).performClick();
		runStartedServices();
		assertTrue(service.isPlaying());
		// Positions count from 0, so index 2 is the third row, the one tapped last. Pausing and
		// playing again stays on it.
		assertEquals(2, service.getPlaylist().getCurrentIndex());
	}

	@Test
	public void modeButtonsCycleSaveAndTellTheService() {
		Audio573906 activity = open();
		// The first tap sets ONE_TRACK; after the third tap the toast reports repeat off.
		activity.findViewById(R.id.indicator_repeat).performClick();
		assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
		activity.findViewById(R.id.indicator_repeat).performClick();
		activity.findViewById(R.id.indicator_repeat).performClick();
		assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());

		activity.findViewById(R.id.indicator_shuffle).performClick();
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
		// The menu choice is stored in the AudioActivity preferences, and the screen reopened
		// below shows it in its menu.
		assertEquals("ALL_TRACKS", app.getSharedPreferences("com.zalvador.songs.lasthits.AudioActivity", Context.MODE_PRIVATE).getString("REPEAT_MODE", ""));

		// reopened, the screen keeps the modes
		Audio573906 again = open();
		android.view.Menu menu = shadowOf(again).getOptionsMenu();
		again.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
	}

	@Test
	public void savedListLoadsAndRefreshSpinsUntilExpanded() throws Exception {
		saveList();
		// An activity that is only built, not started, is enough as the context for checking the
		// saved file.
		assertTrue(Playlist.hasSavedPlaylist(Robolectric.buildActivity(Audio573906.class).get()));

		Audio573906 activity = open();
		// Opening the screen queues a LOAD for the manager. peek leaves it queued so
		// runStartedServices still delivers it.
		assertTrue(shadowOf(app).peekNextStartedService().getAction().endsWith("action.LOAD"));
		runStartedServices();
		assertEquals(3, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());

		android.view.MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
		activity.onOptionsItemSelected(refresh);
		// The refresh item's action view stays expanded while the refresh runs and collapses once
		// the started services are done.
		assertTrue(refresh.isActionViewExpanded());
		runStartedServices();
		assertFalse(refresh.isActionViewExpanded());
		// The manager's stored status shows that the refreshed list ended up saved.
		assertEquals(PlaylistStatus.SAVED, Audio573906_PlaylistManager.loadStatus(activity));
	}

	@Test
	public void staleSavedListIsExpandedAgain() throws Exception {
		saveList();
		org.json.JSONObject saved = new org.json.JSONObject(new String(java.nio.file.Files.readAllBytes(
				app.getFileStreamPath("Audio573906_playlist.json").toPath()), "UTF-8"));
		// Moves the saved timestamp back two days (2 x 86,400,000 ms) before the screen loads the
		// file.
		saved.put("timestamp", System.currentTimeMillis() - 2 * 86400000L);
		try (FileOutputStream out = app.openFileOutput("Audio573906_playlist.json", Context.MODE_PRIVATE)) {
			out.write(saved.toString().getBytes("UTF-8"));
		}

		Audio573906 activity = open();
		// peek leaves the LOAD queued, so runStartedServices delivers it together with everything
		// the screen starts in answer.
		Intent load = shadowOf(app).peekNextStartedService();
		assertTrue(load.getAction().endsWith("action.LOAD"));
		runStartedServices();
		// STALE, so the screen asked for the list to be expanded and saved again
		assertEquals(PlaylistStatus.SAVED, Audio573906_PlaylistManager.loadStatus(activity));
		assertEquals(3, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
	}
}
