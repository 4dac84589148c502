package com.talsaza.pirith;

import android.content.Context;

/**
 * Action-bar style per screen key: the name of the drawable behind that screen's action bar.
 * Where the app has no such drawable, the theme's own background stays.
 */
public class ThemeHelper {

    public String getStyle(Context context, String screenKey) {
        return screenKey + "_action_bar_background";
    }
}
