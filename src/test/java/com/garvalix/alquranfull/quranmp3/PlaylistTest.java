/*
 * Tests Playlist and AudioItem directly, with no service involved, on playlists built by the
 * playlist() helper, which gives the tracks numbered URLs and matching titles. The tests cover how
 * next and previous move under each repeat, shuffle and advance mode, how track type strings map
 * to item kinds and lookups, a parcel round trip, and the date forms DateParser accepts.
 */
package com.garvalix.alquranfull.quranmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;
import java.util.HashSet;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Builds a playlist with one track per type string, where track i gets a URL ending in i +
     * ".mp3" and the text "Track i", all under one shared playlist id.
     */
    private static Playlist playlist(String... types) {
        final String[] files = new String[types.length];
        final String[] texts = new String[types.length];
        for (int i = 0; i < types.length; i++) {
            files[i] = "http://podcasts.example.com/" + i + ".mp3";
            texts[i] = "Track " + i;
        }
        return new Playlist.PlaylistExpander("Podcast11062/podcast_playlist_30", null)
            .addTracks(files, texts, texts, types).build();
    }

    @Test
    public void nextAndPreviousStopAtTheEndsUnlessRepeatingAll() {
        final Playlist list = playlist("REMOTE", "REMOTE", "REMOTE");
        // A new playlist sits before its first track, so the first next lands on index 0.
        assertTrue(list.next(Playlist.AdvanceMode.MANUAL));
        assertEquals(0, list.getCurrentIndex());
        assertFalse(list.previous());
        list.setCurrentIndex(2);
        // With repeat off, next at the last index returns false and leaves the index where it was.
        assertFalse(list.next(Playlist.AdvanceMode.MANUAL));
        assertEquals(2, list.getCurrentIndex());

        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps in both directions: next from 2 goes to 0, and previous from 0 goes
        // back to 2.
        assertTrue(list.next(Playlist.AdvanceMode.MANUAL));
        assertEquals(0, list.getCurrentIndex());
        assertTrue(list.previous());
        assertEquals(2, list.getCurrentIndex());

        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        list.setCurrentIndex(1);
        // With ONE_TRACK an automatic advance returns false, while a manual next still moves on,
        // here from 1 to 2.
        assertFalse(list.next(Playlist.AdvanceMode.AUTOMATIC));
        assertTrue(list.next(Playlist.AdvanceMode.MANUAL));
        assertEquals(2, list.getCurrentIndex());
    }

    @Test
    public void shuffleVisitsEveryTrackOnceThenStops() {
        final Playlist list = playlist("REMOTE", "REMOTE", "REMOTE", "REMOTE", "REMOTE");
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        final Set<Integer> seen = new HashSet<Integer>();
        // The loop stops when next returns false, so the set holds every index that shuffle
        // visited.
        while (list.next(Playlist.AdvanceMode.AUTOMATIC))
            seen.add(list.getCurrentIndex());
        // All five indexes were seen, so shuffle covers each track before it stops.
        assertEquals(5, seen.size());
        assertTrue(list.previous());
        // After one step back there is exactly one manual step forward left before the end of the
        // shuffled order.
        assertTrue(list.next(Playlist.AdvanceMode.MANUAL));
        assertFalse(list.next(Playlist.AdvanceMode.MANUAL));
    }

    @Test
    public void itemKindsAndLookups() {
        // The types cover a lowercase "asset", a live stream, a remote file and an empty type
        // string.
        final Playlist list = playlist("asset", "LIVE", "REMOTE", "");
        assertTrue(list.getItem(0).isAsset() && list.getItem(0).isLocal() && !list.getItem(0).isRemote());
        assertTrue(list.getItem(1).type.isLiveStream() && list.getItem(1).isRemote());
        assertFalse(list.getItem(1).isDownloadable());
        assertTrue(list.getItem(2).isDownloadable());
        // A track with an empty type counts as downloadable, just like the remote track.
        assertTrue(list.getItem(3).isDownloadable());
        assertNull(list.getItem(-1));
        // No track has been made current yet, so there is no current item.
        assertNull(list.getCurrentItem());
        assertEquals(2, list.indexOfUri("http://podcasts.example.com/2.mp3"));
        // An item from another playlist is not found even though its URL and type match item 0 of
        // this one.
        assertEquals(-1, list.indexOf(playlist("asset").getItem(0)));
        assertFalse(list.isSamePlaylist(null));
        // Playlists with the same id count as the same playlist even when their tracks differ, but
        // isIdenticalTo does not treat them as identical.
        assertTrue(list.isSamePlaylist(playlist("REMOTE")));
        assertFalse(list.isIdenticalTo(playlist("REMOTE")));
        assertTrue(Playlist.isExpandable(RuntimeEnvironment.getApplication(), R.array.Podcast36441_track_types,
            R.array.Podcast36441_track_files));
    }

    @Test
    public void anItemCrossesAParcelWhole() {
        final AudioItem item = playlist("LIVE").getItem(0);
        final Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // The read has to start from the beginning of what was written, so the position is rewound
        // first.
        parcel.setDataPosition(0);
        final AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        assertTrue(AudioItem.areSame(item, copy));
        assertTrue(copy.isLiveStream());
        assertEquals(item.description, copy.description);
        // Two empty items never count as the same item as each other.
        assertFalse(AudioItem.empty().isSameAs(AudioItem.empty()));
    }

    @Test
    public void feedDatesInTheirUsualForms() {
        // RFC 822 and ISO 8601 forms of the same instant parse to equal values.
        assertEquals(DateParser.parse("2024-05-06T08:30:00Z"), DateParser.parse("Mon, 06 May 2024 08:30:00 GMT"));
        // The offset is applied: 10:30 at +0200 equals 08:30 UTC.
        assertEquals(DateParser.parse("6 May 2024 10:30 +0200"), DateParser.parse("2024-05-06T08:30:00.000+00:00"));
        // A bare year with surrounding spaces parses as midnight on 1 January, the same value as
        // "2024-01-01".
        assertEquals(DateParser.parse("2024-01-01"), DateParser.parse(" 2024 "));
        assertNull(DateParser.parse("soon"));
    }
}
