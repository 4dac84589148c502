package com.talsaza.pirith;

import android.app.Activity;

/**
 * Stand-in for the ad/analytics service's setup at the end of a list screen's onCreate.
 * No such service is served, so it does nothing.
 */
public class ThemeHelper2 {

    public static void apply(Activity activity) {
    }
}
