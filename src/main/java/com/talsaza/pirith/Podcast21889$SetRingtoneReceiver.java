/*
 * Receives the ringtone service's RINGTONE_SET and ERROR broadcasts while the list screen is
 * started; onReceive only compares the action and takes no further step in either branch.
 */
package com.talsaza.pirith;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast21889$SetRingtoneReceiver extends BroadcastReceiver
{
    final Podcast21889 podcast;
    
    public Podcast21889$SetRingtoneReceiver(Podcast21889 podcast)
    {
        super();
        
        this.podcast = podcast;
    }

    @Override
    public void onReceive(final Context context, final Intent intent)
    {
        final String action = intent.getAction();
        if("com.talsaza.pirith.SetRingtoneService.RINGTONE_SET".equals(action))
        {
        }
        else if("com.talsaza.pirith.SetRingtoneService.ERROR".equals(action))
        {
        }
    }

}
