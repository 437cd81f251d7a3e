/*
 * Unit tests of index stepping in Playlist over a three-track list. With AUTOMATIC, next follows
 * the repeat mode and gives -1 at the end when repeat is off, while MANUAL wraps from the last
 * track to the first. In shuffle mode next and previous walk shuffledItems instead of items.
 */
package com.Allelor.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private static Playlist playlist(Playlist.RepeatMode repeatMode) {
        Context context = RuntimeEnvironment.getApplication();
        Playlist.Builder builder = new Playlist.Builder(context);
        // The four arrays are parallel, one entry per track: paths, titles, descriptions and
        // types.
        builder.setTracks(new String[]{"a.wav", "b.wav", "c.wav"}, new String[]{"A", "B", "C"},
                new String[]{"", "", ""}, new String[]{"file", "file", "file"});
        builder.repeatMode = repeatMode;
        return builder.build();
    }

    @Test
    public void automaticAdvanceFollowsTheRepeatModeAndManualWraps() {
        Playlist off = playlist(Playlist.RepeatMode.OFF);
        off.setCurrentIndex(2);
        // From index 2 with repeat off, automatic next gives -1, manual next wraps to 0 and moves
        // the current index, so previous from 0 wraps back to 2.
        assertEquals(-1, off.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(0, off.next(Playlist.AdvanceMode.MANUAL));
        assertEquals(2, off.previous());

        Playlist one = playlist(Playlist.RepeatMode.ONE_TRACK);
        one.setCurrentIndex(1);
        // ONE_TRACK repeats only on automatic advance; a manual next still moves from 1 to 2.
        assertEquals(1, one.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(2, one.next(Playlist.AdvanceMode.MANUAL));

        Playlist all = playlist(Playlist.RepeatMode.ALL_TRACKS);
        all.setCurrentIndex(2);
        assertEquals(0, all.next(Playlist.AdvanceMode.AUTOMATIC));
    }

    @Test
    public void shuffleWalksTheShuffledOrder() {
        Playlist playlist = playlist(Playlist.RepeatMode.OFF);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        // The current index is set to the item first in shuffled order, so automatic next gives
        // shuffled positions 1 and 2, then -1 at the end.
        playlist.setCurrentIndex(playlist.items.indexOf(playlist.shuffledItems.get(0)));
        assertEquals(playlist.shuffledItems.get(1), playlist.getItem(playlist.next(Playlist.AdvanceMode.AUTOMATIC)));
        assertEquals(playlist.shuffledItems.get(2), playlist.getItem(playlist.next(Playlist.AdvanceMode.AUTOMATIC)));
        assertEquals(-1, playlist.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(playlist.shuffledItems.get(1), playlist.getItem(playlist.previous()));
    }
}
