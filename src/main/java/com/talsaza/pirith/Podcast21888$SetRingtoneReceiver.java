package com.talsaza.pirith;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Receiver for ringtone broadcasts. */
public class Podcast21888$SetRingtoneReceiver extends BroadcastReceiver {

   /**
    * Registered in the activity's onStart and unregistered in onStop, so it only receives
    * broadcasts while the activity is started.
    */
   public Podcast21888$SetRingtoneReceiver(Podcast21888 podcast21888) {
      super();
      activity = podcast21888;
   }

   final Podcast21888 activity;

   /* Neither the ringtone-set notice nor the error is acted on.

@param context The usual context object
@param intent The intent that generated the broadcast
*/
   @Override
   public void onReceive(final Context context, final Intent intent)
   {
      String action = intent.getAction();
      if (!"com.talsaza.pirith.SetRingtoneService.RINGTONE_SET".equals(action)) {
         "com.talsaza.pirith.SetRingtoneService.ERROR".equals(action);
      }
   }
}
