package com.talsaza.pirith;

import android.content.Context;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with its current index, play modes and player state. Playlists are
 * made by PlaylistBuilder or read by PlaylistFileStore; the id is also the asset folder.
 */
public class Playlist {
    String id;
    String title;
    String description;
    String source;
    String image;
    String author;
    String category;
    String language;
    String link;
    String pubDate;
    String basePath;
    int totalTrackCount;
    Object options;
    String activityClassName;
    PlaylistType type = PlaylistType.MANUAL;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    PlayerState playerState = PlayerState.Stopped;
    int currentIndex = -1;
    final List<AudioItem> items = new ArrayList<AudioItem>();
    private List<Integer> shuffledOrder;

    Playlist() {
    }

    /**
     * True when the track types array names a track that is not an asset or a device file, so
     * that the playlist goes through the playlist manager. Missing arrays give false.
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        try {
            Resources resources = context.getResources();
            String[] types = resources.getStringArray(typesResId);
            String[] files = resources.getStringArray(filesResId);
            for (int i = 0; i < files.length; i++) {
                TrackType type = TrackType.parse(i < types.length ? types[i] : null, files[i]);
                if (type != TrackType.ASSET && type != TrackType.FILE) {
                    return true;
                }
            }
        } catch (Resources.NotFoundException e) {
            // No arrays, nothing to expand.
        }
        return false;
    }

    public static void syncState() {
    }

    public String getId() {
        return id;
    }

    /** Assets of this playlist are opened as folder + "/" + uri. */
    public String getFolder() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getSource() {
        return source;
    }

    public String getImage() {
        return image;
    }

    public String getAuthor() {
        return author;
    }

    public String getCategory() {
        return category;
    }

    public String getLanguage() {
        return language;
    }

    public String getLink() {
        return link;
    }

    public String getPubDate() {
        return pubDate;
    }

    public String getBasePath() {
        return basePath;
    }

    public List<AudioItem> getTracks() {
        return items;
    }

    public int getTotalTrackCount() {
        return totalTrackCount;
    }

    public Object getOptions() {
        return options;
    }

    public String getActivityClassName() {
        return activityClassName;
    }

    public int size() {
        return items.size();
    }

    /** The item at the index, or null for an index out of range. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.getUri() : null;
    }

    /** The index of this very item, else of the first same item, else -1. */
    public int indexOf(AudioItem item) {
        int index = items.indexOf(item);
        for (int i = 0; index == -1 && i < items.size(); i++) {
            if (items.get(i).isSameItem(item)) {
                index = i;
            }
        }
        return index;
    }

    public int indexOfUri(String uri) {
        if (uri != null && uri.length() > 0) {
            for (int i = 0; i < items.size(); i++) {
                if (uri.equals(items.get(i).getUri())) {
                    return i;
                }
            }
        }
        return -1;
    }

    public boolean contains(AudioItem item) {
        return indexOf(item) != -1;
    }

    /** -1 means there is no current track. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /** Takes -1 or a valid index; any other index is ignored. */
    public void setCurrentIndex(int index) {
        if (index == -1 || isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    /**
     * Moves to the next track in play order. A manual move wraps to the first track; a completed
     * track follows the repeat mode: ONE_TRACK stays, ALL_TRACKS wraps and OFF ends at -1.
     */
    public void next(AdvanceReason reason) {
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return;
        }
        List<Integer> order = playOrder();
        int position = order.indexOf(currentIndex) + 1;
        if (position < order.size()) {
            currentIndex = order.get(position);
        } else if (!order.isEmpty() && (reason == AdvanceReason.MANUAL || repeatMode == RepeatMode.ALL_TRACKS)) {
            currentIndex = order.get(0);
        } else {
            currentIndex = -1;
        }
    }

    /** Moves to the previous track in play order, wrapping to the last. */
    public void previous() {
        List<Integer> order = playOrder();
        int position = order.indexOf(currentIndex) - 1;
        if (position < 0) {
            position = order.size() - 1;
        }
        currentIndex = position < 0 ? -1 : order.get(position);
    }

    private List<Integer> playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE && shuffledOrder != null && shuffledOrder.size() == items.size()) {
            return shuffledOrder;
        }
        List<Integer> order = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            Collections.shuffle(order);
            shuffledOrder = order;
        }
        return order;
    }

    public RepeatMode getRepeatMode() {
        return repeatMode;
    }

    public void setRepeatMode(RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
    }

    public ShuffleMode getShuffleMode() {
        return shuffleMode;
    }

    public void setShuffleMode(ShuffleMode shuffleMode) {
        this.shuffleMode = shuffleMode;
        shuffledOrder = null;
    }

    /** Never null; Stopped until the service reports a state. */
    public PlayerState getPlayerState() {
        return playerState;
    }

    public void setPlayerState(PlayerState playerState) {
        this.playerState = playerState;
    }

    public boolean isIdentical(Object o) {
        return this == o;
    }

    /** True when the other playlist has the same id, whatever track it is on. */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    public boolean hasId(String id) {
        return this.id != null && this.id.equals(id);
    }
}
