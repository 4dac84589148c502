/*
 * Runs each podcast's list screen and episode screen under Robolectric the way a user would. An
 * AppHost opens screens, opens rows, clicks views, picks menu options, pumps pending work and
 * exposes the audio service whose state the assertions read. The loops iterate over podcast ids
 * and finish the screens for one id before starting the next. Expected texts come from string
 * arrays looked up by podcast id and kind, such as files, titles or descriptions. Other checks use
 * the selected navigation index, started intents and view text.
 */
package com.talsaza.pirith;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;


/** The jobs of the list and episode screens of every podcast in the build, as a user runs them. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /** The podcasts with a list screen, in navigation order. */
    static final String[] LISTS = {"15971", "21882", "21883", "21884", "21885", "21887", "21888", "21889", "21891", "21892", "21893", "21896", "21898"};

    /** The podcasts whose list screen is only a plain list that opens the episode screen. */
    static final String[] PLAIN_LISTS = {"21886", "21894", "21897"};

    /**
     * JUnit creates a new test instance for each test method, so each test gets a fresh host. Its
     * audioService is the object the playback assertions query.
     */
    private final AppHost host = new AppHost();

    /**
     * Puts LISTS first and PLAIN_LISTS after them. With 13 and 3 entries the result holds 16 ids,
     * with the plain lists at positions 13 to 15.
     */
    static String[] allLists() {
        String[] all = Arrays.copyOf(LISTS, LISTS.length + PLAIN_LISTS.length);
        System.arraycopy(PLAIN_LISTS, 0, all, LISTS.length, PLAIN_LISTS.length);
        return all;
    }

    @Test
    public void launcherOpensWithTitleNavigationAndRows() {
        // The 15971 list is expected to open with navigation entry 0 selected, titled with the
        // first podcast title.
        SherlockListActivity launcher = host.list("15971");
        assertEquals(0, launcher.getSupportActionBar().getSelectedNavigationIndex());
        assertEquals(launcher.getResources().getStringArray(R.array.podcast_titles)[0], MenuHelper.getTitle(launcher, 0));
        String[] titles = AppHost.array(launcher, "15971", "titles");
        assertEquals(titles.length, launcher.getListAdapter().getCount());
        // Builds row 1 straight from the adapter, with no view to reuse, and compares its title
        // view with the second entry of the titles array.
        TextView row = (TextView) launcher.getListAdapter().getView(1, null, launcher.getListView()).findViewById(R.id.row_title);
        assertEquals(titles[1], row.getText().toString());
    }

    @Test
    public void everyListOpensWithRowsAndNavigationSwitches() {
        for (String id : allLists()) {
            SherlockListActivity list = host.list(id);
            // The row count must equal the files array length, and the selected navigation entry
            // must be the one MenuHelper maps to this activity's class.
            assertEquals(id, AppHost.array(list, id, "files").length, list.getListAdapter().getCount());
            int index = list.getSupportActionBar().getSelectedNavigationIndex();
            assertEquals(id, MenuHelper.findTitleIndex(list, list.getClass().getName()), index);
            host.option(list, R.id.about);
            assertTrue(id, ShadowDialog.getLatestDialog().isShowing());
            ShadowDialog.getLatestDialog().dismiss();
            // Selecting the following entry, wrapping at 17 so that entry 16 goes to 0, must start
            // the activity that MenuHelper maps to that entry. The started intent is only looked
            // for after host.pump.
            list.getSupportActionBar().setSelectedNavigationItem((index + 1) % 17);
            host.pump();
            Intent started = shadowOf(list).getNextStartedActivity();
            assertNotNull(id, started);
            assertEquals(id, (index + 1) % 17, MenuHelper.findTitleIndex(list, started.getComponent().getClassName()));
            list.finish();
        }
    }

    @Test
    public void rowOpensEpisodeWhichPlaysPausesAndStops() {
        for (String id : allLists()) {
            SherlockListActivity list = host.list(id);
            // In a three-row list, row 1 must show x_of_y formatted with 2 and 3, the one-based
            // position and the count, together with the row's description.
            Activity episode = host.openRow(list, 1);
            assertEquals(id, list.getString(R.string.x_of_y, 2, 3), AppHost.text(episode, R.id.track_text));
            assertEquals(id, AppHost.array(list, id, "descriptions")[1], AppHost.text(episode, R.id.description_text));
            host.click(episode, R.id.play);
            assertEquals(id, PlayerState.Playing, host.audioService.getState());
            assertEquals(id, 1, host.audioService.getTrackIndex());
            // Position broadcasts move the seek bar and the time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
            // Idling 1100 ms after play lets a full second pass, so the current time reads 0:01
            // and the seek bar has left zero.
            assertTrue(id, ((SeekBar) episode.findViewById(R.id.seekbar)).getProgress() > 0);
            assertEquals(id, "0:01", AppHost.text(episode, R.id.time_current));
            host.click(episode, R.id.pause);
            assertEquals(id, PlayerState.Paused, host.audioService.getState());
            host.click(episode, R.id.play);
            assertEquals(id, PlayerState.Playing, host.audioService.getState());
            // Stop is a menu option, not a view click, and it must leave the service Stopped.
            host.option(episode, R.id.stop);
            assertEquals(id, PlayerState.Stopped, host.audioService.getState());
            // The home option from the episode must start the list activity it came from.
            host.option(episode, android.R.id.home);
            assertEquals(id, list.getClass().getName(), shadowOf(episode).getNextStartedActivity().getComponent().getClassName());
            episode.finish();
            list.finish();
        }
    }

    @Test
    public void podcast21895RowOpensItsEpisodeWhichPlaysAndPauses() {
        // 21895 is in neither LISTS nor PLAIN_LISTS, so it is checked here on its own. Its row 0
        // shows the title and 1 of 3, and each click swaps which of play and pause is visible.
        SherlockListActivity list = host.list("21895");
        Activity episode = host.openRow(list, 0);
        assertEquals(AppHost.array(list, "21895", "titles")[0], AppHost.text(episode, R.id.title_text));
        assertEquals(list.getString(R.string.x_of_y, 1, 3), AppHost.text(episode, R.id.track_text));
        host.click(episode, R.id.play);
        assertEquals(PlayerState.Playing, host.audioService.getState());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
        host.click(episode, R.id.pause);
        assertEquals(PlayerState.Paused, host.audioService.getState());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void aPlaybackErrorReachesTheListAndTheEpisode() {
        // Every player created afterwards reports 3000 ms of media and an IO error 500 ms into
        // playback. Idling one second passes that offset, so the service must already have
        // stopped.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(3000, 0);
            failing.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
            return failing;
        });
        for (String id : LISTS) {
            SherlockListActivity list = host.list(id);
            Activity episode = host.openRow(list, 0);
            host.click(episode, R.id.play);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals(id, PlayerState.Stopped, host.audioService.getState());
            // The error must reach both screens: the episode's status shows the ERROR label, and
            // the list's track_title shows error_message formatted with the first file name.
            assertEquals(id, CacheStatus.ERROR.getLabel(list), AppHost.text(episode, R.id.status_text));
            assertEquals(id, list.getString(R.string.error_message, AppHost.array(list, id, "files")[0]),
                    AppHost.text(list, R.id.track_title));
            episode.finish();
            list.finish();
        }
    }

    @Test
    public void refreshOfEveryExpandablePodcastExpandsAndSavesItsPlaylist() {
        // These seven ids are the podcasts whose refresh expands the playlist. The saved JSON is
        // deleted first, so its existence afterwards can only come from this refresh. The
        // PlaylistManager preferences must then hold SAVED under STATUS, and the list must show 3
        // rows.
        for (String id : new String[] {"21882", "21884", "21887", "21889", "21892", "21895", "21898"}) {
            SherlockListActivity list = host.list(id);
            File saved = list.getFileStreamPath("Podcast" + id + "_playlist.json");
            saved.delete();
            host.option(list, R.id.refresh);
            assertEquals(id, PlaylistStatus.SAVED.name(), list.getSharedPreferences(
                    "com.talsaza.pirith.Podcast" + id + ".PlaylistManager", Context.MODE_PRIVATE).getString("STATUS", null));
            assertTrue(id, saved.exists());
            assertEquals(id, 3, list.getListAdapter().getCount());
            list.finish();
        }
    }
}
