/*
 * Receives the ringtone service's success and error broadcasts while the list screen is started.
 * Both branches are empty, so a request from setAsRingtone gives no feedback from here.
 */
package com.talsaza.pirith;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SetRingtoneReceiver extends BroadcastReceiver {
    final Podcast21896 podcast;

    public SetRingtoneReceiver(Podcast21896 podcast) {
        this.podcast = podcast;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if ("com.talsaza.pirith.SetRingtoneService.RINGTONE_SET".equals(action)) {
            // No feedback is shown here.
        } else if ("com.talsaza.pirith.SetRingtoneService.ERROR".equals(action)) {
            // Errors are not reported here.
        }
    }
}
