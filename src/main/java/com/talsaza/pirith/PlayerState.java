/*
 * Four player states; Playlist starts every playlist at Stopped until it is given another state.
 */
package com.talsaza.pirith;

public enum PlayerState {
    Playing, Paused, Stopped, Preparing
}
