/*
 * Receives the ring-tone service's broadcasts for a sound that was set or failed, holding the list
 * activity it was built for; the activity registers it in onStart and unregisters it in onStop.
 */
package com.talsaza.pirith;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast15971$SetRingtoneReceiver extends BroadcastReceiver {
	
	final Podcast15971 activity;
	
	public Podcast15971$SetRingtoneReceiver(Podcast15971 activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.talsaza.pirith.SetRingtoneService.RINGTONE_SET".equals(action)) {
			
		} else if ("com.talsaza.pirith.SetRingtoneService.ERROR".equals(action)) {
			
		}
	}
	
}
