/*
 * Robolectric tests that drive the Audio573906 screen's track context menu and options menu to set
 * a track as the ringtone, notification or alarm sound, or to share it. The select helper picks a
 * menu entry and then runSetRingtone runs the SetRingtoneService intent the activity started,
 * synchronously on the test thread. Results are checked in the media store row behind each type's
 * default URI and in the actions the local receiver records. Other tests cover a remote download
 * through a local HTTP server, a refused live stream, share intents and the write-settings dialog
 * that sends the user to system settings before the sound is set.
 */
package com.zalvador.songs.lasthits;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.*;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.database.Cursor;
import android.provider.MediaStore.Audio.Media;
import android.provider.MediaStore.MediaColumns;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class RingtoneShareTest {
    /**
     * Prefix for the service's action and extra names, for example S + "ERROR".
     */
    private static final String S = "com.zalvador.songs.lasthits.SetRingtoneService.";
    /**
     * Asset folder holding the shipped track files, which are joined with a track's url to get the
     * bytes the copied file must match.
     */
    private static final String FOLDER = "Audio573906/playlist_1013966_833090_573906";
    /**
     * Actions of the local broadcasts seen, in arrival order; JUnit builds a new instance for each
     * test, so each test starts with an empty list.
     */
    private final List<String> broadcasts = new ArrayList<>();
    private Application app;
    private ActivityController<Audio573906> controller;
    private Audio573906 activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Grants storage permission and a mounted state so that neither can turn a set request
        // into an error in these tests.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IntentFilter filter = new IntentFilter(S + "RINGTONE_SET");
        filter.addAction(S + "ERROR");
        // A filter accepts an intent only if it lists all of that intent's categories, so adding
        // DEFAULT also matches broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) { broadcasts.add(i.getAction()); }
        }, filter);
        // The screen's bindService to AudioService gets the binder of a real service created here
        // instead of no connection.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                Robolectric.buildService(AudioService.class).create().get().onBind(null));
        controller = Robolectric.buildActivity(Audio573906.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        // Runs the activity through its teardown callbacks so each test releases the screen it
        // built.
        controller.pause().stop().destroy();
    }

    /** Long press, choose group/track, and run the service the activity starts (if any). */
    private Intent select(int group, int track) {
        // The item id is the track index and the group id picks the action; the tests use group 1
        // for ringtone, 2 for notification, 3 for alarm and 4 for share.
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
        return runService();
    }

    private Intent runService() {
        Intent intent;
        // Drains the started-service queue, skipping other services, until it finds a
        // SetRingtoneService intent; it returns null once the queue is empty, which the tests read
        // as no service started.
        while ((intent = shadowOf(app).getNextStartedService()) != null
                && !SetRingtoneService.class.getName().equals(intent.getComponent().getClassName())) { }
        if (intent != null) {
            // Calls onHandleIntent directly so the copy and the broadcast happen before the helper
            // returns, with no worker thread.
            Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
            // LocalBroadcastManager delivers through the main looper, so this idle is needed
            // before the list of broadcasts is asserted.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return intent;
    }

    private Playlist playlist() {
        return ((PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).playlist;
    }

    /** DATA, TITLE, MIME_TYPE, IS_PENDING, IS_RINGTONE, IS_NOTIFICATION, IS_ALARM of the type's default. */
    private String[] defaultRow(int type) {
        String[] cols = {MediaColumns.DATA, MediaColumns.TITLE, MediaColumns.MIME_TYPE, MediaColumns.IS_PENDING,
                Media.IS_RINGTONE, Media.IS_NOTIFICATION, Media.IS_ALARM};
        // Reads the row behind the current default URI of the type, and reuses the column array
        // for the values so index i keeps its name-to-value pairing.
        try (Cursor c = app.getContentResolver().query(RingtoneManager.getActualDefaultRingtoneUri(app, type), cols, null, null, null)) {
            assertTrue(c.moveToFirst());
            for (int i = 0; i < cols.length; i++) cols[i] = c.getString(i);
            return cols;
        }
    }

    @Test
    public void eachGroupCopiesTheTrackAndMakesItTheDefaultOfItsType() throws IOException {
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        for (int i = 0; i < 3; i++) {
            // Group i + 1 with track i: for i = 0 the intent must carry TYPE_RINGTONE and use
            // track 0.
            assertEquals(types[i], select(i + 1, i).getIntExtra(S + "RINGTONE_TYPE", 0));
            AudioItem track = playlist().getItem(i);
            String[] row = defaultRow(types[i]);
            File file = new File(row[0]);
            assertEquals(dirs[i], file.getParentFile().getName());
            // The copied file must be byte-for-byte the asset the track points to.
            assertArrayEquals(app.getAssets().open(FOLDER + "/" + track.url).readAllBytes(), Files.readAllBytes(file.toPath()));
            // Indices 1 to 3 give title, MIME type and IS_PENDING, so the row must be complete and
            // no longer pending.
            assertEquals(Arrays.asList(track.title, "audio/x-wav", "0"), Arrays.asList(row).subList(1, 4));
            // Only the flag of its own type is "1": for i = 1 (notification) the row is
            // IS_RINGTONE "0", IS_NOTIFICATION "1", IS_ALARM "0".
            for (int f = 0; f < 3; f++) assertEquals(f == i ? "1" : "0", row[4 + f]);
        }
        assertEquals(Arrays.asList(S + "RINGTONE_SET", S + "RINGTONE_SET", S + "RINGTONE_SET"), broadcasts);
    }

    @Test
    public void remoteTrackIsDownloadedAndAMissingOneIsAnError() throws IOException {
        // Port 0 lets the system choose a free port, which is then read back into base.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            byte[] body = "RIFF-remote".getBytes();
            boolean found = ex.getRequestURI().getPath().equals("/remote.wav");
            // Only /remote.wav is served; other paths get 404, and a length of -1 sends no body.
            ex.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            if (found) ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            playlist().items.set(1, new AudioItem(base + "remote.wav", "Remote", "", AudioItem.MediaType.AUDIO));
            playlist().items.set(2, new AudioItem(base + "gone.wav", "Gone", "", AudioItem.MediaType.AUDIO));

            select(2, 1);
            // Group 2 is notification, and index 2 is TYPE_NOTIFICATION, so the new default file
            // must hold the downloaded body.
            assertEquals("RIFF-remote", new String(Files.readAllBytes(new File(defaultRow(2)[0]).toPath())));
            String set = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION).toString();

            // A 404 must add no media row, keep the earlier notification default and add one ERROR
            // after the first RINGTONE_SET.
            select(2, 2);
            try (Cursor gone = app.getContentResolver().query(Media.EXTERNAL_CONTENT_URI, null, MediaColumns.TITLE + "='Gone'", null, null)) {
                assertEquals(0, gone.getCount());
            }
            assertEquals(set, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION).toString());
            assertEquals(Arrays.asList(S + "RINGTONE_SET", S + "ERROR"), broadcasts);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void liveStreamIsRefusedWithAToast() {
        playlist().getItem(0).mediaType = AudioItem.MediaType.LIVE_STREAM;
        // A live stream starts no service, and the toast names the sound type taken from the alarm
        // group.
        assertNull(select(3, 0));
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareFromTrackMenuAndOptionsMenu() {
        select(4, 0);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to " + playlist().getItem(0).title, sent.getStringExtra(Intent.EXTRA_TEXT));

        // The options-menu share names the screen's title, not a track.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to " + activity.getString(R.string.Audio573906_activity_title),
                sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    private void writeSettings(int mode) {
        // Sets the app-op result for WRITE_SETTINGS for this app's uid and package, which controls
        // whether the screen may change system sounds.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                android.os.Process.myUid(), app.getPackageName(), mode);
    }

    @Test
    public void withoutWriteSettingsTheDialogLeadsToSettingsAndThenSetsTheSound() {
        writeSettings(AppOpsManager.MODE_ERRORED);
        // With the op denied, the alarm request starts no service and shows the explanation dialog
        // instead.
        assertNull(select(3, 0));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.write_settings_permission_request),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        // button1 is the positive button; idling lets the click's work run before the started
        // activity is read.
        dialog.findViewById(android.R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());

        writeSettings(AppOpsManager.MODE_ALLOWED);
        // Once the op is allowed, returning from settings with RESULT_OK must start the pending
        // alarm request, which runSetRingtone then runs.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(RingtoneManager.TYPE_ALARM, runService().getIntExtra(S + "RINGTONE_TYPE", 0));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }
}
