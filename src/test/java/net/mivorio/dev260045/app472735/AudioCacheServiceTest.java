/*
 * Tests the download cache by passing the intents the screens build straight to
 * AudioCacheService.onStartCommand. A receiver records the local broadcasts from the cache and
 * FileDownloader in arrival order. A StationServer on a free port serves the files.
 * deliverStarted() takes started-service intents off the application's queue and keeps one
 * instance per class in running. runStarted() repeats that while idling each IntentService worker
 * looper and the main looper, until no start is pending. await() polls in real time for results
 * that arrive outside those loopers. tearDown destroys every controller made and restores
 * java.io.tmpdir, which setUp points at the cache directory.
 */
package net.mivorio.dev260045.app472735;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import shoutcast.StationServer;

/**
 * The download cache driven through its start intents, as the screens send them, with the
 * station stand-in serving the files. Services the cache starts are run here in turn.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Package prefix shared by every action and extra name used here.
     */
    private static final String P = "net.mivorio.dev260045.app472735.";

    private Application app;
    private StationServer server;
    private String tmpDir;
    /**
     * Kept in arrival order, so indexOf can compare when two actions arrived.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    /**
     * Holds every built controller, including those from deliverStarted, so tearDown can destroy
     * them all.
     */
    private final List<ServiceController<? extends Service>> controllers = new ArrayList<>();
    /**
     * One instance per service class, so later starts reach the same object.
     */
    private final Map<Class<?>, Service> running = new HashMap<>();
    private int startId;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Port 0 takes any free port. url() reads the actual port back.
        server = StationServer.start(0);
        // As Android does at process start: java.io.tmpdir is the app's cache directory.
        tmpDir = System.getProperty("java.io.tmpdir");
        System.setProperty("java.io.tmpdir", app.getCacheDir().getAbsolutePath());
        IntentFilter filter = new IntentFilter();
        // Seven AudioCache results and two FileDownloader results are recorded. A broadcast with
        // any other action is not kept.
        for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        filter.addAction(P + "FileDownloader.broadcast.CANCELLED");
        filter.addAction(P + "FileDownloader.broadcast.ERROR");
        // A broadcast matches only when all of its categories are in the filter, so intents that
        // carry the default category need this entry.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        for (ServiceController<? extends Service> controller : controllers) {
            controller.destroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        System.setProperty("java.io.tmpdir", tmpDir);
        server.stop();
    }

    private String url(String path) {
        return "http://localhost:" + server.getPort() + path;
    }

    private AudioCacheService newCacheService() {
        // create() runs onCreate. The controller is kept for tearDown.
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        controllers.add(controller);
        return controller.get();
    }

    /**
     * No component is set, because callers hand the intent straight to onStartCommand.
     */
    private static Intent download(String uri) {
        Intent intent = new Intent(P + "AudioCache.action.DOWNLOAD");
        intent.putExtra(P + "extra.FROM_URI", uri);
        return intent;
    }

    /** Hands the intents started so far to their services (one instance each), without waiting. */
    private void deliverStarted() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Resolved through the test's class loader. The resulting class is the key into
            // running.
            Class<?> type = ReflectionHelpers.loadClass(getClass().getClassLoader(), intent.getComponent().getClassName());
            Service service = running.get(type);
            if (service == null) {
                @SuppressWarnings("unchecked")
                ServiceController<? extends Service> controller = Robolectric.buildService((Class<? extends Service>) type).create();
                controllers.add(controller);
                service = controller.get();
                running.put(type, service);
            }
            // The call is direct. For an IntentService this only queues work on its worker looper,
            // which runStarted idles.
            service.onStartCommand(intent, 0, ++startId);
        }
    }

    /** Runs started services until nothing more is started and their results are delivered. */
    private void runStarted() {
        // A do-while makes at least one pass, so work queued by a direct onStartCommand before the
        // call is still idled.
        do {
            deliverStarted();
            for (Service service : running.values()) {
                if (service instanceof IntentService) {
                    shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
                }
            }
            // The main looper is idled after the worker loopers, so results they post get
            // delivered in the same pass.
            shadowOf(Looper.getMainLooper()).idle();
        } while (shadowOf(app).peekNextStartedService() != null);
    }

    private void await(BooleanSupplier condition) throws InterruptedException {
        // At most 1000 tries of 10 ms, about 10 s. The main looper is idled each time, so
        // broadcasts posted from other threads get delivered. The final assert fails if the
        // condition never held.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private List<Intent> received(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(P + action)) {
                found.add(intent);
            }
        }
        return found;
    }

    private Intent last(String action) {
        List<Intent> found = received(action);
        return found.isEmpty() ? null : found.get(found.size() - 1);
    }

    private int indexOf(String action) {
        // If the action never arrived, last gives null, which the list does not hold, so the
        // result is -1.
        return broadcasts.indexOf(last(action));
    }

    private static byte[] fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    private static String fetchQuietly(String url) {
        try {
            // ISO-8859-1 maps every byte to one character. Any failure becomes "", so a caller
            // polling with await simply tries again.
            return new String(fetch(url), java.nio.charset.StandardCharsets.ISO_8859_1);
        } catch (Exception e) {
            return "";
        }
    }

    @Test
    public void downloadSavesTheFileAndStartsAutoplay() throws Exception {
        AudioCacheService cache = newCacheService();
        String uri = url("/files/song.mp3");
        Intent request = download(uri);
        request.putExtra(P + "extra.AUTOPLAY", true);
        // An immutable broadcast PendingIntent for autoplay. Its action is checked after the
        // download.
        request.putExtra(P + "extra.AUTOPLAY_INTENT",
                PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY_DOWNLOADED"), PendingIntent.FLAG_IMMUTABLE));
        cache.onStartCommand(request, 0, 1);
        // Runs the services the cache started until the download's results are delivered.
        runStarted();

        Intent downloaded = last("AudioCache.broadcast.DOWNLOADED");
        assertNotNull(downloaded);
        assertTrue(indexOf("AudioCache.broadcast.DOWNLOADING") >= 0);
        // DOWNLOADING must come before DOWNLOADED in the recorded order.
        assertTrue(indexOf("AudioCache.broadcast.DOWNLOADING") < indexOf("AudioCache.broadcast.DOWNLOADED"));
        assertEquals(uri, downloaded.getStringExtra(P + "extra.FROM_URI"));
        String path = downloaded.getStringExtra(P + "extra.TO_PATH");
        assertTrue(path.startsWith(app.getCacheDir().getAbsolutePath()));
        // The cached file must match, byte for byte, a fresh fetch of the same url.
        assertArrayEquals(fetch(uri), java.nio.file.Files.readAllBytes(new File(path).toPath()));
        assertTrue(cache.isFileCached(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getCacheItem(uri).state);
        // getBroadcastIntents lists broadcasts sent through the application. The first one must be
        // the autoplay intent.
        assertEquals("test.PLAY_DOWNLOADED", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void secondDownloadAnswersAlreadyInCacheWithoutNotification() throws Exception {
        AudioCacheService cache = newCacheService();
        String uri = url("/files/again.mp3");
        cache.onStartCommand(download(uri), 0, 1);
        runStarted();
        String path = last("AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.TO_PATH");

        // The second start only gets the main looper idled and no service runs, so
        // ALREADY_IN_CACHE has to come from the index.
        cache.onStartCommand(download(uri), 0, 2);
        shadowOf(Looper.getMainLooper()).idle();

        Intent already = last("AudioCache.broadcast.ALREADY_IN_CACHE");
        assertNotNull(already);
        assertEquals(path, already.getStringExtra(P + "extra.TO_PATH"));
        // No downloader start may have been queued.
        assertNull(shadowOf(app).getNextStartedService());
        // No download was started, so no ongoing notification may be left up.
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        AudioCacheService cache = newCacheService();
        String uri = url("/files/gone.mp3");
        cache.onStartCommand(download(uri), 0, 1);
        runStarted();
        File file = new File(cache.getFilePath(uri));
        assertTrue(file.exists());

        Intent delete = new Intent(P + "AudioCache.action.DELETE");
        delete.putExtra(P + "extra.FROM_URI", uri);
        cache.onStartCommand(delete, 0, 2);
        // DELETED is polled for with real sleeps, idling the main looper, instead of through
        // runStarted.
        await(() -> last("AudioCache.broadcast.DELETED") != null);

        assertFalse(file.exists());
        assertEquals(uri, last("AudioCache.broadcast.DELETED").getStringExtra(P + "extra.FROM_URI"));
        assertFalse(cache.isFileCached(uri));
    }

    @Test
    public void missingFileAndHtmlPageGiveErrorAndNoFile() throws Exception {
        AudioCacheService cache = newCacheService();
        int id = 0;
        // A file the server lacks, then an HTML page. Each pass clears the recorded broadcasts and
        // uses a new start id.
        for (String uri : new String[] {url("/files/missing.ogg"), url("/index.html")}) {
            broadcasts.clear();
            cache.onStartCommand(download(uri), 0, ++id);
            runStarted();

            Intent error = last("AudioCache.broadcast.ERROR");
            assertNotNull(uri, error);
            assertEquals(uri, error.getStringExtra(P + "extra.FILE"));
            assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").length() > 0);
            assertNull(last("AudioCache.broadcast.DOWNLOADED"));
            assertEquals(CacheItem.CacheState.ERROR, cache.getCacheItem(uri).state);
            String path = cache.getFilePath(uri);
            assertFalse(new File(path).exists());
            // Neither the final file nor its .part file may remain.
            assertFalse(new File(path + ".part").exists());
            assertTrue(shadowOf(cache).isForegroundStopped());
        }

        broadcasts.clear();
        // FileDownloader is started with no extras, through the application's start queue, so
        // runStarted delivers it.
        app.startService(new Intent(app, FileDownloader.class));
        runStarted();
        assertNotNull("a request without a source is answered with an error",
                last("FileDownloader.broadcast.ERROR"));
    }

    @Test
    public void cancelGivesOneCancelledAndKeepsTheQueue() throws Exception {
        // A separate server carries the live stream, so it can be stopped while url() keeps
        // serving the queued file.
        StationServer station = StationServer.start(0);
        AudioCacheService cache = newCacheService();
        AudioCacheService bound = ((ServiceBinder<AudioCacheService>) cache.onBind(new Intent(app, AudioCacheService.class))).serviceRef.get();
        String live = "http://localhost:" + station.getPort() + "/Radio103801";
        String queued = url("/files/next.mp3");
        // The live stream is queued first and the file second.
        cache.onStartCommand(download(live), 0, 1);
        cache.onStartCommand(download(queued), 0, 2);
        deliverStarted();
        await(() -> last("AudioCache.broadcast.DOWNLOADING") != null);
        // The transfer is running once the station counts the downloader as a listener.
        await(() -> fetchQuietly("http://localhost:" + station.getPort() + "/7.html").contains("<body>1,"));

        // The cancel goes through the bound reference. deliverStarted passes on any start that the
        // cancel issued.
        bound.cancelDownload(live);
        deliverStarted();
        // The live server is stopped before the remaining work runs. Afterwards there must be
        // exactly one CANCELLED, no ERROR, and the queued file downloaded.
        station.stop();
        runStarted();

        assertEquals(1, received("FileDownloader.broadcast.CANCELLED").size());
        assertEquals(live, last("FileDownloader.broadcast.CANCELLED").getStringExtra(P + "extra.FROM_URI"));
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getCacheItem(live).state);
        assertFalse(new File(cache.getFilePath(live)).exists());
        assertNull(last("AudioCache.broadcast.ERROR"));
        assertEquals(queued, last("AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.FROM_URI"));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void saveCacheThenLoadCacheRestoresTheIndex() throws Exception {
        String filename = "test_cache.dat";
        AudioCacheService first = newCacheService();
        String uri = url("/files/kept.mp3");
        first.onStartCommand(download(uri), 0, 1);
        runStarted();
        String path = first.getFilePath(uri);
        Intent save = new Intent(P + "AudioCache.action.SAVE_CACHE");
        save.putExtra(P + "extra.FILENAME", filename);
        first.onStartCommand(save, 0, 2);
        runStarted();
        assertEquals(filename, last("AudioCache.broadcast.SAVED").getStringExtra(P + "extra.FILENAME"));

        // A new process: no map in memory, only the saved file.
        AudioCacheService.registerCacheMap(filename, null);
        // The new instance loads the file saved by first.
        AudioCacheService second = newCacheService();
        Intent load = new Intent(P + "AudioCache.action.LOAD_CACHE");
        load.putExtra(P + "extra.FILENAME", filename);
        second.onStartCommand(load, 0, 1);
        ((ServiceBinder<AudioCacheController>) second.onBind(new Intent())).serviceRef.get().selectFile(filename);
        runStarted();

        assertEquals(filename, last("AudioCache.broadcast.LOADED").getStringExtra(P + "extra.FILENAME"));
        assertTrue(second.isFileCached(uri));
        // The restored index must give the same path the first service used.
        assertEquals(path, second.getFilePath(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, second.getCacheItem(uri).state);
    }
}
