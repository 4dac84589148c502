/*
 * Holds the unchanging metadata of one track and derives its kind from TrackType. Local means
 * ASSET or FILE, downloadable means REMOTE, and remote is every other type, EXTERNAL included. It
 * crosses process and state boundaries as a Parcelable, writing its fields in a fixed order that
 * CREATOR reads back in the same order, with the type stored by its enum name.
 */
package com.talsaza.pirith;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Items travel in intents and saved states as parcel copies, so two
 * items are the same when their URI and type are equal.
 */
public class AudioItem implements Parcelable {
    private final String uri;
    private final String title;
    private final String description;
    private final String date;
    private final int duration;
    private final String album;
    private final String artist;
    private final String year;
    /**
     * Must be non-null, since writeToParcel calls name() on it and isLiveStream calls through it.
     */
    private final TrackType type;

    public AudioItem(String uri, String title, String description, String date, int duration,
            String album, String artist, String year, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.date = date;
        this.duration = duration;
        this.album = album;
        this.artist = artist;
        this.year = year;
        this.type = type;
    }

    public boolean isSameItem(AudioItem other) {
        // Handles a null other, but expects this item's uri to be non-null; equal URIs with
        // different types, such as ASSET and FILE, do not match.
        return other != null && type == other.type && uri.equals(other.uri);
    }

    public String getUri() {
        return uri;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getDate() {
        return date;
    }

    /** The duration in seconds; 0 or less when unknown. */
    public int getDuration() {
        return duration;
    }

    public String getAlbum() {
        return album;
    }

    public String getArtist() {
        return artist;
    }

    public String getYear() {
        return year;
    }

    public TrackType getType() {
        return type;
    }

    public boolean isRemote() {
        // Everything that is not ASSET or FILE counts as remote, so EXTERNAL does too.
        return !isLocal();
    }

    public boolean isDownloadable() {
        return type == TrackType.REMOTE;
    }

    /** True for assets and files on the device. */
    public boolean isLocal() {
        return type == TrackType.ASSET || type == TrackType.FILE;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    public boolean isLocalFile() {
        return type == TrackType.FILE;
    }

    public boolean isLiveStream() {
        return type.isLiveStream();
    }

    /** Remote but never downloaded. */
    public boolean isStreamOnly() {
        // Any remote type other than REMOTE, such as EXTERNAL, is stream-only.
        return isRemote() && !isDownloadable();
    }

    public boolean isExternal() {
        return type == TrackType.EXTERNAL;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(date);
        out.writeInt(duration);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        // The type goes by name so CREATOR can rebuild it with valueOf; renaming a constant makes
        // valueOf throw for parcels written with the old name.
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the reads follow the write order exactly:
            // four strings, the int duration, three strings, then the type name.
            return new AudioItem(in.readString(), in.readString(), in.readString(), in.readString(),
                    in.readInt(), in.readString(), in.readString(), in.readString(),
                    TrackType.valueOf(in.readString()));
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
