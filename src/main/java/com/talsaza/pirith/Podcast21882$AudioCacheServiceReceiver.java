/*
 * Turns broadcasts from the audio cache service into updates of the podcast list activity it was
 * built with. Status changes redraw the list rows. A finished or already-cached download of a
 * track in the current playlist can start playback when the broadcast asked for autoplay.
 * Deletions and errors show toasts, and the load of this list's own cache file starts a
 * CacheLoadTask on the activity. It reads and writes the activity's package-visible fields
 * directly, and the activity registers it in onStart and unregisters it in onStop.
 */
package com.talsaza.pirith;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.Toast;

import com.talsaza.pirith.Podcast21882.CacheLoadTask;

public class Podcast21882$AudioCacheServiceReceiver extends BroadcastReceiver
{
	final Podcast21882 activity;
	
	public Podcast21882$AudioCacheServiceReceiver(Podcast21882 activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		if ("com.talsaza.pirith.AudioCache.broadcast.STATUS_CHANGE".equals(action))
		{
			BaseAdapter adapter = (BaseAdapter) this.activity.getListAdapter();
			if (adapter != null)
			{
				adapter.notifyDataSetChanged();
			}
		}
		else if ("com.talsaza.pirith.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.talsaza.pirith.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
		{
			String url = intent.getStringExtra("com.talsaza.pirith.extra.FROM_URI");
			// A missing or empty uri is ignored.
			if (url != null && url.length() > 0)
			{
				int index = -1;
				if (this.activity.playlist != null)
				{
					// The uri is matched against the activity's playlist. A result of -1 drops the
					// broadcast, so downloads of tracks outside this list never start playback
					// here.
					index = this.activity.playlist.indexOfUri(url);
				}
				if (index != -1)
				{
					boolean autoplay = intent.getBooleanExtra("com.talsaza.pirith.extra.AUTOPLAY", false);
					// Play the downloaded item if requested
					if (autoplay)
					{
						// The service is only configured when it is already bound. Otherwise the
						// PLAY intent starts it, and the bind below lets PlayerConnection sync the
						// playlist once it connects.
						if (this.activity.audioService != null)
						{
							this.activity.audioService.setPlaylist(this.activity.playlist);
							this.activity.audioService.refresh();
							this.activity.audioService.setManualControl(true);
						}
						Intent playIntent = new Intent("com.talsaza.pirith.audio.action.PLAY", null, this.activity, AudioService.class);
						playIntent.putExtra("com.talsaza.pirith.extra.TRACK_INDEX", index);
						// Player type 2 is the same value the activity's play button and bind
						// intents send.
						playIntent.putExtra("com.talsaza.pirith.extra.PLAYER_TYPE", 2);
						this.activity.startService(playIntent);

						// bindAudioService does nothing if the service is already bound or a bind
						// is in progress.
						this.activity.bindAudioService();
					}
				}
			}
		}
		else if ("com.talsaza.pirith.AudioCache.broadcast.DELETED".equals(action))
		{
			String url = intent.getStringExtra("com.talsaza.pirith.extra.FROM_URI");
			if (url != null && url.length() > 0)
			{
				if (this.activity.playlist != null)
				{
					int index = this.activity.playlist.indexOfUri(url);
					if (index != -1)
					{
						Toast.makeText(this.activity, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
		else if ("com.talsaza.pirith.AudioCache.broadcast.LOADED".equals(action))
		{
			String fileName = intent.getStringExtra("com.talsaza.pirith.extra.FILENAME");
			// Broadcasts naming any other cache file are ignored.
			if (fileName != null && fileName.equals("Podcast21882_cache.dat"))
			{
				// The task is stored on the activity so that onStop can cancel it while it is
				// still checking files.
				this.activity.trackInfoTask = new CacheLoadTask(this.activity);
				if (this.activity.trackInfoTask != null)
				{
					this.activity.trackInfoTask.execute();
				}
				BaseAdapter adapter = (BaseAdapter) this.activity.getListAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
		else if ("com.talsaza.pirith.AudioCache.broadcast.ERROR".equals(action))
		{
			String msg = intent.getStringExtra("com.talsaza.pirith.extra.ERROR_MESSAGE");
			// An error without a message shows nothing.
			if (msg != null && msg.length() > 0)
			{
				Toast.makeText(this.activity, msg, Toast.LENGTH_LONG).show();
			}
		}
	}
}
