package com.talsaza.pirith;

import android.content.Context;

/**
 * Action-bar style per screen key, for MenuHelper.setupActionBar. The app has one style for all
 * screens, the theme's, so the style is the key itself.
 */
public class ThemeHelper {

    public String getStyle(Context context, String screenKey) {
        return screenKey;
    }
}
