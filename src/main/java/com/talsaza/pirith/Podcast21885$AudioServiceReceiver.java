/*
 * Keeps the list activity's playback display in step with the audio player service's broadcasts,
 * but only while that service is playing this activity's playlist. A state change redraws the
 * rows. A position update moves the seek bar and the elapsed-time text. An error message replaces
 * the track title.
 */
package com.talsaza.pirith;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * Handles broadcasts from the {@code AudioService}.
 */
public class Podcast21885$AudioServiceReceiver extends BroadcastReceiver {
	
	private final Podcast21885 activity;
	
	public Podcast21885$AudioServiceReceiver(final Podcast21885 parentActivity) {
		activity = parentActivity;
	}

	@Override
	public void onReceive(final Context context, final Intent broadcastIntent) {
		String action = broadcastIntent.getAction();
		// Only react while the playlist of this activity is being played.
		if (activity.isPlayingPlaylist()) {
			if ("com.talsaza.pirith.broadcast.STATE_CHANGED".equals(action)) {
				final String state = broadcastIntent.getStringExtra("com.talsaza.pirith.extra.STATE");
				final int playerType = broadcastIntent.getIntExtra("com.talsaza.pirith.extra.PLAYER_TYPE", 0);
				final BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.talsaza.pirith.broadcast.POSITION_CHANGED".equals(action)) {
				// Without a progress bar, the elapsed-time text is not updated either. The time
				// view is looked up once and kept in the activity's field.
				if (activity.progressBar != null) {
					final int position = broadcastIntent.getIntExtra("com.talsaza.pirith.extra.SEEK_POSITION", 0);
					activity.progressBar.setProgress(position);
					final String positionText = TimeFormatter.formatMillis(position);
			    	if (activity.currentTimeView == null) {
			    		activity.currentTimeView = (TextView)activity.findViewById(R.id.time_current);
			    	}
					if (activity.currentTimeView != null) {
						activity.currentTimeView.setText(positionText);
					}
				}
			} else if (!"com.talsaza.pirith.broadcast.TRACK_CHANGED".equals(action)
					&& "com.talsaza.pirith.broadcast.ERROR".equals(action)) {
				String errorMessage = broadcastIntent.getStringExtra("com.talsaza.pirith.extra.ERROR_MESSAGE");
				// A null message leaves the current title in place. setTrackTitle also stores the
				// text in statusText, which onSaveInstanceState saves.
				if (errorMessage != null) {
					activity.setTrackTitle(errorMessage);
				}
			}
		}
	}

}
