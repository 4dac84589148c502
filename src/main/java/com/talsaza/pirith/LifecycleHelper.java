package com.talsaza.pirith;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad/analytics service the screens report their lifecycle to. No such service is
 * served, so the hooks do nothing; launch runs its action at once so that opening an episode works.
 */
public class LifecycleHelper {

    public static void onCreate(Activity activity, LinearLayout contentLayout) {
    }

    public static void onCreate(Activity activity) {
    }

    public static void onStart(Activity activity) {
    }

    public static void onResume(Activity activity) {
    }

    public static void onPause(Activity activity) {
    }

    public static void onStop(Activity activity) {
    }

    public static void onDestroy(Activity activity) {
    }

    public static void onBackPressed(Activity activity) {
    }

    public static void onRestart() {
    }

    public static void launch(Activity activity, Runnable action) {
        action.run();
    }
}
