/*
 * Checks AudioCacheService and its helper services against a loopback HTTP server that serves a
 * 20000-byte wav file and a 5-byte HTML page. Each test calls the cache service, takes the intent
 * it starts, copies it through a parcel, and runs onHandleIntent on a freshly built helper. It
 * then reads the broadcasts recorded by the application shadow. The tests cover saving and
 * reloading playback progress, a download landing in the cache, and a download refused because of
 * its MIME type.
 */
package com.talsaza.pirith;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;
import com.talsaza.pirith.AudioCacheService.Extras;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The cache service with its helper services. The host does not run services, so each test
 * takes the intents AudioCacheService starts and delivers them itself.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Action prefixes of the downloader's and the cache's broadcasts; the tests append a name such
     * as PROGRESS, SAVED or ERROR and compare whole actions.
     */
    private static final String FD = "com.talsaza.pirith.FileDownloader.broadcast.";
    private static final String AC = "com.talsaza.pirith.AudioCache.broadcast.";

    private Application app;
    private AudioCacheService service;
    private HttpServer server;
    /**
     * setUp fills this with (byte) i, which wraps every 256 (index 300 holds 44), so a shifted or
     * truncated copy fails the byte-for-byte check.
     */
    private final byte[] audio = new byte[20000];
    /**
     * Written by the server's handler thread and read by the test thread, hence volatile.
     */
    private volatile String acceptHeader;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        service = Robolectric.buildService(AudioCacheService.class).create().get();
        for (int i = 0; i < audio.length; i++) {
            audio[i] = (byte) i;
        }
        // Port 0 lets the system pick a free port, which url() reads back; binding to loopback
        // keeps the server off other interfaces.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The handler records the Accept header so downloadLandsInCache can check what the
        // downloader asked for, and declares the exact length of 20000 bytes.
        server.createContext("/Podcast15971/episode1.wav", exchange -> {
            acceptHeader = exchange.getRequestHeaders().getFirst("Accept");
            exchange.getResponseHeaders().set("Content-Type", "audio/x-wav");
            exchange.sendResponseHeaders(200, audio.length);
            exchange.getResponseBody().write(audio);
            exchange.close();
        });
        // The declared length 5 matches the five bytes of "<p/>\n"; the text/html type is what
        // refusedMimeTypeGivesError expects to see in the error message.
        server.createContext("/page.html", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, 5);
            exchange.getResponseBody().write("<p/>\n".getBytes("US-ASCII"));
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        // Stopping without delay frees the port before the next test's setUp creates a new server.
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Like the host, the intent crosses a parcel on its way to the started service. */
    private Intent nextStartedService(Class<?> serviceClass) {
        // Each call takes one intent off the queue of started services, so calls must follow the
        // order in which the services were started.
        Intent intent = shadowOf(app).getNextStartedService();
        assertNotNull(intent);
        assertEquals(serviceClass.getName(), intent.getComponent().getClassName());
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // The copy's extras are read with the class loader that holds AudioCacheMap, so the app's
        // own classes in them can be unparcelled.
        copy.setExtrasClassLoader(AudioCacheMap.class.getClassLoader());
        return copy;
    }

    private List<Intent> broadcasts(String action) {
        // Runs the tasks queued on the main looper first, so broadcasts those tasks send are
        // included in the list.
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> found = new ArrayList<Intent>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    private Intent last(String action) {
        List<Intent> found = broadcasts(action);
        // The action is the failure message, so a missing broadcast names itself.
        assertFalse(action, found.isEmpty());
        return found.get(found.size() - 1);
    }

    private FileDownloader startDownload(String uri) {
        // The request must be accepted and queued; the returned downloader has not yet run, and
        // the caller still has to deliver its intent.
        assertTrue(service.download(uri, false, true));
        assertEquals(CacheStatus.QUEUED, service.getStatus(uri));
        return Robolectric.buildService(FileDownloader.class).create().get();
    }

    @Test
    public void savedPositionSurvivesSaveAndLoad() {
        String uri = url("/Podcast15971/episode1.wav");
        // 61000 is stored for a single URI so the reload can be checked for that value and for -1
        // on any other URI.
        service.setProgress(uri, 61000);
        service.saveCache("Podcast15971_cache.dat");
        Robolectric.buildService(AudioCacheSaver.class).create().get()
                .onHandleIntent(nextStartedService(AudioCacheSaver.class));
        assertEquals("Podcast15971_cache.dat", last(AC + "SAVED").getStringExtra(Extras.FILENAME));

        // A separate service instance can only know the progress from the saved file.
        AudioCacheService restarted = Robolectric.buildService(AudioCacheService.class).create().get();
        restarted.requestCache("Podcast15971_cache.dat");
        Robolectric.buildService(AudioCacheLoader.class).create().get()
                .onHandleIntent(nextStartedService(AudioCacheLoader.class));
        assertEquals("Podcast15971_cache.dat", last(AC + "LOADED").getStringExtra(Extras.FILENAME));
        assertEquals(61000, restarted.getProgress(uri));
        assertEquals(-1, restarted.getProgress(url("/other.wav")));
        // Setting a status broadcasts STATUS_CHANGE carrying the file URI and the status's enum
        // name.
        restarted.setStatus(uri, CacheStatus.PLAYING);
        Intent change = last(AC + "STATUS_CHANGE");
        assertEquals(uri, change.getStringExtra(Extras.FILE));
        assertEquals(CacheStatus.PLAYING.name(), change.getStringExtra(Extras.STATUS));

        // A cache file that does not exist yet loads as an empty map.
        AudioCacheService firstRun = Robolectric.buildService(AudioCacheService.class).create().get();
        firstRun.requestCache("Podcast21882_cache.dat");
        Robolectric.buildService(AudioCacheLoader.class).create().get()
                .onHandleIntent(nextStartedService(AudioCacheLoader.class));
        assertEquals("Podcast21882_cache.dat", last(AC + "LOADED").getStringExtra(Extras.FILENAME));
        assertEquals(-1, firstRun.getProgress(uri));
        assertFalse(firstRun.contains(uri));
    }

    @Test
    public void downloadLandsInCache() throws Exception {
        String uri = url("/Podcast15971/episode1.wav");
        FileDownloader downloader = startDownload(uri);
        downloader.onHandleIntent(nextStartedService(FileDownloader.class));

        assertEquals("audio/*", acceptHeader);
        Intent progress = last(FD + "PROGRESS");
        assertEquals(uri, progress.getStringExtra(Extras.FROM_URI));
        // After a complete download, the last PROGRESS broadcast reports progress and total both
        // equal to 20000.
        assertEquals(audio.length, progress.getLongExtra(FileDownloader.PROGRESS_BYTES, 0));
        assertEquals(audio.length, progress.getLongExtra(FileDownloader.TOTAL_BYTES, 0));
        assertTrue(last(FD + "DOWNLOADED").getBooleanExtra(Extras.AUTOPLAY, false));
        assertTrue(last(AC + "DOWNLOADED").getBooleanExtra(Extras.AUTOPLAY, false));
        assertEquals(CacheStatus.DOWNLOADED.name(), last(AC + "STATUS_CHANGE").getStringExtra(Extras.STATUS));
        assertEquals(CacheStatus.DOWNLOADED, service.getStatus(uri));
        assertTrue(service.isCached(uri));
        File file = new File(service.getLocalPath(uri));
        assertArrayEquals(audio, Files.readAllBytes(file.toPath()));
        // No file with the .part suffix is left next to the finished download.
        assertFalse(new File(file.getPath() + ".part").exists());
    }

    @Test
    public void refusedMimeTypeGivesError() {
        String uri = url("/page.html");
        FileDownloader downloader = startDownload(uri);
        downloader.onHandleIntent(nextStartedService(FileDownloader.class));

        // The downloader's ERROR names the URI, and the cache relays the same text/html reason in
        // its own ERROR.
        Intent error = last(FD + "ERROR");
        assertEquals(uri, error.getStringExtra(Extras.FROM_URI));
        assertTrue(error.getStringExtra(Extras.ERROR_MESSAGE).contains("text/html"));
        assertTrue(last(AC + "ERROR").getStringExtra(Extras.ERROR_MESSAGE).contains("text/html"));
        assertTrue(broadcasts(FD + "DOWNLOADED").isEmpty());
        assertEquals(CacheStatus.ERROR, service.getStatus(uri));
        assertFalse(service.isCached(uri));
        assertFalse(new File(service.getLocalPath(uri)).exists());
    }
}
