/*
 * Takes up the playlist that Podcast21883_PlaylistManager loaded or expanded, reading it from the
 * manager's static current playlist rather than from the broadcast. LOADED and EXPANDED both apply
 * the stored repeat mode and the current shuffle mode, sync the audio service's state, rebind the
 * list and rebuild the options menu. LOADED also saves the playlist, and EXPANDED hides the
 * refresh spinner. NOT_LOADED falls back to expanding from resources, and an ERROR whose status is
 * ERROR_EXPANDING hides the spinner.
 */
package com.talsaza.pirith;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast21883$PlaylistManagerReceiver
	extends BroadcastReceiver
{
	final Podcast21883 activity;

	public Podcast21883$PlaylistManagerReceiver(final Podcast21883 activity)
	{
		this.activity = activity;
	}

	@Override
	public void onReceive(final Context context, final Intent intent)
	{
		final String action = intent.getAction();
		final String BROADCAST_PLAYLIST_LOADED =
			"com.talsaza.pirith.Podcast21883.PlaylistManager.broadcast.PLAYLIST_LOADED";
		final String BROADCAST_PLAYLIST_NOT_LOADED =
			"com.talsaza.pirith.Podcast21883.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
		final String BROADCAST_PLAYLIST_SAVED =
			"com.talsaza.pirith.Podcast21883.PlaylistManager.broadcast.PLAYLIST_SAVED";
		final String BROADCAST_PLAYLIST_EXPANDED =
			"com.talsaza.pirith.Podcast21883.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
		final String BROADCAST_PLAYLIST_ERROR =
			"com.talsaza.pirith.Podcast21883.PlaylistManager.broadcast.ERROR";

		if (BROADCAST_PLAYLIST_LOADED.equals(action)) {

			// Worked out before activity.playlist is replaced, so it compares the service's
			// playlist with the old one; a service with no playlist counts as playing it, and no
			// service at all gives false.
			boolean isPlayingThisPlaylist = false;

			if (activity.audioService != null) {
				final Playlist currentPlaylist = activity.audioService.getPlaylist();

				if (currentPlaylist != null) {
					isPlayingThisPlaylist =
						currentPlaylist.isSamePlaylist(activity.playlist);
				} else {
					isPlayingThisPlaylist = true;
				}
			}

			// Repeat mode comes from the REPEAT_MODE preference that setRepeatMode writes, OFF
			// when unset; shuffle mode is read from the old playlist because the swap happens
			// afterwards.
			final RepeatMode repeatMode = RepeatMode.valueOf(context.getSharedPreferences("com.talsaza.pirith.SoundBoardActivity", Context.MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name()));
			final ShuffleMode shuffleMode = activity.getShuffleMode();
			final Playlist playlist = Podcast21883_PlaylistManager.getCurrentPlaylist();

			if (playlist != null) {
				activity.playlist = playlist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setShuffleMode(shuffleMode);

				// preserve play state
				activity.syncServicePlaylist(activity.playlist);
				activity.bindListAdapter(activity.getListView());
				// The loaded playlist is written back to the json file through a SAVE request.
				activity.savePlaylist();

				if (isPlayingThisPlaylist) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refresh();
				}
				activity.invalidateOptionsMenu();
			}
		} else if (BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
			// NOT_LOADED starts an expansion, whose EXPANDED or ERROR broadcast ends up in this
			// method again.
			activity.expandPlaylist();
		} else if (BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
			boolean isPlayingThisPlaylist = false;
			if (activity.audioService != null) {
				final Playlist currentPlaylist = activity.audioService.getPlaylist();

				if (currentPlaylist != null) {
					isPlayingThisPlaylist = currentPlaylist.isSamePlaylist(activity.playlist);
				} else {
					isPlayingThisPlaylist = true;
				}
			}
			final RepeatMode repeatMode = RepeatMode.valueOf(context.getSharedPreferences("com.talsaza.pirith.SoundBoardActivity", Context.MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name()));
			final ShuffleMode shuffleMode = activity.getShuffleMode();
			final Playlist playlist = Podcast21883_PlaylistManager.getCurrentPlaylist();

			if (playlist != null) {
				activity.playlist = playlist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setShuffleMode(shuffleMode);

				// preserve play state
				activity.syncServicePlaylist(activity.playlist);
				activity.bindListAdapter(activity.getListView());
				if (isPlayingThisPlaylist) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refresh();
				}
				activity.invalidateOptionsMenu();
			}
			// The spinner is hidden even when the manager holds no playlist.
			activity.hideRefreshProgress();
		} else if (BROADCAST_PLAYLIST_SAVED.equals(action)) {
			// do nothing
		} else if (BROADCAST_PLAYLIST_ERROR.equals(action)) {
			final String EXTRA_STATUS = "com.talsaza.pirith.PlaylistManager.extra.STATUS";
			final String status = intent.getStringExtra(EXTRA_STATUS);

			if (status != null) {
				final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

				switch (playlistStatus) {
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
