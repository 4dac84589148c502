package com.talsaza.pirith;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


/** The jobs of the list and episode screens of every podcast in the build, as a user runs them. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /** The podcasts with a list screen, in navigation order. */
    static final String[] LISTS = {"15971", "21882", "21883", "21884", "21885", "21887", "21888", "21889", "21893", "21896", "21898"};

    private final AppHost host = new AppHost();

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
        for (String id : LISTS) {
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
        for (String id : LISTS) {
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
}
