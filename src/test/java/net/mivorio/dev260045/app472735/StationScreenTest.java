/*
 * Runs every test once per station screen class listed in screens(), opening the screen through
 * Robolectric's activity controller against one station server that the first test starts and the
 * class teardown stops. setUp registers each track file with the media player shadow and a local
 * receiver that records the suffixes of the screen's playlist manager broadcasts. Tests then press
 * rows, buttons and menu items, calling settle after each step so the audio service and broadcasts
 * catch up before anything is asserted. Expected titles, files and types come from string arrays
 * looked up by the screen's simple name, and the three arrays are read as index-aligned.
 */
package net.mivorio.dev260045.app472735;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.net.BindException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import shoutcast.StationServer;

/**
 * The jobs every station screen does, as a person uses it, with the station stand-in serving the
 * streams the station arrays name. The test plays the system's part: it binds the screens to one
 * AudioService and runs the services they start. Everything it knows about a screen comes from
 * its name: R.array.NAME_track_files/titles/types, the NAME.PlaylistManager broadcasts and the
 * NAME_playlist.json file.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class StationScreenTest {
    /**
     * Ends with a dot so that appending a screen name or "AudioActivity" gives a full prefix; it
     * is used both for broadcast actions and for the shared preferences file name.
     */
    private static final String PACKAGE = "net.mivorio.dev260045.app472735.";

    /**
     * The name pattern labels each run with its first parameter, the screen class.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // Each row is one constructor argument list, so the runner builds one test instance per
        // row and every test below runs for all 21 screens.
        return Arrays.asList(new Object[][] {
                {Radio103791.class},
                {Radio103796.class},
                {Radio103801.class},
                {Radio103806.class},
                {Radio103811.class},
                {Radio103831.class},
                {Radio103841.class},
                {Radio103846.class},
                {Radio103851.class},
                {Radio103856.class},
                {Radio103862.class},
                {Radio103867.class},
                {Radio103876.class},
                {Radio103881.class},
                {Radio103886.class},
                {Radio157045.class},
                {Radio171485.class},
                {Radio191648.class},
                {Radio225605.class},
                {Radio225606.class},
                {Radio225607.class},
        });
    }

    /**
     * Static so one server serves every run; null means no server is running, which is the loop
     * condition of startStationServer and what the unreachable-stream test sets after stopping it.
     */
    private static StationServer server;

    /**
     * Started by the first test and kept for the class (the runner calls class methods both
     * outside and inside its sandbox, so a BeforeClass would start it twice).
     */
    private static void startStationServer() throws Exception {
        // Another test run on this machine may hold the port for a while: wait for it.
        long end = System.currentTimeMillis() + 120000;
        // The loop ends as soon as start returns; when the field is already set, the call does
        // nothing, so setUp can call it before every test.
        while (server == null) {
            try {
                server = StationServer.start(StationServer.DEFAULT_PORT);
            } catch (BindException e) {
                // A BindException before the 120000 ms deadline sleeps 200 ms and retries; after
                // the deadline it is rethrown and setUp fails.
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
                Thread.sleep(200);
            }
        }
    }

    @AfterClass
    public static void stopStationServer() {
        // Clearing the field lets a later startStationServer start a fresh server.
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    private final Class<? extends MivorioActivity> screen;
    /**
     * Holds action suffixes in arrival order; tests clear it before the step they check, so
     * broadcasts sent while opening the screen don't count.
     */
    private final List<String> managerBroadcasts = new ArrayList<>();
    private final BroadcastReceiver managerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // For Radio103791 an action
            // "net.mivorio.dev260045.app472735.Radio103791.PlaylistManager.broadcast.PLAYLIST_LOADED"
            // is recorded as "PLAYLIST_LOADED".
            managerBroadcasts.add(intent.getAction().substring(managerPrefix().length()));
        }
    };
    private Application app;
    private String name;
    /**
     * Taken from the host; tearDown destroys it after the screen is closed.
     */
    private ServiceController<AudioService> audio;
    private ActivityController<? extends MivorioActivity> controller;
    private MivorioActivity activity;
    private AppHost host;

    public StationScreenTest(Class<? extends MivorioActivity> screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() throws Exception {
        startStationServer();
        app = RuntimeEnvironment.getApplication();
        // The simple class name keys the resource arrays, the broadcast prefix and the saved
        // playlist file.
        name = screen.getSimpleName();
        host = new AppHost();
        audio = host.audio;
        for (String file : array("files")) {
            // The shadow only knows the sources registered here; each file gets a 600000 ms
            // duration and a preparation delay of 0.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new ShadowMediaPlayer.MediaInfo(600000, 0));
        }
        IntentFilter filter = new IntentFilter();
        for (String broadcast : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            // Only these five actions reach the receiver, so managerBroadcasts holds nothing else.
            filter.addAction(managerPrefix() + broadcast);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(managerReceiver, filter);
    }

    @After
    public void tearDown() {
        // The screen is torn down while the service still exists; only then is the service
        // destroyed.
        close();
        audio.destroy();
        // The broadcast manager outlives the test's application.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(managerReceiver);
    }

    private String managerPrefix() {
        return PACKAGE + name + ".PlaylistManager.broadcast.";
    }

    private String[] array(String kind) {
        // Builds a name such as "Radio103791_track_files"; getIdentifier returns 0 for a missing
        // array, and getStringArray then throws Resources.NotFoundException.
        int id = app.getResources().getIdentifier(name + "_track_" + kind, "array", app.getPackageName());
        return app.getResources().getStringArray(id);
    }

    private int firstOfType(String type) {
        // Index of the first track of that type in the types array; the same index is used in the
        // files and titles arrays. The message names the screen when a type is absent.
        int index = Arrays.asList(array("types")).indexOf(type);
        assertTrue(name + " has no " + type + " track", index >= 0);
        return index;
    }

    private void open() {
        // setup() takes the activity through create, start, resume and becoming visible before the
        // test touches it.
        controller = Robolectric.buildActivity(screen).setup();
        activity = controller.get();
        settle();
    }

    private void close() {
        if (controller != null) {
            // Runs the lifecycle back down; nulling the controller makes a second close, such as
            // the one in tearDown, do nothing.
            controller.pause().stop().destroy();
            controller = null;
            settle();
        }
    }

    private void settle() {
        host.settle();
    }

    /** Waits for the track-info fetch (a background task) to show dialog 2. */
    private Dialog awaitTrackInfoDialog() throws InterruptedException {
        // Polls every 20 ms for up to 20000 ms, settling each time so a result posted from the
        // background task reaches the main thread; title_text separates this dialog from any other
        // dialog.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            settle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null) {
                return dialog;
            }
            assertTrue("no track info dialog", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    private RecyclerView list() {
        // Measuring and laying out at exactly 1080 by 8000 px gives the list room to bind holders;
        // a row that would fall below 8000 px gets none, and row() fails for it.
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 8000);
        return list;
    }

    private View row(int position) {
        RecyclerView.ViewHolder holder = list().findViewHolderForAdapterPosition(position);
        assertNotNull("no row " + position, holder);
        return holder.itemView;
    }

    private List<String> rowTitles() {
        List<String> titles = new ArrayList<>();
        // list() is laid out again on each pass; the titles come back in adapter order, so
        // comparisons with the titles array check both order and count.
        for (int position = 0; position < list().getAdapter().getItemCount(); position++) {
            titles.add(text(row(position), R.id.row_title));
        }
        return titles;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        // performClick returns true only if a click listener ran, so a button without a listener
        // fails here.
        assertTrue(activity.findViewById(id).performClick());
        settle();
    }

    private void menu(int id) {
        // Dispatches the item through the screen's options menu handling, as a tap in the menu
        // would.
        shadowOf(activity).clickMenuItem(id);
        settle();
    }

    /** Long-press menu of a row, as the adapter builds it through the screen. */
    private void contextMenu(int position, int title) throws Exception {
        // The platform's context menu builder class is hidden, so it is loaded by name and built
        // reflectively with the activity as its context.
        ContextMenu menu = (ContextMenu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
                .getConstructor(Context.class).newInstance(activity);
        // The row fills the menu with the entries the screen gives it; the entry is matched by its
        // title string and handed to onContextItemSelected, and the test fails if no title
        // matches.
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (activity.getString(title).contentEquals(item.getTitle())) {
                activity.onContextItemSelected(item);
                settle();
                return;
            }
        }
        fail("no context menu entry " + activity.getString(title));
    }

    private boolean visible(int id) {
        // INVISIBLE and GONE both count as not visible.
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void firstStartExpandsTheArraysIntoRowsAndSaves() {
        // With no saved file yet, opening must expand the arrays, show one row per title in array
        // order and write NAME_playlist.json into the app's files directory.
        open();
        assertEquals(Arrays.asList(array("titles")), rowTitles());
        assertTrue(managerBroadcasts.toString(), managerBroadcasts.contains("PLAYLIST_EXPANDED"));
        assertTrue(app.getFileStreamPath(name + "_playlist.json").exists());
    }

    @Test
    public void secondStartLoadsTheSavedPlaylist() {
        open();
        // Closing between the two opens leaves the saved file; clearing the list keeps the first
        // open's EXPANDED broadcast out, so LOADED without EXPANDED shows that the rows came from
        // the file.
        close();
        managerBroadcasts.clear();
        open();
        assertTrue(managerBroadcasts.toString(), managerBroadcasts.contains("PLAYLIST_LOADED"));
        assertFalse(managerBroadcasts.toString(), managerBroadcasts.contains("PLAYLIST_EXPANDED"));
        assertEquals(Arrays.asList(array("titles")), rowTitles());
    }
    @Test
    public void tappingARowPlaysIt() {
        open();
        int live = firstOfType("LIVE");
        assertTrue(row(live).performClick());
        settle();
        AudioService service = audio.get();
        assertEquals(AudioService.PlayerState.Playing, service.getState());
        // The playing URI must be the files entry at the same index as the tapped row.
        assertEquals(array("files")[live], service.getCurrentItem().uri);
        // The title view is looked up through the whole window, and its text must equal the
        // service's now-playing text.
        assertEquals(service.getNowPlayingText(), text(activity.getWindow().getDecorView(), R.id.track_title));
        assertTrue(visible(R.id.pause));
        assertFalse(visible(R.id.play));
    }

    @Test
    public void pauseStopNextAndPreviousButtons() {
        open();
        // Row 0 followed by next and prev needs at least two tracks: next must reach files[1] and
        // prev return to files[0].
        row(0).performClick();
        settle();
        AudioService service = audio.get();
        click(R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, service.getState());
        assertTrue(visible(R.id.play));
        click(R.id.play);
        assertEquals(AudioService.PlayerState.Playing, service.getState());
        click(R.id.next);
        assertEquals(array("files")[1], service.getCurrentItem().uri);
        assertEquals(AudioService.PlayerState.Playing, service.getState());
        click(R.id.prev);
        assertEquals(array("files")[0], service.getCurrentItem().uri);
        assertEquals(service.getNowPlayingText(), text(activity.getWindow().getDecorView(), R.id.track_title));
        click(R.id.stop);
        assertEquals(AudioService.PlayerState.Stopped, service.getState());
        // After stop, the play button shows and pause hides, as in the paused state.
        assertTrue(visible(R.id.play));
        assertFalse(visible(R.id.pause));
    }

    /** Whether the elapsed time goes invisible at some blink within two seconds. */
    private boolean timeBlinks() {
        for (int tick = 0; tick < 4; tick++) {
            // Each of the 4 ticks runs the main looper BLINK_INTERVAL ms ahead; the method returns
            // true at the first tick where the elapsed time is not visible.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BlinkController.BLINK_INTERVAL));
            if (!visible(R.id.time_current)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void elapsedTimeBlinksOnlyWhilePaused() {
        open();
        row(0).performClick();
        settle();
        // While playing, the time must stay visible through all four ticks; after pausing it must
        // go invisible at least once; after resuming it is visible at once and stays so.
        assertFalse("blinks while playing", timeBlinks());
        click(R.id.pause);
        assertTrue("still while paused", timeBlinks());
        click(R.id.play);
        assertTrue(visible(R.id.time_current));
        assertFalse("blinks after resuming", timeBlinks());
    }

    @Test
    public void shuffleAndRepeatIndicatorsToggleAndPersist() {
        open();
        // The preferences file is named PACKAGE + "AudioActivity", read here in private mode.
        SharedPreferences prefs = app.getSharedPreferences(PACKAGE + "AudioActivity", Context.MODE_PRIVATE);
        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.get().getShuffleMode());
        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.get().getShuffleMode());
        // After a third click, the shuffle_mode_off menu entry must leave SEQUENTIAL in both the
        // preferences and the service.
        click(R.id.indicator_shuffle);
        menu(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.get().getShuffleMode());
        // Each click on repeat moves ONE_TRACK, then ALL_TRACKS, then OFF; the fourth click is
        // followed by the repeat_mode_off menu entry, which must leave OFF.
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.get().getPlaylist().repeatMode);
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.get().getPlaylist().repeatMode);
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.OFF, audio.get().getPlaylist().repeatMode);
        click(R.id.indicator_repeat);
        menu(R.id.repeat_mode_off);
        assertEquals("OFF", prefs.getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.OFF, audio.get().getPlaylist().repeatMode);
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsTheStationStatistics() throws Exception {
        open();
        int live = firstOfType("LIVE");
        contextMenu(live, R.string.audio_context_menu_track_info);
        Dialog dialog = awaitTrackInfoDialog();
        String title = text(dialog.getWindow().getDecorView(), R.id.title_text);
        // The title must start with the row's title and be longer than it, so the dialog shows
        // more than the stored title for a live stream.
        assertTrue(title, title.startsWith(array("titles")[live]) && title.length() > array("titles")[live].length());
        View stats = dialog.findViewById(R.id.shoutcast_text);
        assertEquals(View.VISIBLE, stats.getVisibility());
        // The statistics view must be shown and begin with the online status string.
        assertTrue(text(dialog.getWindow().getDecorView(), R.id.shoutcast_text)
                .startsWith(activity.getString(R.string.metadata_status_online)));
        // Current and unique listeners on one line: none are open here (of at most 32).
        assertTrue(text(dialog.getWindow().getDecorView(), R.id.shoutcast_text)
                .contains(activity.getString(R.string.metadata_current_listeners, 0, 0)));
    }

    @Test
    public void trackInfoOfAnOnDemandTrackShowsItsTags() throws Exception {
        open();
        int remote = firstOfType("REMOTE");
        // Tagging before the fetch lets the metadata shadow answer with the four known values for
        // this file.
        tag(array("files")[remote]);
        contextMenu(remote, R.string.audio_context_menu_track_info);
        View info = awaitTrackInfoDialog().getWindow().getDecorView();
        assertEquals(array("titles")[remote], text(info, R.id.title_text));
        assertEquals("Stand-in Artist", text(info, R.id.artist_text));
        assertEquals("Stand-in Album", text(info, R.id.album_text));
        // The branch follows the layout: a screen with a genre view must hide the year, while any
        // other screen must show the year.
        if (info.findViewById(R.id.genre_text) != null) {
            // Radio103856 shows the genre in its own row and no year
            assertEquals("Stand-in Genre", text(info, R.id.genre_text));
            assertEquals(View.GONE, info.findViewById(R.id.year_text).getVisibility());
        } else {
            assertEquals("2024", text(info, R.id.year_text));
        }
    }

    @Test
    public void trackInfoOfAnUnreachableStreamShowsTheTitleAndRemembersTheStream() throws Exception {
        open();
        int live = firstOfType("LIVE");
        // Stopping the shared server and nulling the field makes the fetch fail; the finally block
        // starts a new server so later runs still have one.
        server.stop();
        server = null;
        try {
            contextMenu(live, R.string.audio_context_menu_track_info);
            Dialog dialog = awaitTrackInfoDialog();
            assertEquals(array("titles")[live], text(dialog.getWindow().getDecorView(), R.id.title_text));
            // On failure the dialog keeps the stored title and hides the statistics view.
            assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
            Bundle state = new Bundle();
            controller.saveInstanceState(state);
            // The failed stream's file URI must appear in the saved instance state under the key
            // "LastBad7Html".
            assertEquals(array("files")[live], state.getString("LastBad7Html"));
        } finally {
            startStationServer();
        }
    }

    @Test
    public void shareSendsTheListeningToText() {
        open();
        int live = firstOfType("LIVE");
        row(live).performClick();
        settle();
        menu(R.id.share);
        // getNextStartedActivity returns the intent the screen started for sharing, which must be
        // ACTION_SEND.
        Intent sent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        String text = sent.getStringExtra(Intent.EXTRA_TEXT);
        // The text must begin with the listening_to string formatted with the playing live title;
        // anything after it is not checked.
        assertTrue(text, text.startsWith(activity.getString(R.string.listening_to, array("titles")[live])));
    }

    @Test
    public void refreshExpandsThePlaylistAgain() {
        open();
        // Clearing first keeps the EXPANDED broadcast of the first start from satisfying the
        // check.
        managerBroadcasts.clear();
        menu(R.id.refresh);
        assertTrue(managerBroadcasts.toString(), managerBroadcasts.contains("PLAYLIST_EXPANDED"));
        assertEquals(Arrays.asList(array("titles")), rowTitles());
    }

    @Test
    public void trackInfoDialogSurvivesRecreation() throws Exception {
        open();
        int remote = firstOfType("REMOTE");
        tag(array("files")[remote]);
        contextMenu(remote, R.string.audio_context_menu_track_info);
        awaitTrackInfoDialog();
        // recreate builds a new activity instance, so the field is read again before settling and
        // looking for the dialog.
        controller.recreate();
        activity = controller.get();
        settle();
        // The latest dialog after recreation must still be showing and carry the same track's
        // title and artist.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(array("titles")[remote], text(dialog.getWindow().getDecorView(), R.id.title_text));
        assertEquals("Stand-in Artist", text(dialog.getWindow().getDecorView(), R.id.artist_text));
    }

    private static void tag(String uri) {
        // The shadow matches metadata by DataSource, so this key, the URI with an empty header
        // map, must match the source the screen gives the retriever or the tags are not found.
        DataSource source = DataSource.toDataSource(uri, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Stand-in Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Stand-in Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_GENRE, "Stand-in Genre");
    }
}
