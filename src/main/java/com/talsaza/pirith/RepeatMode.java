/*
 * Repeat setting for PlaylistBuilder.setRepeatMode; the list screen above uses OFF.
 */
package com.talsaza.pirith;

public enum RepeatMode {
    OFF, ONE_TRACK, ALL_TRACKS
}
