/*
 * Passes the audio service's playback broadcasts to the list activity, but only while the service
 * is playing the activity's own playlist. A state change redraws the rows, a position update moves
 * the seek bar and the elapsed-time label, and an error message replaces the title text through
 * showStatus. The activity registers it in onStart and unregisters it in onStop.
 */
package com.talsaza.pirith;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class Podcast21895$AudioServiceReceiver extends BroadcastReceiver {
    final Podcast21895 activity;

    public Podcast21895$AudioServiceReceiver(Podcast21895 pPodcast21895) {
        super();
        activity = pPodcast21895;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // isPlaylistPlaying compares the service's list with the activity's list, so broadcasts
        // about another list's playback are dropped entirely.
        if (activity.isPlaylistPlaying()) {
            if ("com.talsaza.pirith.broadcast.STATE_CHANGED".equals(action)) {
                String newState = intent.getStringExtra("com.talsaza.pirith.extra.STATE");
                int playerType = intent.getIntExtra("com.talsaza.pirith.extra.PLAYER_TYPE", 0);
                BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.talsaza.pirith.broadcast.POSITION_CHANGED".equals(action)) {
                // onStop clears the seek bar field. While it is null, a position update is
                // dropped, and that includes the time label.
                if (activity.progressBar != null) {
                    int position = intent.getIntExtra("com.talsaza.pirith.extra.SEEK_POSITION", 0);
                    activity.progressBar.setProgress(position);
                    String time = TimeFormatter.formatMillis(position);
                    // The label is looked up once and kept in the activity field. If the layout
                    // has no time_current view it stays null, and each update looks it up again.
                    if (activity.currentTimeView == null) {
                        activity.currentTimeView = (TextView) activity.findViewById(R.id.time_current);
                    }
                    if (activity.currentTimeView != null) {
                        activity.currentTimeView.setText(time);
                    }
                }
            } else if ("com.talsaza.pirith.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.talsaza.pirith.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.talsaza.pirith.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.talsaza.pirith.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    activity.showStatus(errorMessage);
                }
            }
        }
    }
}
