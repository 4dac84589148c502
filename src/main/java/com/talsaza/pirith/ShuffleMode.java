/*
 * Order setting for PlaylistBuilder.setShuffleMode; the list screen above uses SEQUENTIAL.
 */
package com.talsaza.pirith;

public enum ShuffleMode {
    SEQUENTIAL, SHUFFLE
}
