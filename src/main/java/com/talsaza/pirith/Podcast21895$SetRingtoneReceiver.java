/*
 * Receives the ringtone service's success and error broadcasts for the list activity. Both
 * branches take no action, so the receiver does nothing beyond the registration made in onStart
 * and removed in onStop.
 */
package com.talsaza.pirith;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast21895$SetRingtoneReceiver extends BroadcastReceiver {
    final Podcast21895 activity;

    public Podcast21895$SetRingtoneReceiver(Podcast21895 pPodcast21895)
    {
        super();
        activity = pPodcast21895;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.talsaza.pirith.SetRingtoneService.RINGTONE_SET".equals(action)) {
        } else if ("com.talsaza.pirith.SetRingtoneService.ERROR".equals(action)) {
        }
    }
}
