/*
 * Drives each list screen the way a user does and checks the shared AudioService state and the
 * rows that show it. Each test opens one podcast's screen after another through AppHost. It plays
 * a row from the context menu, presses the transport and indicator buttons, lets the main looper
 * run time forward, and closes the screen before the next podcast. The rows are checked through
 * their status and title texts. Repeat mode is read from the shared preferences. The shuffle mode
 * comes from the activity's private playlist field by reflection.
 */
package com.talsaza.pirith;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Playback, repeat modes, sharing and go-to-current-track on every list screen, as a user runs them. */
@RunWith(RobolectricTestRunner.class)
public class ListJobsTest {
    /**
     * The host holds the app and the audio service the assertions read.
     */
    private final AppHost host = new AppHost();

    @Test
    public void rowEntryAndPlayButtonPlayTheTrackAndTheRowShowsIt() {
        for (String id : ScreensTest.LISTS) {
            ActivityController<? extends Activity> screen = open(id);
            SherlockListActivity list = (SherlockListActivity) screen.get();
            playRow(list, id, 1);
            assertPlaying(id, list, 1);
            // Only the row that plays shows the Playing status; row 0 is checked as the one that
            // is not playing.
            assertFalse(id, status(list, 0).contains(PlayerState.Playing.name()));
            host.click(list, R.id.stop);
            assertEquals(id, PlayerState.Stopped, host.audioService.getState());
            assertTrue(id, status(list, 1).startsWith(PlayerState.Stopped.name()));
            // Play after Stop starts the same row again, row 1, without choosing it once more.
            host.click(list, R.id.play);
            assertPlaying(id, list, 1);
            host.click(list, R.id.stop);
            // The stop before closing leaves no track playing when the next podcast's screen
            // opens.
            close(screen);
        }
    }

    @Test
    public void transportButtonsAndRewindControlTheListsPlayback() {
        for (String id : ScreensTest.LISTS) {
            ActivityController<? extends Activity> screen = open(id);
            SherlockListActivity list = (SherlockListActivity) screen.get();
            playRow(list, id, 1);
            // One second of play is let run, so the position checked after the pause is above
            // zero.
            idle(1);
            host.click(list, R.id.pause);
            assertEquals(id, PlayerState.Paused, host.audioService.getState());
            assertTrue(id, status(list, 1).startsWith(PlayerState.Paused.name()));
            assertTrue(id, host.audioService.getPosition() > 0);
            host.click(list, R.id.play);
            assertPlaying(id, list, 1);
            // Rewind from the context menu sets the position back to 0 while the track keeps its
            // place in the list.
            host.contextItem(list, 1, R.string.audio_context_menu_rewind);
            assertEquals(id, 0, host.audioService.getPosition());
            host.click(list, R.id.next);
            assertPlaying(id, list, 2);
            // Two presses on prev go back from row 2 to row 0, one row for each press.
            host.click(list, R.id.prev);
            host.click(list, R.id.prev);
            assertPlaying(id, list, 0);
            host.click(list, R.id.stop);
            assertEquals(id, PlayerState.Stopped, host.audioService.getState());
            close(screen);
        }
    }

    /** A completed track advances as the repeat mode chosen in the options menu says; the mode is stored. */
    @Test
    public void completionFollowsTheRepeatModeFromMenuAndBox() {
        for (String id : ScreensTest.LISTS) {
            ActivityController<? extends Activity> screen = open(id);
            SherlockListActivity list = (SherlockListActivity) screen.get();
            // One-track repeat, chosen from the options menu, is stored as the enum's name under
            // REPEAT_MODE.
            host.option(list, R.id.repeat_mode_single);
            assertEquals(id, RepeatMode.ONE_TRACK.name(), storedRepeatMode());
            playRow(list, id, 1);
            // Four seconds pass the end of a three-second track; under one-track repeat, row 1
            // plays again.
            idle(4);
            assertPlaying(id, list, 1);
            host.option(list, R.id.repeat_mode_all);
            assertEquals(id, RepeatMode.ALL_TRACKS, host.audioService.getRepeatMode());
            assertEquals(id, RepeatMode.ALL_TRACKS.name(), storedRepeatMode());
            host.click(list, R.id.next);
            // Next goes from row 1 to row 2, the last row of these lists; under all-track repeat,
            // its end wraps back to row 0.
            idle(4);
            assertPlaying(id, list, 0);
            host.option(list, R.id.repeat_mode_off);
            assertEquals(id, RepeatMode.OFF.name(), storedRepeatMode());
            // Without repeat a completed track still moves on, and the last one stops the player.
            idle(4);
            assertPlaying(id, list, 1);
            host.click(list, R.id.next);
            // Next moves to the last row. When that row ends with repeat off, the player stops.
            idle(4);
            assertEquals(id, PlayerState.Stopped, host.audioService.getState());
            // The repeat box moves on from the stored mode: off, one track, all tracks.
            host.click(list, R.id.indicator_repeat_box);
            assertEquals(id, RepeatMode.ONE_TRACK, host.audioService.getRepeatMode());
            assertEquals(id, RepeatMode.ONE_TRACK.name(), storedRepeatMode());
            assertEquals(id, list.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
            host.click(list, R.id.indicator_repeat_box);
            assertEquals(id, RepeatMode.ALL_TRACKS, host.audioService.getRepeatMode());
            assertEquals(id, list.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
            close(screen);
        }
    }

    /** The shuffle box switches the list's playlist between shuffled and sequential order and says so. */
    @Test
    public void shuffleBoxSwitchesThePlaylistsOrder() throws Exception {
        // The list ids are copied with one slot more, and podcast 21895 is added to the screens
        // checked here.
        String[] lists = java.util.Arrays.copyOf(ScreensTest.LISTS, ScreensTest.LISTS.length + 1);
        lists[ScreensTest.LISTS.length] = "21895";
        for (String id : lists) {
            ActivityController<? extends Activity> screen = open(id);
            SherlockListActivity list = (SherlockListActivity) screen.get();
            host.click(list, R.id.indicator_shuffle_box);
            // The shuffle mode is read from the activity's own playlist, since the box changes
            // that object.
            assertEquals(id, ShuffleMode.SHUFFLE, playlist(list).getShuffleMode());
            assertEquals(id, list.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
            host.click(list, R.id.indicator_shuffle_box);
            assertEquals(id, ShuffleMode.SEQUENTIAL, playlist(list).getShuffleMode());
            assertEquals(id, list.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
            close(screen);
        }
    }

    @Test
    public void shareSendsTheRowsTitleAndUri() {
        for (String id : ScreensTest.LISTS) {
            ActivityController<? extends Activity> screen = open(id);
            SherlockListActivity list = (SherlockListActivity) screen.get();
            host.contextItem(list, 1, R.string.audio_context_menu_share);
            // Share starts an activity and does not show a dialog, so the sent intent is taken
            // from the shadow's queue.
            Intent sent = shadowOf(list).getNextStartedActivity();
            assertEquals(id, Intent.ACTION_SEND, sent.getAction());
            String text = sent.getStringExtra(Intent.EXTRA_TEXT);
            // The shared text must hold the row's title and its URI from the podcast's arrays;
            // other text around them is allowed.
            assertTrue(id + ": " + text, text.contains(AppHost.array(list, id, "titles")[1]));
            assertTrue(id + ": " + text, text.contains(AppHost.array(list, id, "files")[1]));
            close(screen);
        }
    }

    @Test
    public void goToCurrentTrackOpensThePlayingEpisode() {
        for (String id : ScreensTest.LISTS) {
            ActivityController<? extends Activity> screen = open(id);
            SherlockListActivity list = (SherlockListActivity) screen.get();
            playRow(list, id, 1);
            host.option(list, R.id.goto_current_track);
            Intent started = shadowOf(list).getNextStartedActivity();
            // The episode screen's class is the podcast's activity name plus "_Episode", in the
            // app's package.
            String episodeName = "Podcast" + id + "_Episode";
            assertEquals(id, list.getPackageName() + "." + episodeName, started.getComponent().getClassName());
            assertEquals(id, 1, started.getIntExtra("TRACK_INDEX", -1));
            // The started intent is launched as a real screen to check what the episode screen
            // shows.
            ActivityController<? extends Activity> episode = host.launch(AppHost.screen(episodeName), started);
            // TRACK_INDEX 1 counts from zero, so the episode shows the track as 2 of 3.
            assertEquals(id, list.getString(R.string.x_of_y, 2, 3), AppHost.text(episode.get(), R.id.track_text));
            host.click(list, R.id.stop);
            close(episode);
            close(screen);
        }
    }

    private ActivityController<? extends Activity> open(String id) {
        // Each podcast's list activity class is the name "Podcast" plus its id.
        return host.launch(AppHost.screen("Podcast" + id));
    }

    private void close(ActivityController<? extends Activity> screen) {
        // The screen goes through pause, stop and destroy in lifecycle order, and then the looper
        // is pumped so the posted work ends before the next screen.
        screen.pause().stop().destroy();
        host.pump();
    }

    /** Remote episodes not yet cached offer "stream" where local tracks offer "play". */
    private void playRow(SherlockListActivity list, String id, int row) {
        // The row's menu entry is picked by its file: an "http" URI means a remote episode.
        boolean remote = AppHost.array(list, id, "files")[row].startsWith("http");
        host.contextItem(list, row, remote ? R.string.audio_context_menu_stream : R.string.audio_context_menu_play);
    }

    private void assertPlaying(String id, SherlockListActivity list, int row) {
        assertEquals(id, PlayerState.Playing, host.audioService.getState());
        // The index counts rows from zero, the same as the list positions used by the tests.
        assertEquals(id, row, host.audioService.getTrackIndex());
        assertEquals(id, AppHost.array(list, id, "files")[row], host.audioService.getCurrentItem().getUri());
        assertTrue(id, status(list, row).startsWith(PlayerState.Playing.name()));
        // The current row's title carries a mark ahead of it.
        TextView title = (TextView) list.getListAdapter().getView(row, null, list.getListView()).findViewById(R.id.row_title);
        assertTrue(id, title.getText().toString().endsWith(AppHost.array(list, id, "titles")[row]));
        // The title ends with the track's title but is not equal to it, which shows that a mark is
        // put in front.
        assertFalse(id, title.getText().toString().equals(AppHost.array(list, id, "titles")[row]));
    }

    private static String status(SherlockListActivity list, int row) {
        TextView view = (TextView) list.getListAdapter().getView(row, null, list.getListView()).findViewById(R.id.row_status);
        return view.getText().toString();
    }

    /** Lets the playing three-second tracks run on for the given seconds. */
    private void idle(int seconds) {
        // The main looper's clock is moved on by the given seconds, and the tasks due in that time
        // run. The host then pumps what those tasks posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        host.pump();
    }

    private static Playlist playlist(SherlockListActivity list) throws Exception {
        // The playlist field is read without a setAccessible call, so the reflective read depends
        // on the field's access being open to this package.
        return (Playlist) list.getClass().getDeclaredField("playlist").get(list);
    }

    private String storedRepeatMode() {
        // The repeat mode is read from the shared preferences file named after SoundBoardActivity;
        // null means no mode has been stored.
        return host.app.getSharedPreferences("com.talsaza.pirith.SoundBoardActivity", Context.MODE_PRIVATE)
                .getString("REPEAT_MODE", null);
    }
}
