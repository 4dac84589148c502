/*
 * Maps a Playlist onto list rows through BaseAdapter: getCount and getItem read the playlist, and
 * getView fills a recycled or newly inflated row with a title line and a status line. setPlaylist
 * and setCacheService each swap their field and call notifyDataSetChanged, so every visible row is
 * rebuilt with the new value. getCount gives 0 while the playlist is null, so the list asks
 * getView for no rows until a playlist is set.
 */
package com.talsaza.pirith;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * Rows of a list screen: one per playlist item, at the same index. A row shows the track's title,
 * marks the current track with the playlist's player state, and, while a cache is attached, the
 * track's cache status and saved position.
 */
public class PlaylistAdapter extends BaseAdapter {

    private static final String CURRENT_MARK = "\u25B6 ";
    /**
     * Goes only between status parts, never before the first one, as append below ensures.
     */
    private static final String SEPARATOR = " \u00B7 ";

    private final Context context;
    private final int rowLayoutResId;
    private Playlist playlist;
    private PlaybackListener cache;

    /** cache may be null until the cache service is bound. */
    public PlaylistAdapter(Context context, Playlist playlist, PlaybackListener cache, int rowLayoutResId) {
        this.context = context;
        this.playlist = playlist;
        this.cache = cache;
        this.rowLayoutResId = rowLayoutResId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public void setCacheService(PlaybackListener cache) {
        this.cache = cache;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public Object getItem(int position) {
        return playlist == null ? null : playlist.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the index, so after setPlaylist the same id can name a different track.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses the recycled row when one is given; inflating with attachToRoot false leaves
        // adding the row to the list itself.
        View row = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(rowLayoutResId, parent, false);
        AudioItem item = playlist.getItem(position);
        boolean current = playlist.isCurrentIndex(position);

        String title = item.getTitle();
        // TextUtils.isEmpty covers both null and "", so a track without a title shows its uri
        // instead.
        if (TextUtils.isEmpty(title))
            title = item.getUri();
        ((TextView)row.findViewById(R.id.row_title)).setText(current ? CURRENT_MARK + title : title);

        // Holds up to three parts: for example, the current track with a non-empty cache label and
        // a saved position of 90000 ms gives the state name, the label and the formatted time
        // joined by SEPARATOR. A track that is neither current nor known to the cache gets an
        // empty line.
        StringBuilder status = new StringBuilder();
        if (current)
            status.append(playlist.getPlayerState().name());
        if (cache != null) {
            String label = cache.getStatus(item.getUri()).getLabel(context);
            // An empty label is skipped, so no separator is left dangling.
            if (label.length() > 0)
                append(status, label);
            int savedPosition = cache.getProgress(item.getUri());
            // Zero or a negative value means no saved position, and nothing is shown for it.
            if (savedPosition > 0)
                append(status, TimeFormatter.formatMillis(savedPosition));
        }
        ((TextView)row.findViewById(R.id.row_status)).setText(status);
        return row;
    }

    private static void append(StringBuilder text, String part) {
        if (text.length() > 0)
            text.append(SEPARATOR);
        text.append(part);
    }
}
