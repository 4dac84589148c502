/*
 * Reacts to the playlist manager service for the podcast list. A loaded or expanded playlist is
 * taken from the manager's static current playlist and given the stored repeat mode and the
 * activity's shuffle mode. It is then handed to the audio service and bound to the list. A failed
 * load triggers an expansion instead. A finished expansion and an expansion error both end the
 * refresh spinner.
 */
package com.talsaza.pirith;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

public class Podcast21882$PlaylistManagerReceiver extends BroadcastReceiver
{
	final Podcast21882 activity;
	
	public Podcast21882$PlaylistManagerReceiver(Podcast21882 activity) {
		this.activity = activity;
	}
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		if ("com.talsaza.pirith.Podcast21882.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
		{
			boolean isCurrentPlaylist = false;
			// The new list counts as current when the service holds no playlist, or holds the same
			// list as the activity. This must be decided before the activity's playlist field is
			// overwritten below.
			if (this.activity.audioService != null && (this.activity.audioService.getPlaylist() == null || this.activity.audioService.getPlaylist().isSamePlaylist(this.activity.playlist)))
			{
				isCurrentPlaylist = true;
			}
			// Each new playlist gets the stored repeat mode and the current shuffle mode.
			RepeatMode repeat = RepeatMode.valueOf(context.getSharedPreferences("com.talsaza.pirith.SoundBoardActivity", Context.MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name()));
			// Read before the playlist is replaced, so the new list inherits the old list's
			// shuffle mode, else the service's, else SEQUENTIAL.
			ShuffleMode shuffle = this.activity.currentShuffleMode();
			Playlist newPlaylist = Podcast21882_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null)
			{
				this.activity.playlist = newPlaylist;
				this.activity.playlist.setRepeatMode(repeat);
				this.activity.playlist.setShuffleMode(shuffle);
				this.activity.syncServicePlaylist(this.activity.playlist);
				
				ListView list = this.activity.getListView();
				this.activity.bindListAdapter(list);
				// Only the load path saves again here. The EXPAND request built by expandPlaylist
				// already asks the manager to save after expanding.
				this.activity.savePlaylist();
				
				if (isCurrentPlaylist)
				{
					// audioService is non-null here because isCurrentPlaylist required it.
					this.activity.audioService.setPlaylist(this.activity.playlist);
					this.activity.audioService.refresh();
				}
				
				// Rebuilds the options menu so that the go-to-current-track item is shown or
				// hidden for the new list.
				this.activity.invalidateOptionsMenu();
			}
		}
		else if ("com.talsaza.pirith.Podcast21882.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
		{
			// No saved list could be loaded, so the manager is asked to build one by expansion.
			this.activity.expandPlaylist();
		}
		else if ("com.talsaza.pirith.Podcast21882.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
		{
			boolean isCurrentPlaylist = false;
			if (this.activity.audioService != null && (this.activity.audioService.getPlaylist() == null || this.activity.audioService.getPlaylist().isSamePlaylist(this.activity.playlist)))
			{
				isCurrentPlaylist = true;
			}
			
			RepeatMode repeat = RepeatMode.valueOf(context.getSharedPreferences("com.talsaza.pirith.SoundBoardActivity", Context.MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name()));
			ShuffleMode shuffle = this.activity.currentShuffleMode();
			Playlist newPlaylist = Podcast21882_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null)
			{
				this.activity.playlist = newPlaylist;
				this.activity.playlist.setRepeatMode(repeat);
				this.activity.playlist.setShuffleMode(shuffle);
				this.activity.syncServicePlaylist(this.activity.playlist);
				
				ListView list = this.activity.getListView();
				this.activity.bindListAdapter(list);
				
				if (isCurrentPlaylist)
				{
					this.activity.audioService.setPlaylist(this.activity.playlist);
					this.activity.audioService.refresh();
				}
		
				this.activity.invalidateOptionsMenu();
			}

			// Runs even when the manager has no playlist, so the spinner does not outlive a
			// finished expansion.
			this.activity.hideRefreshProgress();
		}
		else if ("com.talsaza.pirith.Podcast21882.PlaylistManager.broadcast.ERROR".equals(action))
		{
			String status = intent.getStringExtra("com.talsaza.pirith.PlaylistManager.extra.STATUS");
			if (status != null)
			{
				// valueOf throws on an unknown status name. Only expansion errors stop the
				// spinner, because only expansion starts it.
				PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
				if (playlistStatus == PlaylistStatus.ERROR_EXPANDING)
				{
					this.activity.hideRefreshProgress();
				}
			}
		}
	}
}
