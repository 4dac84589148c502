/*
 * Reacts to the audio cache service's broadcasts for the list activity it was built with. It
 * redraws the rows when a download's status changes or this podcast's cache file loads. It starts
 * playback when a finished download asked for autoplay, and it shows toasts for deleted files and
 * errors. Each action string is compared in turn and any other action is ignored. Every branch
 * works on the activity's fields, so the activity's playlist and, for autoplay, its service
 * reference are read at the moment the broadcast arrives.
 */
package com.talsaza.pirith;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.Toast;

public class Podcast21898$AudioCacheServiceReceiver extends BroadcastReceiver {

	/**
	 * Activity whose list adapter, playlist and services each branch reads and updates; set once
	 * in the constructor.
	 */
	final Podcast21898 activity;

	public Podcast21898$AudioCacheServiceReceiver(Podcast21898 activity) {
		this.activity = activity;
	}



	@Override
	public void onReceive(Context context, Intent intent) {
		final Podcast21898 activity = this.activity;
		final String action = intent.getAction();
		
		if ("com.talsaza.pirith.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
			// A status change only alters how rows look, so redrawing the existing adapter is
			// enough; before a list adapter is set this is null and nothing happens.
			BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		} else if ("com.talsaza.pirith.AudioCache.broadcast.DOWNLOADED".equals(action) 
				|| "com.talsaza.pirith.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
			// The track URI comes in the FROM_URI extra and is looked up in this activity's
			// playlist, so broadcasts for tracks outside it leave the index at -1 and are ignored.
			final String filename = intent.getStringExtra("com.talsaza.pirith.extra.FROM_URI");
			if (filename != null && filename.length() > 0) {
				int index = -1;
				if (activity.playlist != null) {
					index = activity.playlist.indexOfUri(filename);
				}
				if (index != -1) {
					final boolean autoplay = intent.getBooleanExtra("com.talsaza.pirith.extra.AUTOPLAY", false);
					if (autoplay) {
						// The service is given this playlist and manual control before PLAY is
						// sent, so the TRACK_INDEX in the intent is read against this playlist's
						// order. Without a bound service the PLAY intent is still sent, and
						// bindPlayerService then connects to the service it started.
						if (activity.audioService != null) {
							activity.audioService.setPlaylist(activity.playlist);
							activity.audioService.refresh();
							activity.audioService.setManualControl(true);
						}
						Intent playIntent = new Intent("com.talsaza.pirith.audio.action.PLAY", null, activity, AudioService.class);
						playIntent.putExtra("com.talsaza.pirith.extra.TRACK_INDEX", index);
						// Same player type value that bindPlayerService and the play button send.
						playIntent.putExtra("com.talsaza.pirith.extra.PLAYER_TYPE", 2);
						activity.startService(playIntent);
						activity.bindPlayerService();
					}
				}
			}
		} else if ("com.talsaza.pirith.AudioCache.broadcast.DELETED".equals(action)) {
			final String filename = intent.getStringExtra("com.talsaza.pirith.extra.FROM_URI");
			if (filename != null && filename.length() > 0) {
				int index = -1;
				if (activity.playlist != null) {
					index = activity.playlist.indexOfUri(filename);
				}
				if (index != -1) {
					Toast.makeText(activity, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
				}
			}
		} else if ("com.talsaza.pirith.AudioCache.broadcast.LOADED".equals(action)) {
			final String filename = intent.getStringExtra("com.talsaza.pirith.extra.FILENAME");
			// Only this podcast's own cache file starts the scan for missing cached files and a
			// redraw; loads of other cache files are ignored.
			if (filename != null && filename.equals("Podcast21898_cache.dat")) {
				activity.runInfoTask();
				
				BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		} else if ("com.talsaza.pirith.AudioCache.broadcast.CANCELLED".equals(action)) {
			// nothing to do when a download is cancelled
		} else if ("com.talsaza.pirith.AudioCache.broadcast.ERROR".equals(action)) {
			final String errormsg = intent.getStringExtra("com.talsaza.pirith.extra.ERROR_MESSAGE");
			// An absent or empty message shows no toast.
			if (errormsg != null && errormsg.length() > 0) {
				Toast.makeText(activity, errormsg, Toast.LENGTH_LONG).show();
			}
		}
	}
	
}
