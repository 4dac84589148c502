/*
 * Mirrors the audio service's broadcasts into the list activity's views, but only while the
 * service holds this activity's playlist, so playback from another list leaves the screen alone.
 * State changes redraw the rows, position changes move the seek bar and elapsed-time label, and
 * errors replace the track title. onStart registers it and onStop removes it.
 */
package com.talsaza.pirith;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class Podcast15971$AudioServiceReceiver extends BroadcastReceiver {

	final Podcast15971 activity;
        
	public Podcast15971$AudioServiceReceiver(Podcast15971 activity) {
		this.activity = activity;
	}
        
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (activity.isPlayingPlaylist()) {
			if ("com.talsaza.pirith.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.talsaza.pirith.extra.STATE");
				int playerType = intent.getIntExtra("com.talsaza.pirith.extra.PLAYER_TYPE", 0);
				BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.talsaza.pirith.broadcast.POSITION_CHANGED".equals(action)) {
				// Without a seek bar the whole update is dropped, label included; onStop clears
				// the field.
				if (activity.seekBar != null) {
					int onDeckSeekPosition = intent.getIntExtra("com.talsaza.pirith.extra.SEEK_POSITION", 0);
					activity.seekBar.setProgress(onDeckSeekPosition);
					if (activity.timeCurrentView == null) {
						activity.timeCurrentView = (TextView)activity.findViewById(R.id.time_current);
					}
					if (activity.timeCurrentView != null) {
						// The same value sets the seek bar's progress and is formatted as
						// milliseconds for the label.
						activity.timeCurrentView.setText(TimeFormatter.formatMillis(onDeckSeekPosition));
					}
				}
			} else if ("com.talsaza.pirith.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.talsaza.pirith.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					// setTrackTitle also keeps the text in statusText, which is saved with the
					// instance state, so the error reappears after recreation.
					activity.setTrackTitle(errorMessage);
				}
			}
		}
	}
        
}
