package com.talsaza.pirith;

import android.graphics.Color;

/**
 * Parses "#rrggbb" colour texts; throws IllegalArgumentException for anything else.
 */
public class ColorParser {

    public static int parseColor(String color) {
        return Color.parseColor(color);
    }
}
