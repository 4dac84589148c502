/*
 * Receives the ringtone service's RINGTONE_SET and ERROR broadcasts for the list activity, which
 * registers it in onStart and unregisters it in onStop; onReceive only compares the action with
 * those two names.
 */
package com.talsaza.pirith;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast21883$SetRingtoneReceiver
	extends BroadcastReceiver
{
	final Podcast21883 activity;

	public Podcast21883$SetRingtoneReceiver(final Podcast21883 activity)
	{
		this.activity = activity;
	}

	@Override
	public void onReceive(final Context context, final Intent intent)
	{
		final String action = intent.getAction();
		final String BROADCAST_RINGTONE_SET = "com.talsaza.pirith.SetRingtoneService.RINGTONE_SET";
		final String BROADCAST_ERROR = "com.talsaza.pirith.SetRingtoneService.ERROR";
		final boolean isRingtoneSet = BROADCAST_RINGTONE_SET.equals(action);

		if (!isRingtoneSet) {
			final boolean isError = BROADCAST_ERROR.equals(action);
		}
	}
}
