/*
 * Listens for the ringtone service's result broadcasts for the podcast list. onReceive compares
 * the action string and changes no activity state.
 */
package com.talsaza.pirith;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast21882$SetRingtoneReceiver extends BroadcastReceiver
{
	final Podcast21882 activity;
	
	public Podcast21882$SetRingtoneReceiver(Podcast21882 activity) {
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
