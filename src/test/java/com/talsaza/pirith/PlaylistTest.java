/*
 * Checks the playlist model under Robolectric. A shared helper builds a three-track playlist from
 * four parallel arrays. Each test then drives index setting, repeat and shuffle stepping, identity
 * and item lookup, or the builder's resource-based and cancellable paths. Each test builds its own
 * playlists, so no state passes between tests. The resource-based tests read string arrays from
 * the application's resources through a Robolectric context.
 */
package com.talsaza.pirith;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Serves as both the playlist id and, as the getFolder assertion shows, its folder. The
     * expected activity class name carries its first path segment followed by _Episode.
     */
    private static final String ID = "Podcast21882/podcast_playlist_522861_352275_21882";

    /**
     * The arrays differ in length: three files, two titles, no descriptions and three types. So
     * the third item has no title, and the third item is the only one typed remote. The second
     * constructor argument is null here.
     */
    private static Playlist playlist(String id) {
        return new PlaylistBuilder(id, null)
                .addTracks(new String[] {"track1.wav", "track2.wav", "http://localhost:8080/Podcast21882/episode1.wav"},
                        new String[] {"One", "Two"}, new String[0], new String[] {"asset", "asset", "remote"})
                .build();
    }

    @Test
    public void builtPlaylistStartsWithNoCurrentTrackAndNamesItsEpisodeScreen() {
        Playlist p = playlist(ID);
        assertEquals(3, p.size());
        // A freshly built playlist has no current track: the index is -1 and getCurrentItem is
        // null.
        assertEquals(-1, p.getCurrentIndex());
        assertNull(p.getCurrentItem());
        // getItem answers null on both sides of the valid range 0..size-1 instead of throwing.
        assertNull(p.getItem(-1));
        assertNull(p.getItem(3));
        assertEquals(PlayerState.Stopped, p.getPlayerState());
        assertEquals(ID, p.getFolder());
        assertEquals("com.talsaza.pirith.Podcast21882_Episode", p.getActivityClassName());
        assertEquals("Two", p.getItem(1).getTitle());
        assertNull(p.getItem(2).getTitle());
        assertTrue(p.getItem(2).isDownloadable());

        // Index 3 is out of range for three items and is ignored, so the index stays at the last
        // accepted value, 1.
        p.setCurrentIndex(1);
        p.setCurrentIndex(3);
        assertEquals(1, p.getCurrentIndex());
        assertTrue(p.isCurrentIndex(1));
        assertFalse(p.isValidIndex(-1));
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist p = playlist(ID);
        // From -1 a manual next goes to 0. previous from 0 wraps to the last index, 2, and a
        // manual next from 2 wraps back to 0, even with the default repeat mode.
        p.next(AdvanceReason.MANUAL);
        assertEquals(0, p.getCurrentIndex());
        p.previous();
        assertEquals(2, p.getCurrentIndex());
        p.next(AdvanceReason.MANUAL);
        assertEquals(0, p.getCurrentIndex());

        p.setCurrentIndex(2);
        // A completed last track with the default repeat mode stops instead of wrapping, and the
        // index returns to -1.
        p.next(AdvanceReason.COMPLETED);
        assertEquals(-1, p.getCurrentIndex());

        p.setCurrentIndex(2);
        // With ALL_TRACKS, the same completion at index 2 wraps to 0.
        p.setRepeatMode(RepeatMode.ALL_TRACKS);
        p.next(AdvanceReason.COMPLETED);
        assertEquals(0, p.getCurrentIndex());

        // ONE_TRACK keeps the index on a completion, but a manual next still advances from 0 to 1.
        p.setRepeatMode(RepeatMode.ONE_TRACK);
        p.next(AdvanceReason.COMPLETED);
        assertEquals(0, p.getCurrentIndex());
        p.next(AdvanceReason.MANUAL);
        assertEquals(1, p.getCurrentIndex());
    }

    @Test
    public void shuffleVisitsEveryTrackOnceBeforeTheEnd() {
        Playlist p = playlist(ID);
        p.setShuffleMode(ShuffleMode.SHUFFLE);
        Set<Integer> seen = new HashSet<Integer>();
        // Three completions in shuffle mode must visit 0, 1 and 2 in some order. The set would end
        // up smaller than three if any index came twice.
        for (int i = 0; i < 3; i++) {
            p.next(AdvanceReason.COMPLETED);
            seen.add(p.getCurrentIndex());
        }
        assertEquals(new HashSet<Integer>(Arrays.asList(0, 1, 2)), seen);
        // A fourth completion finds no unvisited track and, with the default repeat mode, ends at
        // -1.
        p.next(AdvanceReason.COMPLETED);
        assertEquals(-1, p.getCurrentIndex());
    }

    @Test
    public void samePlaylistIsTheSameIdWhileIdenticalIsTheSameObject() {
        Playlist p = playlist(ID);
        // Two builds from one id count as the same playlist, but isIdentical holds only for the
        // very same object. Null, or a playlist with a different id, is never the same playlist.
        Playlist reloaded = playlist(ID);
        assertTrue(p.isSamePlaylist(reloaded));
        assertTrue(p.hasId(ID));
        assertFalse(p.isIdentical(reloaded));
        assertTrue(p.isIdentical(p));
        assertFalse(p.isSamePlaylist(null));
        assertFalse(p.isSamePlaylist(playlist("Podcast15971/podcast_playlist_522861_352275_15971")));
    }

    @Test
    public void itemsAreFoundAsTheObjectOrAsAnEqualCopyOrByUri() {
        Playlist p = playlist(ID);
        Playlist copy = playlist(ID);
        assertEquals(1, p.indexOf(p.getItem(1)));
        // indexOf finds an item taken from a separately built copy, so it matches by equality, not
        // only by reference.
        assertEquals(2, p.indexOf(copy.getItem(2)));
        assertTrue(p.contains(copy.getItem(0)));
        assertEquals(-1, p.indexOf(null));
        assertEquals(2, p.indexOfUri("http://localhost:8080/Podcast21882/episode1.wav"));
        // An empty uri and an absent uri both give -1.
        assertEquals(-1, p.indexOfUri(""));
        assertEquals(-1, p.indexOfUri("track9.wav"));
        assertEquals("track2.wav", p.getUri(1));
        assertNull(p.getUri(-1));
    }

    @Test
    public void listScreenPlaylistIsBuiltFromTheFourArrays() {
        Context context = RuntimeEnvironment.getApplication();
        // Takes the resource-based path: the four R.array ids are resolved through the context.
        // The size is then compared with the length of the files array.
        Playlist p = new PlaylistBuilder(context)
                .setPath("Podcast15971/podcast_playlist_522861_352275_15971")
                .setTracks(context, R.array.Podcast15971_track_files, R.array.Podcast15971_track_titles,
                        R.array.Podcast15971_track_descriptions, R.array.Podcast15971_track_types)
                .setType(PlaylistType.MANUAL)
                .setShuffleMode(ShuffleMode.SEQUENTIAL)
                .setRepeatMode(RepeatMode.OFF)
                .setActivityClassName("com.talsaza.pirith.Podcast15971_Episode")
                .build();
        assertEquals(context.getResources().getStringArray(R.array.Podcast15971_track_files).length, p.size());
        assertTrue(p.getItem(0).isAsset());
        assertEquals("com.talsaza.pirith.Podcast15971_Episode", p.getActivityClassName());
    }

    @Test
    public void aPlaylistWithARemoteTrackIsExpandable() {
        Context context = RuntimeEnvironment.getApplication();
        // isExpandable takes a types array id and a files array id. The Podcast21882 arrays must
        // give true and the Podcast15971 arrays false, while id 0 for both gives false rather than
        // an exception.
        assertTrue(Playlist.isExpandable(context, R.array.Podcast21882_track_types, R.array.Podcast21882_track_files));
        assertFalse(Playlist.isExpandable(context, R.array.Podcast15971_track_types, R.array.Podcast15971_track_files));
        assertFalse(Playlist.isExpandable(context, 0, 0));
    }

    @Test
    public void cancelledBuilderStaysCancelledThroughBuild() {
        // A new builder is pending. Once cancelled, it still builds a playlist carrying the
        // constructor's title and keeps reporting itself as cancelled.
        PlaylistBuilder builder = new PlaylistBuilder(ID, "Title");
        assertTrue(builder.isPending());
        builder.cancel();
        Playlist p = builder.build();
        assertTrue(builder.isCancelled());
        assertEquals("Title", p.getTitle());
    }
}
