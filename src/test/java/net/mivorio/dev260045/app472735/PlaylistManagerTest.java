/*
 * Drives each station's playlist manager, an IntentService, one request at a time and checks the
 * local broadcasts it sends, the status it keeps in shared preferences and the JSON file it
 * writes. A row gives the station number, the service class and a setter and getter for the static
 * playlist that the manager fills. Each request is started on a freshly built service, and both
 * the service's worker looper and the main looper are idled, so the work and then the broadcasts
 * have finished before any assertion. Action and extra names are built from the station number, so
 * one set of tests serves every station.
 */
package net.mivorio.dev260045.app472735;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Each station's playlist manager expands the station arrays, saves, loads and reports through
 * its local broadcasts.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra keys share this one prefix for every station, while action names carry the station
     * number.
     */
    private static final String EXTRA = "net.mivorio.dev260045.app472735.PlaylistManager.extra.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        // Station 171485 is the one row that reaches its playlist through setSharedPlaylist and
        // getSharedPlaylist; every other row uses setCurrentPlaylist and getCurrentPlaylist.
        return Arrays.asList(
                row("103791", Radio103791_PlaylistManager.class, Radio103791_PlaylistManager::setCurrentPlaylist, Radio103791_PlaylistManager::getCurrentPlaylist),
                row("103796", Radio103796_PlaylistManager.class, Radio103796_PlaylistManager::setCurrentPlaylist, Radio103796_PlaylistManager::getCurrentPlaylist),
                row("103801", Radio103801_PlaylistManager.class, Radio103801_PlaylistManager::setCurrentPlaylist, Radio103801_PlaylistManager::getCurrentPlaylist),
                row("103806", Radio103806_PlaylistManager.class, Radio103806_PlaylistManager::setCurrentPlaylist, Radio103806_PlaylistManager::getCurrentPlaylist),
                row("103811", Radio103811_PlaylistManager.class, Radio103811_PlaylistManager::setCurrentPlaylist, Radio103811_PlaylistManager::getCurrentPlaylist),
                row("103831", Radio103831_PlaylistManager.class, Radio103831_PlaylistManager::setCurrentPlaylist, Radio103831_PlaylistManager::getCurrentPlaylist),
                row("103841", Radio103841_PlaylistManager.class, Radio103841_PlaylistManager::setCurrentPlaylist, Radio103841_PlaylistManager::getCurrentPlaylist),
                row("103846", Radio103846_PlaylistManager.class, Radio103846_PlaylistManager::setCurrentPlaylist, Radio103846_PlaylistManager::getCurrentPlaylist),
                row("103851", Radio103851_PlaylistManager.class, Radio103851_PlaylistManager::setCurrentPlaylist, Radio103851_PlaylistManager::getCurrentPlaylist),
                row("103856", Radio103856_PlaylistManager.class, Radio103856_PlaylistManager::setCurrentPlaylist, Radio103856_PlaylistManager::getCurrentPlaylist),
                row("103862", Radio103862_PlaylistManager.class, Radio103862_PlaylistManager::setCurrentPlaylist, Radio103862_PlaylistManager::getCurrentPlaylist),
                row("103867", Radio103867_PlaylistManager.class, Radio103867_PlaylistManager::setCurrentPlaylist, Radio103867_PlaylistManager::getCurrentPlaylist),
                row("103876", Radio103876_PlaylistManager.class, Radio103876_PlaylistManager::setCurrentPlaylist, Radio103876_PlaylistManager::getCurrentPlaylist),
                row("103881", Radio103881_PlaylistManager.class, Radio103881_PlaylistManager::setCurrentPlaylist, Radio103881_PlaylistManager::getCurrentPlaylist),
                row("103886", Radio103886_PlaylistManager.class, Radio103886_PlaylistManager::setCurrentPlaylist, Radio103886_PlaylistManager::getCurrentPlaylist),
                row("157045", Radio157045_PlaylistManager.class, Radio157045_PlaylistManager::setCurrentPlaylist, Radio157045_PlaylistManager::getCurrentPlaylist),
                row("171485", Radio171485_PlaylistManager.class, Radio171485_PlaylistManager::setSharedPlaylist, Radio171485_PlaylistManager::getSharedPlaylist),
                row("191648", Radio191648_PlaylistManager.class, Radio191648_PlaylistManager::setCurrentPlaylist, Radio191648_PlaylistManager::getCurrentPlaylist),
                row("225605", Radio225605_PlaylistManager.class, Radio225605_PlaylistManager::setCurrentPlaylist, Radio225605_PlaylistManager::getCurrentPlaylist),
                row("225606", Radio225606_PlaylistManager.class, Radio225606_PlaylistManager::setCurrentPlaylist, Radio225606_PlaylistManager::getCurrentPlaylist),
                row("225607", Radio225607_PlaylistManager.class, Radio225607_PlaylistManager::setCurrentPlaylist, Radio225607_PlaylistManager::getCurrentPlaylist));
    }

    /**
     * Packs one parameter row in the order the constructor takes it.
     */
    private static Object[] row(String station, Class<? extends IntentService> manager,
            Consumer<Playlist> setCurrent, Supplier<Playlist> getCurrent) {
        return new Object[] {station, manager, setCurrent, getCurrent};
    }

    private final String station;
    private final Class<? extends IntentService> manager;
    private final Consumer<Playlist> setCurrent;
    private final Supplier<Playlist> getCurrent;
    /**
     * Every broadcast the manager sent during the latest request, in arrival order; run clears it
     * before each request.
     */
    private final List<Intent> received = new ArrayList<>();
    private Application context;
    /**
     * The playlist file name for this station, such as Radio103801_playlist.json, under the app's
     * files directory.
     */
    private String filename;

    public PlaylistManagerTest(String station, Class<? extends IntentService> manager,
            Consumer<Playlist> setCurrent, Supplier<Playlist> getCurrent) {
        this.station = station;
        this.manager = manager;
        this.setCurrent = setCurrent;
        this.getCurrent = getCurrent;
    }

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // The file name follows the same naming as the actions, so each station writes its own
        // file.
        filename = "Radio" + station + "_playlist.json";
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"ERROR", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED",
                "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"}) {
            filter.addAction(prefix() + "broadcast." + name);
        }
        // The filter asks for the default category, so a broadcast that lacks it would not reach
        // this receiver.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Each test instance registers its own receiver, which only adds to this instance's list.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    /**
     * The action prefix for this station, such as the one ending in
     * "Radio103801.PlaylistManager.".
     */
    private String prefix() {
        return "net.mivorio.dev260045.app472735.Radio" + station + ".PlaylistManager.";
    }

    /**
     * Finds the station's track array of the given kind ("files", "titles", "descriptions" or
     * "types") by resource name; a missing array gives 0.
     */
    private int array(String kind) {
        return context.getResources().getIdentifier("Radio" + station + "_track_" + kind, "array",
                context.getPackageName());
    }

    /** Runs one request through the manager's worker thread and delivers its broadcasts. */
    private void run(Intent intent) {
        received.clear();
        intent.setClass(context, manager);
        // The service is created and given the request as its first start; the work is only queued
        // on the worker looper until idle runs it.
        IntentService service = Robolectric.buildService(manager, intent).create().startCommand(0, 1).get();
        idle(service);
    }

    /**
     * IntentService keeps its worker looper in the private framework field mServiceLooper, read
     * here by reflection. The worker is idled first so the request is done, then the main looper,
     * where LocalBroadcastManager delivers what the worker sent.
     */
    private static void idle(IntentService service) {
        shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * maxAge is in milliseconds; the tests pass 86400000, one day.
     */
    private Intent load(long maxAge) {
        return new Intent(prefix() + "action.LOAD")
                .putExtra(EXTRA + "FILENAME", filename)
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    private String lastAction() {
        assertTrue("no broadcast", !received.isEmpty());
        // Strips the station prefix, so a result reads "broadcast.PLAYLIST_SAVED" whatever the
        // station.
        return received.get(received.size() - 1).getAction().substring(prefix().length());
    }

    private String storedStatus() {
        // Reads the status the manager keeps under "STATUS" in its own preferences file; null if
        // none was ever stored.
        return context.getSharedPreferences("net.mivorio.dev260045.app472735.Radio" + station
                + ".PlaylistManager", Context.MODE_PRIVATE).getString("STATUS", null);
    }

    /**
     * An expander given only an id, matching the station, builds a playlist with no tracks.
     */
    private Playlist emptyPlaylist() {
        Playlist.PlaylistExpander empty = new Playlist.PlaylistExpander(context);
        empty.id = "Radio" + station;
        return empty.build();
    }

    /**
     * One EXPAND request naming all four track arrays and the file, with saving asked for after
     * the expansion.
     */
    private Intent expand() {
        return new Intent(prefix() + "action.EXPAND")
                .setClass(context, manager)
                .putExtra(EXTRA + "FILES_RES_ID", array("files"))
                .putExtra(EXTRA + "TITLES_RES_ID", array("titles"))
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array("descriptions"))
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", array("types"))
                .putExtra(EXTRA + "FILENAME", filename)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /**
     * The empty playlist is set first so the manager has a current list of the right id to expand
     * into.
     */
    private void expandAndSave() {
        setCurrent.accept(emptyPlaylist());
        run(expand());
    }

    @Test
    public void expandSavesAndLoadGivesTheSameTracks() {
        // A created AudioService holds an empty playlist, so the test can check whether the
        // expanded list reaches the service.
        ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
        audio.get().setPlaylist(emptyPlaylist());
        expandAndSave();
        // The expanded broadcast comes before the saved one, and it carries the playlist id.
        assertEquals("broadcast.PLAYLIST_EXPANDED", received.get(0).getAction().substring(prefix().length()));
        assertEquals("Radio" + station, received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals("broadcast.PLAYLIST_SAVED", lastAction());
        assertEquals("SAVED", storedStatus());
        assertTrue(new File(context.getFilesDir(), filename).exists());
        // assertSame needs the very same object in both places, not an equal copy.
        assertSame("the service takes the expanded list", getCurrent.get(), audio.get().getPlaylist());
        audio.destroy();

        // The current playlist is cleared so anything found after LOAD can only have come from the
        // file.
        setCurrent.accept(null);
        run(load(86400000L));
        assertEquals("broadcast.PLAYLIST_LOADED", lastAction());
        assertEquals("FRESH", storedStatus());
        Playlist loaded = getCurrent.get();
        assertNotNull(loaded);
        // Tracks must come back from the file in the order of the files array; with five files,
        // entries 0 to 4 must match files[0] to files[4].
        String[] files = context.getResources().getStringArray(array("files"));
        assertEquals(files.length, loaded.size());
        for (int i = 0; i < files.length; i++) {
            assertEquals(files[i], loaded.getItem(i).uri);
        }
        // The station's first track type resource must read as a live stream.
        assertEquals(AudioItem.TrackType.LIVE, loaded.getItem(0).type);
    }

    @Test
    public void cancelBeforeExpandingReportsOnlyTheCancel() {
        setCurrent.accept(emptyPlaylist());
        received.clear();
        // Queues an EXPAND on the worker looper without running it yet.
        IntentService service = Robolectric.buildService(manager, expand()).create().startCommand(0, 1).get();
        // The CANCEL goes straight to onStartCommand as a second start, before idle lets the
        // worker run the queued EXPAND.
        service.onStartCommand(new Intent(prefix() + "action.CANCEL").setClass(context, manager), 0, 2);
        idle(service);
        // Exactly one broadcast, the error, means neither the expanded nor the saved broadcast
        // came out.
        assertEquals(1, received.size());
        assertEquals("broadcast.ERROR", lastAction());
        assertEquals("CANCELLED_EXPANDING", storedStatus());
    }

    @Test
    public void missingOrStaleFileIsNotLoaded() throws Exception {
        // No file exists yet, so the load finds nothing.
        run(load(86400000L));
        assertEquals("broadcast.PLAYLIST_NOT_LOADED", lastAction());
        // received holds only this request's broadcasts, so entry 0 is the not-loaded report with
        // its reason.
        assertEquals("NOT_FOUND", received.get(0).getStringExtra(EXTRA + "STATUS"));

        expandAndSave();
        File file = new File(context.getFilesDir(), filename);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // Moves the saved timestamp two days back, older than the one-day age that the load below
        // allows.
        json.put("timestamp", System.currentTimeMillis() - 2 * 86400000L);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
        // The file now exists, so the reason changes from not found to stale.
        run(load(86400000L));
        assertEquals("broadcast.PLAYLIST_NOT_LOADED", lastAction());
        // A stale file is reported both in the broadcast and in the stored status.
        assertEquals("STALE", received.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals("STALE", storedStatus());
    }
}
