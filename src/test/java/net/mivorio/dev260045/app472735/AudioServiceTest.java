/*
 * Tests AudioService through a controller built with a START intent carrying player type 3, using
 * the service object taken from its binder. The receiver turns each local broadcast into a short
 * string, so tests compare ordered event lists; error messages are collected in errors. playlist()
 * registers 10-second media info for every track uri with ShadowMediaPlayer, so preparing and
 * track ends follow the main looper clock. Tests move that clock with idleFor to cross track ends.
 * send() starts an action and idles the main looper, so its broadcasts arrive before the asserts.
 */
package net.mivorio.dev260045.app472735;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.PendingIntent;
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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * AudioService driven as the screens drive it: bound with START, started with its actions,
 * followed through its local broadcasts. Media info for each track is registered here.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String P = "net.mivorio.dev260045.app472735.";
    /**
     * Length of every track in ms: 10000 ms is 10 s.
     */
    private static final int DURATION = 10000;

    private final List<String> events = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The name is the action's last dot segment. For example, STATE_CHANGED with STATE
            // "Playing" becomes "STATE_CHANGED:Playing". Only the first extra found is appended.
            // An error message is collected in errors while the event stays "ERROR".
            String name = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
            if (intent.hasExtra(P + "extra.STATE")) {
                name += ":" + intent.getStringExtra(P + "extra.STATE");
            } else if (intent.hasExtra(P + "extra.NOW_PLAYING_TEXT")) {
                name += ":" + intent.getStringExtra(P + "extra.NOW_PLAYING_TEXT");
            } else if (intent.hasExtra(P + "extra.ERROR_MESSAGE")) {
                errors.add(intent.getStringExtra(P + "extra.ERROR_MESSAGE"));
            }
            events.add(name);
        }
    };
    private Context context;
    private ServiceController<AudioService> controller;
    private AudioService service;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + name);
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        Intent start = new Intent(P + "audio.action.START", null, context, AudioService.class);
        start.putExtra(P + "extra.PLAYER_TYPE", 3);
        // The START intent becomes the controller's intent before create.
        controller = Robolectric.buildService(AudioService.class, start).create();
        // Tests call the service through this binder reference.
        service = (AudioService) ((ServiceBinder) controller.get().onBind(start)).serviceRef.get();
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        controller.destroy();
    }

    private static Playlist playlist(String id, int tracks) {
        String[] files = new String[tracks];
        String[] titles = new String[tracks];
        String[] types = new String[tracks];
        for (int i = 0; i < tracks; i++) {
            // The shadow player looks these uris up in the media info registered below.
            files[i] = "http://localhost:8765/files/" + id + "_" + i + ".mp3";
            titles[i] = id + " show " + i;
            types[i] = "REMOTE";
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(files[i]),
                    new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        }
        return new Playlist.PlaylistExpander(id, id).expand(files, titles, titles, types).build();
    }

    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, context, AudioService.class);
        // A negative index leaves the extra out. Pause, next, previous and stop pass -1.
        if (trackIndex >= 0) {
            intent.putExtra(P + "extra.TRACK_INDEX", trackIndex);
        }
        // withIntent replaces the controller's intent. Every start here uses start id 1.
        controller.withIntent(intent).startCommand(0, 1);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playTrackGoesPreparingThenPlaying() {
        service.setPlaylist(playlist("a", 3));
        send(service.getPlayAction(), 1);

        // Starting a track sends its text, the track change, Preparing, Playing and then a
        // position update, in that order.
        assertEquals(List.of("NOW_PLAYING_TEXT_CHANGED:a show 1", "TRACK_CHANGED",
                "STATE_CHANGED:Preparing", "STATE_CHANGED:Playing", "POSITION_CHANGED"), events);
        assertTrue(service.isPlaying());
        assertTrue(service.hasCurrentTrack());
        assertTrue(service.isStreaming());
        assertEquals("a show 1", service.getNowPlayingText());
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        // Moving the clock 1.5 s must put the position at 1000 ms or more.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue(service.getPosition() >= 1000);
    }

    @Test
    public void pauseResumeNextPreviousStop() {
        service.setPlaylist(playlist("a", 3));
        send(service.getPlayAction(), 0);
        send(service.getPauseAction(), -1);
        assertEquals(AudioService.PlayerState.Paused, service.getState());
        events.clear();
        // Resuming sends only Playing, without a new text, track or Preparing.
        send(service.getPlayAction(), 0);
        assertEquals(List.of("STATE_CHANGED:Playing"), events);

        send(service.getNextAction(), -1);
        assertEquals("a show 1", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
        send(service.getPreviousAction(), -1);
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());

        send(service.getStopAction(), -1);
        assertTrue(service.isStopped());
        assertFalse(service.hasCurrentTrack());
        // The position reads -1 once stopped.
        assertEquals(-1, service.getPosition());
        assertEquals("STATE_CHANGED:Stopped", events.get(events.size() - 1));
    }

    @Test
    public void endOfTrackFollowsTheRepeatMode() {
        service.setPlaylist(playlist("a", 2));
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 1);
        // With ALL_TRACKS, the end of the last track (index 1) wraps to index 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION + 100));
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // With ONE_TRACK, the end of track 0 replays track 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION + 100));
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // The clock is about 200 ms into track 0. Another 20.2 s ends track 0, plays and ends
        // track 1, and with OFF the playlist stops at index -1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2 * DURATION + 200));
        assertTrue(service.isStopped());
        assertEquals(-1, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void playForAnUnheldPlaylistLoadsItThenPlays() throws Exception {
        service.setPlaylist(playlist("a", 2));
        Playlist other = playlist("b", 3);
        // Saves playlist b to the file that the load intent names.
        new Playlist.PlaylistLoader(other).save(context, "Radio103801_playlist.json");
        Intent load = Radio103801_PlaylistManager.createLoadIntent(context, "Radio103801_playlist.json");
        Intent play = new Intent(P + "audio.action.PLAY", null, context, AudioService.class);
        play.putExtra(P + "extra.TRACK_INDEX", 2);
        play.putExtra(P + "extra.PLAYER_TYPE", 3);
        // The id "b" differs from the held playlist "a", so the service has to load the playlist
        // first.
        play.putExtra(P + "extra.PLAYLIST_ID", "b");
        play.putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", Radio103801_PlaylistManager.getActionPrefix());
        play.putExtra(P + "extra.TITLE", "b show 2");
        play.putExtra(P + "extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, IdGenerator.next(), load, PendingIntent.FLAG_IMMUTABLE));
        controller.withIntent(play).startCommand(0, 2);
        idle();
        // The service stays stopped and only starts the load.
        assertTrue(service.isStopped());

        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // filterEquals compares action, data, type, component and categories, not extras.
        assertTrue(sent.filterEquals(load));
        IntentService manager = Robolectric.buildService(Radio103801_PlaylistManager.class, sent)
                .create().startCommand(0, 1).get();
        // Draining the manager's worker looper runs the load.
        shadowOf((Looper) ReflectionHelpers.getField(manager, "mServiceLooper")).idle();
        // Idling the main looper delivers the loaded playlist to the service, which then plays
        // index 2.
        idle();
        assertTrue(service.getPlaylist().isSameAs(other));
        assertEquals("b show 2", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
    }

    @Test
    public void mediaPlayerErrorStopsAndBroadcastsError() {
        Playlist list = playlist("a", 1);
        // An error is scheduled 500 ms into the only track.
        ShadowMediaPlayer.getMediaInfo(DataSource.toDataSource(list.getItem(0).uri)).scheduleErrorAtOffset(500, 1, -1004);
        service.setPlaylist(list);
        send(service.getPlayAction(), 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));

        assertTrue(service.isStopped());
        // Stopped comes before ERROR at the end of the event list.
        assertEquals(List.of("STATE_CHANGED:Stopped", "ERROR"), events.subList(events.size() - 2, events.size()));
        // Exactly one error message, the app's playback_error string.
        assertEquals(List.of(context.getString(R.string.playback_error)), errors);
    }

    @Test
    public void timeFormatBoundaries() {
        assertEquals("0:00", TimeFormat.format(0));
        // Integer division drops the milliseconds: 59999 ms is 59 s.
        assertEquals("0:59", TimeFormat.format(59999));
        assertEquals("1:00", TimeFormat.format(60000));
        assertEquals("59:59", TimeFormat.format(3599999));
        // From 3600000 ms the hour field appears. 36005000 ms is 36005 s, which is 10 h, 0 min and
        // 5 s.
        assertEquals("1:00:00", TimeFormat.format(3600000));
        assertEquals("10:00:05", TimeFormat.format(36005000));
    }
}
