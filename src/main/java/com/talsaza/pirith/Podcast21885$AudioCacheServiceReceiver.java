/*
 * Reacts to the audio cache service's broadcasts for the list activity it was built with, reading
 * and changing that activity's fields directly. A status change redraws the rows. A finished or
 * already cached download can start playback of that track. A deletion or an error shows a toast.
 * Loading the activity's cache file starts a background check of the cached files.
 */
package com.talsaza.pirith;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.Toast;

import com.talsaza.pirith.Podcast21885.CacheLoadTask;

/**
 * Handles broadcasts from the {@code AudioCacheService}.
 */
public class Podcast21885$AudioCacheServiceReceiver extends BroadcastReceiver {
	
	private final Podcast21885 activity;
	
	public Podcast21885$AudioCacheServiceReceiver(final Podcast21885 parentActivity) {
		activity = parentActivity;
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		final String action = intent.getAction();
		// Any change in a file's cache status only needs the rows redrawn. The adapter is null
		// until updateListAdapter first sets it.
		if ("com.talsaza.pirith.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
			final BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		} else if ("com.talsaza.pirith.AudioCache.broadcast.DOWNLOADED".equals(action) ||
				"com.talsaza.pirith.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
			final String fromUri = intent.getStringExtra("com.talsaza.pirith.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0) {
				// The index stays -1 when there is no playlist yet or the URI is not in this
				// playlist, and then the broadcast is ignored.
				int index = -1;
				if (activity.playlist != null) {
					index = activity.playlist.indexOfUri(fromUri);
				}
				if (index != -1) {
					// Autoplay is false unless the download request asked for it, as the
					// download-and-play menu entry does when it sends an intent.
					final boolean autoplay = intent.getBooleanExtra("com.talsaza.pirith.extra.AUTOPLAY", false);
					if (autoplay) {
						// The bound service gets this playlist first, so the track index in the
						// PLAY intent refers to it.
						if (activity.audioService != null) {
				    		activity.audioService.setPlaylist(activity.playlist);
				    		activity.audioService.refresh();
				    		activity.audioService.setManualControl(true);
						}
						final Intent serviceIntent = new Intent("com.talsaza.pirith.audio.action.PLAY", null, activity, AudioService.class);
						serviceIntent.putExtra("com.talsaza.pirith.extra.TRACK_INDEX", index);
						serviceIntent.putExtra("com.talsaza.pirith.extra.PLAYER_TYPE", 2);
						activity.startService(serviceIntent);
						// Binding afterwards gives the activity access to the service that the
						// PLAY intent started. The call does nothing when the service is already
						// bound or being bound.
						activity.startAndBindAudioService();
					}
				}
			}
		} else if ("com.talsaza.pirith.AudioCache.broadcast.DELETED".equals(action)) {
			final String fromUri = intent.getStringExtra("com.talsaza.pirith.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0) {
				int index = -1;
				if (activity.playlist != null) {
					index = activity.playlist.indexOfUri(fromUri);
				}
				if (index != -1) {
					Toast.makeText(activity, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
				}
			}
		} else if ("com.talsaza.pirith.AudioCache.broadcast.LOADED".equals(action)) {
			final String filename = intent.getStringExtra("com.talsaza.pirith.extra.FILENAME");
			// Only the cache file that AudioCacheConnection requests is acted on, so broadcasts
			// for other cache files are ignored. CacheLoadTask marks entries whose files are gone
			// as unavailable.
			if (filename != null && filename.equals("Podcast21885_cache.dat")) {
				activity.trackInfoTask = new CacheLoadTask(activity);
				if (activity.trackInfoTask != null) {
					activity.trackInfoTask.execute(new Void[0]);
				}
				final BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		} else if (!"com.talsaza.pirith.AudioCache.broadcast.CANCELLED".equals(action)
				&& "com.talsaza.pirith.AudioCache.broadcast.ERROR".equals(action)) {
			// An error without a message shows nothing.
			String errorMessage = intent.getStringExtra("com.talsaza.pirith.extra.ERROR_MESSAGE");
			if (errorMessage != null && errorMessage.length() > 0) {
				Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG).show();
			}
		}
	}

}
