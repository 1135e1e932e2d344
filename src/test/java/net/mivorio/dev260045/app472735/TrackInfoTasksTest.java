/*
 * Checks that AssetInfoTask and StreamMetadataTask each hand the listener exactly one TrackInfo,
 * or null when the metadata can't be read. Metadata comes from ShadowMediaMetadataRetriever, keyed
 * by DataSource: tag registers four tags for a source and addException makes reading that source
 * throw. Each test starts a task, waits for its background part, then idles the main looper so the
 * listener, which appends to delivered, receives the result.
 */
package net.mivorio.dev260045.app472735;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import shoutcast.StationServer;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {
    private final List<TrackInfo> delivered = new ArrayList<>();
    /**
     * The listener appends whatever arrives, null included, so delivered counts each delivery.
     */
    private final TrackInfoListener listener = delivered::add;
    private StationServer server;

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    /**
     * The key must equal the source the task sets on the retriever, otherwise no tags are found.
     */
    private static void tag(DataSource source) {
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Stand-in Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Stand-in Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_GENRE, "Test");
    }

    private static void assertTags(TrackInfo info) {
        assertEquals("Stand-in Artist", info.artist);
        assertEquals("Stand-in Album", info.album);
        assertEquals("2024", info.year);
        assertEquals("Test", info.genre);
    }

    private static void await(AsyncTask<?, ?, ?> task) throws Exception {
        task.get(20, TimeUnit.SECONDS);
        // The 20 s wait covers the background part; idling delivers the result on the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A temporary file of 4096 zero bytes is opened read-only and wrapped with offset 0 and length
     * 4096, the same triple the tests use for the shadow's DataSource.
     */
    private AssetFileDescriptor asset() throws Exception {
        File file = File.createTempFile("track", ".mp3");
        file.deleteOnExit();
        Files.write(file.toPath(), new byte[4096]);
        return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 4096);
    }

    @Test
    public void assetTagsAreDeliveredAndTheDescriptorClosed() throws Exception {
        AssetFileDescriptor afd = asset();
        tag(DataSource.toDataSource(afd.getFileDescriptor(), 0, 4096));
        await(new AssetInfoTask(listener).execute(afd));
        assertEquals(1, delivered.size());
        assertTags(delivered.get(0));
        // An invalid file descriptor shows that the task closed the asset descriptor after reading
        // it.
        assertFalse(afd.getFileDescriptor().valid());
    }

    @Test
    public void unreadableAssetGivesNull() throws Exception {
        AssetFileDescriptor afd = asset();
        // Reading this source throws, and the task must still deliver once, with null.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(afd.getFileDescriptor(), 0, 4096),
                new IllegalArgumentException("unsupported"));
        await(new AssetInfoTask(listener).execute(afd));
        assertEquals(1, delivered.size());
        assertNull(delivered.get(0));
    }

    @Test
    public void remoteFileTagsAreDelivered() throws Exception {
        server = StationServer.start(0);
        // The URI points at the running server's port, while the tags come from the shadow keyed
        // by that URI.
        String uri = "http://localhost:" + server.getPort() + "/files/song.mp3";
        tag(DataSource.toDataSource(uri, new HashMap<String, String>()));
        await(new StreamMetadataTask(listener).execute(uri));
        assertEquals(1, delivered.size());
        assertTags(delivered.get(0));
    }

    @Test
    public void unreadableRemoteFileGivesNull() throws Exception {
        server = StationServer.start(0);
        String uri = "http://localhost:" + server.getPort() + "/nothing-here.mp3";
        // The exception is registered for exactly this URI with an empty header map; the listener
        // must still get one null delivery.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(uri, new HashMap<String, String>()),
                new IllegalArgumentException("404"));
        await(new StreamMetadataTask(listener).execute(uri));
        assertEquals(1, delivered.size());
        assertNull(delivered.get(0));
    }
}
