/*
 * Tests Playlist and AudioItem directly, building every list from the first screen's four resource
 * arrays. The tests cover how tracks get their kinds from those arrays and how the cursor moves
 * under each repeat mode. They check that shuffle changes the playing order while getItem keeps
 * list order, and how isSameAs (key only) differs from matches (key, tracks and cursor). An
 * AudioItem must also survive a Parcel round trip.
 */
package com.VelvoRo.DiscoDangdutOffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Every list here uses the Audio203130 arrays and differs only by id, so two builds with the
     * same id hold equal tracks.
     */
    private Playlist build(String id) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.id = id;
        return builder.withResources(app, R.array.Audio203130_track_files, R.array.Audio203130_track_titles,
                R.array.Audio203130_track_descriptions, R.array.Audio203130_track_types).build();
    }

    @Test
    public void buildsTracksFromTheArrays() {
        Playlist playlist = build("Audio203130/playlist");
        assertEquals(4, playlist.size());
        // For an id such as Audio203130/playlist, the folder is the part before the slash.
        assertEquals("Audio203130", playlist.folder);
        // A new list has no current track, shown as index -1.
        assertEquals(-1, playlist.getCurrentIndex());
        assertTrue(playlist.getItem(0).isAsset());
        assertTrue(playlist.getItem(2).isDownloadable());
        assertTrue(playlist.getItem(2).isStreaming());
        assertTrue(playlist.getItem(3).source.isLive());
        assertFalse(playlist.getItem(3).isDownloadable());
        // An index past the last track gives null rather than an exception.
        assertNull(playlist.getItem(4));
        // getUri and indexOfUri are inverses for track 2.
        assertEquals(2, playlist.indexOfUri(playlist.getUri(2)));
        assertTrue(Playlist.isExpandable(app, R.array.Audio203130_track_types, R.array.Audio203130_track_files));
    }

    @Test
    public void cursorStopsOrWrapsAtTheEndsByRepeatMode() {
        Playlist playlist = build("a/list");
        playlist.setCurrentIndex(3);
        // With repeat off, advancing from the last track fails and leaves the cursor at 3.
        assertFalse(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(3, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK replays the current track when it completes, but a manual advance still stops
        // at the end.
        assertTrue(playlist.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(3, playlist.getCurrentIndex());
        assertFalse(playlist.advance(Playlist.AdvanceReason.MANUAL));

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps the cursor from 3 to 0, and previous wraps it from 0 back to 3.
        assertTrue(playlist.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(3, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.setCurrentIndex(0);
        // With repeat off, previous at index 0 fails and the cursor stays put.
        assertFalse(playlist.previous());
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEveryTrackOnceAndKeepsTheListOrder() {
        Playlist playlist = build("a/list");
        Playlist other = build("a/list");
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        // The test expects the shuffled order of four tracks to differ from the unshuffled one.
        assertFalse(other.hasSameOrder(playlist));
        // Copying the shuffle order makes the two lists agree on it.
        assertTrue(other.copyShuffleOrder(playlist));
        assertTrue(other.hasSameOrder(playlist));
        Set<Integer> played = new HashSet<>();
        // Starting from -1 with repeat off, advancing until it returns false visits each of the
        // four tracks once.
        while (playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
            played.add(playlist.getCurrentIndex());
        }
        assertEquals(4, played.size());
        // Shuffling leaves the stored order alone, so item 0 is still the first file.
        assertEquals("tone1.wav", playlist.getItem(0).uri);
    }

    @Test
    public void identityIsTheKeyAndEqualityTheTracksToo() {
        Playlist playlist = build("a/list");
        // A builder with no id and no arrays, used as a list with a different key.
        Playlist empty = new Playlist.PlaylistBuilder(app).build();
        Playlist.PlaylistBuilder sameKey = new Playlist.PlaylistBuilder(app);
        sameKey.id = "a/list";
        assertTrue(playlist.isSameAs(sameKey.build()));
        // The same key but no tracks makes it the same list, yet it does not match.
        assertFalse(playlist.matches(sameKey.build()));
        Playlist copy = build("a/list");
        assertTrue(playlist.matches(copy));
        copy.setCurrentIndex(1);
        // matches also compares the cursor, so moving the copy's cursor to 1 breaks the match.
        assertFalse(playlist.matches(copy));
        assertFalse(playlist.isSameAs(empty));
        assertFalse(playlist.isSameAs(null));
    }

    @Test
    public void audioItemSurvivesParcelling() {
        // Track 3 is the live stream; its artist is set so the round trip also covers a field that
        // does not come from the arrays.
        AudioItem item = build("a/list").getItem(3);
        item.artist = "Artist";
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(item, 0);
        // The read position is rewound to the start, otherwise readParcelable would begin at the
        // end of the written data.
        parcel.setDataPosition(0);
        AudioItem copy = parcel.readParcelable(AudioItem.class.getClassLoader());
        assertTrue(AudioItem.areSameTrack(item, copy));
        assertEquals("Live radio", copy.title);
        assertEquals("Artist", copy.artist);
        assertTrue(copy.source.isLive());
        // areSameTrack accepts null and returns false for it.
        assertFalse(AudioItem.areSameTrack(null, copy));
    }
}
