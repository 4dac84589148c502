/*
 * Turns the audio service's broadcasts into list redraws, seek-bar and time updates, and status
 * text. It does this only while the service holds the activity's playlist; broadcasts about any
 * other playlist are dropped before the action is looked at.
 */
package com.talsaza.pirith;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

/** Listens for broadcasts from the audio service and updates the list. */
public class Podcast21893$AudioServiceReceiver extends BroadcastReceiver
{
	final Podcast21893 activity;

	public Podcast21893$AudioServiceReceiver(Podcast21893 activity)
	{
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();

		// Only pay attention to broadcasts if the service is playing this activity's playlist.
		if (!activity.isPlayingThisPlaylist())
			return;

		if ("com.talsaza.pirith.broadcast.STATE_CHANGED".equals(action))
		{
			String state = intent.getStringExtra("com.talsaza.pirith.extra.STATE");
			int playerType = intent.getIntExtra("com.talsaza.pirith.extra.PLAYER_TYPE", 0);

			BaseAdapter baseAdapter = (BaseAdapter)activity.getListAdapter();
			if (baseAdapter != null)
				baseAdapter.notifyDataSetChanged();
		}
		else if ("com.talsaza.pirith.broadcast.POSITION_CHANGED".equals(action))
		{
			// seekBar is nulled in onStop, so position broadcasts that arrive after that are
			// ignored.
			if (activity.seekBar != null)
			{
				// The same value becomes the seek-bar progress and, formatted as milliseconds, the
				// elapsed-time text.
				int position = intent.getIntExtra("com.talsaza.pirith.extra.SEEK_POSITION", 0);
				activity.seekBar.setProgress(position);
				activity.setTimeCurrentText(TimeFormatter.formatMillis(position));
			}
		}
		else if ("com.talsaza.pirith.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
		{
		}
		else if ("com.talsaza.pirith.broadcast.TRACK_CHANGED".equals(action))
		{
		}
		else if ("com.talsaza.pirith.broadcast.ERROR".equals(action))
		{
			String error = intent.getStringExtra("com.talsaza.pirith.extra.ERROR_MESSAGE");
			// An ERROR without a message leaves the status text unchanged.
			if (error != null)
				activity.setStatusText(error);
		}
	}
}
