/*
 * Checks that MenuHelper maps a podcast activity's class name to its place in the navigation list,
 * and maps that place back to a title. The index counts the entries of the podcast_titles array:
 * 17 entries, 0 to 16. Any other class name gives -1. Any index outside the array gets the app
 * name as its title.
 */
package com.talsaza.pirith;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;

@RunWith(RobolectricTestRunner.class)
public class MenuHelperTest {

    /** The launcher is navigation item 0; episodes and the analytics labels rely on the fallback title. */
    @Test
    public void navigationIndexAndTitle() {
        Context context = RuntimeEnvironment.getApplication();
        // The launcher activity Podcast15971 is the first navigation entry.
        assertEquals(0, MenuHelper.findTitleIndex(context, "com.talsaza.pirith.Podcast15971"));
        assertEquals(9, MenuHelper.findTitleIndex(context, "com.talsaza.pirith.Podcast21891"));
        assertEquals(16, MenuHelper.findTitleIndex(context, "com.talsaza.pirith.Podcast21898"));
        // Podcast21890 is not among the titles, so it gets -1; the list of titles skips that
        // number.
        assertEquals(-1, MenuHelper.findTitleIndex(context, "com.talsaza.pirith.Podcast21890"));
        // An episode screen's class name matches no entry, even though it starts with a podcast's
        // name.
        assertEquals(-1, MenuHelper.findTitleIndex(context, "com.talsaza.pirith.Podcast15971_Episode"));

        String[] titles = context.getResources().getStringArray(R.array.podcast_titles);
        // Seventeen titles make 16 the last valid index, so 17 is the first index that is out of
        // range.
        assertEquals(17, titles.length);
        assertEquals(titles[16], MenuHelper.getTitle(context, 16));
        String appName = context.getString(R.string.app_name);
        assertEquals(appName, MenuHelper.getTitle(context, -1));
        // An index just past the end falls back to the app name, the same as -1 does.
        assertEquals(appName, MenuHelper.getTitle(context, 17));
    }
}
