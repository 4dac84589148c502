/*
 * Mirrors the audio service's playback broadcasts in the list activity, which registers it in
 * onStart and unregisters it in onStop. Every broadcast is ignored unless the service is playing
 * this activity's playlist. A state change redraws the rows, a position change moves the seek bar
 * and the elapsed-time text, and an error message replaces the status text; now-playing text and
 * track changes are not acted on.
 */
package com.talsaza.pirith;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Podcast21883$AudioServiceReceiver
	extends BroadcastReceiver
{
	final Podcast21883 activity;

	public Podcast21883$AudioServiceReceiver(final Podcast21883 activity)
	{
		this.activity = activity;
	}

	@Override
	public void onReceive(final Context context, final Intent intent)
	{
		final String action = intent.getAction();
		// isPlayingThisPlaylist is false while either the service or the playlist is null, so
		// broadcasts that arrive before binding are dropped.
		final boolean inPlaylist = activity.isPlayingThisPlaylist();

		if (inPlaylist) {
			final String BROADCAST_STATE_CHANGED =
				"com.talsaza.pirith.broadcast.STATE_CHANGED";
			final String BROADCAST_NOW_PLAYING_TEXT_CHANGED =
				"com.talsaza.pirith.broadcast.NOW_PLAYING_TEXT_CHANGED";
			final String BROADCAST_POSITION_CHANGED =
				"com.talsaza.pirith.broadcast.POSITION_CHANGED";
			final String BROADCAST_TRACK_CHANGED =
				"com.talsaza.pirith.broadcast.TRACK_CHANGED";
			final String BROADCAST_ERROR =
				"com.talsaza.pirith.broadcast.ERROR";

			if (BROADCAST_STATE_CHANGED.equals(action)) {
				final String EXTRA_STATE = "com.talsaza.pirith.extra.STATE";
				final String playerState =
					intent.getStringExtra(EXTRA_STATE);
				final String EXTRA_PLAYER_TYPE =
					"com.talsaza.pirith.extra.PLAYER_TYPE";
				final int playerTypeOrdinal =
					intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
				final BaseAdapter adapter =
					(BaseAdapter) activity.getListAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
				// nothing to do
			} else if (BROADCAST_POSITION_CHANGED.equals(action)) {
				// seekBar is cleared in onStop and skipped while null; the same millisecond value
				// drives the bar and, once formatted, the time text.
				if (activity.seekBar != null) {
					final String EXTRA_SEEK_POSITION =
						"com.talsaza.pirith.extra.SEEK_POSITION";
					final int seekPosition = intent.getIntExtra(
						EXTRA_SEEK_POSITION, 0);

					activity.seekBar.setProgress(seekPosition);
					activity.setCurrentTimeText(TimeFormatter.formatMillis(seekPosition));
				}
			} else if (BROADCAST_TRACK_CHANGED.equals(action)) {
				// nothing to do
			} else if (BROADCAST_ERROR.equals(action)) {
				final String EXTRA_ERROR_MESSAGE =
					"com.talsaza.pirith.extra.ERROR_MESSAGE";
				final String errorMessage = intent.getStringExtra(
					EXTRA_ERROR_MESSAGE);

				if (errorMessage != null) {
					activity.setStatusText(errorMessage);
				}
			}
		}
	}
}
