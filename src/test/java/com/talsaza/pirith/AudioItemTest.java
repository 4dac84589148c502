/*
 * Tests how TrackType is parsed from a type string or inferred from the file, which of AudioItem's
 * predicates each type answers true, and that an item survives a parcel round trip with its
 * metadata and identity.
 */
package com.talsaza.pirith;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioItemTest {
    /**
     * Only the URI and the type vary; the other metadata is fixed so the parcel test can compare
     * each field.
     */
    private static AudioItem item(String uri, TrackType type) {
        return new AudioItem(uri, "Title", null, "2013-05-01", 61, "Album", "Artist", "2013", type);
    }

    @Test
    public void trackTypesAreParsedOrInferredFromTheFile() {
        // Type names match case-insensitively; a null, empty or unknown name falls back to the
        // file: an http or https URL gives REMOTE, an absolute path gives FILE, and a bare file
        // name gives ASSET.
        assertEquals(TrackType.ASSET, TrackType.parse("asset", "track1.wav"));
        assertEquals(TrackType.REMOTE, TrackType.parse("Remote", "http://localhost:8080/Podcast21882/episode1.wav"));
        assertEquals(TrackType.LIVE, TrackType.parse("LIVE", "http://localhost:8080/live"));
        assertEquals(TrackType.REMOTE, TrackType.parse(null, "https://localhost/episode1.wav"));
        assertEquals(TrackType.FILE, TrackType.parse("unknown", "/sdcard/track.wav"));
        assertEquals(TrackType.ASSET, TrackType.parse("", "track2.wav"));
    }

    @Test
    public void localTracksPlayDirectlyAndOnlyRemoteEpisodesDownload() {
        // ASSET and FILE both count as local and answer false to all of the remote, download and
        // stream predicates.
        for (TrackType type : new TrackType[] {TrackType.ASSET, TrackType.FILE}) {
            AudioItem local = item("track1.wav", type);
            assertTrue(local.isLocal());
            assertFalse(local.isRemote() || local.isDownloadable() || local.isStreamOnly() || local.isExternal());
        }
        assertTrue(item("track1.wav", TrackType.ASSET).isAsset());
        assertTrue(item("/sdcard/track.wav", TrackType.FILE).isLocalFile());

        // REMOTE is the only type here that is downloadable.
        AudioItem episode = item("http://localhost:8080/Podcast21882/episode1.wav", TrackType.REMOTE);
        assertTrue(episode.isRemote() && episode.isDownloadable());
        assertFalse(episode.isLocal() || episode.isStreamOnly() || episode.isLiveStream());

        // LIVE and EXTERNAL are both remote and stream-only; they differ only in isLiveStream and
        // isExternal.
        for (TrackType type : new TrackType[] {TrackType.LIVE, TrackType.EXTERNAL}) {
            AudioItem stream = item("http://localhost:8080/live", type);
            assertTrue(stream.isRemote() && stream.isStreamOnly());
            assertFalse(stream.isLocal() || stream.isDownloadable());
            assertEquals(type == TrackType.LIVE, stream.isLiveStream());
            assertEquals(type == TrackType.EXTERNAL, stream.isExternal());
        }
    }

    @Test
    public void parcelCopyIsTheSameItem() {
        AudioItem original = item("http://localhost:8080/live", TrackType.LIVE);
        Parcel parcel = Parcel.obtain();
        original.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        assertTrue(original.isSameItem(copy));
        assertTrue(copy.isSameItem(original));
        assertEquals("Title", copy.getTitle());
        // A null description stays null through the parcel.
        assertEquals(null, copy.getDescription());
        assertEquals("2013-05-01", copy.getDate());
        assertEquals(61, copy.getDuration());
        assertEquals("Album", copy.getAlbum());
        assertEquals("Artist", copy.getArtist());
        assertEquals("2013", copy.getYear());
        assertTrue(copy.getType().isLiveStream());

        // Null is never the same item, and neither is an item with the same URI but another type.
        assertFalse(original.isSameItem(null));
        assertFalse(original.isSameItem(item("http://localhost:8080/live", TrackType.REMOTE)));
    }
}
