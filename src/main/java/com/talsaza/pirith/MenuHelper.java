package com.talsaza.pirith;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.ArrayAdapter;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

/**
 * Action-bar navigation between the podcasts' list screens, and the menu items all screens share.
 * The table below is in the order of R.array.podcast_titles.
 */
public class MenuHelper {

    private static final String[] LIST_ACTIVITIES = {
        "com.talsaza.pirith.Podcast15971",
        "com.talsaza.pirith.Podcast21882",
        "com.talsaza.pirith.Podcast21883",
        "com.talsaza.pirith.Podcast21884",
        "com.talsaza.pirith.Podcast21885",
        "com.talsaza.pirith.Podcast21886",
        "com.talsaza.pirith.Podcast21887",
        "com.talsaza.pirith.Podcast21888",
        "com.talsaza.pirith.Podcast21889",
        "com.talsaza.pirith.Podcast21891",
        "com.talsaza.pirith.Podcast21892",
        "com.talsaza.pirith.Podcast21893",
        "com.talsaza.pirith.Podcast21894",
        "com.talsaza.pirith.Podcast21895",
        "com.talsaza.pirith.Podcast21896",
        "com.talsaza.pirith.Podcast21897",
        "com.talsaza.pirith.Podcast21898"
    };

    /** Navigation index of the list screen with this class name; -1 when it is not in the table. */
    public static int findTitleIndex(Context context, String className) {
        for (int i = 0; i < LIST_ACTIVITIES.length; i++) {
            if (LIST_ACTIVITIES[i].equals(className))
                return i;
        }
        return -1;
    }

    /** Navigation index of the calling list screen. */
    public static int getThemeId(Context context) {
        return findTitleIndex(context, context.getClass().getName());
    }

    /** Title of the podcast at index; the app name when index is out of range. */
    public static String getTitle(Context context, int index) {
        String[] titles = context.getResources().getStringArray(R.array.podcast_titles);
        if (index < 0 || index >= titles.length)
            return context.getString(R.string.app_name);
        return titles[index];
    }

    public static void setTitle(ActionBar actionBar, String title) {
        actionBar.setTitle(title);
    }

    /** Home-as-up (episodes); the style is the theme's (ThemeHelper), so the bar keeps its look. */
    public static void setupActionBar(ActionBar actionBar, boolean homeAsUp, String style) {
        actionBar.setDisplayHomeAsUpEnabled(homeAsUp);
        actionBar.setHomeButtonEnabled(homeAsUp);
    }

    public static void setDisplayOptions(ActionBar actionBar, boolean showTitle, boolean homeAsUp) {
        actionBar.setDisplayShowTitleEnabled(showTitle);
        actionBar.setDisplayHomeAsUpEnabled(homeAsUp);
    }

    /**
     * List navigation over the podcasts, with index selected. Choosing another podcast starts its list
     * screen. Without an index the bar keeps its title.
     */
    public static void applyTheme(final Activity activity, ActionBar actionBar, final int index) {
        if (index < 0)
            return;
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(actionBar.getThemedContext(),
                R.layout.sherlock_spinner_item, activity.getResources().getStringArray(R.array.podcast_titles));
        adapter.setDropDownViewResource(R.layout.sherlock_spinner_dropdown_item);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        actionBar.setListNavigationCallbacks(adapter, new ActionBar.OnNavigationListener() {
            @Override
            public boolean onNavigationItemSelected(int position, long id) {
                // The bar also reports the initial selection, which is this screen.
                if (position == index)
                    return false;
                Intent intent = new Intent().setClassName(activity, LIST_ACTIVITIES[position]);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                activity.startActivity(intent);
                return true;
            }
        });
        actionBar.setSelectedNavigationItem(index);
    }

    /** Selects this screen's own item again, e.g. after coming back from another podcast. */
    public static void updateActionBar(ActionBar actionBar, int index) {
        if (actionBar.getNavigationMode() == ActionBar.NAVIGATION_MODE_LIST
                && index >= 0 && index < actionBar.getNavigationItemCount())
            actionBar.setSelectedNavigationItem(index);
    }

    public static void addCommonItems(MenuInflater inflater, Menu menu, boolean showAll) {
        inflater.inflate(R.menu.common_items, menu);
    }

    /** About and Up; false for every other item, which the caller then hands to its superclass. */
    public static boolean handleMenuItem(Activity activity, MenuItem item) {
        switch (item.getItemId()) {
        case R.id.about:
            activity.showDialog(0);
            return true;
        case android.R.id.home:
            String listActivity = activity.getClass().getName().replace("_Episode", "");
            Intent intent = new Intent().setClassName(activity, listActivity);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            activity.startActivity(intent);
            activity.finish();
            return true;
        }
        return false;
    }
}
