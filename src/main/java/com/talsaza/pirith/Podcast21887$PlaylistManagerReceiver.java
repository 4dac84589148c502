/*
 * Applies the playlist manager's results to the activity. LOADED and EXPANDED both take the list
 * the manager holds and give it the stored repeat mode and the current shuffle mode. Each then
 * passes it to the audio service, rebuilds the adapter and refreshes the menu. LOADED also saves
 * the list back, while EXPANDED also hides the refresh spinner. NOT_LOADED starts an expansion
 * instead, and an ERROR with status ERROR_EXPANDING only hides the spinner.
 */
package com.talsaza.pirith;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** This receiver is used to detect notifications from the PlaylistManager to this activity. */
public class Podcast21887$PlaylistManagerReceiver extends BroadcastReceiver
{
    final Podcast21887 podcast;
    
    public Podcast21887$PlaylistManagerReceiver(Podcast21887 podcast)
    {
        this.podcast = podcast;
    }
    
    @Override
    public void onReceive(final Context context, final Intent intent)
    {
		final String action = intent.getAction();
        if ("com.talsaza.pirith.Podcast21887.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        	// Computed before playlist is replaced: true when the service is bound and holds
        	// either no list or one that isSamePlaylist matches to the old playlist.
        	boolean mightResumePlaying = ((podcast.audioService != null && (podcast.audioService.getPlaylist() == null || podcast.audioService.getPlaylist().isSamePlaylist(podcast.playlist))));
        	// Falls back to OFF when nothing is stored; Enum.valueOf throws on a stored name that
        	// is not a RepeatMode constant.
        	RepeatMode repeatMode = RepeatMode.valueOf(context.getSharedPreferences("com.talsaza.pirith.SoundBoardActivity", Context.MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name()));
        	ShuffleMode shuffleMode  = podcast.currentShuffleMode();
        	// A null result leaves the current playlist, adapter and menu untouched.
        	Playlist newList = Podcast21887_PlaylistManager.getPlaylist();
        	if (newList != null) {
        		podcast.playlist = newList;
        		// Loaded and expanded lists keep the stored repeat mode and the current shuffle
        		// mode.
        		podcast.playlist.setRepeatMode(repeatMode);
        		podcast.playlist.setShuffleMode(shuffleMode);
            	
    			// The list may have been reloaded, so the audio service has to know.
    			podcast.syncServicePlaylist(podcast.playlist);
				podcast.updateListAdapter(podcast.getListView());
            	// The loaded list is written back through the manager with the modes just applied.
            	podcast.savePlaylist();
    			if (mightResumePlaying) {
    				podcast.audioService.setPlaylist(podcast.playlist);
    				podcast.audioService.refresh();
    			}
				podcast.invalidateOptionsMenu();
        	}
        } else if ("com.talsaza.pirith.Podcast21887.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        	// The list is then rebuilt through the manager's expand action, which also shows the
        	// refresh spinner.
        	podcast.expandPlaylist();
        } else if ("com.talsaza.pirith.Podcast21887.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        	// Same test as for LOADED, also taken before playlist is replaced.
        	boolean mightResumePlaying = ((podcast.audioService != null && (podcast.audioService.getPlaylist() == null || podcast.audioService.getPlaylist().isSamePlaylist(podcast.playlist))));
        	RepeatMode repeatMode = RepeatMode.valueOf(context.getSharedPreferences("com.talsaza.pirith.SoundBoardActivity", Context.MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name()));
        	ShuffleMode shuffleMode  = podcast.currentShuffleMode();
        	Playlist newList = Podcast21887_PlaylistManager.getPlaylist();
        	if (newList != null) {
        		podcast.playlist = newList;
        		podcast.playlist.setRepeatMode(repeatMode);
        		podcast.playlist.setShuffleMode(shuffleMode);
            	
    			// The list was just expanded, so the audio service has to know.
    			podcast.syncServicePlaylist(podcast.playlist);
				podcast.updateListAdapter(podcast.getListView());
            	// Hand the new playlist to the service if it was playing this playlist.
    			if (mightResumePlaying) {
    				podcast.audioService.setPlaylist(podcast.playlist);
    				podcast.audioService.refresh();
    			}
				podcast.invalidateOptionsMenu();
        	}
			// Hidden even when the manager returned no list, so the spinner does not stay up after
			// an expansion ends.
			podcast.hideRefreshProgress();
        } else if ("com.talsaza.pirith.Podcast21887.PlaylistManager.broadcast.ERROR".equals(action)) {
        	String statusString = intent.getStringExtra("com.talsaza.pirith.PlaylistManager.extra.STATUS");
        	if (statusString != null) {
        		// valueOf throws if the status extra is not a PlaylistStatus name.
        		PlaylistStatus status = PlaylistStatus.valueOf(statusString);
        		switch (status) {
        		// Only an expansion failure needs handling: it ends the spinner started by
        		// expandPlaylist, and every other status is ignored.
        		case ERROR_EXPANDING:
        			podcast.hideRefreshProgress();
        			break;
        		default:
        			break;
        		}
        	}
        }
    }
}
