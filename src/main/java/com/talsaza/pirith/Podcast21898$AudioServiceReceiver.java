/*
 * Updates the list activity from the audio player service's broadcasts: state changes redraw the
 * rows, position ticks move the seek bar and the time label, and errors replace the status text.
 * Every broadcast is dropped unless the service is playing this activity's playlist, because other
 * playlists send the same actions.
 */
package com.talsaza.pirith;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Podcast21898$AudioServiceReceiver extends BroadcastReceiver {

	final Podcast21898 activity;

	public Podcast21898$AudioServiceReceiver(Podcast21898 activity) {
		this.activity = activity;
	}



	@Override
	public void onReceive(Context context, Intent intent) {
		final Podcast21898 activity = this.activity;
		final String action = intent.getAction();
		
		//ignore broadcasts from other playlist services
		if (activity.isPlayingCurrentPlaylist()) {
			if ("com.talsaza.pirith.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("com.talsaza.pirith.extra.STATE");
				intent.getIntExtra("com.talsaza.pirith.extra.PLAYER_TYPE", 0);
				
					BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				
				
			} else if ("com.talsaza.pirith.broadcast.POSITION_CHANGED".equals(action)) {
				// seekBar is set to null in onStop, so position ticks arriving after that are
				// skipped. The same value is both the bar's progress and the input to
				// TimeFormatter.formatMillis.
				if (activity.seekBar != null) {
					final int seekBarValue = intent.getIntExtra("com.talsaza.pirith.extra.SEEK_POSITION", 0);
					activity.seekBar.setProgress(seekBarValue);
					activity.setTime(TimeFormatter.formatMillis(seekBarValue));
				}
			} else if ("com.talsaza.pirith.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// nothing to update for a changed now-playing text
			} else if ("com.talsaza.pirith.broadcast.TRACK_CHANGED".equals(action)) {
				// nothing to update for a changed track
			} else if ("com.talsaza.pirith.broadcast.ERROR".equals(action)) {
				final String errorMessage = intent.getStringExtra("com.talsaza.pirith.extra.ERROR_MESSAGE");
				// A null message leaves the current status text in place.
				if (errorMessage != null) {
					activity.setStatusText(errorMessage);
				}
			}
		}
	}

}
