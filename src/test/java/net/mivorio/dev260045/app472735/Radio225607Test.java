/*
 * Builds Radio225607, asks for track info on a menu item, waits until the info dialog shows, then
 * asks the screen to show dialog 3. Showing dialog 3 while no item is pending must leave the info
 * dialog, which is the screen's dialog 2, still showing, and must report through a toast that
 * track info could not be got. The metadata shadow supplies an artist for the track's URL, so the
 * info dialog has something to show.
 */
package net.mivorio.dev260045.app472735;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Radio225607's own mended slip: preparing the progress dialog without a pending item leaves a
 * showing info dialog open (it removed dialog 2 as well).
 */
@RunWith(RobolectricTestRunner.class)
public class Radio225607Test {
    /**
     * The URL of the track whose info is asked for; it must match the source the screen hands to
     * the metadata retriever.
     */
    private static final String SHOW = "http://localhost:8765/files/Radio225607_1.mp3";

    @Test
    public void progressDialogWithoutAPendingItemLeavesTheInfoDialogOpen() throws Exception {
        AppHost host = new AppHost();
        ActivityController<Radio225607> controller = Robolectric.buildActivity(Radio225607.class).setup();
        Radio225607 activity = controller.get();
        host.settle();
        // The metadata is added after setup and before the menu choice, in time for the screen's
        // retriever to read it.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(SHOW, new HashMap<String, String>()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Stand-in Artist");
        activity.onContextItemSelected(new RoboMenuItem(host.app) {
            @Override public int getGroupId() { return 6; } // track info
            @Override public int getItemId() { return 1; }
        });
        Dialog info = null;
        // Polls every 20 ms, for at most 20 seconds, settling the host each time, until the latest
        // dialog is showing and holds the artist view that marks the info dialog.
        for (long end = System.currentTimeMillis() + 20000; info == null; Thread.sleep(20)) {
            host.settle();
            Dialog latest = ShadowDialog.getLatestDialog();
            if (latest.isShowing() && latest.findViewById(R.id.artist_text) != null) {
                info = latest;
            }
            // Fails the test once the 20 seconds have passed without the info dialog showing.
            assertTrue(System.currentTimeMillis() < end);
        }
        // Asks for dialog 3 while no item is waiting for it.
        activity.showDialog(3);
        host.settle();
        // Still the screen's dialog 2 (Robolectric's removeDialog forgets a dialog without closing it).
        assertTrue(info == shadowOf(activity).getDialogById(2) && info.isShowing());
        // The toast text must be the screen's own "unable to get track info" string.
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // The activity is taken down before the audio service is destroyed.
        controller.pause().stop().destroy();
        host.audio.destroy();
    }
}
