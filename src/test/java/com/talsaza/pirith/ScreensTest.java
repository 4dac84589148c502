package com.talsaza.pirith;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;


/** The jobs of the list and episode screens of every podcast in the build, as a user runs them. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /** The podcasts with a list screen, in navigation order. */
    static final String[] LISTS = {"15971", "21882", "21883", "21884", "21885", "21887", "21888", "21889", "21891", "21892", "21893", "21896", "21898"};

    /** The podcasts whose list screen is only a plain list that opens the episode screen. */
    static final String[] PLAIN_LISTS = {"21886", "21894", "21897"};

    private final AppHost host = new AppHost();

    static String[] allLists() {
        String[] all = Arrays.copyOf(LISTS, LISTS.length + PLAIN_LISTS.length);
        System.arraycopy(PLAIN_LISTS, 0, all, LISTS.length, PLAIN_LISTS.length);
        return all;
    }

    @Test
    public void launcherOpensWithTitleNavigationAndRows() {
        SherlockListActivity launcher = host.list("15971");
        assertEquals(0, launcher.getSupportActionBar().getSelectedNavigationIndex());
        assertEquals(launcher.getResources().getStringArray(R.array.podcast_titles)[0], MenuHelper.getTitle(launcher, 0));
        String[] titles = AppHost.array(launcher, "15971", "titles");
        assertEquals(titles.length, launcher.getListAdapter().getCount());
        TextView row = (TextView) launcher.getListAdapter().getView(1, null, launcher.getListView()).findViewById(R.id.row_title);
        assertEquals(titles[1], row.getText().toString());
    }

    @Test
    public void everyListOpensWithRowsAndNavigationSwitches() {
        for (String id : allLists()) {
            SherlockListActivity list = host.list(id);
            assertEquals(id, AppHost.array(list, id, "files").length, list.getListAdapter().getCount());
            int index = list.getSupportActionBar().getSelectedNavigationIndex();
            assertEquals(id, MenuHelper.findTitleIndex(list, list.getClass().getName()), index);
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
            Activity episode = host.openRow(list, 1);
            assertEquals(id, list.getString(R.string.x_of_y, 2, 3), AppHost.text(episode, R.id.track_text));
            assertEquals(id, AppHost.array(list, id, "descriptions")[1], AppHost.text(episode, R.id.description_text));
            host.click(episode, R.id.play);
            assertEquals(id, PlayerState.Playing, host.audioService.getState());
            assertEquals(id, 1, host.audioService.getTrackIndex());
            host.click(episode, R.id.pause);
            assertEquals(id, PlayerState.Paused, host.audioService.getState());
            host.click(episode, R.id.play);
            assertEquals(id, PlayerState.Playing, host.audioService.getState());
            host.option(episode, R.id.stop);
            assertEquals(id, PlayerState.Stopped, host.audioService.getState());
            episode.finish();
            list.finish();
        }
    }

    @Test
    public void podcast21895RowOpensItsEpisodeWhichPlaysAndPauses() {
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
}
