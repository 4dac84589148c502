/*
 * Writes a playlist to a private app file through PlaylistFileStore and reads it back with a
 * second store. It checks which fields and states come back and how failed or cancelled loads end.
 * A load sets the store's state and the file's timestamp before toPlaylist builds the playlist. A
 * missing file ends with an exception, while bad content or an earlier cancel ends the load
 * without one.
 */
package com.talsaza.pirith;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class PlaylistFileStoreTest {
    /**
     * The id is the podcast's folder plus the name of its playlist. Its "Podcast21882" part gives
     * the episode activity name checked below.
     */
    private static final String ID = "Podcast21882/podcast_playlist_522861_352275_21882";
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void savedPlaylistLoadsBackWithItsTracksAndState() throws Exception {
        // Two tracks of opposite kinds are used: a local asset with a description, and a live URI
        // with an empty description.
        Playlist saved = new PlaylistBuilder(ID, "Title")
                .setDescription("About")
                .addTracks(new String[] {"track1.wav", "http://localhost:8080/live"},
                        new String[] {"One", "Live"}, new String[] {"First", ""}, new String[] {"asset", "live"})
                .build();
        // The current index, player state and shuffle mode are set after build, so the test shows
        // the file keeps them and not only the builder's values.
        saved.setCurrentIndex(1);
        saved.setPlayerState(PlayerState.Paused);
        saved.setShuffleMode(ShuffleMode.SHUFFLE);
        new PlaylistFileStore(saved).save(context, "Podcast21882_playlist.json");

        PlaylistFileStore store = new PlaylistFileStore();
        store.load(context, "Podcast21882_playlist.json");
        Playlist loaded = store.toPlaylist(context);

        assertEquals(JobState.FINISHED, store.state);
        // The store's timestamp is the saved file's last-modified time, as the file system reports
        // it.
        assertEquals(context.getFileStreamPath("Podcast21882_playlist.json").lastModified(), store.timestamp);
        assertTrue(loaded.isSamePlaylist(saved));
        assertEquals("Title", loaded.getTitle());
        assertEquals("About", loaded.getDescription());
        // The class name is made from the id's folder part plus "_Episode", in the app's package.
        assertEquals("com.talsaza.pirith.Podcast21882_Episode", loaded.getActivityClassName());
        assertEquals(2, loaded.size());
        assertEquals(1, loaded.getCurrentIndex());
        assertEquals(PlayerState.Paused, loaded.getPlayerState());
        assertEquals(ShuffleMode.SHUFFLE, loaded.getShuffleMode());
        assertTrue(loaded.getItem(1).isSameItem(saved.getItem(1)));
        // An empty description comes back as an empty string and not as null.
        assertEquals("", loaded.getItem(1).getDescription());
        // The type "live" marks the second track as a live stream.
        assertTrue(loaded.getItem(1).isLiveStream());
        // An album that was never set comes back as null.
        assertNull(loaded.getItem(1).getAlbum());
    }

    @Test
    public void missingFileThrowsFileNotFoundWhileBadJsonOrACancelEndsTheLoadQuietly() throws Exception {
        try {
            new PlaylistFileStore().load(context, "missing.json");
            fail();
        } catch (FileNotFoundException expected) {
        }

        // The bad file is written as raw bytes, so the load meets content that is not complete
        // JSON.
        FileOutputStream out = context.openFileOutput("bad.json", Context.MODE_PRIVATE);
        out.write("{ not json".getBytes("UTF-8"));
        out.close();
        PlaylistFileStore store = new PlaylistFileStore();
        store.load(context, "bad.json");
        // A parse error is shown through the store's failed state and not thrown.
        assertTrue(store.isFailed());

        new PlaylistFileStore(new PlaylistBuilder(ID, null).build()).save(context, "good.json");
        PlaylistFileStore cancelled = new PlaylistFileStore();
        // The state is set to CANCELLED before the load, which finds it and ends without making a
        // playlist.
        cancelled.state = JobState.CANCELLED;
        cancelled.load(context, "good.json");
        assertTrue(cancelled.isCancelled());
        // A cancelled store gives null from toPlaylist even though the file holds a valid
        // playlist.
        assertNull(cancelled.toPlaylist(context));
    }
}
