/*
 * Applies the playlist manager service's results to the list screen. A loaded or expanded playlist
 * is taken from the manager's static slot and given the stored repeat mode and the screen's
 * shuffle mode. It is then synced into the audio service and shown in the list. A failed load
 * falls back to expanding the playlist from resources. A finished expansion, or an ERROR_EXPANDING
 * status, hides the refresh spinner. Only the load branch saves the playlist again.
 */
package com.talsaza.pirith;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PlaylistManagerReceiver extends BroadcastReceiver {
    final Podcast21896 podcast;

    public PlaylistManagerReceiver(Podcast21896 podcast) {
        this.podcast = podcast;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if ("com.talsaza.pirith.Podcast21896.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Computed before podcast.playlist is replaced, so it compares against the old
            // playlist. It is true when the bound service has no playlist or is on the same one;
            // only then is the service refreshed with the new list below.
            boolean wasPlaying = podcast.audioService != null &&
                    (podcast.audioService.getPlaylist() == null
                            || podcast.audioService.getPlaylist().isSamePlaylist(podcast.playlist));

            // Read from the same preferences setRepeatMode writes, with OFF when nothing is
            // stored. valueOf throws if the stored name is not a RepeatMode constant.
            RepeatMode repeatMode = RepeatMode.valueOf(context.getSharedPreferences("com.talsaza.pirith.SoundBoardActivity", Context.MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name()));
            // Taken before the swap, so it comes from the old playlist, else from the service,
            // else SEQUENTIAL.
            ShuffleMode shuffleMode = podcast.getShuffleMode();

            // The manager hands the playlist over through a static slot rather than the broadcast.
            // A null result leaves the screen as it was.
            Playlist p = Podcast21896_PlaylistManager.
                    getPlaylist();

            if (p != null) {
                podcast.playlist = p;
                // The stored repeat mode is reapplied on every load.
                podcast.playlist.setRepeatMode(repeatMode);
                podcast.playlist.setShuffleMode(shuffleMode);

                // Lets the bound service move its current index onto the matching item of the new
                // list before the service switches to it.
                podcast.syncServicePlaylist(podcast.playlist);

                // Creates the adapter on the first load or swaps the new playlist into the
                // existing one, then restores the saved scroll position.
                podcast.updateListAdapter(podcast.getListView());
                // Sends the playlist back to the manager to be written to
                // Podcast21896_playlist.json.
                podcast.savePlaylist();

                // Uses the flag computed before the swap, so the extra hand-over happens only when
                // the service had no playlist or was on this one.
                if (wasPlaying) {
                    podcast.audioService.setPlaylist(podcast.playlist);
                    podcast.audioService.refresh();
                }

                // Makes onPrepareOptionsMenu run again, so the visibility of "go to current track"
                // follows the new playlist.
                podcast.invalidateOptionsMenu();
            }

        } else if ("com.talsaza.pirith.Podcast21896.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // No usable saved playlist, so a new one is built from the resource arrays. That
            // result comes back as PLAYLIST_EXPANDED.
            podcast.expandPlaylist();

        } else if ("com.talsaza.pirith.Podcast21896.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            // Nothing to do.

        } else if ("com.talsaza.pirith.Podcast21896.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // Same test as in the load branch, made before the playlist is replaced.
            boolean wasPlaying = podcast.audioService != null && (podcast.audioService.getPlaylist() == null
                    || podcast.audioService.getPlaylist().isSamePlaylist(podcast.playlist));

            RepeatMode repeatMode = RepeatMode.valueOf(context.getSharedPreferences("com.talsaza.pirith.SoundBoardActivity", Context.MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name()));
            ShuffleMode shuffleMode = podcast.getShuffleMode();

            Playlist p = Podcast21896_PlaylistManager.
                    getPlaylist();

            if (p != null) {
                podcast.playlist = p;
                podcast.playlist.setRepeatMode(repeatMode);
                podcast.playlist.setShuffleMode(shuffleMode);

                podcast.syncServicePlaylist(podcast.playlist);

                podcast.updateListAdapter(podcast.getListView());

                if (wasPlaying) {
                    podcast.audioService.setPlaylist(podcast.playlist);
                    podcast.audioService.refresh();
                }

                podcast.invalidateOptionsMenu();
            }

            // Runs whether or not a playlist was delivered, so the spinner that expandPlaylist
            // started always stops here.
            podcast.hideRefreshProgress();

        } else if ("com.talsaza.pirith.Podcast21896.PlaylistManager.broadcast.ERROR".equals(action)) {
            String statusText = intent.getStringExtra(
                    "com.talsaza.pirith.PlaylistManager.extra.STATUS");

            if (statusText != null) {
                // valueOf throws for a status name that is not a PlaylistStatus constant.
                PlaylistStatus status = PlaylistStatus.valueOf(statusText);

                switch (status) {
                    // Only an expansion failure stops the spinner; every other error status leaves
                    // the screen unchanged.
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
