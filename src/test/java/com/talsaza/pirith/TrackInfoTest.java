/*
 * Exercises how track and stream information is obtained under Robolectric. It covers parsing the
 * seven-field status line, the MetadataTask and FileInfoTask background tasks, and
 * SetRingtoneService writing into a media store provider. The tasks are started with execute and
 * awaited with get. The main looper is then idled, because the listener callbacks are delivered
 * there. A local HTTP server and Robolectric shadows supply the network responses, audio tags,
 * content streams and media rows.
 */
package com.talsaza.pirith;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Asset folder of the tracks. The ringtone test opens FOLDER/track1.wav from the assets to
     * compare byte counts with the copy.
     */
    static final String FOLDER = "Podcast15971/podcast_playlist_522861_352275_15971";

    @Test
    public void parsesSevenHtmlStatusLine() {
        // The first six fields come in the order current listeners, status, peak listeners, max
        // listeners, unique listeners and bitrate. The seventh field is the song title.
        StreamMetadata m = StreamMetadata.parse("<html><body>3,1,5,32,2,128,Ratana Sutta</body></html>");
        assertArrayEquals(new int[] {3, 1, 5, 32, 2, 128}, new int[] {m.getCurrentListeners(), m.getStatus(),
                m.getPeakListeners(), m.getMaxListeners(), m.getUniqueListeners(), m.getBitrate()});
        assertEquals("Ratana Sutta", m.getSongTitle());

        // Only the first six commas split fields, so a title containing commas is kept whole.
        assertEquals("Artist - Song, live, part 2",
                StreamMetadata.parse("<html><body>0,0,0,32,0,64,Artist - Song, live, part 2</body></html>").getSongTitle());

        // A body with no fields, or with a non-number among the first six, yields the single
        // shared empty instance, whose song title is empty.
        assertSame(StreamMetadata.empty(), StreamMetadata.parse("<html><body>Server busy</body></html>"));
        assertSame(StreamMetadata.empty(), StreamMetadata.parse("<html><body>3,1,x,32,2,128,Song</body></html>"));
        assertEquals("", StreamMetadata.empty().getSongTitle());
    }

    /** SHOUTcast v1 sends the stream itself, not the status page, to agents that are not browsers. */
    @Test
    public void metadataTaskReadsStatusPageOfTheStreamsServer() throws Exception {
        // Port 0 lets the system pick a free port. The handler returns the status line only to a
        // User-Agent containing Mozilla and otherwise returns a non-status body, so getting the
        // parsed title back shows that the task sent such an agent.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            String agent = exchange.getRequestHeaders().getFirst("User-Agent");
            byte[] body = (agent != null && agent.contains("Mozilla")
                    ? "<html><body>2,1,4,32,1,128,Mangala Sutta, chanted</body></html>" : "ICY 200 OK")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            StreamMetadata[] result = new StreamMetadata[1];
            MetadataTask task = new MetadataTask(m -> result[0] = m);
            // The task is given the /live url but is answered on /7.html, so it must ask for the
            // status page on the same host and port.
            task.execute("http://127.0.0.1:" + server.getAddress().getPort() + "/live");
            task.get(10, TimeUnit.SECONDS);
            // get returns once the background work ends, but the listener stays unset until the
            // main looper runs the result callback.
            assertNull(result[0]);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("Mangala Sutta, chanted", result[0].getSongTitle());
            assertEquals(2, result[0].getCurrentListeners());

            int closedPort;
            // A port bound and then closed again has nothing listening on it, so the second task's
            // connection fails and it must report the shared empty instance.
            try (ServerSocket socket = new ServerSocket(0)) {
                closedPort = socket.getLocalPort();
            }
            MetadataTask failing = new MetadataTask(m -> result[0] = m);
            failing.execute("http://127.0.0.1:" + closedPort + "/live");
            failing.get(10, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
            assertSame(StreamMetadata.empty(), result[0]);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void fileInfoTaskReadsTagsWithFallbacksOrReportsError() throws Exception {
        // The retriever shadow gives a.wav a title, an album artist and a date but no album, and
        // makes bad.wav throw.
        ShadowMediaMetadataRetriever.addMetadata("/sdcard/a.wav", MediaMetadataRetriever.METADATA_KEY_TITLE, "Title");
        ShadowMediaMetadataRetriever.addMetadata("/sdcard/a.wav", MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, "Monks");
        ShadowMediaMetadataRetriever.addMetadata("/sdcard/a.wav", MediaMetadataRetriever.METADATA_KEY_DATE, "2013");
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/sdcard/bad.wav"), new IllegalArgumentException("bad"));
        // One listener serves both tasks: slots 0 to 3 receive title, artist, album and year, and
        // slot 4 receives the error message.
        String[] info = new String[5];
        TrackInfoListener listener = new TrackInfoListener() {
            @Override
            public void onTrackInfo(String title, String artist, String album, String year) {
                info[0] = title;
                info[1] = artist;
                info[2] = album;
                info[3] = year;
            }

            @Override
            public void onTrackInfoError(String message) {
                info[4] = message;
            }
        };
        FileInfoTask task = new FileInfoTask(listener);
        task.execute("/sdcard/a.wav");
        task.get(10, TimeUnit.SECONDS);
        FileInfoTask bad = new FileInfoTask(listener);
        bad.execute("/sdcard/bad.wav");
        bad.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        // The album artist fills the artist slot, the missing album arrives as an empty string,
        // and the date becomes the year.
        assertArrayEquals(new String[] {"Title", "Monks", "", "2013"}, new String[] {info[0], info[1], info[2], info[3]});
        assertNotNull(info[4]);
    }

    @Test
    public void setRingtoneServiceCopiesAssetAndMakesItTheDefault() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Registers MediaProvider under the media store authority, media, so the service's inserts
        // and updates land in its values.
        MediaProvider media = Robolectric.setupContentProvider(MediaProvider.class, "media");
        Uri row = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1);
        ByteArrayOutputStream copy = new ByteArrayOutputStream();
        // The row uri equals what insert returns for the external audio uri. Output written to
        // that row is captured in copy, and reads of it get an empty stream.
        shadowOf(app.getContentResolver()).registerOutputStream(row, copy);
        shadowOf(app.getContentResolver()).registerInputStream(row, new ByteArrayInputStream(new byte[0]));
        SetRingtoneService service = Robolectric.buildService(SetRingtoneService.class).create().get();

        // An asset track set as the alarm must make the inserted row the default alarm. The row
        // must be marked is_alarm with is_pending set to 0, and the bytes written must equal the
        // asset's available count.
        service.onHandleIntent(ringtoneIntent(new AudioItem("track1.wav", "Track 1", null, null, 0, null, null, null,
                TrackType.ASSET), RingtoneManager.TYPE_ALARM));
        assertEquals(row, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        assertEquals(Boolean.TRUE, media.values.getAsBoolean("is_alarm"));
        assertEquals(0, (int) media.values.getAsInteger("is_pending"));
        try (InputStream asset = app.getAssets().open(FOLDER + "/track1.wav")) {
            assertEquals(asset.available(), copy.size());
        }

        // A remote track leaves the default ringtone unset. The broadcasts then show RINGTONE_SET
        // for the first request and ERROR for this one, in that order.
        service.onHandleIntent(ringtoneIntent(new AudioItem("http://localhost:8080/Podcast21882/episode1.wav", "Remote",
                null, null, 0, null, null, null, TrackType.REMOTE), RingtoneManager.TYPE_RINGTONE));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));

        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        assertEquals("com.talsaza.pirith.SetRingtoneService.RINGTONE_SET", broadcasts.get(0).getAction());
        assertEquals("com.talsaza.pirith.SetRingtoneService.ERROR", broadcasts.get(1).getAction());
    }

    /**
     * Carries the three extras the service is given: the audio item, the asset folder and the
     * ringtone type.
     */
    private static Intent ringtoneIntent(AudioItem item, int type) {
        return new Intent(RuntimeEnvironment.getApplication(), SetRingtoneService.class)
                .putExtra("com.talsaza.pirith.SetRingtoneService.AUDIO_ITEM", item)
                .putExtra("com.talsaza.pirith.SetRingtoneService.AUDIO_FOLDER", FOLDER)
                .putExtra("com.talsaza.pirith.SetRingtoneService.RINGTONE_TYPE", type);
    }

    /** The device's media store as far as SetRingtoneService and RingtoneManager use it. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Collects the values of every insert and update, with later keys overwriting earlier
         * ones, so the assertions see the final flags.
         */
        final ContentValues values = new ContentValues();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues v) {
            values.putAll(v);
            return ContentUris.withAppendedId(uri, 1);
        }

        @Override
        public int update(Uri uri, ContentValues v, String selection, String[] selectionArgs) {
            values.putAll(v);
            return 1;
        }

        @Override
        public String getType(Uri uri) {
            // Reports a WAV type for every uri.
            return "audio/x-wav";
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
