/*
 * Keeps the list screen in step with the audio service's broadcasts, but only while that service
 * plays the same playlist the screen shows; every broadcast about another playlist is dropped. A
 * state change redraws the rows. A position change moves the seek bar and the elapsed-time label,
 * and an error message replaces the track title line.
 */
package com.talsaza.pirith;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class AudioServiceReceiver extends BroadcastReceiver {
    final Podcast21896 podcast;

    public AudioServiceReceiver(Podcast21896 podcast) {
        this.podcast = podcast;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // isPlayingThisPlaylist is false when the service is unbound or no playlist exists, so the
        // branches below run only with both present and matching.
        if (podcast.isPlayingThisPlaylist()) {
            if ("com.talsaza.pirith.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.talsaza.pirith.extra.STATE");
                int playerType = intent.getIntExtra("com.talsaza.pirith.extra.PLAYER_TYPE", 0);

                BaseAdapter listAdapter = (BaseAdapter) podcast.getListAdapter();
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
            } else if ("com.talsaza.pirith.broadcast.POSITION_CHANGED".equals(action)) {
                // progressSeekBar is cleared in onStop. While it is null the position is not shown
                // at all, the time label included.
                if (podcast.progressSeekBar != null) {
                    // The same value drives the seek bar and TimeFormatter.formatMillis; it is 0
                    // when the extra is missing.
                    int sec = intent.getIntExtra("com.talsaza.pirith.extra.SEEK_POSITION", 0);
                    podcast.progressSeekBar.setProgress(sec);

                    // The view is looked up once and kept in the activity field. If the layout has
                    // no such view, the label is skipped.
                    if (podcast.currentTimeView == null) {
                        podcast.currentTimeView = (TextView) podcast.findViewById(R.id.time_current);
                    }
                    if (podcast.currentTimeView != null) {
                        podcast.currentTimeView.setText(TimeFormatter.formatMillis(sec));
                    }
                }

            } else if ("com.talsaza.pirith.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // No action needed.
            } else if ("com.talsaza.pirith.broadcast.TRACK_CHANGED".equals(action)) {
                // No action needed.
            } else if ("com.talsaza.pirith.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.talsaza.pirith.extra.ERROR_MESSAGE");

                if (error != null) {
                    // showTrackTitle also stores the text as statusText, so the error survives the
                    // activity being recreated.
                    podcast.showTrackTitle(error);
                }
            }
        }
    }
}
