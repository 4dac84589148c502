package com.talsaza.pirith;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The jobs of the list and episode screens, run as the app joins its parts. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private final AppHost host = new AppHost();

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Clicks a row and opens the episode screen that the list starts. */
    private Activity openRow(Activity list, int row) {
        ListView listView = ((com.actionbarsherlock.app.SherlockListActivity) list).getListView();
        listView.performItemClick(null, row, row);
        host.pump();
        Intent started = shadowOf(list).getNextStartedActivity();
        try {
            Class<? extends Activity> type = Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class);
            return host.launch(type, started).get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void rowOpensEpisodeWhichPlays() {
        Podcast21884 list = host.launch(Podcast21884.class).get();
        assertEquals(3, list.getListAdapter().getCount());
        Activity episode = openRow(list, 1);
        assertEquals("2 of 3", text(episode, R.id.track_text));
        episode.findViewById(R.id.play).performClick();
        host.pump();
        assertEquals(PlayerState.Playing, host.audioService.getState());
        assertEquals(1, host.audioService.getTrackIndex());
    }
}
