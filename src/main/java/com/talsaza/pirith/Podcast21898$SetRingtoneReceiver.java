/*
 * Registered by the list activity for the ringtone service's success and error broadcasts; it
 * reads the action but takes no step for either, so the screen shows nothing when a ringtone is
 * set or fails.
 */
package com.talsaza.pirith;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast21898$SetRingtoneReceiver extends BroadcastReceiver {

	final Podcast21898 activity;

	public Podcast21898$SetRingtoneReceiver(Podcast21898 activity) {
		this.activity = activity;
	}



	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		// both broadcasts are received but need no further handling here
		if ("com.talsaza.pirith.SetRingtoneService.RINGTONE_SET".equals(action)) {
		} else if ("com.talsaza.pirith.SetRingtoneService.ERROR".equals(action)) {
		}
	}

}
