/*
 * Updates the list screen from playback broadcasts of the audio service, but only while
 * isPlayingThisPlaylist reports that the service holds this screen's playlist. State changes
 * redraw the rows, position changes move the seek bar and the elapsed-time label, and errors
 * replace the status text. The screen registers it in onStart and unregisters it in onStop.
 */
package com.talsaza.pirith;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class Podcast21889$AudioServiceReceiver extends BroadcastReceiver {
    final Podcast21889 podcast;
    public Podcast21889$AudioServiceReceiver(Podcast21889 podcast)
    {
        super();
        this.podcast = podcast;
    }
    
    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();
        // Broadcasts that arrive before the service is bound, or while it plays another playlist,
        // are dropped as a whole.
        if (this.podcast.isPlayingThisPlaylist()) {
            if ("com.talsaza.pirith.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.talsaza.pirith.extra.STATE");
                intent.getIntExtra("com.talsaza.pirith.extra.PLAYER_TYPE", 0);
                final BaseAdapter list = (BaseAdapter) this.podcast.getListAdapter();
                if (list != null) {
                    list.notifyDataSetChanged();
                }
            } else if ("com.talsaza.pirith.broadcast.POSITION_CHANGED".equals(action)) {
                // Nothing happens while seekBar is null; onStop sets it to null.
                if (this.podcast.seekBar != null) {
                    // A missing extra gives 0, and the same value drives both the seek bar and the
                    // formatted label.
                    int seekPosition = intent.getIntExtra("com.talsaza.pirith.extra.SEEK_POSITION", 0);
                    this.podcast.seekBar.setProgress(seekPosition);
                    String progressText = TimeFormatter.formatMillis(seekPosition);
                    // The label is looked up once and kept in the screen's field for later
                    // broadcasts.
                    if (this.podcast.timeCurrentView == null) {
                        this.podcast.timeCurrentView = (TextView)this.podcast.findViewById(R.id.time_current);
                    }
                    if (this.podcast.timeCurrentView != null) {
                        this.podcast.timeCurrentView.setText(progressText);
                    }
                }
            } else if ("com.talsaza.pirith.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

            } else if ("com.talsaza.pirith.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.talsaza.pirith.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.talsaza.pirith.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    // Unlike the cache receiver, an empty message still replaces the status text;
                    // only null is skipped.
                    this.podcast.setStatusText(errorMessage);    
                }
            }
        }
    }
}
