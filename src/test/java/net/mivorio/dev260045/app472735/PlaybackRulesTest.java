package net.mivorio.dev260045.app472735;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;

/**
 * The playback rules in which these screens went wrong: the elapsed time blinks only while
 * paused (103846 had it the other way round), and a track asked for by the launching intent
 * plays when the service is stopped (103841 and 103846 tested other states there).
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaybackRulesTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {
                {Radio103841.class}, {Radio103846.class}, {Radio103867.class}, {Radio103876.class},
        });
    }

    private final Class<? extends MivorioActivity> screen;
    private Application app;
    private ServiceController<AudioService> audio;
    private ActivityController<? extends MivorioActivity> controller;

    public PlaybackRulesTest(Class<? extends MivorioActivity> screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        audio = Robolectric.buildService(AudioService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audio.get().onBind(new Intent()));
        int files = app.getResources().getIdentifier(screen.getSimpleName() + "_track_files", "array",
                app.getPackageName());
        for (String file : app.getResources().getStringArray(files)) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new ShadowMediaPlayer.MediaInfo(600000, 0));
        }
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        settle();
        audio.destroy();
    }

    /** Runs the main looper and the playlist managers and audio service the screen starts. */
    @SuppressWarnings("unchecked")
    private void settle() {
        for (int round = 0; round < 100; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            String service = intent.getComponent().getClassName();
            if (service.equals(AudioService.class.getName())) {
                audio.get().onStartCommand(intent, 0, round);
            } else if (service.endsWith("_PlaylistManager")) {
                Class<? extends IntentService> type;
                try {
                    type = (Class<? extends IntentService>) Class.forName(service);
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
                ServiceController<? extends IntentService> manager =
                        Robolectric.buildService(type, intent).create().startCommand(0, 1);
                shadowOf((Looper) ReflectionHelpers.getField(manager.get(), "mServiceLooper")).idle();
                manager.destroy();
            }
        }
    }

    /** Whether the elapsed time goes invisible at some tick within two seconds. */
    private boolean timeBlinks() {
        View time = controller.get().findViewById(R.id.time_current);
        for (int tick = 0; tick < 4; tick++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BlinkController.BLINK_INTERVAL));
            if (time.getVisibility() != View.VISIBLE) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void elapsedTimeBlinksOnlyWhilePaused() {
        controller = Robolectric.buildActivity(screen).setup();
        settle();
        ((PlaylistAdapter.ItemClickListener) controller.get()).onItemClick(0);
        settle();
        assertEquals(AudioService.PlayerState.Playing, audio.get().getState());
        assertTrue("blinks while playing", !timeBlinks());
        controller.get().findViewById(R.id.pause).performClick();
        settle();
        assertTrue("still while paused", timeBlinks());
        controller.get().findViewById(R.id.play).performClick();
        settle();
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.time_current).getVisibility());
        assertTrue("blinks after resuming", !timeBlinks());
    }

    @Test
    public void trackAskedForByTheLaunchingIntentPlaysOnAStoppedService() {
        controller = Robolectric.buildActivity(screen, new Intent(app, screen).putExtra("AutoPlayTrack", 1)).setup();
        settle();
        assertEquals(AudioService.PlayerState.Playing, audio.get().getState());
        assertEquals(1, audio.get().getPlaylist().getCurrentIndex());
    }
}
