/*
 * Reacts to the audio cache service's broadcasts on behalf of the activity it was built with.
 * Status changes and a loaded cache index redraw the list. A finished or already-cached download
 * of one of this playlist's tracks can start playback through the audio service. Deletions and
 * errors appear as toasts. The activity registers this receiver in onStart and unregisters it in
 * onStop, and the playlist, adapter and service fields it reads can each be null.
 */
package com.talsaza.pirith;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.Toast;

/** Listens for notifications from the AudioCacheService and updates the list;
 * starts playing a downloaded track if autoplay was requested.
 */
public class Podcast21893$AudioCacheServiceReceiver extends BroadcastReceiver
{
	/**
	 * Set once by the constructor; every branch reads or updates this activity's fields directly.
	 */
	final Podcast21893 activity;

	public Podcast21893$AudioCacheServiceReceiver(Podcast21893 activity)
	{
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		// The constant is compared first, so a null action falls through every branch without
		// throwing.
		if ("com.talsaza.pirith.AudioCache.broadcast.STATUS_CHANGE".equals(action))
		{
			// The adapter is null until updateListAdapter first sets one, which is why it is
			// checked.
			BaseAdapter baseAdapter = (BaseAdapter)activity.getListAdapter();
			if (baseAdapter != null)
				baseAdapter.notifyDataSetChanged();
		}
		else if ("com.talsaza.pirith.AudioCache.broadcast.DOWNLOADED".equals(action) ||
			"com.talsaza.pirith.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
		{
			String uri = intent.getStringExtra("com.talsaza.pirith.extra.FROM_URI");
			if ((uri != null) && (uri.length() > 0))
			{
				// index stays -1 when there is no playlist yet or the URI is not one of its
				// tracks. That blocks autoplay, so downloads of other lists never start playing
				// here.
				int index = -1;
				if (activity.playlist != null)
					index = activity.playlist.indexOfUri(uri);

				// AUTOPLAY defaults to false, so only requests that set it, such as the
				// download-and-play context item, start playback.
				if ((index != -1) && intent.getBooleanExtra("com.talsaza.pirith.extra.AUTOPLAY", false))
				{
					if (activity.audioService != null)
					{
						// Set the playlist, just to make sure it's up-to-date.
						activity.audioService.setPlaylist(activity.playlist);
						activity.audioService.refresh();
						activity.audioService.setManualControl(true);
					}
					// If the service is not bound yet, this intent still starts it, and
					// bindAudioService connects afterwards. The connection callback then attaches
					// the playlist.
					Intent play = new Intent("com.talsaza.pirith.audio.action.PLAY", null, activity, AudioService.class);
					play.putExtra("com.talsaza.pirith.extra.TRACK_INDEX", index);
					play.putExtra("com.talsaza.pirith.extra.PLAYER_TYPE", 2);
					activity.startService(play);
					activity.bindAudioService();
				}
			}
		}
		else if ("com.talsaza.pirith.AudioCache.broadcast.DELETED".equals(action))
		{
			String uri = intent.getStringExtra("com.talsaza.pirith.extra.FROM_URI");
			// The toast appears only for URIs that belong to this playlist.
			if ((uri != null) && (uri.length() > 0) &&
				(activity.playlist != null) && (activity.playlist.indexOfUri(uri) != -1))
			{
				Toast.makeText(activity, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
			}
		}
		else if ("com.talsaza.pirith.AudioCache.broadcast.LOADED".equals(action))
		{
			String filename = intent.getStringExtra("com.talsaza.pirith.extra.FILENAME");
			// Only the index named CACHE_FILENAME, which AudioCacheConnection requests, starts the
			// metadata check. Other cache files are ignored.
			if ((filename != null) && filename.equals(Podcast21893.CACHE_FILENAME))
			{
				activity.startMetadataTask();

				// Also tell the list view to start using the cache index
				// information now for its context menus.
				BaseAdapter baseAdapter = (BaseAdapter)activity.getListAdapter();
				if (baseAdapter != null)
					baseAdapter.notifyDataSetChanged();
			}
		}
		else if ("com.talsaza.pirith.AudioCache.broadcast.CANCELLED".equals(action))
		{
		}
		else if ("com.talsaza.pirith.AudioCache.broadcast.ERROR".equals(action))
		{
			String error = intent.getStringExtra("com.talsaza.pirith.extra.ERROR_MESSAGE");
			// A missing or empty message shows nothing.
			if ((error != null) && (error.length() > 0))
				Toast.makeText(activity, error, Toast.LENGTH_LONG).show();
		}
	}
}
