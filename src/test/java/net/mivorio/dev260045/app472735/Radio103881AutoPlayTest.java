package net.mivorio.dev260045.app472735;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Radio103881's launch auto-play rule: the requested track plays when the service is stopped
 * (the screen asked an "active" service before).
 */
@RunWith(RobolectricTestRunner.class)
public class Radio103881AutoPlayTest {

    @Test
    @SuppressWarnings("unchecked")
    public void launchTrackPlaysOnAStoppedService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audio.get().onBind(new Intent()));
        String[] files = app.getResources().getStringArray(R.array.Radio103881_track_files);
        for (String file : files) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new ShadowMediaPlayer.MediaInfo(600000, 0));
        }
        Intent launch = new Intent(app, Radio103881.class).putExtra("AutoPlayTrack", 1);
        Robolectric.buildActivity(Radio103881.class, launch).setup();
        // The screen expands its playlist through its manager; the rule runs once the rows exist.
        for (int round = 0; round < 100; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                break;
            }
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            if (type == AudioService.class) {
                audio.get().onStartCommand(intent, 0, round + 1);
            } else if (IntentService.class.isAssignableFrom(type)) {
                ServiceController<? extends IntentService> manager = Robolectric
                        .buildService((Class<? extends IntentService>) type, intent).create().startCommand(0, 1);
                shadowOf((Looper) ReflectionHelpers.getField(manager.get(), "mServiceLooper")).idle();
                manager.destroy();
            }
        }
        assertEquals(AudioService.PlayerState.Playing, audio.get().getState());
        assertEquals(files[1], audio.get().getCurrentItem().uri);
    }
}
