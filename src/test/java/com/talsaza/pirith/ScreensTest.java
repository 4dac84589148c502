package com.talsaza.pirith;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.MenuItem;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListActivity;
import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** The jobs of the list and episode screens of every podcast in the build, as a user runs them. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /** The podcasts with a list screen, in navigation order. */
    static final String[] LISTS = {"15971", "21882", "21883", "21884", "21885", "21887", "21888", "21889", "21893"};

    private final AppHost host = new AppHost();

    static Class<? extends Activity> screen(String name) {
        try {
            return Class.forName("com.talsaza.pirith." + name).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String[] array(Context context, String id, String suffix) {
        int resId = context.getResources().getIdentifier("Podcast" + id + "_track_" + suffix, "array", context.getPackageName());
        return context.getResources().getStringArray(resId);
    }

    SherlockListActivity list(String id) {
        return (SherlockListActivity) host.launch(screen("Podcast" + id)).get();
    }

    /** Opens the activity that the screen started last, as the system would. */
    Activity follow(Activity from) {
        Intent started = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started from " + from, started);
        return host.launch(screen(started.getComponent().getShortClassName().substring(1)), started).get();
    }

    Activity openRow(SherlockListActivity list, int row) {
        ListView listView = list.getListView();
        listView.performItemClick(null, row, row);
        host.pump();
        return follow(list);
    }

    /** Long-presses a row and picks the context-menu entry with the given title. */
    static void contextItem(SherlockListActivity list, int row, int titleId) {
        ContextMenuBuilder menu = new ContextMenuBuilder(list);
        list.onCreateContextMenu(menu, list.getListView(), new AdapterView.AdapterContextMenuInfo(null, row, row));
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getTitle().toString().equals(list.getString(titleId))) {
                list.onContextItemSelected(item);
                return;
            }
        }
        throw new AssertionError("no context entry " + list.getString(titleId) + " in " + list);
    }

    void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        host.pump();
    }

    void option(Activity activity, int id) {
        shadowOf(activity).clickMenuItem(id);
        host.pump();
    }

    @Test
    public void launcherOpensWithTitleNavigationAndRows() {
        SherlockListActivity launcher = list("15971");
        assertEquals(0, launcher.getSupportActionBar().getSelectedNavigationIndex());
        assertEquals(launcher.getResources().getStringArray(R.array.podcast_titles)[0], MenuHelper.getTitle(launcher, 0));
        String[] titles = array(launcher, "15971", "titles");
        assertEquals(titles.length, launcher.getListAdapter().getCount());
        TextView row = (TextView) launcher.getListAdapter().getView(1, null, launcher.getListView()).findViewById(R.id.row_title);
        assertEquals(titles[1], row.getText().toString());
    }

    @Test
    public void everyListOpensWithRowsAndNavigationSwitches() {
        for (String id : LISTS) {
            SherlockListActivity list = list(id);
            assertEquals(id, array(list, id, "files").length, list.getListAdapter().getCount());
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
            SherlockListActivity list = list(id);
            Activity episode = openRow(list, 1);
            assertEquals(id, list.getString(R.string.x_of_y, 2, 3), text(episode, R.id.track_text));
            assertEquals(id, array(list, id, "descriptions")[1], text(episode, R.id.description_text));
            click(episode, R.id.play);
            assertEquals(id, PlayerState.Playing, host.audioService.getState());
            assertEquals(id, 1, host.audioService.getTrackIndex());
            click(episode, R.id.pause);
            assertEquals(id, PlayerState.Paused, host.audioService.getState());
            click(episode, R.id.play);
            assertEquals(id, PlayerState.Playing, host.audioService.getState());
            option(episode, R.id.stop);
            assertEquals(id, PlayerState.Stopped, host.audioService.getState());
            episode.finish();
            list.finish();
        }
    }
}
