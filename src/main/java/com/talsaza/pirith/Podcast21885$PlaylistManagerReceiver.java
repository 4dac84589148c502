package com.talsaza.pirith;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

/**
 * Broadcast receiver for a message that is sent out when the PlaylistManager
 * is done loading, saving, etc. the current playlist.
 */
public class Podcast21885$PlaylistManagerReceiver extends BroadcastReceiver {
	
	/**
	 * Receiver for PlaylistManager broadcasts. It is registered in onStart and unregistered in
	 * onStop.
	 */
	private final Podcast21885 activity;
	
	public Podcast21885$PlaylistManagerReceiver(final Podcast21885 parentActivity) {
		activity = parentActivity;
	}

	@Override
	public void onReceive(final Context context, final Intent broadcastIntent) {
		boolean isAudioPlaylist = true;
    	final String action = broadcastIntent.getAction();
    	if ("com.talsaza.pirith.Podcast21885.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
    		// False when the service is unbound or holds a different playlist. A service with no
    		// playlist counts as playing this one.
    		if (activity.audioService == null || activity.audioService.getPlaylist() != null
    				&& !activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)) {
    			isAudioPlaylist = false;
    		}
    		RepeatMode repeatMode = RepeatMode.valueOf(context.getSharedPreferences("com.talsaza.pirith.SoundBoardActivity", Context.MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name()));
    		ShuffleMode shuffleMode = activity.getShuffleMode();
        	Playlist currentPlaylist = Podcast21885_PlaylistManager.getCurrentPlaylist();
        	if (currentPlaylist != null) {
        		// The manager's static current playlist replaces the activity's playlist.
        		activity.playlist = currentPlaylist;
        		// Fix the repeat and shuffle modes in case the saved playlist is different.
    			activity.playlist.setRepeatMode(repeatMode);
    			activity.playlist.setShuffleMode(shuffleMode);
    			activity.syncServicePlaylist(activity.playlist);
    			// Show the new playlist.
    			activity.updateListAdapter(activity.getListView());
    			// The loaded playlist is saved back right away.
    			activity.savePlaylist();
    			// If the audio service was playing this playlist, give it the new one.
    			if (isAudioPlaylist) {
    				activity.audioService.setPlaylist(activity.playlist);
    				activity.audioService.refresh();
    			}
		    	// Show the "Go to current track" in case of saved music.
				activity.invalidateOptionsMenu();
        	}
    	} else if ("com.talsaza.pirith.Podcast21885.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
    		// The saved playlist could not be loaded, so expand it instead.
    		activity.expandPlaylist();
    	} else if ("com.talsaza.pirith.Podcast21885.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
    		// The playlist has been expanded, so update the local list.
    		if (activity.audioService == null || activity.audioService.getPlaylist() != null
    				&& !activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)) {
    			// The same rule as for PLAYLIST_LOADED.
    			isAudioPlaylist = false;
    		}
    		RepeatMode repeatMode = RepeatMode.valueOf(context.getSharedPreferences("com.talsaza.pirith.SoundBoardActivity", Context.MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name()));
    		ShuffleMode shuffleMode = activity.getShuffleMode();
        	Playlist currentPlaylist = Podcast21885_PlaylistManager.getCurrentPlaylist();
        	if (currentPlaylist != null) {
        		activity.playlist = currentPlaylist;
        		// Fix the repeat and shuffle modes in case the saved playlist is different.
        		activity.playlist.setRepeatMode(repeatMode);
        		activity.playlist.setShuffleMode(shuffleMode);
        		activity.syncServicePlaylist(activity.playlist);
    			// Show the new playlist.
				final ListView listView = activity.getListView();
				activity.updateListAdapter(listView);
				// If the audio service was playing this playlist, give it the new one.
				if (isAudioPlaylist) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refresh();
				}
		    	// Show the "Go to current track" in case of saved music.
				activity.invalidateOptionsMenu();
        	}
	    	// Hidden even when no playlist came back.
	    	activity.hideRefreshProgress();
    	} else if (!"com.talsaza.pirith.Podcast21885.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
    			&& "com.talsaza.pirith.Podcast21885.PlaylistManager.broadcast.ERROR".equals(action)) {
    		String temp = broadcastIntent.getStringExtra("com.talsaza.pirith.PlaylistManager.extra.STATUS");
    		if (temp != null) {
        		// Enum.valueOf throws for a name that is not a PlaylistStatus constant.
        		PlaylistStatus state = PlaylistStatus.valueOf(temp);
        		switch (state) {
    			case ERROR_EXPANDING:
    				// Hide the refresh progress indicator if it's running.
        			activity.hideRefreshProgress();
        			break;
        		default:
        			break;
        		}
    		}
    	}
	}

}
