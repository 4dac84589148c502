/*
 * Updates the list activity from audio service broadcasts, but only while the service is playing
 * the same playlist the activity shows. A state change redraws the rows, and a position change
 * moves the seek bar and the current-time text. An error replaces the status text, and the other
 * registered actions change nothing.
 */
package com.talsaza.pirith;

public class Podcast21884$AudioServiceReceiver extends android.content.BroadcastReceiver
{
    /**
     * The activity whose seek bar, time view, status text and adapter are updated.
     */
    final com.talsaza.pirith.Podcast21884 activity;

    public Podcast21884$AudioServiceReceiver(com.talsaza.pirith.Podcast21884 activity)
    {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(android.content.Context context, android.content.Intent intent)
    {
        String action = intent.getAction();
        // Every broadcast is ignored unless the service's playlist matches the activity's
        // playlist, so playback of another playlist never moves this screen's controls.
        if (activity.isPlayingPlaylist())
        {
            if ("com.talsaza.pirith.broadcast.STATE_CHANGED".equals(action))
            {
                intent.getStringExtra("com.talsaza.pirith.extra.STATE");
                intent.getIntExtra("com.talsaza.pirith.extra.PLAYER_TYPE", 0);
                android.widget.BaseAdapter adapter = (android.widget.BaseAdapter)activity.getListAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                if ("com.talsaza.pirith.broadcast.POSITION_CHANGED".equals(action))
                {
                    // While the activity's seek bar is null, position broadcasts change nothing,
                    // including the time text. onStop sets it to null.
                    if (activity.seekBar != null)
                    {
                        // The same value drives the bar's progress and, through formatMillis, the
                        // time text.
                        int seekPosition = intent.getIntExtra("com.talsaza.pirith.extra.SEEK_POSITION", 0);
                        activity.seekBar.setProgress(seekPosition);
                        if (activity.currentTimeView == null)
                        {
                            // The time view is looked up on first need and kept on the activity
                            // for later broadcasts.
                            activity.currentTimeView = (android.widget.TextView)activity.findViewById(R.id.time_current);
                        }
                        if (activity.currentTimeView != null)
                        {
                            activity.currentTimeView.setText(com.talsaza.pirith.TimeFormatter.formatMillis(seekPosition));
                        }
                    }
                }
                else
                {
                    if ("com.talsaza.pirith.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                    {
                    }
                    else
                    {
                        if ("com.talsaza.pirith.broadcast.TRACK_CHANGED".equals(action))
                        {
                        }
                        else
                        {
                            if ("com.talsaza.pirith.broadcast.ERROR".equals(action))
                            {
                                String errorMessage = intent.getStringExtra("com.talsaza.pirith.extra.ERROR_MESSAGE");
                                // A null message leaves the status text as it was. An empty
                                // message clears it.
                                if (errorMessage != null)
                                {
                                    activity.setStatusText(errorMessage);
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
