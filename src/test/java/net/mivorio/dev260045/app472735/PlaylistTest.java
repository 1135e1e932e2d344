/*
 * Builds small playlists through Playlist.PlaylistExpander and walks them with next and previous,
 * under each shuffle and repeat mode the tests use, checking the current index after each step. An
 * end of list shows as next returning null, with the index either kept or reset to -1 depending on
 * the advance reason. Shuffle is checked only through its properties: each round plays every track
 * once, and previous retraces the order actually played. An AudioItem is also written to a Parcel
 * and read back.
 */
package net.mivorio.dev260045.app472735;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

/**
 * Next and previous under the shuffle and repeat modes, and an AudioItem through a Parcel.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Each track uses its URL for file, title and description alike, and every type is "REMOTE".
     */
    private static Playlist playlist(int tracks, Playlist.ShuffleMode shuffle, Playlist.RepeatMode repeat) {
        String[] files = new String[tracks];
        String[] types = new String[tracks];
        for (int i = 0; i < tracks; i++) {
            files[i] = "http://localhost:8765/files/track" + i + ".mp3";
            types[i] = "REMOTE";
        }
        // The id and title given here take no part in moving through the tracks.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "title");
        expander.shuffleMode = shuffle;
        expander.repeatMode = repeat;
        return expander.expand(files, files, files, types).build();
    }

    @Test
    public void sequentialRepeatOffStopsAtTheEnd() {
        Playlist p = playlist(3, Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
        // Starting on the last of three tracks, index 2.
        p.setCurrentIndex(2);
        assertNull(p.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, p.getCurrentIndex());
        assertNull(p.next(Playlist.AdvanceReason.COMPLETED));
        // A manual skip past the end returns null and stays on the track, while a finished track
        // returns null and resets the index to -1.
        assertEquals(-1, p.getCurrentIndex());
        // From -1 the next step begins again at index 0.
        p.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, p.getCurrentIndex());
        // previous on the first track stays there when repeat is off.
        p.previous();
        assertEquals(0, p.getCurrentIndex());
    }

    @Test
    public void repeatAllWrapsBothWays() {
        Playlist p = playlist(3, Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.ALL_TRACKS);
        p.setCurrentIndex(2);
        // Under repeat-all, index 2 wraps forward to 0, and previous from 0 wraps back to 2.
        p.next(Playlist.AdvanceReason.COMPLETED);
        assertEquals(0, p.getCurrentIndex());
        p.previous();
        assertEquals(2, p.getCurrentIndex());
    }

    @Test
    public void repeatOneRepeatsOnlyAFinishedTrack() {
        Playlist p = playlist(3, Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.ONE_TRACK);
        p.setCurrentIndex(1);
        // A finished track repeats itself; a manual skip still moves on, from 1 to 2.
        p.next(Playlist.AdvanceReason.COMPLETED);
        assertEquals(1, p.getCurrentIndex());
        p.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(2, p.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEachTrackOncePerRoundAndGoesBackInOrder() {
        Playlist p = playlist(5, Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.OFF);
        int[] order = new int[5];
        Set<Integer> seen = new HashSet<>();
        // Five completions over five tracks must visit five different indices.
        for (int i = 0; i < 5; i++) {
            p.next(Playlist.AdvanceReason.COMPLETED);
            order[i] = p.getCurrentIndex();
            seen.add(order[i]);
        }
        assertEquals(5, seen.size());
        // With repeat off, the sixth completion ends the round with null.
        assertNull(p.next(Playlist.AdvanceReason.COMPLETED));

        p = playlist(5, Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.ALL_TRACKS);
        for (int i = 0; i < 5; i++) {
            // Manual skips record the order of the first round.
            p.next(Playlist.AdvanceReason.MANUAL);
            order[i] = p.getCurrentIndex();
        }
        // Under repeat-all, finishing the round starts another, whose first track is not the one
        // just played.
        assertNotNull(p.next(Playlist.AdvanceReason.COMPLETED));
        // The new round must not begin on the track the old round ended with.
        assertNotEquals(order[4], p.getCurrentIndex());
        // previous walks back through history, not sorted order: from the new round's first track
        // it goes to order[4], then order[3] and so on down to order[0].
        for (int i = 4; i >= 0; i--) {
            p.previous();
            assertEquals(order[i], p.getCurrentIndex());
        }

        p = playlist(5, Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.ALL_TRACKS);
        // Ten rounds in a row, each of which must cover all five tracks.
        for (int round = 0; round < 10; round++) {
            seen.clear();
            for (int i = 0; i < 5; i++) {
                p.next(Playlist.AdvanceReason.COMPLETED);
                seen.add(p.getCurrentIndex());
            }
            assertEquals("round " + round, 5, seen.size());
        }
    }

    @Test
    public void audioItemSurvivesAParcel() {
        AudioItem item = new AudioItem("http://localhost:8765/Radio103801", "Live", "Stream",
                AudioItem.TrackType.LIVE);
        item.artist = "Artist";
        item.year = "1999";
        item.imageUrl = "http://localhost:8765/files/cover.png";
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertTrue(AudioItem.areSame(item, copy));
        assertEquals("Live", copy.title);
        assertEquals("Stream", copy.description);
        assertEquals("Artist", copy.artist);
        assertNull(copy.album);
        assertEquals("1999", copy.year);
        assertEquals(item.imageUrl, copy.imageUrl);
        assertTrue(copy.type.isLive());
    }
}
