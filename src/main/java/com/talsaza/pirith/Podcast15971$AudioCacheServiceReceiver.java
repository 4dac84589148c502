/*
 * Turns the audio cache service's broadcasts into updates on the list activity it was built with.
 * Status changes redraw the rows. A finished or already-cached download of a track in the current
 * playlist hands the playlist to the audio service and starts that track when the broadcast asks
 * for autoplay. Deleting a playlist track shows a notice, loading this list's cache file starts
 * the on-disk check and redraws, and error text is toasted. The activity registers it in onStart
 * and unregisters it in onStop, so it reacts only while the activity is started.
 */
package com.talsaza.pirith;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.Toast;

import com.talsaza.pirith.Podcast15971.MetadataLoadTask;

public class Podcast15971$AudioCacheServiceReceiver extends BroadcastReceiver {
		
	/**
	 * Activity whose adapter, playlist and service fields the branches below read and write; fixed
	 * at construction.
	 */
	final Podcast15971 activity;
		
	public Podcast15971$AudioCacheServiceReceiver(Podcast15971 activity) {
		this.activity = activity;
	}
		
	@Override
	public void onReceive(Context context, Intent intent) {
		Podcast15971 activity = this.activity;
		String action = intent.getAction();
		if ("com.talsaza.pirith.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
			ListAdapter listAdapter = activity.getListAdapter();
			BaseAdapter adapter = (BaseAdapter)listAdapter;
			// The adapter is null until refreshList first installs one, so an early broadcast
			// redraws nothing.
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		} else if ("com.talsaza.pirith.AudioCache.broadcast.DOWNLOADED".equals(action)
				|| "com.talsaza.pirith.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
			String fromUri = intent.getStringExtra("com.talsaza.pirith.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0) {
				int index = -1;
				if (activity.playlist != null) {
					// Only URIs present in the activity's playlist count; with no playlist or an
					// unknown URI the index stays -1 and nothing plays.
					index = activity.playlist.indexOfUri(fromUri);
				}
				if (index != -1) {
					// A missing extra counts as false, so playback starts only when the broadcast
					// asks for it.
					boolean autoPlay = intent.getBooleanExtra("com.talsaza.pirith.extra.AUTOPLAY", false);
					if (autoPlay) {
						if (activity.audioService != null) {
							// The service gets this playlist before the PLAY request so that
							// TRACK_INDEX is looked up in it, as playTrackAt does; with no bound
							// service the request still goes out.
							activity.audioService.setPlaylist(activity.playlist);
							activity.audioService.refresh();
							activity.audioService.setManualControl(true);
						}
						intent = new Intent("com.talsaza.pirith.audio.action.PLAY", null, activity, AudioService.class);
						intent.putExtra("com.talsaza.pirith.extra.TRACK_INDEX", index);
						intent.putExtra("com.talsaza.pirith.extra.PLAYER_TYPE", 2);
						activity.startService(intent);
						// Binds the audio service if it is neither bound nor binding, so the
						// activity gets its reference after playback began.
						activity.startAudioService();
					}
				}
			}
		} else if ("com.talsaza.pirith.AudioCache.broadcast.DELETED".equals(action)) {
			String fromUri = intent.getStringExtra("com.talsaza.pirith.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0) {
				if (activity.playlist != null && activity.playlist.indexOfUri(fromUri) != -1) {
					Toast.makeText(activity, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
				}
			}
		} else if ("com.talsaza.pirith.AudioCache.broadcast.LOADED".equals(action)) {
			String fileName = intent.getStringExtra("com.talsaza.pirith.extra.FILENAME");
			// Other cache files share the LOADED broadcast; only the file requested by
			// AudioCacheConnection starts a check. A new task replaces the field, which onStop
			// cancels.
			if (fileName != null && fileName.equals("Podcast15971_cache.dat")) {
		    	activity.metadataTask = new MetadataLoadTask(activity);
		    	if (activity.metadataTask != null) {
		    		activity.metadataTask.execute();
		    	}
				ListAdapter listAdapter = activity.getListAdapter();
				BaseAdapter adapter = (BaseAdapter)listAdapter;
				if (adapter != null) {
						adapter.notifyDataSetChanged();
				}
			}
		} else if ("com.talsaza.pirith.AudioCache.broadcast.CANCELLED".equals(action)) {
		} else if ("com.talsaza.pirith.AudioCache.broadcast.ERROR".equals(action)) {
			String errorMessage = intent.getStringExtra("com.talsaza.pirith.extra.ERROR_MESSAGE");
			// Null or empty error text is dropped.
			if (errorMessage != null && errorMessage.length() > 0) {
				Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG).show();
			}
		}
	}
		
}
