/*
 * Handles results from the playlist manager service for the list activity. A loaded or expanded
 * playlist replaces the activity's list and takes the stored repeat mode and the current shuffle
 * mode. It is then passed to the audio service and the list adapter, and the options menu is
 * rebuilt. A load that found nothing starts an expansion, and the refresh spinner is hidden when
 * an expansion ends or fails with ERROR_EXPANDING. The loaded and expanded branches differ only in
 * that a load saves the list again, while an expansion hides the spinner.
 */
package com.talsaza.pirith;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast21895$PlaylistManagerReceiver extends BroadcastReceiver {
    final Podcast21895 activity;

    public Podcast21895$PlaylistManagerReceiver(Podcast21895 pPodcast21895)
    {
        super();
        activity = pPodcast21895;
    }

    @Override
    public void onReceive(Context pContext, Intent pIntent) {
        String action = pIntent.getAction();
        if ("com.talsaza.pirith.Podcast21895.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            ShuffleMode shuffleMode;
            RepeatMode repeatMode;
            Playlist playlist;
            // This is computed before activity.playlist is replaced, so it tells whether the
            // service had no list or was playing the old list. In both cases the service is moved
            // to the new list below.
            boolean playingThisList = ((activity.audioService != null) &&
                ((activity.audioService.getPlaylist() == null) ||
                (activity.audioService.getPlaylist().isSamePlaylist(activity.playlist))));
            // The stored repeat mode and the shuffle mode are reapplied on every loaded list.
            repeatMode = RepeatMode.valueOf(pContext.getSharedPreferences("com.talsaza.pirith.SoundBoardActivity", Context.MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name()));
            // currentShuffleMode reads the activity's old playlist first, so the shuffle setting
            // carries over from the list being replaced.
            shuffleMode = activity.currentShuffleMode();
            // The manager hands over its result through a static current playlist, not through the
            // intent. A null value leaves the activity's list and the menu as they were.
            playlist = Podcast21895_PlaylistManager.getCurrentPlaylist();
            boolean playlistLoaded = (playlist != null);
            if (playlistLoaded) {
                activity.playlist = playlist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setShuffleMode(shuffleMode);
                // syncServicePlaylist returns early when the service holds a different playlist.
                // In that case, playingThisList decides whether the service still receives this
                // list.
                activity.syncServicePlaylist(activity.playlist);
                activity.updateListAdapter(activity.getListView());
                // The list is written back at once, so the stored file carries the repeat and
                // shuffle modes just applied.
                activity.savePlaylist();
                if (playingThisList) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refresh();
                }
                activity.invalidateOptionsMenu();
            }
        }
        else if ("com.talsaza.pirith.Podcast21895.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // The load found nothing usable, so the list is rebuilt from the resource arrays by
            // the expand action. Its result arrives here as PLAYLIST_EXPANDED.
            activity.expandPlaylist();
        }
        else if ("com.talsaza.pirith.Podcast21895.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            ShuffleMode shuffleMode;
            RepeatMode repeatMode;
            Playlist playlist;
            boolean playingThisList = ((activity.audioService != null) && ((activity.audioService.getPlaylist() == null) || (activity.audioService.getPlaylist().isSamePlaylist(activity.playlist))));
            repeatMode = RepeatMode.valueOf(pContext.getSharedPreferences("com.talsaza.pirith.SoundBoardActivity", Context.MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name()));
            shuffleMode = activity.currentShuffleMode();
            playlist = Podcast21895_PlaylistManager.getCurrentPlaylist();
            boolean playlistLoaded = (playlist != null);
            if (playlistLoaded) {
                activity.playlist = playlist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setShuffleMode(shuffleMode);
                activity.syncServicePlaylist(activity.playlist);
                activity.updateListAdapter(activity.getListView());
                if (playingThisList) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refresh();
                }
                activity.invalidateOptionsMenu();
            }
            // The spinner is hidden even when no playlist was produced, so a finished expansion
            // does not leave it spinning.
            activity.hideRefreshProgress();
        }
        else {
            if ("com.talsaza.pirith.Podcast21895.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.talsaza.pirith.Podcast21895.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = pIntent.getStringExtra("com.talsaza.pirith.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status string that is not a
                    // PlaylistStatus name. Only an expansion failure stops the spinner; other
                    // statuses leave it as it is.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    if (playlistStatus == PlaylistStatus.ERROR_EXPANDING) {
                        activity.hideRefreshProgress();
                    }
                }
            }
        }
    }
}
