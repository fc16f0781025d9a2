/*
 * Tests Playlist as plain logic. The helper builds playlists of asset tracks named track0.wav,
 * track1.wav and so on. Each test checks one rule: moving forward and back under each repeat mode,
 * shuffled play order, identity and matching between playlists, lookups by item and by address,
 * and whether resource arrays need expansion.
 */
package com.oblaro.inc.lagu.natal.popular;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * The same array serves as both file names and titles, descriptions come as an empty array,
     * and no context is given. Two playlists with the same id and count are therefore built from
     * identical input.
     */
    static Playlist playlist(String id, int tracks) {
        String[] files = new String[tracks];
        String[] types = new String[tracks];
        for (int i = 0; i < tracks; i++) {
            files[i] = "track" + i + ".wav";
            types[i] = "asset";
        }
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(id, null);
        return expander.expand(files, files, new String[0], types).build();
    }

    @Test
    public void advanceAndPreviousAtBothEndsFollowTheRepeatMode() {
        Playlist p = playlist("A/p", 3);
        // A new playlist has no current track; the first MANUAL advance moves from -1 to 0.
        assertEquals(-1, p.getCurrentIndex());
        assertTrue(p.next(Playlist.AdvanceType.MANUAL));
        assertEquals(0, p.getCurrentIndex());

        // With OFF, going back from the first track and forward from the last both fail, and the
        // index stays at 2.
        p.repeatMode = Playlist.RepeatMode.OFF;
        assertFalse(p.previous());
        p.setCurrentIndex(2);
        assertFalse(p.next(Playlist.AdvanceType.AUTOMATIC));
        assertFalse(p.next(Playlist.AdvanceType.MANUAL));
        assertEquals(2, p.getCurrentIndex());

        // With ONE_TRACK, only an AUTOMATIC advance holds the current track; a MANUAL one wraps
        // from 2 to 0.
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(p.next(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(2, p.getCurrentIndex());
        assertTrue(p.next(Playlist.AdvanceType.MANUAL));
        assertEquals(0, p.getCurrentIndex());

        // With ALL_TRACKS, both directions wrap: back from 0 to 2, forward from 2 to 0.
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(p.previous());
        assertEquals(2, p.getCurrentIndex());
        assertTrue(p.next(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.isCurrentIndex(0));
        assertFalse(p.isCurrentIndex(-1));
    }

    @Test
    public void shufflePlaysEveryTrackOnceAndKeepsTheRows() {
        Playlist p = playlist("A/p", 20);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.repeatMode = Playlist.RepeatMode.OFF;
        // Shuffling changes only the play order: item 0 is still track0.wav. With repeat OFF,
        // automatic advances visit each of the 20 positions once before next returns false.
        p.shuffle();
        assertEquals("track0.wav", p.getItem(0).uri);
        Set<Integer> played = new HashSet<Integer>();
        while (p.next(Playlist.AdvanceType.AUTOMATIC)) {
            assertTrue(played.add(p.getCurrentIndex()));
        }
        assertEquals(20, played.size());
    }

    @Test
    public void samePlaylistSameTracksAndOrder() {
        Playlist a = playlist("A/p", 3);
        Playlist b = playlist("A/p", 3);
        assertTrue(a.isSameAs(b));
        assertFalse(a.isSameAs(null));
        assertFalse(a.isSameAs(playlist("B/p", 3)));
        assertTrue(a.matches(b));
        assertFalse(a.matches(playlist("A/p", 2)));
        assertFalse(a.matches(null));
        assertTrue(a.hasSameOrder(b));
        a.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Shuffling repeats until the order differs, since a random shuffle can give back the same
        // order. The two playlists still match afterwards, so matching ignores order.
        do {
            a.shuffle();
        } while (a.hasSameOrder(b));
        assertTrue(a.hasSameOrder(a));
        assertTrue(a.matches(b));
    }

    @Test
    public void indexOfAnItemAndOfAnAddress() {
        Playlist a = playlist("A/p", 3);
        Playlist b = playlist("A/p", 3);
        // indexOf does not find an equal-looking item taken from another playlist, while
        // indexOfUri finds it by address.
        assertEquals(1, a.indexOf(a.getItem(1)));
        assertEquals(-1, a.indexOf(b.getItem(1)));
        assertEquals(1, a.indexOfUri(b.getItem(1).uri));
        assertEquals(-1, a.indexOfUri("none.wav"));
        assertTrue(AudioItem.areSame(a.getItem(1), b.getItem(1)));
        assertFalse(AudioItem.areSame(null, b.getItem(1)));
        // Empty items are never the same as each other, so a missing track cannot match another
        // missing track.
        assertFalse(AudioItem.empty().isSameAs(AudioItem.empty()));
    }

    @Test
    public void expandableWhenATrackIsRemote() {
        // Arrays need expanding when they list a remote track. The Audio217149 arrays do not; the
        // other two do.
        assertFalse(Playlist.isExpandable(RuntimeEnvironment.getApplication(), R.array.Audio217149_track_types, R.array.Audio217149_track_files));
        assertTrue(Playlist.isExpandable(RuntimeEnvironment.getApplication(), R.array.Audio217152_track_types, R.array.Audio217152_track_files));
        assertTrue(Playlist.isExpandable(RuntimeEnvironment.getApplication(), R.array.Audio217164_track_types, R.array.Audio217164_track_files));
    }
}
