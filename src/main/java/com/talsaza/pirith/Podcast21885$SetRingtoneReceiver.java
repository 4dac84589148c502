/*
 * Listens for the ringtone service's success and error broadcasts for the list activity it was
 * built with. onReceive checks only the action string and changes no activity state or view.
 */
package com.talsaza.pirith;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Broadcast receiver for a ringtone message.
 */
public class Podcast21885$SetRingtoneReceiver extends BroadcastReceiver {
	
	private final Podcast21885 activity;
	
	public Podcast21885$SetRingtoneReceiver(final Podcast21885 parentActivity) {
		activity = parentActivity;
	}

	@Override
	public void onReceive(final Context context, final Intent broadcastIntent) {
    	final String action = broadcastIntent.getAction();
    	if (!"com.talsaza.pirith.SetRingtoneService.RINGTONE_SET".equals(action)) {
    		"com.talsaza.pirith.SetRingtoneService.ERROR".equals(action);
    	}
	}

}
