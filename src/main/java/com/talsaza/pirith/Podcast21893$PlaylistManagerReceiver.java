package com.talsaza.pirith;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Listens for broadcasts from the playlist manager service. */
public class Podcast21893$PlaylistManagerReceiver extends BroadcastReceiver
{
	final Podcast21893 activity;

	public Podcast21893$PlaylistManagerReceiver(Podcast21893 activity)
	{
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();

		if ("com.talsaza.pirith.Podcast21893.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
		{
			// True if the audio service has no playlist or is playing ours.
			boolean playlistIsAttached = (activity.audioService != null) && (
				(activity.audioService.getPlaylist() == null) ||
				activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));

			// Swap the loaded playlist in for the existing one,
			// copying the current options to it.
			RepeatMode repeatMode = RepeatMode.valueOf(context.getSharedPreferences("com.talsaza.pirith.SoundBoardActivity", Context.MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name()));
			ShuffleMode shuffleMode = activity.getShuffleMode();

			Playlist currentPlaylist = Podcast21893_PlaylistManager.getCurrentPlaylist();
			if (currentPlaylist != null)
			{
				activity.playlist = currentPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setShuffleMode(shuffleMode);

				activity.attachPlaylist(activity.playlist);

				activity.updateListAdapter(activity.getListView());

				// Save the playlist back to disk.
				activity.savePlaylist();

				if (playlistIsAttached)
				{
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refresh();
				}

				activity.invalidateOptionsMenu(); // update options menu
			}
		}
		else if ("com.talsaza.pirith.Podcast21893.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
		{
			// The playlist file could not be loaded, so have the PlaylistManager
			// expand it from the resources.
			activity.expandPlaylist();
		}
		else if ("com.talsaza.pirith.Podcast21893.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
		{
			// True if the audio service has no playlist or is playing ours.
			boolean playlistIsAttached = (activity.audioService != null) && (
				(activity.audioService.getPlaylist() == null) ||
				activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));

			// Swap the expanded playlist in for the existing one,
			// copying the current options to it.
			RepeatMode repeatMode = RepeatMode.valueOf(context.getSharedPreferences("com.talsaza.pirith.SoundBoardActivity", Context.MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name()));
			ShuffleMode shuffleMode = activity.getShuffleMode();

			Playlist currentPlaylist = Podcast21893_PlaylistManager.getCurrentPlaylist();
			if (currentPlaylist != null)
			{
				activity.playlist = currentPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setShuffleMode(shuffleMode);

				activity.attachPlaylist(activity.playlist);

				activity.updateListAdapter(activity.getListView());

				if (playlistIsAttached)
				{
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refresh();
				}

				activity.invalidateOptionsMenu(); // update options menu
			}

			// Regardless of whether we got a new playlist, hide the indeterminate spinner
			// in the action bar.
			activity.hideRefreshProgress();
		}
		else if ("com.talsaza.pirith.Podcast21893.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
		{
		}
		else if ("com.talsaza.pirith.Podcast21893.PlaylistManager.broadcast.ERROR".equals(action))
		{
			String statusCode = intent.getStringExtra("com.talsaza.pirith.PlaylistManager.extra.STATUS");
			if (statusCode != null)
			{
				PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
				switch (status)
				{
					case ERROR_EXPANDING:
						activity.hideRefreshProgress();
						break;
					default:
						break;
				}
			}
		}
	}
}
