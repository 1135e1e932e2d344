package net.mivorio.dev260045.app472735;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;

import java.time.Duration;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Radio225607's own mended slips: the time blinks while paused (not while playing), and preparing
 * the progress dialog without a pending item leaves a showing info dialog open.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio225607Test {
    private static final String SHOW = "http://localhost:8765/files/Radio225607_1.mp3";

    private Application app;
    private ServiceController<AudioService> audio;
    private ActivityController<Radio225607> controller;
    private Radio225607 activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        audio = Robolectric.buildService(AudioService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audio.get().onBind(new Intent()));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SHOW), new ShadowMediaPlayer.MediaInfo(600000, 0));
        controller = Robolectric.buildActivity(Radio225607.class).setup();
        activity = controller.get();
        settle();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        audio.destroy();
    }

    /** Runs the main looper and the services the screen starts (player, playlist manager). */
    @SuppressWarnings("unchecked")
    private void settle() {
        Intent intent;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            if (intent.getComponent().getClassName().equals(AudioService.class.getName())) {
                audio.get().onStartCommand(intent, 0, 1);
            } else {
                IntentService manager = Robolectric.buildService(Radio225607_PlaylistManager.class, intent)
                        .create().startCommand(0, 1).get();
                shadowOf((Looper) ReflectionHelpers.getField(manager, "mServiceLooper")).idle();
            }
        } while (true);
    }

    /** Whether the time view is hidden at some tick during the next two seconds. */
    private boolean timeBlinks() {
        View time = activity.findViewById(R.id.time_current);
        for (int tick = 0; tick < 8; tick++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            if (time.getVisibility() != View.VISIBLE) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void theTimeBlinksWhilePausedAndStaysWhilePlaying() {
        activity.onItemClick(1);
        settle();
        assertEquals(AudioService.PlayerState.Playing, audio.get().getState());
        assertFalse(timeBlinks());
        activity.findViewById(R.id.pause).performClick();
        settle();
        assertTrue(timeBlinks());
        activity.findViewById(R.id.play).performClick();
        settle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        assertFalse(timeBlinks());
    }

    @Test
    public void progressDialogWithoutAPendingItemLeavesTheInfoDialogOpen() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(SHOW, new HashMap<String, String>()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Stand-in Artist");
        activity.onContextItemSelected(new RoboMenuItem(app) {
            @Override public int getGroupId() { return 6; } // track info
            @Override public int getItemId() { return 1; }
        });
        Dialog info = null;
        for (long end = System.currentTimeMillis() + 20000; info == null; Thread.sleep(20)) {
            settle();
            Dialog latest = ShadowDialog.getLatestDialog();
            if (latest.isShowing() && latest.findViewById(R.id.artist_text) != null) {
                info = latest;
            }
            assertTrue(System.currentTimeMillis() < end);
        }
        activity.showDialog(3);
        settle();
        // Still the screen's dialog 2 (Robolectric's removeDialog forgets a dialog without closing it).
        assertTrue(info == shadowOf(activity).getDialogById(2) && info.isShowing());
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
