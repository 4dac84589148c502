package com.talsaza.pirith;

import java.util.Locale;

/**
 * Where a track comes from, as named in the track types array. Unknown or missing names are
 * inferred from the file entry.
 */
public enum TrackType {
    ASSET, FILE, REMOTE, STREAM, LIVE, EXTERNAL;

    public boolean isLiveStream() {
        return this == LIVE;
    }

    public static TrackType parse(String type, String file) {
        if (type != null) {
            try {
                return valueOf(type.trim().toUpperCase(Locale.US));
            } catch (IllegalArgumentException e) {
                // Inferred from the file below.
            }
        }
        if (file != null && (file.startsWith("http://") || file.startsWith("https://"))) {
            return REMOTE;
        }
        if (file != null && file.startsWith("/")) {
            return FILE;
        }
        return ASSET;
    }
}
