/*
 * Applies the playlist manager service's results to the list activity. A loaded or expanded
 * playlist is taken from the manager's static current playlist, given the repeat mode saved in
 * preferences and the activity's current shuffle mode, synced with the audio service, shown, and
 * handed to the service when the service was on the old list or had none. A load that found
 * nothing starts an expansion, and an expansion's end or failure hides the refresh spinner.
 */
package com.talsaza.pirith;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast15971$PlaylistManagerReceiver extends BroadcastReceiver {
	
	final Podcast15971 activity;
	
	public Podcast15971$PlaylistManagerReceiver(Podcast15971 activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.talsaza.pirith.Podcast15971.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// Worked out before the playlist field is replaced, so it compares against the old
			// list; it is also true when the bound service has no playlist yet.
			boolean audioServicePlayingThisPlaylist = (activity.audioService != null)
				&& ((activity.audioService.getPlaylist() == null)
				|| (activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)));
			// setRepeatMode stores the mode by enum name in this preferences file; OFF is the
			// default, and a stored name that isn't a RepeatMode constant makes valueOf throw.
			final RepeatMode repeatMode = RepeatMode.valueOf(context.getSharedPreferences("com.talsaza.pirith.SoundBoardActivity", Context.MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name()));
			// getShuffleMode asks the old playlist first, so the user's shuffle choice carries
			// over to the new list.
			final ShuffleMode shuffleMode = activity.getShuffleMode();
			final Playlist newPlaylist = Podcast15971_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null) {
				activity.playlist = newPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setShuffleMode(shuffleMode);
				activity.syncWithAudioService(activity.playlist);
				activity.refreshList(activity.getListView());
				// A loaded list is written back through the manager, which also sets it as the
				// manager's current playlist again.
				activity.savePlaylist();
				if (audioServicePlayingThisPlaylist) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refresh();
				}
				// Rebuilds the options menu so the go-to-current-track and refresh items reflect
				// the new list.
				activity.invalidateOptionsMenu();
			}
		} else if ("com.talsaza.pirith.Podcast15971.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			// Nothing usable was loaded, so the list is rebuilt from the track resources; that
			// request reports back as PLAYLIST_EXPANDED or ERROR.
			activity.expandPlaylist();
		} else if ("com.talsaza.pirith.Podcast15971.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			boolean audioServicePlayingThisPlaylist = (activity.audioService != null)
				&& ((activity.audioService.getPlaylist() == null)
				|| (activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)));
			final RepeatMode repeatMode = RepeatMode.valueOf(context.getSharedPreferences("com.talsaza.pirith.SoundBoardActivity", Context.MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name()));
			final ShuffleMode shuffleMode = activity.getShuffleMode();
			final Playlist newPlaylist = Podcast15971_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null) {
				activity.playlist = newPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setShuffleMode(shuffleMode);
				activity.syncWithAudioService(activity.playlist);
				// No savePlaylist here: expandPlaylist already asked the manager to save after
				// expanding.
				activity.refreshList(activity.getListView());
				if (audioServicePlayingThisPlaylist) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refresh();
				}
				activity.invalidateOptionsMenu();
			}
			// Runs whether or not a playlist came back, ending the spinner started by
			// expandPlaylist.
			activity.hideRefreshProgress();
		} else if ("com.talsaza.pirith.Podcast15971.PlaylistManager.broadcast.ERROR".equals(action)) {
			String statusString = intent.getStringExtra("com.talsaza.pirith.PlaylistManager.extra.STATUS");
			if (statusString != null) {
				PlaylistStatus status = PlaylistStatus.valueOf(statusString);
				switch (status) {
					// Only a failed expansion ends the spinner; other failures leave the screen as
					// it is.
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
