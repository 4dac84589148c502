/*
 * Receives the ringtone-set and error broadcasts from SetRingtoneService that the activity
 * registers it for in onStart. onReceive only compares the action string and changes no activity
 * state for either action.
 */
package com.talsaza.pirith;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** This receiver is used to detect notifications from the SetRingtoneService to this activity. */
public class Podcast21887$SetRingtoneReceiver extends BroadcastReceiver
{
    final Podcast21887 podcast;
    
    public Podcast21887$SetRingtoneReceiver(Podcast21887 podcast)
    {
        this.podcast = podcast;
    }
    
    @Override
    public void onReceive(final Context context, final Intent intent)
    {
        final String action = intent.getAction();
        if (!"com.talsaza.pirith.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.talsaza.pirith.SetRingtoneService.ERROR".equals(action);
        }
    }
}
