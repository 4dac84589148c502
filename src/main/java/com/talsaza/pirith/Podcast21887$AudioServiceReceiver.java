/*
 * Keeps the activity's rows, seek bar and title in step with audio service broadcasts, but only
 * while the service holds this activity's playlist, as tested by isPlayingPlaylist. A state change
 * redraws the rows. A position change moves the seek bar and writes the formatted time. An error
 * replaces the track title with its message. Other registered actions, such as TRACK_CHANGED and
 * NOW_PLAYING_TEXT_CHANGED, are ignored here.
 */
package com.talsaza.pirith;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.TextView;

/** This receiver is used to detect notifications from the AudioService to this activity. */
public class Podcast21887$AudioServiceReceiver extends BroadcastReceiver
{
    final Podcast21887 podcast;
    
    public Podcast21887$AudioServiceReceiver(Podcast21887 podcast)
    {
        this.podcast = podcast;
    }
    
    @Override
    public void onReceive(final Context context, final Intent intent)
    {
        final String action = intent.getAction();
        
        boolean weArePlayingIt = this.podcast.isPlayingPlaylist();
        
        // Only broadcasts about this activity's playlist are handled.
        if (weArePlayingIt) {
            if ("com.talsaza.pirith.broadcast.STATE_CHANGED".equals(action)) {
                final String playerState = intent.getStringExtra("com.talsaza.pirith.extra.STATE");
                int playerType = intent.getIntExtra("com.talsaza.pirith.extra.PLAYER_TYPE", 0);
                BaseAdapter adapter = (BaseAdapter) this.podcast.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.talsaza.pirith.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates are dropped while seekBar is null, which it is after onStop.
				if (podcast.seekBar != null) {
					// The position is in milliseconds, the same value fed to the seek bar and to
					// TimeFormatter.formatMillis.
					int seekPosition = intent.getIntExtra("com.talsaza.pirith.extra.SEEK_POSITION", 0);
					podcast.seekBar.setProgress(seekPosition);
				    String time = TimeFormatter.formatMillis(seekPosition);
				    // The time view is looked up once and then cached on the activity.
				    if (podcast.timeCurrentView == null) {
				        podcast.timeCurrentView = (TextView) podcast.findViewById(R.id.time_current);
				    }
				    if (podcast.timeCurrentView != null) {
				        podcast.timeCurrentView.setText(time);
				    }
				}
            } else if ("com.talsaza.pirith.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.talsaza.pirith.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
				    // setTrackTitle also stores the message in statusText, so it is saved and
				    // shown again after the activity is recreated.
				    podcast.setTrackTitle(errorMessage);
				}
            }
        }
    }
}
