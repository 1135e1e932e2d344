/*
 * Checks, for each listed screen, that a track index carried in the launching intent starts
 * playback by itself. Each run builds the screen through a full setup, lets the host settle so the
 * audio service can prepare and start, then reads the service's state and playlist position.
 * Afterwards it tears down the activity first and the service last, settling in between.
 */
package net.mivorio.dev260045.app472735;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.Arrays;
import java.util.Collection;

/**
 * The launch auto-play rule: a track asked for by the launching intent plays when the service is
 * stopped. These screens tested another state there (103841 "loading", 103846 "loaded",
 * 103881 "active", 171485 and 225607 "preparing").
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AutoPlayRuleTest {

    /**
     * Each row holds one screen class; the runner builds one test instance per row and shows the
     * class as the run's name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {
                {Radio103841.class}, {Radio103846.class}, {Radio103881.class}, {Radio171485.class}, {Radio225607.class},
        });
    }

    /**
     * The screen class under test for this instance, set once by the runner.
     */
    private final Class<? extends MivorioActivity> screen;

    public AutoPlayRuleTest(Class<? extends MivorioActivity> screen) {
        this.screen = screen;
    }

    @Test
    public void trackAskedForByTheLaunchingIntentPlaysOnAStoppedService() {
        // Gives every media source a known duration (600000) and a preparation delay of zero, so
        // the shadow player can finish preparing and the service can reach the playing state
        // during settling.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
        AppHost host = new AppHost();
        // The "AutoPlayTrack" extra of 1 names the second playlist entry, because indices start at
        // 0; setup drives the activity through create, start and resume.
        ActivityController<? extends MivorioActivity> controller =
                Robolectric.buildActivity(screen, new Intent(host.app, screen).putExtra("AutoPlayTrack", 1)).setup();
        // Lets pending work on the host run so the service can act on the launch request before
        // the state is read.
        host.settle();
        assertEquals(AudioService.PlayerState.Playing, host.audio.get().getState());
        // Playback must sit on the very index the intent asked for, not merely on some track.
        assertEquals(1, host.audio.get().getPlaylist().getCurrentIndex());
        // The activity is taken down and the host settled before the service is destroyed, so the
        // service is not destroyed while the screen still uses it.
        controller.pause().stop().destroy();
        host.settle();
        host.audio.destroy();
    }
}
