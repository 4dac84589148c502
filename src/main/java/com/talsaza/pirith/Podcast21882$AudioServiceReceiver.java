/*
 * Updates the podcast list from audio service broadcasts, but only while the service plays this
 * activity's playlist, as isPlayingPlaylist reports. State changes redraw the rows. Position
 * changes move the seek bar and the elapsed-time label. Errors become the activity's status text.
 */
package com.talsaza.pirith;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class Podcast21882$AudioServiceReceiver extends BroadcastReceiver
{
	final Podcast21882 activity;
	
	public Podcast21882$AudioServiceReceiver(Podcast21882 activity)
	{
		this.activity = activity;
	}
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		// Broadcasts about any other playlist are dropped, so this list never shows another list's
		// progress or errors.
		if (this.activity.isPlayingPlaylist())
		{
			if ("com.talsaza.pirith.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.talsaza.pirith.extra.STATE");
				int playerType = intent.getIntExtra("com.talsaza.pirith.extra.PLAYER_TYPE", 0);
				
				BaseAdapter adapter = (BaseAdapter) this.activity.getListAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.talsaza.pirith.broadcast.POSITION_CHANGED".equals(action))
			{
				// With no seek bar, the position is ignored entirely, including the time label.
				if (this.activity.seekBar != null)
				{
					int pos = intent.getIntExtra("com.talsaza.pirith.extra.SEEK_POSITION", 0);
					this.activity.seekBar.setProgress(pos);
					String timeText = TimeFormatter.formatMillis(pos);
					// The label is looked up once and cached on the activity.
					if (this.activity.currentTimeView == null)
					{
						this.activity.currentTimeView = (TextView) this.activity.findViewById(R.id.time_current);
					}
					if (this.activity.currentTimeView != null)
					{
						this.activity.currentTimeView.setText(timeText);
					}
				}
			}
			else if ("com.talsaza.pirith.broadcast.ERROR".equals(action))
			{
				String err = intent.getStringExtra("com.talsaza.pirith.extra.ERROR_MESSAGE");
				if (err != null)
				{
					this.activity.setStatusText(err);
				}
			}
		}
	}
}
