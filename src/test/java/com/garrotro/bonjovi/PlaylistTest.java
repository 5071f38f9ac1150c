/*
 * Tests Playlist on its own: how advance and previous move under each repeat mode, that shuffle
 * keeps the current track, and how matches, hasSameOrder, isIdentical and indexOf differ. The
 * playlist helper builds playlists of asset tracks named track0.mp3 upward, so two playlists built
 * with the same id and count hold equal tracks.
 */
package com.garrotro.bonjovi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Playlist's rules: moving under each repeat mode, shuffling, and the comparisons screens make. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private static Playlist playlist(String id, int tracks, Playlist.RepeatMode mode) {
        // The same file names fill all three text arrays, so the tracks differ only by their
        // number.
        String[] files = new String[tracks];
        String[] types = new String[tracks];
        for (int i = 0; i < tracks; i++) {
            files[i] = "track" + i + ".mp3";
            types[i] = "asset";
        }
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(id, id);
        Playlist playlist = builder.addTracks(files, files, files, types).build();
        playlist.repeatMode = mode;
        return playlist;
    }

    @Test
    public void repeatOffStopsAtTheEnds() {
        Playlist playlist = playlist("a", 3, Playlist.RepeatMode.OFF);
        // A new playlist starts at index 0, so under OFF there is nothing before it.
        assertFalse(playlist.previous());
        playlist.setCurrentIndex(2);
        assertFalse(playlist.advance(Playlist.AdvanceReason.MANUAL));
        // At the last index both a manual and a completed advance refuse to move, and the index
        // stays at 2.
        assertFalse(playlist.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void repeatAllGoesRound() {
        Playlist playlist = playlist("a", 3, Playlist.RepeatMode.ALL_TRACKS);
        // Under ALL_TRACKS, previous from 0 wraps round to the last index, 2, and a completed
        // advance from there wraps back to 0.
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(playlist.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void repeatOneReplaysAnEndedTrackButMovesOnRequest() {
        Playlist playlist = playlist("a", 3, Playlist.RepeatMode.ONE_TRACK);
        playlist.setCurrentIndex(1);
        // A track that ended is played again under ONE_TRACK, while a manual advance still moves
        // on to 2.
        assertTrue(playlist.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void shuffleKeepsTheCurrentTrack() {
        Playlist playlist = playlist("a", 12, Playlist.RepeatMode.OFF);
        Playlist before = playlist("a", 12, Playlist.RepeatMode.OFF);
        playlist.setCurrentIndex(4);
        AudioItem current = playlist.getCurrentItem();
        playlist.shuffle();
        // The very same item object must stay current after the shuffle.
        assertSame(current, playlist.getCurrentItem());
        assertFalse(playlist.hasSameOrder(before));
        // The order changes, but the two playlists still match: same id and same tracks.
        assertTrue(playlist.matches(before));
    }

    @Test
    public void comparisons() {
        Playlist playlist = playlist("a", 3, Playlist.RepeatMode.OFF);
        Playlist same = playlist("a", 3, Playlist.RepeatMode.OFF);
        assertTrue(playlist.matches(same));
        assertTrue(playlist.hasSameOrder(same));
        // Equal content is not enough for isIdentical; only the playlist itself passes.
        assertFalse(playlist.isIdentical(same));
        assertTrue(playlist.isIdentical(playlist));
        assertFalse(playlist.matches(playlist("b", 3, Playlist.RepeatMode.OFF)));
        assertFalse(playlist.matches(playlist("a", 2, Playlist.RepeatMode.OFF)));
        // indexOf takes an item from another playlist and finds its equal at 1, and gives −1 for a
        // file it does not hold.
        assertEquals(1, playlist.indexOf(same.getItem(1)));
        assertEquals(-1, playlist.indexOf("elsewhere.mp3"));
    }

    @Test
    public void aPlaylistWithAFeedIsExpandable() {
        // isExpandable takes the types array first, then the files; Audio248010's arrays include a
        // feed.
        assertTrue(Playlist.isExpandable(RuntimeEnvironment.getApplication(),
                R.array.Audio248010_track_types, R.array.Audio248010_track_files));
    }
}
