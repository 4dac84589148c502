package com.talsaza.pirith;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

/** Receiver for audio service broadcasts. */
public class Podcast21888$AudioServiceReceiver extends BroadcastReceiver {

   public Podcast21888$AudioServiceReceiver(Podcast21888 podcast21888) {
      super();
      activity = podcast21888;
   }

   final Podcast21888 activity;

   /* Updates the list, the seek bar and the title while the service plays this playlist.

@param context The usual context object
@param intent The intent that generated the broadcast
*/
   @Override
   public void onReceive(final Context context, final Intent intent)
   {
      String action = intent.getAction();
      // Every broadcast is ignored unless the service is playing this playlist, so another list's
      // playback never changes this screen.
      if (activity.isPlayingThisPlaylist()) {
         if ("com.talsaza.pirith.broadcast.STATE_CHANGED".equals(action)) {
            intent.getStringExtra("com.talsaza.pirith.extra.STATE");
            intent.getIntExtra("com.talsaza.pirith.extra.PLAYER_TYPE", 0);

            // Redraw the list rows for the new state.
            final BaseAdapter a = (BaseAdapter)activity.getListAdapter();
            if (a != null) {
               a.notifyDataSetChanged();
            }
         }
         else if ("com.talsaza.pirith.broadcast.POSITION_CHANGED".equals(action)) {
            // The seek bar is null after onStop. The elapsed time is then left alone as well.
            if (activity.progressSeekBar != null) {
               int position = intent.getIntExtra("com.talsaza.pirith.extra.SEEK_POSITION", 0);
               activity.progressSeekBar.setProgress(position);
               activity.setElapsedTime(TimeFormatter.formatMillis(position));
            }
         }
         else if ("com.talsaza.pirith.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            // Nothing to update here.
         }
         else if ("com.talsaza.pirith.broadcast.TRACK_CHANGED".equals(action)) {
            // Nothing to update here.
         }
         else if ("com.talsaza.pirith.broadcast.ERROR".equals(action)) {
            String id = intent.getStringExtra("com.talsaza.pirith.extra.ERROR_MESSAGE");
            if (id != null) {
               // The error text replaces the track title and is saved with it in the instance
               // state.
               activity.setTrackTitle(id);
            }
         }
      }
   }
}
