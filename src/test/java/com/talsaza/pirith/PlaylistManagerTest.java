/*
 * Drives each podcast's playlist manager service with the request intents a list screen sends,
 * delivered through AppHost, and checks the broadcasts it sends back. It also checks the status it
 * stores in its own shared preferences. Requests and broadcasts are named by the podcast id, and
 * their extras share one prefix. A LOAD reports FRESH, STALE or NOT_FOUND from the saved file. An
 * EXPAND fills the playlist from the podcast's resource arrays and then saves it. The error tests
 * cover bad input, a missing current playlist, unreadable files and a cancel sent before the work.
 */
package com.talsaza.pirith;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The playlist managers load, expand and save their podcast's playlist file as the list screens ask them to. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /** The podcasts whose manager is in the build. */
    private static final String[] MANAGERS = {"15971", "21882", "21883", "21884", "21885", "21886", "21887", "21888",
            "21889", "21891", "21892", "21893", "21894", "21895", "21896", "21897", "21898"};
    /**
     * Every request and broadcast extra key begins with this prefix, for example FILENAME or
     * STATUS.
     */
    private static final String EXTRA = "com.talsaza.pirith.PlaylistManager.extra.";
    /**
     * One day in milliseconds: 24 × 3600 × 1000 = 86,400,000. The long suffix makes the product a
     * long.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    private final AppHost host = new AppHost();

    private Intent request(String id, String action) {
        try {
            // The manager class is found from the id, so a podcast with no manager in the build
            // fails the test at once.
            Class<?> manager = Class.forName("com.talsaza.pirith.Podcast" + id + "_PlaylistManager");
            return new Intent("com.talsaza.pirith.Podcast" + id + ".PlaylistManager.action." + action, null, host.app, manager)
                    .putExtra(EXTRA + "FILENAME", "Podcast" + id + "_playlist.json");
        } catch (ClassNotFoundException e) {
            // The missing class is rethrown as an AssertionError, so a caller does not have to
            // handle the checked exception.
            throw new AssertionError(e);
        }
    }

    /** The request the list screen sends to fill its playlist from the podcast's arrays and save it. */
    private Intent expand(String id) {
        // The two arrays match by position: each resource kind goes with the name of the extra
        // that carries its array id.
        String[] kinds = {"files", "titles", "descriptions", "types"};
        String[] extras = {"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"};
        Intent intent = request(id, "EXPAND").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        for (int i = 0; i < kinds.length; i++) {
            // Each array is passed by its resource id. getIdentifier gives 0 when no array of that
            // name exists.
            intent.putExtra(EXTRA + extras[i] + "_RES_ID", host.app.getResources().getIdentifier(
                    "Podcast" + id + "_track_" + kinds[i], "array", host.app.getPackageName()));
        }
        return intent;
    }

    /** Delivers the request as the host does and returns the broadcasts it sent. */
    private List<Intent> send(Intent request) {
        // The recorded broadcasts are cleared first, so the list holds only what this request
        // sent. It is copied before the next request clears it.
        shadowOf(host.app).clearBroadcastIntents();
        host.deliver(request);
        return new ArrayList<>(shadowOf(host.app).getBroadcastIntents());
    }

    private String storedStatus(String id) {
        // Each manager stores its status in shared preferences named after its own podcast, under
        // the key STATUS.
        return host.app.getSharedPreferences("com.talsaza.pirith.Podcast" + id + ".PlaylistManager", 0).getString("STATUS", null);
    }

    private static void assertBroadcast(String id, String name, String status, Intent broadcast) {
        assertEquals(id, "com.talsaza.pirith.Podcast" + id + ".PlaylistManager.broadcast." + name, broadcast.getAction());
        // A null status skips the check, for broadcasts that carry no STATUS extra.
        if (status != null) {
            assertEquals(id, status, broadcast.getStringExtra(EXTRA + "STATUS"));
        }
    }

    @Test
    public void everyManagerExpandsAndSavesThenLoadsFreshStaleOrNotFound() throws Exception {
        for (String id : MANAGERS) {
            String name = "Podcast" + id + "_playlist.json";
            String playlistId = "Podcast" + id + "/podcast_playlist_522861_352275_" + id;
            // The list screen starts from an empty playlist of its id; one saved earlier loads the same way.
            new PlaylistFileStore(new PlaylistBuilder(playlistId, null).build()).save(host.app, name);
            List<Intent> sent = send(request(id, "LOAD"));
            assertEquals(id, 1, sent.size());
            assertBroadcast(id, "PLAYLIST_LOADED", null, sent.get(0));
            assertEquals(id, name, sent.get(0).getStringExtra(EXTRA + "FILENAME"));
            // A file written moments ago is reported as FRESH.
            assertEquals(id, "FRESH", storedStatus(id));

            sent = send(expand(id));
            // Two broadcasts come back in order, expanded and then saved, because
            // SAVE_AFTER_EXPANDING is set.
            assertEquals(id, 2, sent.size());
            assertBroadcast(id, "PLAYLIST_EXPANDED", null, sent.get(0));
            assertEquals(id, playlistId, sent.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
            assertBroadcast(id, "PLAYLIST_SAVED", null, sent.get(1));
            assertEquals(id, "SAVED", storedStatus(id));
            PlaylistFileStore store = new PlaylistFileStore();
            store.load(host.app, name);
            Playlist saved = store.toPlaylist(host.app);
            String[] files = AppHost.array(host.app, id, "files");
            assertEquals(id, playlistId, saved.getId());
            assertEquals(id, files.length, saved.size());
            // The last track's URI is checked, so the whole files array must have been added in
            // order.
            assertEquals(id, files[files.length - 1], saved.getItem(files.length - 1).getUri());

            File file = host.app.getFileStreamPath(name);
            // The file's time is set two days back, so the next LOAD reports it as STALE and does
            // not load it.
            assertTrue(file.setLastModified(System.currentTimeMillis() - 2 * DAY));
            sent = send(request(id, "LOAD"));
            assertEquals(id, 1, sent.size());
            assertBroadcast(id, "PLAYLIST_NOT_LOADED", "STALE", sent.get(0));
            assertEquals(id, "STALE", storedStatus(id));

            // With the file deleted, the same request reports NOT_FOUND.
            assertTrue(file.delete());
            sent = send(request(id, "LOAD"));
            assertBroadcast(id, "PLAYLIST_NOT_LOADED", "NOT_FOUND", sent.get(0));
            assertEquals(id, "NOT_FOUND", storedStatus(id));
        }
    }

    @Test
    public void managerReportsEmptyFilenameMissingPlaylistAndCancelAsErrors() throws Exception {
        String id = "21882";
        // An empty file name ends the load as ERROR_LOADING, with one ERROR broadcast.
        List<Intent> sent = send(request(id, "LOAD").putExtra(EXTRA + "FILENAME", ""));
        assertEquals(1, sent.size());
        assertBroadcast(id, "ERROR", "ERROR_LOADING", sent.get(0));
        assertEquals("ERROR_LOADING", storedStatus(id));

        // With no current playlist, an expand has nothing to fill and a save has nothing to write.
        Podcast21882_PlaylistManager.setCurrentPlaylist(null);
        sent = send(expand(id));
        assertEquals(1, sent.size());
        assertBroadcast(id, "ERROR", "ERROR_EXPANDING", sent.get(0));
        sent = send(request(id, "SAVE"));
        assertEquals(1, sent.size());
        assertBroadcast(id, "ERROR", "ERROR_SAVING", sent.get(0));
        // The error broadcast still carries the requested file name, and no file is written.
        assertEquals("Podcast21882_playlist.json", sent.get(0).getStringExtra(EXTRA + "FILENAME"));
        assertEquals("ERROR_SAVING", storedStatus(id));
        assertFalse(host.app.getFileStreamPath("Podcast21882_playlist.json").exists());

        // A cancel reaches the manager through onStartCommand, ahead of the queue.
        new PlaylistFileStore(new PlaylistBuilder("Podcast21882/podcast_playlist_522861_352275_21882", null).build())
                .save(host.app, "Podcast21882_playlist.json");
        Service manager = host.service(Podcast21882_PlaylistManager.class);
        // The cancel goes straight to onStartCommand, so it takes effect before the LOAD that
        // comes after it.
        manager.onStartCommand(request(id, "CANCEL"), 0, 1);
        sent = send(request(id, "LOAD"));
        assertEquals(1, sent.size());
        assertBroadcast(id, "ERROR", "CANCELLED_LOADING", sent.get(0));
        // The file exists and is valid, so CANCELLED_LOADING can only come from the cancel.
        assertEquals("CANCELLED_LOADING", storedStatus(id));
    }

    /** A file that cannot be read ends the load as an error, and a cancel before an expand is reported once. */
    @Test
    public void everyManagerEndsAFailedLoadAndACancelledExpandWithTheirStatus() throws Exception {
        for (String id : MANAGERS) {
            String name = "Podcast" + id + "_playlist.json";
            // Text that is not a playlist replaces any earlier file, so each manager's load fails
            // on reading it.
            try (java.io.FileOutputStream out = host.app.openFileOutput(name, 0)) {
                out.write("not a playlist".getBytes("UTF-8"));
            }
            List<Intent> sent = send(request(id, "LOAD"));
            // Only the last broadcast is checked here, since the test does not fix how many
            // broadcasts come before it.
            assertBroadcast(id, "PLAYLIST_NOT_LOADED", "ERROR_LOADING", sent.get(sent.size() - 1));
            assertEquals(id, "ERROR_LOADING", storedStatus(id));

            Class<?> manager = Class.forName("com.talsaza.pirith.Podcast" + id + "_PlaylistManager");
            // The cancel is sent to each manager's own service before the expand, which then
            // reports one ERROR broadcast with CANCELLED_EXPANDING.
            host.service(manager.asSubclass(Service.class)).onStartCommand(request(id, "CANCEL"), 0, 1);
            sent = send(expand(id));
            assertEquals(id, 1, sent.size());
            assertBroadcast(id, "ERROR", "CANCELLED_EXPANDING", sent.get(0));
            assertEquals(id, "CANCELLED_EXPANDING", storedStatus(id));
        }
    }
}
