/*
 * Holds the changeable state of one cache entry, altered only through package-private setters that
 * AudioCacheMap uses. It has two serial forms with the same field order: a Parcel form for intents
 * and a DataOutputStream form for the saved file. Each reader must stay in step with its writer.
 */
package com.talsaza.pirith;

import android.os.Parcel;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One entry of the audio cache. progress is the saved playback position in ms, -1 when none.
 */
public class CacheItem {
    /**
     * Returned for every lookup of an unknown URI; AudioCacheMap's setters work only on entries
     * obtained from put, never on this instance.
     */
    private static final CacheItem EMPTY = new CacheItem("");

    private final String uri;
    private CacheStatus status = CacheStatus.NONE;
    private int progress = -1;
    private boolean available;
    /**
     * Starts as an empty string rather than null because writeUTF cannot write null.
     */
    private String localPath = "";

    CacheItem(String uri) {
        this.uri = uri;
    }

    /** The shared "no entry" value; it is never changed. */
    public static CacheItem empty() {
        return EMPTY;
    }

    public String getUri() {
        return uri;
    }

    public CacheStatus getStatus() {
        return status;
    }

    public int getProgress() {
        return progress;
    }

    public boolean isAvailable() {
        return available;
    }

    public String getLocalPath() {
        return localPath;
    }

    void setStatus(CacheStatus status) {
        this.status = status;
    }

    void setProgress(int progress) {
        this.progress = progress;
    }

    void setAvailable(boolean available) {
        this.available = available;
    }

    void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    void writeToParcel(Parcel out) {
        out.writeString(uri);
        out.writeString(status.name());
        out.writeInt(progress);
        // Sent as 1 or 0 and read back as true for any nonzero value.
        out.writeInt(available ? 1 : 0);
        out.writeString(localPath);
    }

    static CacheItem readFromParcel(Parcel in) {
        CacheItem item = new CacheItem(in.readString());
        // valueOf throws IllegalArgumentException for a name that CacheStatus no longer has.
        item.status = CacheStatus.valueOf(in.readString());
        item.progress = in.readInt();
        item.available = in.readInt() != 0;
        item.localPath = in.readString();
        return item;
    }

    void write(DataOutputStream out) throws IOException {
        out.writeUTF(uri);
        out.writeUTF(status.name());
        out.writeInt(progress);
        out.writeBoolean(available);
        out.writeUTF(localPath);
    }

    /**
     * Reads the fields in exactly the order write emits them; a truncated file throws
     * EOFException, which AudioCacheLoader reports as ERROR.
     */
    static CacheItem read(DataInputStream in) throws IOException {
        CacheItem item = new CacheItem(in.readUTF());
        item.status = CacheStatus.valueOf(in.readUTF());
        item.progress = in.readInt();
        item.available = in.readBoolean();
        item.localPath = in.readUTF();
        return item;
    }
}
