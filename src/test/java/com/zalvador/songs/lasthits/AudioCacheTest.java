/*
 * Tests AudioCacheService against a local HTTP server under Robolectric. setUp serves two audio
 * bodies and an HTML page, records the cache's local broadcasts and creates the service, and the
 * tests then send it action intents directly. Work the service hands on, to FileDownloader,
 * AudioCacheSaver or AudioCacheLoader, arrives as started intents. runStartedServices runs these
 * in place on the test thread, while await polls for results produced on other threads. Results
 * are checked through the recorded broadcasts, the service's cache items and the files on disk.
 */
package com.zalvador.songs.lasthits;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    private static final String PREFIX = "com.zalvador.songs.lasthits.AudioCache.";
    private static final String EXTRA = "com.zalvador.songs.lasthits.extra.";
    private static final String CACHE_FILE = "audio_cache.dat";
    /**
     * The two bodies differ in size and get first bytes 1 and 2 in setUp, so a file's content
     * shows which url it came from.
     */
    private static final byte[] ONE = new byte[20000];
    private static final byte[] TWO = new byte[30000];

    private final List<Intent> sent = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            sent.add(intent);
        }
    };
    private HttpServer server;
    private String base;
    private Application app;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        ONE[0] = 1;
        TWO[0] = 2;
        // Port 0 lets the system pick a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve("/one/track.mp3", "audio/mpeg", ONE);
        serve("/two/track.mp3", "audio/mpeg", TWO);
        serve("/page.html", "text/html; charset=utf-8", "<html></html>".getBytes("UTF-8"));
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        // Only these five broadcast actions are recorded into sent, in the order they arrive.
        for (String action : new String[] {"DOWNLOADED", "ERROR", "DELETED", "SAVED", "LOADED"})
            filter.addAction(PREFIX + "broadcast." + action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        // The registry of maps is static and outlives a test.
        AudioCacheService.registerCacheMap(CACHE_FILE, null);
        startCacheService();
    }

    @After
    public void tearDown() {
        // The broadcast manager is a singleton that outlives a test: its receivers go.
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        server.stop(0);
    }

    private void serve(String path, String type, byte[] body) {
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            // The content length is the exact body size, and the Content-Type header is the only
            // difference between the audio bodies and the page.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
    }

    private void startCacheService() {
        // Only onCreate runs here. Commands reach the service through onStartCommand, called by
        // send and by the tests themselves.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    private void send(String action, String extra, String value) {
        // Extras are named with the shared EXTRA prefix, so extra "FROM_URI" becomes
        // com.zalvador.songs.lasthits.extra.FROM_URI.
        Intent intent = new Intent(PREFIX + "action." + action, null, app, AudioCacheService.class);
        service.onStartCommand(intent.putExtra(EXTRA + extra, value), 0, 1);
    }

    /** Runs the services started so far, and those their broadcasts start, as the system would. */
    private void runStartedServices() {
        // Idling first delivers what is already posted, which can start more services. Each
        // handled intent is followed by another idle for the same reason.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            // Services are told apart by class name. Each intent gets a new instance whose
            // onHandleIntent runs synchronously, and intents for other components are taken off
            // the queue and dropped.
            if (name.endsWith(".FileDownloader"))
                Robolectric.buildService(FileDownloader.class, intent).create().get().onHandleIntent(intent);
            else if (name.endsWith(".AudioCacheSaver"))
                Robolectric.buildService(AudioCacheSaver.class, intent).create().get().onHandleIntent(intent);
            else if (name.endsWith(".AudioCacheLoader"))
                Robolectric.buildService(AudioCacheLoader.class, intent).create().get().onHandleIntent(intent);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Waits for work on other threads, delivering what they post to the main thread. */
    private void await(BooleanSupplier done) throws InterruptedException {
        // Waits at most 500 rounds of 10 ms, about 5 s. When time runs out it returns without
        // failing, and the test's assertions report the failure.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Collects the given extra of each recorded broadcast with the given action, in arrival order;
     * a missing extra adds null.
     */
    private List<String> received(String action, String extra) {
        List<String> values = new ArrayList<>();
        for (Intent intent : sent) {
            if (intent.getAction().equals(PREFIX + "broadcast." + action))
                values.add(intent.getStringExtra(EXTRA + extra));
        }
        return values;
    }

    @Test
    public void downloadIntentsCacheEachUrlInItsOwnFile() throws Exception {
        String one = base + "/one/track.mp3";
        String two = base + "/two/track.mp3";
        send("DOWNLOAD", "FROM_URI", one);
        send("DOWNLOAD", "FROM_URI", two);
        runStartedServices();

        // Both downloads are reported, in the order they were sent.
        assertEquals(List.of(one, two), received("DOWNLOADED", "FROM_URI"));
        assertTrue(service.isCached(one));
        assertTrue(service.isCached(two));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getCacheItem(two).state);
        // Both urls end in track.mp3: each keeps its own file.
        assertArrayEquals(ONE, Files.readAllBytes(new File(service.getFilePath(one)).toPath()));
        assertArrayEquals(TWO, Files.readAllBytes(new File(service.getFilePath(two)).toPath()));
    }

    @Test
    public void htmlAnswerEndsInErrorWithoutFile() {
        String url = base + "/page.html";
        send("DOWNLOAD", "FROM_URI", url);
        runStartedServices();

        // An answer typed text/html is refused: one ERROR broadcast, the item left in ERROR and no
        // file at its path.
        assertEquals(1, received("ERROR", "FILE").size());
        assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(url).state);
        assertFalse(service.isCached(url));
        assertFalse(new File(service.getFilePath(url)).exists());
    }

    @Test
    public void downloadOfCachedUrlLeavesNoOngoingNotification() {
        String url = base + "/one/track.mp3";
        send("DOWNLOAD", "FROM_URI", url);
        runStartedServices();
        send("DOWNLOAD", "FROM_URI", url);
        runStartedServices();

        // A second request for a cached url sends no second DOWNLOADED, and foreground mode ends
        // up stopped.
        assertEquals(List.of(url), received("DOWNLOADED", "FROM_URI"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void changeMadeWhileSavingIsSavedLater() {
        String url = base + "/one/track.mp3";
        service.updateStatus(url, CacheItem.CacheState.READY);
        // The save intent is taken off the queue and run by hand, so the update below comes after
        // the saver has run.
        send("SAVE_CACHE", "FILENAME", CACHE_FILE);
        Intent save = shadowOf(app).getNextStartedService();
        Robolectric.buildService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);
        // Lets time pass before the ERROR update, so that it follows the save.
        SystemClock.sleep(10);
        service.updateStatus(url, CacheItem.CacheState.ERROR);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(CACHE_FILE), received("SAVED", "FILENAME"));

        Intent onlyIfChanged = new Intent(PREFIX + "action.SAVE_CACHE", null, app, AudioCacheService.class)
                .putExtra(EXTRA + "FILENAME", CACHE_FILE);
        // Even with ONLY_IF_CHANGED set, a saver is started, because the ERROR update came after
        // the last save.
        service.onStartCommand(onlyIfChanged.putExtra(EXTRA + "ONLY_IF_CHANGED", true), 0, 2);
        assertEquals(AudioCacheSaver.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void savedCacheLoadsBackIntoNewService() {
        String url = base + "/one/track.mp3";
        service.updateStatus(url, CacheItem.CacheState.READY);
        // These three calls give the item the state, persistence and progress that are checked
        // again after reloading.
        service.markDownloaded(url, true);
        service.updateProgress(url, 1234);
        send("SAVE_CACHE", "FILENAME", CACHE_FILE);
        runStartedServices();
        assertEquals(List.of(CACHE_FILE), received("SAVED", "FILENAME"));

        // The old service is destroyed and whatever it started is run. The registry entry is then
        // reset as in setUp, and a new service is created.
        controller.destroy();
        runStartedServices();
        AudioCacheService.registerCacheMap(CACHE_FILE, null);
        startCacheService();
        // Choosing the file starts a loader; until that runs, the url is not tracked.
        service.setCurrentFile(CACHE_FILE, false);
        assertFalse(service.isTracked(url));
        runStartedServices();

        assertEquals(List.of(CACHE_FILE), received("LOADED", "FILENAME"));
        CacheItem item = service.getCacheItem(url);
        assertTrue(item.persistent);
        assertEquals(CacheItem.CacheState.READY, item.state);
        assertEquals(1234, item.progress);
    }

    @Test
    public void deleteRemovesFileAndBroadcastsDeleted() throws Exception {
        String url = base + "/one/track.mp3";
        send("DOWNLOAD", "FROM_URI", url);
        runStartedServices();
        File file = new File(service.getFilePath(url));
        assertTrue(file.exists());

        send("DELETE", "FROM_URI", url);
        // The delete finishes on another thread, so the test polls until DELETED is broadcast.
        await(() -> !received("DELETED", "TO_PATH").isEmpty());

        // DELETED carries the removed file's path in its TO_PATH extra.
        assertEquals(List.of(file.getPath()), received("DELETED", "TO_PATH"));
        assertFalse(file.exists());
        assertFalse(service.isCached(url));
    }

    @Test
    public void cancelStopsRunningDownloadAndRemovesPartialFile() throws Exception {
        CountDownLatch started = new CountDownLatch(1);
        CountDownLatch resume = new CountDownLatch(1);
        // The handler sends ONE and then blocks until resume counts down, at most 5 s, so the
        // download is caught partway through. Length 0 means a chunked body of unknown size.
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 0);
            OutputStream body = exchange.getResponseBody();
            body.write(ONE);
            body.flush();
            started.countDown();
            try {
                resume.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException ignore) {
            }
            body.write(TWO);
            exchange.close();
        });
        String url = base + "/slow.mp3";
        // download() queues a FileDownloader start intent, which is taken off the queue here.
        assertTrue(service.download(url));
        Intent download = shadowOf(app).getNextStartedService();
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, download).create();
        // The download runs on the service's own worker thread, as on a device.
        downloader.startCommand(0, 1);
        assertTrue(started.await(5, TimeUnit.SECONDS));
        Intent cancel = new Intent("com.zalvador.songs.lasthits.FileDownloader.action.CANCEL", null, app, FileDownloader.class);
        // The cancel goes to the same downloader instance while its first command is still
        // reading.
        downloader.withIntent(cancel.putExtra(EXTRA + "FROM_URI", url)).startCommand(0, 2);
        // Lets the server send the rest of the body, so the download is not left blocked on its
        // read.
        resume.countDown();
        await(() -> service.getCacheItem(url).state == CacheItem.CacheState.CANCELLED);

        assertEquals(CacheItem.CacheState.CANCELLED, service.getCacheItem(url).state);
        // The path still takes the url's last segment as its file name, yet no partial file is
        // left there.
        assertTrue(service.getFilePath(url).endsWith("slow.mp3"));
        assertFalse(new File(service.getFilePath(url)).exists());
        assertTrue(received("DOWNLOADED", "FROM_URI").isEmpty());
        downloader.destroy();
    }
}
