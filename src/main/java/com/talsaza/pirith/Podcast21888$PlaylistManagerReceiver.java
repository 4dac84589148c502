package com.talsaza.pirith;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Receiver for playlist manager broadcasts. */
public class Podcast21888$PlaylistManagerReceiver extends BroadcastReceiver {

   public Podcast21888$PlaylistManagerReceiver(Podcast21888 podcast21888) {
      super();
      activity = podcast21888;
   }

   final Podcast21888 activity;

   /* Takes over a loaded or expanded playlist, expands it when none could be loaded, and stops the
      refresh progress on errors.

@param context The usual context object
@param intent The intent that generated the broadcast
*/
   @Override
   public void onReceive(final Context context, final Intent intent)
   {
      String action = intent.getAction();
      if ("com.talsaza.pirith.Podcast21888.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
         // Was the service playing our playlist (or none at all)?
         boolean continuePlaying = activity.audioService == null ? false : activity.audioService.getPlaylist() == null ? true :
                                   activity.audioService.getPlaylist().isSamePlaylist(activity.playlist);

         // Repeat takes the saved setting on every load.
         RepeatMode repeatMode = RepeatMode.valueOf(context.getSharedPreferences("com.talsaza.pirith.SoundBoardActivity", Context.MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name()));
         ShuffleMode shuffleMode = activity.getShuffleMode();
         Playlist p = Podcast21888_PlaylistManager.getPlaylist();
         if (p != null) {
            activity.playlist = p;
            activity.playlist.setRepeatMode(repeatMode);
            activity.playlist.setShuffleMode(shuffleMode);

            // Hand it to the running service.
            activity.syncServicePlaylist(activity.playlist);

            // Put everything on the UI.
            activity.updateListAdapter(activity.getListView());

            // Saved again after loading. The expanded case below relies on the manager's
            // save-after-expanding instead.
            activity.savePlaylist();

            // The service was playing this list, so it is moved onto the new instance.
            if (continuePlaying) {
               activity.audioService.setPlaylist(activity.playlist);
               activity.audioService.refresh();
            }

            // Rebuild the menu options so they show/hide actions such as Goto Current Track.
            activity.invalidateOptionsMenu();
         }
      }
      else if ("com.talsaza.pirith.Podcast21888.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
         // No saved playlist could be loaded, so the playlist is rebuilt from the resources.
         activity.expandPlaylist();
      }
      else if ("com.talsaza.pirith.Podcast21888.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
         boolean continuePlaying = activity.audioService == null ? false : activity.audioService.getPlaylist() == null ? true :
                                   activity.audioService.getPlaylist().isSamePlaylist(activity.playlist);
         RepeatMode repeatMode = RepeatMode.valueOf(context.getSharedPreferences("com.talsaza.pirith.SoundBoardActivity", Context.MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name()));
         ShuffleMode shuffleMode = activity.getShuffleMode();
         Playlist p = Podcast21888_PlaylistManager.getPlaylist();
         if (p != null) {
            activity.playlist = p;
            activity.playlist.setRepeatMode(repeatMode);
            activity.playlist.setShuffleMode(shuffleMode);

            // Hand it to the running service.
            activity.syncServicePlaylist(activity.playlist);

            // Put everything on the UI.
            activity.updateListAdapter(activity.getListView());

            if (continuePlaying) {
               activity.audioService.setPlaylist(activity.playlist);
               activity.audioService.refresh();
            }

            // Rebuild the menu options so they show/hide actions such as Goto Current Track.
            activity.invalidateOptionsMenu();
         }

         // The spinner stops even when no playlist was produced.
         activity.hideRefreshProgress();
      }
      else if (!"com.talsaza.pirith.Podcast21888.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
            && "com.talsaza.pirith.Podcast21888.PlaylistManager.broadcast.ERROR".equals(action)) {
         String statusString = intent.getStringExtra("com.talsaza.pirith.PlaylistManager.extra.STATUS");
         if (statusString != null) {
            // valueOf throws IllegalArgumentException for a status name that PlaylistStatus does
            // not define.
            PlaylistStatus status = PlaylistStatus.valueOf(statusString);
            switch (status) {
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
