/*
 * Receives the two result broadcasts of the ringtone-setting service for the list activity.
 * Neither the success nor the error broadcast changes anything on screen.
 */
package com.talsaza.pirith;

public class Podcast21884$SetRingtoneReceiver extends android.content.BroadcastReceiver
{
    final com.talsaza.pirith.Podcast21884 activity;

    public Podcast21884$SetRingtoneReceiver(com.talsaza.pirith.Podcast21884 activity)
    {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(android.content.Context context, android.content.Intent intent)
    {
        // Only these two actions can arrive, since the activity's filter for this receiver lists
        // just them.
        String action = intent.getAction();
        if ("com.talsaza.pirith.SetRingtoneService.RINGTONE_SET".equals(action))
        {
        }
        else
        {
            if ("com.talsaza.pirith.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }
}
