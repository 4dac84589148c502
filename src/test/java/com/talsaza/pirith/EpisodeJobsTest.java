/*
 * Repeats two episode-screen scenarios for each podcast in ScreensTest.LISTS through a shared
 * AppHost. The first drags the seek bar, checks that the player and the cache both hold the new
 * position, and replays the row to see it resume there. The second switches the default play mode
 * to DOWNLOAD and serves the episodes from a loopback server. It cancels one download midway on a
 * worker thread, downloads again and plays from the cache, and then deletes the file. Two latches
 * pace the server's handler against the test thread.
 */
package com.talsaza.pirith;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;

import com.actionbarsherlock.app.SherlockListActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The episode screens' seek bar and download mode, on every list podcast's episode screen. */
@RunWith(RobolectricTestRunner.class)
public class EpisodeJobsTest {
    private final AppHost host = new AppHost();
    /**
     * Read by the server's handler thread, hence volatile; while hold is null, the handler sends
     * the whole body at once.
     */
    private volatile CountDownLatch hold;
    private volatile CountDownLatch firstChunkSent;

    @Test
    public void seekMovesThePlayerAndTheSavedPositionResumesOnReplay() {
        for (String id : ScreensTest.LISTS) {
            SherlockListActivity list = host.list(id);
            Activity episode = host.openRow(list, 0);
            host.click(episode, R.id.play);
            SeekBar bar = (SeekBar) episode.findViewById(R.id.seekbar);
            SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
            // Replays a user drag in order: touch start, new progress marked as from the user,
            // then touch end, after which pump() delivers the resulting work.
            listener.onStartTrackingTouch(bar);
            bar.setProgress(1500);
            listener.onProgressChanged(bar, 1500, true);
            listener.onStopTrackingTouch(bar);
            host.pump();
            assertEquals(id, 1500, host.audioService.getPosition());
            String uri = host.audioService.getCurrentItem().getUri();
            // The seek also stores 1500 as the saved progress for the track's URI.
            assertEquals(id, 1500, host.cacheService.getProgress(uri));
            host.option(episode, R.id.stop);
            episode.finish();

            // Playing the row again sends the saved position as SEEK_TO.
            host.contextItem(list, 0, R.string.audio_context_menu_play);
            assertEquals(id, PlayerState.Playing, host.audioService.getState());
            assertEquals(id, uri, host.audioService.getCurrentItem().getUri());
            int position = host.audioService.getPosition();
            // The resumed track may have played on a little, so any position from 1500 up to but
            // not including 2000 passes.
            assertTrue(id + " at " + position, position >= 1500 && position < 2000);
            host.contextItem(list, 0, R.string.audio_context_menu_stop);
            list.finish();
        }
    }

    @Test
    public void downloadModeDownloadsThenPlaysFromCacheAndCancelAndDeleteRemoveTheFile() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With DOWNLOAD as the default play mode, play starts a download instead of streaming.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        byte[] audio = new byte[20000];
        Arrays.fill(audio, (byte) 7);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // While hold is set, the episode is sent in two parts with a pause between them.
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/x-wav");
            exchange.sendResponseHeaders(200, audio.length);
            OutputStream body = exchange.getResponseBody();
            try {
                // With hold set, 1000 bytes are flushed, the test is signalled, and the handler
                // waits up to 10 s before sending the remaining 19000.
                if (hold != null) {
                    body.write(audio, 0, 1000);
                    body.flush();
                    firstChunkSent.countDown();
                    hold.await(10, TimeUnit.SECONDS);
                    body.write(audio, 1000, audio.length - 1000);
                } else {
                    body.write(audio);
                }
            } catch (Exception e) {
                // the downloader has hung up
            }
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            for (String id : ScreensTest.LISTS) {
                String[] files = AppHost.array(host.app, id, "files");
                // The first row typed remote is used; podcasts without one are skipped.
                int row = Arrays.asList(AppHost.array(host.app, id, "types")).indexOf("remote");
                if (row < 0) {
                    continue;
                }
                for (int i = 0; i < files.length; i++) {
                    // Points every episode URL at the loopback server instead of the
                    // localhost:8080 addresses in the resources.
                    files[i] = files[i].replace("http://localhost:8080", base);
                }
                String uri = files[row];
                // The list loads the saved playlist before it would expand its own.
                new PlaylistFileStore(new PlaylistBuilder("Podcast" + id + "/podcast_playlist_522861_352275_" + id, null)
                        .addTracks(files, AppHost.array(host.app, id, "titles"), AppHost.array(host.app, id, "descriptions"),
                                AppHost.array(host.app, id, "types")).build()).save(host.app, "Podcast" + id + "_playlist.json");
                SherlockListActivity list = host.list(id);
                Activity episode = host.openRow(list, row);
                ProgressBar progress = (ProgressBar) episode.findViewById(R.id.download_progress);

                // Play starts a download; the host's synchronous delivery would wait for it, so the test runs it.
                hold = new CountDownLatch(1);
                firstChunkSent = new CountDownLatch(1);
                episode.findViewById(R.id.play).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                Intent request = shadowOf(host.app).getNextStartedService();
                assertNotNull(id, request);
                assertEquals(id, FileDownloader.class.getName(), request.getComponent().getClassName());
                FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
                // onHandleIntent blocks until the server is released, so it runs on its own thread
                // while the test cancels it.
                Thread worker = new Thread(() -> downloader.onHandleIntent(request));
                worker.start();
                // Waits until the first 1000 bytes are out before looking at the progress bar.
                assertTrue(id, firstChunkSent.await(10, TimeUnit.SECONDS));
                // Polls for up to 500 rounds of 10 ms (5 s), idling the main looper so progress
                // broadcasts from the worker reach the screen.
                for (int i = 0; i < 500 && progress.getVisibility() != View.VISIBLE; i++) {
                    Thread.sleep(10);
                    shadowOf(Looper.getMainLooper()).idle();
                }
                assertEquals(id, View.VISIBLE, progress.getVisibility());
                // Only 1000 of 20000 bytes have been sent, so the bar is below its maximum.
                assertTrue(id, progress.getProgress() < progress.getMax());
                assertEquals(id, CacheStatus.DOWNLOADING, host.cacheService.getStatus(uri));
                shadowOf(episode).clickMenuItem(R.id.cancel_download);
                Intent cancel = shadowOf(host.app).getNextStartedService();
                assertNotNull(id, cancel);
                // The cancel intent goes to the same downloader instance whose worker is still
                // blocked, with start id 2.
                downloader.onStartCommand(cancel, 0, 2);
                // Releases the handler, then clears hold so the next request for this episode gets
                // the whole body at once.
                hold.countDown();
                hold = null;
                worker.join(10000);
                host.pump();
                assertEquals(id, CacheStatus.CANCELLED, host.cacheService.getStatus(uri));
                assertEquals(id, View.GONE, progress.getVisibility());
                File file = new File(host.cacheService.getLocalPath(uri));
                assertFalse(id, file.exists());
                assertFalse(id, new File(file.getPath() + ".part").exists());

                // Playing again downloads the complete file; the checks below expect it cached,
                // byte-for-byte equal, with a full bar, and playing locally.
                host.click(episode, R.id.play);
                assertTrue(id, host.cacheService.isCached(uri));
                assertArrayEquals(id, audio, Files.readAllBytes(file.toPath()));
                assertEquals(id, progress.getMax(), progress.getProgress());
                assertEquals(id, uri, host.audioService.getCurrentItem().getUri());
                assertEquals(id, PlayerState.Playing, host.audioService.getState());
                assertTrue(id, host.audioService.isPlayingLocal());

                host.option(episode, R.id.stop);
                // Delete removes both the file and the cache entry.
                host.option(episode, R.id.delete);
                assertFalse(id, file.exists());
                assertFalse(id, host.cacheService.isCached(uri));
                episode.finish();
                list.finish();
            }
        } finally {
            // Releases a handler still waiting on hold, so it does not wait out its 10 s when a
            // check has failed.
            if (hold != null) {
                hold.countDown();
            }
            server.stop(0);
        }
    }
}
