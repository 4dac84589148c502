/*
 * Tells the playlist why it moves on: a user skip or a finished track.
 */
package com.talsaza.pirith;

public enum AdvanceReason {
    MANUAL, COMPLETED
}
