/*
 * Applies the playlist manager service's results to the list activity. When a playlist has been
 * loaded or expanded, it takes the manager's current playlist and reapplies the stored repeat mode
 * and the current shuffle mode. It then hands the playlist to the audio service, rebuilds the list
 * and refreshes the options menu. A failed load falls back to expanding the playlist. The refresh
 * indicator is hidden when an expansion ends or fails with an expansion error.
 */
package com.talsaza.pirith;

public class Podcast21884$PlaylistManagerReceiver extends android.content.BroadcastReceiver
{
    /**
     * The activity whose playlist, list and menu are replaced when results arrive.
     */
    final com.talsaza.pirith.Podcast21884 activity;

    public Podcast21884$PlaylistManagerReceiver(com.talsaza.pirith.Podcast21884 activity)
    {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(android.content.Context context, android.content.Intent intent)
    {
        String action = intent.getAction();
        if ("com.talsaza.pirith.Podcast21884.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
        {
            // Worked out before the activity's playlist is replaced, so it compares against the
            // playlist shown until now. It is true when the service has no playlist or plays this
            // one, and false with no bound service, so the service is then left alone.
            boolean currentPlaylistPlaying = ((activity.audioService != null)
                                              && (
                                                  (activity.audioService.getPlaylist() == null)
                                                  || (activity.audioService.getPlaylist().isSamePlaylist(activity.playlist))));

            // Repeat mode comes from the preference that the activity's setRepeatMode writes, with
            // OFF as the default. A stored name that is not a RepeatMode constant makes valueOf
            // throw.
            com.talsaza.pirith.RepeatMode repeatMode = com.talsaza.pirith.RepeatMode.valueOf(context.getSharedPreferences("com.talsaza.pirith.SoundBoardActivity", android.content.Context.MODE_PRIVATE).getString("REPEAT_MODE", com.talsaza.pirith.RepeatMode.OFF.name()));
            // getShuffleMode reads the old playlist first, so the shuffle choice carries over to
            // the reloaded one.
            com.talsaza.pirith.ShuffleMode shuffleMode = activity.getShuffleMode();
            // The manager hands over its result through a static current playlist, not through the
            // broadcast. A null result leaves the screen unchanged.
            com.talsaza.pirith.Playlist playlist = com.talsaza.pirith.Podcast21884_PlaylistManager.getCurrentPlaylist();
            if (playlist != null)
            {
                activity.playlist = playlist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setShuffleMode(shuffleMode);
                // syncWithService copies the service's current track and player state into the new
                // list and gives the list to a bound service.
                activity.syncWithService(activity.playlist);
                activity.populateList(activity.getListView());
                // A loaded playlist is saved again here. An expanded one is not, because
                // expandPlaylist already asks the manager to save after expanding.
                activity.savePlaylist();
                if (currentPlaylistPlaying)
                {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refresh();
                }
                // The current-track menu item depends on the playlist, so the menu is rebuilt.
                activity.invalidateOptionsMenu();
            }
        }
        else
        {
            if ("com.talsaza.pirith.Podcast21884.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // When no saved playlist could be loaded, the list is built again by expansion,
                // which also starts the refresh indicator.
                activity.expandPlaylist();
            }
            else
            {
                if ("com.talsaza.pirith.Podcast21884.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
                {
                    boolean currentPlaylistPlaying = ((activity.audioService != null)
                            && (
                                (activity.audioService.getPlaylist() == null)
                                || (activity.audioService.getPlaylist().isSamePlaylist(activity.playlist))));

                    // Same steps as the loaded case, without saving.
                    com.talsaza.pirith.RepeatMode repeatMode = com.talsaza.pirith.RepeatMode.valueOf(context.getSharedPreferences("com.talsaza.pirith.SoundBoardActivity", android.content.Context.MODE_PRIVATE).getString("REPEAT_MODE", com.talsaza.pirith.RepeatMode.OFF.name()));
                    com.talsaza.pirith.ShuffleMode shuffleMode = activity.getShuffleMode();
                    com.talsaza.pirith.Playlist playlist = com.talsaza.pirith.Podcast21884_PlaylistManager.getCurrentPlaylist();
                    if (playlist != null)
                    {
                        activity.playlist = playlist;
                        activity.playlist.setRepeatMode(repeatMode);
                        activity.playlist.setShuffleMode(shuffleMode);
                        activity.syncWithService(activity.playlist);
                        activity.populateList(activity.getListView());
                        if (currentPlaylistPlaying)
                        {
                            activity.audioService.setPlaylist(activity.playlist);
                            activity.audioService.refresh();
                        }
                        activity.invalidateOptionsMenu();
                    }
                    // This runs even when the manager returns no playlist, so the indicator does
                    // not stay on after an expansion.
                    activity.hideRefreshing();
                }
                else
                {
                    if ("com.talsaza.pirith.Podcast21884.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
                    {
                    }
                    else
                    {
                        if ("com.talsaza.pirith.Podcast21884.PlaylistManager.broadcast.ERROR".equals(action))
                        {
                            String statusName = intent.getStringExtra("com.talsaza.pirith.PlaylistManager.extra.STATUS");
                            if (statusName != null)
                            {
                                // The status arrives as an enum name. A name that is not a
                                // PlaylistStatus constant makes valueOf throw.
                                com.talsaza.pirith.PlaylistStatus status = com.talsaza.pirith.PlaylistStatus.valueOf(statusName);
                                switch (status)
                                {
                                // Only an expansion failure ends the refresh indicator. Other
                                // error statuses leave the screen as it is.
                                case ERROR_EXPANDING:
                                {
                                    activity.hideRefreshing();
                                    break;
                                }
                                default:
                                {
                                    break;
                                }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
