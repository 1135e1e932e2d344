/*
 * Starts SetRingtoneService the way the screens do, with an asset AudioItem, a folder and a
 * ringtone type, then idles the worker and main loopers so its answer has arrived. A local
 * receiver records each answer as its action name without the prefix. One test sets a packaged
 * asset as the alarm and reads the stored sound back; the other names an asset that cannot be read
 * and expects only an error.
 */
package net.mivorio.dev260045.app472735;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * SetRingtoneService started as the screens start it, with a packaged asset track.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * The service's actions and extra keys all share this prefix.
     */
    private static final String P = "net.mivorio.dev260045.app472735.SetRingtoneService.";

    private final List<String> answers = new ArrayList<>();
    /**
     * Records the answers in arrival order, for example "RINGTONE_SET" or "ERROR".
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            answers.add(intent.getAction().substring(P.length()));
        }
    };
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Listens only for the two answers the service gives, with the default category as the
        // filter requires.
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // Removes this instance's receiver, so its list gets no answers from later tests.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    private void setRingtone(String uri, int type) {
        Intent intent = new Intent(context, SetRingtoneService.class);
        // An ASSET item whose URI is the file name inside the folder passed below.
        intent.putExtra(P + "AUDIO_ITEM", new AudioItem(uri, "Silence", "", AudioItem.TrackType.ASSET));
        intent.putExtra(P + "AUDIO_FOLDER", "tones");
        intent.putExtra(P + "RINGTONE_TYPE", type);
        SetRingtoneService service = Robolectric.buildService(SetRingtoneService.class, intent)
                .create().startCommand(0, 1).get();
        // The worker looper runs the request; the main looper then delivers the local broadcast it
        // sent.
        shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void assetBecomesTheAlarmSound() throws Exception {
        setRingtone("silence.mp3", RingtoneManager.TYPE_ALARM);

        // Exactly one answer, and it is the success.
        assertEquals(List.of("RINGTONE_SET"), answers);
        Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM);
        // The alarm must point at a new entry in the media store, not at the asset itself.
        assertTrue(alarm.toString().startsWith("content://media/"));
        try (InputStream in = context.getContentResolver().openInputStream(alarm)) {
            // The stored sound must hold the byte count this test expects for the packaged
            // silence.mp3 asset.
            assertEquals(8340, in.readAllBytes().length);
        }
        // Only the requested type changes; the phone ringtone stays unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void unreadableItemAnswersError() {
        // The name points at no asset in the folder, so the copy cannot be read.
        setRingtone("missing.mp3", RingtoneManager.TYPE_RINGTONE);

        assertEquals(List.of("ERROR"), answers);
        // A failed request must leave the ringtone unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
    }
}
