/*
 * Playlist kinds, stored by name in saved JSON; only MANUAL exists.
 */
package com.talsaza.pirith;

public enum PlaylistType {
    MANUAL
}
