/*
 * Enumerates five job states, PENDING, RUNNING, FINISHED, CANCELLED and FAILED, in ordinal order.
 */
package com.talsaza.pirith;

public enum JobState {
    PENDING, RUNNING, FINISHED, CANCELLED, FAILED
}
