/*
 * Receives the ringtone service's RINGTONE_SET and ERROR broadcasts while the activity is between
 * onStart and onStop, and changes no state in response.
 */
package com.talsaza.pirith;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Receives the broadcasts of the SetRingtoneService; it takes no action on them. */
public class Podcast21893$SetRingtoneReceiver extends BroadcastReceiver
{
	final Podcast21893 activity;

	public Podcast21893$SetRingtoneReceiver(Podcast21893 activity)
	{
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		if (!"com.talsaza.pirith.SetRingtoneService.RINGTONE_SET".equals(action))
		{
			"com.talsaza.pirith.SetRingtoneService.ERROR".equals(action);
		}
	}
}
