/*
 * Enumerates the two play modes, STREAM and DOWNLOAD; declaration order fixes their ordinals.
 */
package com.talsaza.pirith;

public enum PlayMode {
    STREAM, DOWNLOAD
}
