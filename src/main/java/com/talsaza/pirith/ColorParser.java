package com.talsaza.pirith;

import android.graphics.Color;

/**
 * Parses colour texts such as "#bebebe" as Color.parseColor does; an unknown colour throws
 * IllegalArgumentException.
 */
public class ColorParser {

    public static int parseColor(String color) {
        return Color.parseColor(color);
    }
}
