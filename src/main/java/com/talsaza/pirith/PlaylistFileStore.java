/*
 * Writes a Playlist to an app-private file as JSON and reads it back, tracking each job in a
 * JobState that another thread may set to CANCELLED. load reads the whole file, records its
 * modification time, parses it with fromJson, and publishes the result for toPlaylist only if the
 * job is still RUNNING. save runs toJson on the current playlist before it opens the file. Enum
 * fields are stored by name, so a renamed enum constant makes older files fail to load.
 */
package com.talsaza.pirith;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * Loads and saves a playlist as JSON in the app's internal storage. The playlist manager
 * cancels a running load by setting state to CANCELLED. A playlist's options object is not saved.
 */
public class PlaylistFileStore {
    /**
     * Volatile, so the read loop in load sees a cancel made on another thread.
     */
    volatile JobState state = JobState.PENDING;
    private static final AtomicReferenceFieldUpdater<PlaylistFileStore, JobState> STATE =
            AtomicReferenceFieldUpdater.newUpdater(PlaylistFileStore.class, JobState.class, "state");
    /** The modification time of the loaded file, in ms since the epoch. */
    long timestamp;
    /**
     * Holds the playlist given to the constructor for save; load replaces it only when a load
     * finishes.
     */
    private Playlist playlist;

    public PlaylistFileStore() {
    }

    public PlaylistFileStore(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * Reads the file. Unreadable JSON ends the job FAILED without an exception; a cancel that
     * arrives meanwhile is kept.
     */
    public void load(Context context, String filename) throws FileNotFoundException, IOException {
        // Only a PENDING store moves to RUNNING. A store cancelled before load stays CANCELLED,
        // and on a store that is already FINISHED the RUNNING check below fails, so the parsed
        // result is dropped.
        STATE.compareAndSet(this, JobState.PENDING, JobState.RUNNING);
        FileInputStream in = context.openFileInput(filename);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[8192];
            // The cancel check runs after each read, so a cancel stops reading at the next
            // 8192-byte chunk. The partial text then either fails to parse or is discarded by the
            // RUNNING check.
            for (int n; (n = in.read(buffer)) != -1 && state != JobState.CANCELLED; ) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        timestamp = context.getFileStreamPath(filename).lastModified();
        try {
            // Decoding the whole buffer at once keeps a multi-byte UTF-8 character that is split
            // across two chunks intact.
            Playlist loaded = fromJson(new JSONObject(out.toString("UTF-8")));
            if (state == JobState.RUNNING) {
                playlist = loaded;
                STATE.compareAndSet(this, JobState.RUNNING, JobState.FINISHED);
            }
        } catch (JSONException | IllegalArgumentException e) {
            // compareAndSet from RUNNING keeps a CANCELLED state that arrived during parsing.
            STATE.compareAndSet(this, JobState.RUNNING, JobState.FAILED);
        }
    }

    public void save(Context context, String filename) throws IOException {
        // Set plainly rather than by compareAndSet, so save runs whatever state the store was in,
        // CANCELLED included.
        state = JobState.RUNNING;
        String json;
        try {
            // Built before openFileOutput empties the file, so a JSON failure leaves the old file
            // in place.
            json = toJson(playlist).toString();
        } catch (JSONException e) {
            state = JobState.FAILED;
            throw new IOException(e);
        }
        FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            out.write(json.getBytes("UTF-8"));
        } finally {
            out.close();
        }
        state = JobState.FINISHED;
    }

    /**
     * Null for a store made without a playlist until a load finishes.
     */
    public Playlist toPlaylist(Context context) {
        return playlist;
    }

    public boolean isCancelled() {
        return state == JobState.CANCELLED;
    }

    public boolean isRunning() {
        return state == JobState.RUNNING;
    }

    public boolean isPending() {
        return state == JobState.PENDING;
    }

    public boolean isFailed() {
        return state == JobState.FAILED;
    }

    /**
     * org.json drops a key whose value is null, so null strings are left out and come back as null
     * through string(). type, shuffleMode, repeatMode and playerState must be non-null, because
     * name() is called on them.
     */
    private static JSONObject toJson(Playlist p) throws JSONException {
        JSONObject o = new JSONObject()
                .put("id", p.id)
                .put("title", p.title)
                .put("description", p.description)
                .put("source", p.source)
                .put("image", p.image)
                .put("author", p.author)
                .put("category", p.category)
                .put("language", p.language)
                .put("link", p.link)
                .put("pubDate", p.pubDate)
                .put("basePath", p.basePath)
                .put("totalTrackCount", p.totalTrackCount)
                .put("type", p.type.name())
                .put("shuffleMode", p.shuffleMode.name())
                .put("repeatMode", p.repeatMode.name())
                .put("activityClassName", p.activityClassName)
                .put("currentIndex", p.currentIndex)
                .put("playerState", p.playerState.name());
        JSONArray tracks = new JSONArray();
        for (AudioItem item : p.items) {
            tracks.put(new JSONObject()
                    .put("uri", item.getUri())
                    .put("title", item.getTitle())
                    .put("description", item.getDescription())
                    .put("date", item.getDate())
                    .put("duration", item.getDuration())
                    .put("album", item.getAlbum())
                    .put("artist", item.getArtist())
                    .put("year", item.getYear())
                    .put("type", item.getType().name()));
        }
        return o.put("tracks", tracks);
    }

    /**
     * A missing required key makes getString, getInt or getJSONArray throw JSONException; load
     * turns that, and valueOf's IllegalArgumentException, into FAILED.
     */
    private static Playlist fromJson(JSONObject o) throws JSONException {
        Playlist p = new Playlist();
        p.id = string(o, "id");
        p.title = string(o, "title");
        p.description = string(o, "description");
        p.source = string(o, "source");
        p.image = string(o, "image");
        p.author = string(o, "author");
        p.category = string(o, "category");
        p.language = string(o, "language");
        p.link = string(o, "link");
        p.pubDate = string(o, "pubDate");
        p.basePath = string(o, "basePath");
        p.totalTrackCount = o.optInt("totalTrackCount");
        p.type = PlaylistType.valueOf(o.getString("type"));
        p.shuffleMode = ShuffleMode.valueOf(o.getString("shuffleMode"));
        p.repeatMode = RepeatMode.valueOf(o.getString("repeatMode"));
        p.activityClassName = string(o, "activityClassName");
        p.playerState = PlayerState.valueOf(o.getString("playerState"));
        JSONArray tracks = o.getJSONArray("tracks");
        for (int i = 0; i < tracks.length(); i++) {
            JSONObject t = tracks.getJSONObject(i);
            p.items.add(new AudioItem(string(t, "uri"), string(t, "title"), string(t, "description"),
                    string(t, "date"), t.optInt("duration"), string(t, "album"), string(t, "artist"),
                    string(t, "year"), TrackType.valueOf(t.getString("type"))));
        }
        // Applied after every track is added, so the index is set on the complete list.
        p.setCurrentIndex(o.getInt("currentIndex"));
        return p;
    }

    /** A missing or null value is read as null. */
    private static String string(JSONObject o, String name) {
        // isNull is true for both an absent key and a JSON null; without it, optString would turn
        // an absent key into an empty string.
        return o.isNull(name) ? null : o.optString(name);
    }
}
