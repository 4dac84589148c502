package com.talsaza.pirith;

import android.content.Context;
import android.content.res.Resources;

import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * Builds a playlist, either at once from the four track arrays (new PlaylistBuilder(context))
 * or as a cancellable job of the playlist manager (new PlaylistBuilder(id, title)).
 */
public class PlaylistBuilder {
    private final Playlist playlist = new Playlist();
    private volatile JobState state = JobState.PENDING;
    private static final AtomicReferenceFieldUpdater<PlaylistBuilder, JobState> STATE =
            AtomicReferenceFieldUpdater.newUpdater(PlaylistBuilder.class, JobState.class, "state");

    public PlaylistBuilder(Context context) {
    }

    public PlaylistBuilder(String id, String title) {
        playlist.id = id;
        playlist.title = title;
    }

    /** The playlist id, which is also its asset folder. */
    public PlaylistBuilder setPath(String path) {
        playlist.id = path;
        return this;
    }

    /** Adds the tracks of the four parallel arrays; all four ids must be given. */
    public PlaylistBuilder setTracks(Context context, int filesResId, int titlesResId,
            int descriptionsResId, int typesResId) {
        Resources resources = context.getResources();
        return addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId));
    }

    /** The tracks that come before any added from arrays. */
    public PlaylistBuilder setTracks(List<AudioItem> tracks) {
        playlist.items.clear();
        playlist.items.addAll(tracks);
        return this;
    }

    /**
     * Appends one track per non-empty file entry. A missing title or description stays null and
     * a missing type is inferred from the file.
     */
    public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
        for (int i = 0; i < files.length; i++) {
            if (files[i] != null && files[i].length() > 0) {
                playlist.items.add(new AudioItem(files[i], i < titles.length ? titles[i] : null,
                        i < descriptions.length ? descriptions[i] : null, null, 0, null, null, null,
                        TrackType.parse(i < types.length ? types[i] : null, files[i])));
            }
        }
        return this;
    }

    public PlaylistBuilder setType(PlaylistType type) {
        playlist.type = type;
        return this;
    }

    public PlaylistBuilder setShuffleMode(ShuffleMode shuffleMode) {
        playlist.shuffleMode = shuffleMode;
        return this;
    }

    public PlaylistBuilder setRepeatMode(RepeatMode repeatMode) {
        playlist.repeatMode = repeatMode;
        return this;
    }

    /** The episode screen that shows this playlist's tracks. */
    public PlaylistBuilder setActivityClassName(String activityClassName) {
        playlist.activityClassName = activityClassName;
        return this;
    }

    public PlaylistBuilder setDescription(String description) {
        playlist.description = description;
        return this;
    }

    public PlaylistBuilder setAuthor(String author) {
        playlist.author = author;
        return this;
    }

    public PlaylistBuilder withCategory(String category) {
        playlist.category = category;
        return this;
    }

    public PlaylistBuilder withLanguage(String language) {
        playlist.language = language;
        return this;
    }

    public PlaylistBuilder setImage(String image) {
        playlist.image = image;
        return this;
    }

    public PlaylistBuilder setLink(String link) {
        playlist.link = link;
        return this;
    }

    public PlaylistBuilder setDate(String pubDate) {
        playlist.pubDate = pubDate;
        return this;
    }

    public PlaylistBuilder setBasePath(String basePath) {
        playlist.basePath = basePath;
        return this;
    }

    public PlaylistBuilder setTotalTrackCount(int totalTrackCount) {
        playlist.totalTrackCount = totalTrackCount;
        return this;
    }

    public PlaylistBuilder setOptions(Object options) {
        playlist.options = options;
        return this;
    }

    public PlaylistBuilder from(String source) {
        playlist.source = source;
        return this;
    }

    /**
     * Returns the playlist. Without an activity class name, an id "PodcastNNNNN/…" names the
     * episode screen PodcastNNNNN_Episode.
     */
    public Playlist build() {
        STATE.compareAndSet(this, JobState.PENDING, JobState.RUNNING);
        String id = playlist.id;
        if (playlist.activityClassName == null && id != null && id.startsWith("Podcast") && id.indexOf('/') > 0) {
            playlist.activityClassName = "com.talsaza.pirith." + id.substring(0, id.indexOf('/')) + "_Episode";
        }
        STATE.compareAndSet(this, JobState.RUNNING, JobState.FINISHED);
        return playlist;
    }

    /** May be called from another thread while build() runs. */
    public void cancel() {
        state = JobState.CANCELLED;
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
}
