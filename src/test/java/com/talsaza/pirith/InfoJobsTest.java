/*
 * Runs the track-info dialog and the settings screen as a user opens them from the list screens.
 * Tags of asset tracks are registered with Robolectric's media retriever for each asset's offset.
 * Live-stream tracks are pointed at a local HTTP server that counts status-page requests. Each
 * step goes through the shared AppHost, which opens screens, picks context and option items and
 * pumps the main looper. The dialog helpers close and remove the managed dialog, so each later
 * request builds it again.
 */
package com.talsaza.pirith;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

/** Track info from the lists' context menu, and the settings screen. */
@RunWith(RobolectricTestRunner.class)
public class InfoJobsTest {
    /**
     * Each test gets a fresh host, so the screens, services and files of one test are not seen by
     * another.
     */
    private final AppHost host = new AppHost();

    @Test
    public void trackInfoOfAnAssetShowsItsTitleAndTagsOnEveryList() throws Exception {
        // Each asset sits at its own offset in the APK, so the tags are registered per asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (String id : ScreensTest.LISTS) {
            // The path is the podcast's asset folder plus the first entry of its "files" array, so
            // row 0 of the list is the track whose tags are set.
            String asset = "Podcast" + id + "/podcast_playlist_522861_352275_" + id + "/" + AppHost.array(host.app, id, "files")[0];
            try (AssetFileDescriptor fd = host.app.getAssets().openFd(asset)) {
                // The key matches what the descriptor transform above returns for this asset's
                // offset, so the retriever finds these tags when the app opens the same asset.
                ShadowMediaMetadataRetriever.addMetadata("asset@" + fd.getStartOffset(), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sangha " + id);
                ShadowMediaMetadataRetriever.addMetadata("asset@" + fd.getStartOffset(), MediaMetadataRetriever.METADATA_KEY_YEAR, "2013");
            }
            SherlockListActivity list = host.list(id);
            Dialog dialog = trackInfo(list, 0);
            assertEquals(id, AppHost.array(list, id, "titles")[0], text(dialog, R.id.title_text));
            assertEquals(id, "Sangha " + id, text(dialog, R.id.artist_text));
            assertEquals(id, "2013", text(dialog, R.id.year_text));
            // No album tag was registered, so the album line is hidden and not left empty.
            assertEquals(id, View.GONE, dialog.findViewById(R.id.album_text).getVisibility());
            // The list is finished before the next podcast's screen is opened in the loop.
            list.finish();
        }
    }

    /** A failed status page is remembered: asking again shows empty stream info without a fetch. */
    @Test
    public void liveStreamInfoShowsTheServersStatusAndRemembersAFailedPage() throws Exception {
        // The counter and the one-slot page array can be changed from the handler lambda and read
        // by the test, and the test swaps the page between steps.
        AtomicInteger requests = new AtomicInteger();
        String[] page = new String[1];
        // Port 0 lets the system pick a free port, which is read back below to build the base URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            requests.incrementAndGet();
            byte[] body = page[0].getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            String nl = System.getProperty("line.separator");
            // These three podcasts are used because their row 2 is the live stream whose status
            // page is fetched.
            for (String id : new String[] {"21882", "21889", "21895"}) {
                String[] files = AppHost.array(host.app, id, "files");
                for (int i = 0; i < files.length; i++) {
                    // Each track URI that points at localhost:8080 is redirected to the test
                    // server; the other entries are left as they are.
                    files[i] = files[i].replace("http://localhost:8080/", base);
                }
                // The rewritten tracks are saved under the file name the list's playlist manager
                // loads, before the list screen is opened.
                Playlist saved = new PlaylistBuilder("Podcast" + id + "/podcast_playlist_522861_352275_" + id, null)
                        .addTracks(files, AppHost.array(host.app, id, "titles"), AppHost.array(host.app, id, "descriptions"),
                                AppHost.array(host.app, id, "types"))
                        .setType(PlaylistType.MANUAL).build();
                new PlaylistFileStore(saved).save(host.app, "Podcast" + id + "_playlist.json");
                String live = AppHost.array(host.app, id, "titles")[2];
                SherlockListActivity list = host.list(id);
                // The count is reset for each podcast, so the assertions below count only this
                // list's fetches.
                requests.set(0);

                // The comma-separated body is read as listeners 2 and 1, peak 4, max 32, bitrate
                // 128 and the song title. The fifth field, 1, shows in none of the expected texts.
                page[0] = "<html><body>2,1,4,32,1,128,Mangala Sutta</body></html>";
                Dialog dialog = trackInfo(list, 2);
                assertEquals(id, 1, requests.get());
                // The song from the status page follows the track title after one empty line,
                // built from two line separators.
                assertEquals(id, live + nl + nl + "Mangala Sutta", text(dialog, R.id.title_text));
                assertEquals(id, list.getString(R.string.metadata_status_online) + nl
                        + list.getString(R.string.metadata_current_listeners, 2, 1) + nl
                        + list.getString(R.string.metadata_peak_listeners, 4) + nl
                        + list.getString(R.string.metadata_max_listeners, 32) + nl
                        + list.getString(R.string.metadata_bitrate, 128), text(dialog, R.id.shoutcast_text));
                // The dialog is closed and removed, so the next request prepares it again and
                // fetches the page again.
                close(list, dialog);

                page[0] = "<html><body>Server busy</body></html>";
                // Only the first of the two attempts fetches the failed page. The count stays at 2
                // on both, which shows the failure is remembered.
                for (int attempt = 0; attempt < 2; attempt++) {
                    dialog = trackInfo(list, 2);
                    assertEquals(id, 2, requests.get());
                    assertEquals(id, live, text(dialog, R.id.title_text));
                    // A page with no status fields leaves the whole status block hidden, and the
                    // title is shown alone.
                    assertEquals(id, View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
                    close(list, dialog);
                }
                list.finish();
            }
        } finally {
            // The server is stopped with no delay, even when an assertion failed.
            server.stop(0);
        }
    }

    @Test
    public void settingsShowThePlayModeAndChoosingDownloadChangesIt() {
        SherlockListActivity list = host.list("15971");
        host.option(list, R.id.preferences);
        PreferenceActivity settings = (PreferenceActivity) host.follow(list);
        // The play mode preference is looked up by its key; its summary shows the chosen entry's
        // label.
        ListPreference playMode = (ListPreference) settings.findPreference("DEFAULT_PLAY_MODE");
        assertEquals("Stream", playMode.getSummary().toString());
        assertEquals(PlayMode.STREAM, PodcastPreferences.getDefaultPlayMode(settings));

        // Clicking position 0 opens the first preference, the play mode list, as a dialog.
        settings.getListView().performItemClick(null, 0, 0);
        // The dialog must be laid out first: the choice closes it through a post to its window.
        host.pump();
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Entry 1 of the choice list is Download, as the summary and the stored mode below
        // confirm.
        choices.performItemClick(choices.getChildAt(1), 1, 1);
        host.pump();
        assertEquals("Download", playMode.getSummary().toString());
        assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(settings));
    }

    /** Picks the row's "track info" context entry and returns the dialog it ends with. */
    private Dialog trackInfo(SherlockListActivity list, int row) {
        // The context item is looked up by its string, so the test does not rely on where the item
        // sits in the menu.
        host.contextItem(list, row, R.string.audio_context_menu_track_info);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Both conditions are needed: a dialog that is showing, and a layout that has the title
        // view of the track info.
        assertTrue(list + " shows no track info", dialog.isShowing() && dialog.findViewById(R.id.title_text) != null);
        return dialog;
    }

    /**
     * Presses OK. Robolectric's showDialog prepares a managed dialog only when it creates it, so the
     * dialog is also removed, letting the next showDialog prepare it again as Android does.
     */
    private void close(SherlockListActivity list, Dialog dialog) {
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.pump();
        // Dialog id 2 is the managed dialog the list shows for track info.
        list.removeDialog(2);
    }

    private static String text(Dialog dialog, int id) {
        // Each id read here must be a TextView in the dialog's layout, or the cast fails.
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
