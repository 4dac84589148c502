/*
 * Applies the results of the playlist manager service to the list screen. A loaded or expanded
 * playlist is taken from the manager's static slot, given the saved repeat mode and the current
 * play order, handed to the audio service and bound to the list. A load that finds nothing starts
 * an expansion from the track resources, and an expansion failure clears the refresh progress.
 * Loaded playlists are saved back here; expanded ones are not, because expandPlaylist asks the
 * manager to save after expanding.
 */
package com.talsaza.pirith;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast21889$PlaylistManagerReceiver extends BroadcastReceiver {
    final Podcast21889 podcast;
    public Podcast21889$PlaylistManagerReceiver(Podcast21889 podcast)
    {
        super();
        this.podcast = podcast;
    }
    
    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();
        if ("com.talsaza.pirith.Podcast21889.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Computed before the playlist field is replaced, so it compares the service's
            // playlist with the old one; it is also true when the service has no playlist yet.
            boolean isPlaying = this.podcast.audioService != null
                && (this.podcast.audioService.getPlaylist() == null || this.podcast.audioService
                    .getPlaylist().isSamePlaylist(this.podcast.playlist));
            // Read from the same preferences file that setRepeatMode writes, defaulting to OFF;
            // valueOf throws for a stored name that is not a RepeatMode constant.
            RepeatMode repeatMode = RepeatMode.valueOf(context.getSharedPreferences("com.talsaza.pirith.SoundBoardActivity", Context.MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name()));
            // getPlayOrder still sees the old playlist here, so its shuffle mode carries over to
            // the new one.
            ShuffleMode shuffleMode = this.podcast.getPlayOrder();
            // The manager hands the playlist over through a static slot rather than the intent;
            // null means there is nothing to apply and the broadcast has no effect.
            Playlist newPlaylist = Podcast21889_PlaylistManager.getPlaylist();
            if (newPlaylist != null) {
                this.podcast.playlist = newPlaylist;
                // Repeat is taken from the saved setting and the shuffle mode from getPlayOrder on
                // every load.
                this.podcast.playlist.setRepeatMode(repeatMode);
                this.podcast.playlist.setShuffleMode(shuffleMode);
                this.podcast.updateServicePlaylist(this.podcast.playlist);
                // On the first load of the screen this may start track 0, as bindListAdapter
                // decides.
                this.podcast.bindListAdapter(this.podcast.getListView());
                // Writes the loaded playlist back with the repeat and shuffle modes just applied.
                this.podcast.savePlaylist();
                // The service gets the new playlist object only when it was idle or already
                // playing this playlist.
                if (isPlaying) {
                    this.podcast.audioService.setPlaylist(this.podcast.playlist);
                    this.podcast.audioService.refresh();
                }
                // Rebuilding the menu makes onPrepareOptionsMenu re-evaluate the Go to current
                // track item against the new playlist.
                this.podcast.invalidateOptionsMenu();
            }
        } else if ("com.talsaza.pirith.Podcast21889.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // No stored playlist could be used, so it is built from the track resources; the
            // outcome arrives later as PLAYLIST_EXPANDED or ERROR.
            this.podcast.expandPlaylist();
        } else if ("com.talsaza.pirith.Podcast21889.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            boolean isPlaying = this.podcast.audioService != null
                && (this.podcast.audioService.getPlaylist() == null || this.podcast.audioService
                    .getPlaylist().isSamePlaylist(this.podcast.playlist));
            RepeatMode repeatMode = RepeatMode.valueOf(context.getSharedPreferences("com.talsaza.pirith.SoundBoardActivity", Context.MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name()));
            ShuffleMode shuffleMode = this.podcast.getPlayOrder();
            Playlist newPlaylist = Podcast21889_PlaylistManager.getPlaylist();
            if (newPlaylist != null) {
                this.podcast.playlist = newPlaylist;
                this.podcast.playlist.setRepeatMode(repeatMode);
                this.podcast.playlist.setShuffleMode(shuffleMode);
                this.podcast.updateServicePlaylist(this.podcast.playlist);
                // No savePlaylist call here, because the expansion request already asked the
                // manager to save after expanding.
                this.podcast.bindListAdapter(this.podcast.getListView());
                if (isPlaying) {
                    this.podcast.audioService.setPlaylist(this.podcast.playlist);
                    this.podcast.audioService.refresh();
                }
                this.podcast.invalidateOptionsMenu();
            }
            // Progress is hidden even when the manager returned no playlist.
            this.podcast.hideRefreshProgress();
        } else if ("com.talsaza.pirith.Podcast21889.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        } else if ("com.talsaza.pirith.Podcast21889.PlaylistManager.broadcast.ERROR".equals(action)) {
            final String statusText = intent.getStringExtra("com.talsaza.pirith.PlaylistManager.extra.STATUS");
            if (statusText != null) {
                // valueOf throws IllegalArgumentException for an unknown status name; only
                // ERROR_EXPANDING changes the screen, by stopping the refresh progress.
                PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusText);
                switch (playlistStatus) {
                    case ERROR_EXPANDING:
                        this.podcast.hideRefreshProgress();
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
