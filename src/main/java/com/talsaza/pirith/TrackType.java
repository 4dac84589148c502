package com.talsaza.pirith;

import java.util.Locale;

/**
 * Where a track comes from, as named in the track types array. Unknown or missing names are
 * inferred from the file entry.
 */
public enum TrackType {
    ASSET, FILE, REMOTE, LIVE, EXTERNAL;

    public boolean isLiveStream() {
        return this == LIVE;
    }

    public static TrackType parse(String type, String file) {
        if (type != null) {
            try {
                return valueOf(type.toUpperCase(Locale.US));
            } catch (IllegalArgumentException e) {
                // Inferred from the file below.
            }
        }
        if (file.startsWith("http://") || file.startsWith("https://")) {
            return REMOTE;
        }
        if (file.startsWith("/")) {
            return FILE;
        }
        return ASSET;
    }
}
