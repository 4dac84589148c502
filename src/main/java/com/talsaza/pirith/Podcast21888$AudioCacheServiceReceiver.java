package com.talsaza.pirith;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.Toast;

/** Receiver for audio cache broadcasts. */
public class Podcast21888$AudioCacheServiceReceiver extends BroadcastReceiver {

    public Podcast21888$AudioCacheServiceReceiver(Podcast21888 podcast21888) {
        super();
        // Registered in the activity's onStart and unregistered in onStop, so it only reaches the
        // activity while it is started.
        activity = podcast21888;
    }

    final Podcast21888 activity;

    /* Updates the list, plays downloaded tracks that were asked to autoplay, and reports deletions
       and errors.

 @param context The usual context object
 @param intent The intent that generated the broadcast
 */
    @Override
    public void onReceive(final Context context, final Intent intent)
    {
        BaseAdapter a;

        // An intent with no action matches no branch and is ignored.
        String action = intent.getAction();
        if ("com.talsaza.pirith.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
            // Redraws the list in response to the status change.
            a = (BaseAdapter)activity.getListAdapter();
            if (a != null) {
                a.notifyDataSetChanged();
            }
        }
        else if ("com.talsaza.pirith.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                "com.talsaza.pirith.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
            // Play the track if it is in our playlist and was asked to autoplay.
            String fromUri = intent.getStringExtra("com.talsaza.pirith.extra.FROM_URI");
            if ((fromUri != null) && (fromUri.length() > 0)) {
                int cacheIndex = -1;
                if (activity.playlist != null) {
                    // Only tracks in this activity's playlist are handled. For other URIs
                    // cacheIndex stays -1 and nothing happens.
                    cacheIndex = activity.playlist.indexOfUri(fromUri);
                }

                if ((cacheIndex != -1)) {
                    // AUTOPLAY defaults to false, so a download sent without the extra is never
                    // played.
                    final boolean autoPlay = intent.getBooleanExtra("com.talsaza.pirith.extra.AUTOPLAY", false);
                    if (autoPlay) {
                        // The service's playlist is set only if it is bound. The play intent is
                        // sent either way.
                        if (activity.audioService != null) {
                            activity.audioService.setPlaylist(activity.playlist);
                            activity.audioService.refresh();
                            activity.audioService.setManualControl(true);
                        }
                        Intent play = new Intent("com.talsaza.pirith.audio.action.PLAY", null, activity, AudioService.class);
                        play.putExtra("com.talsaza.pirith.extra.TRACK_INDEX", cacheIndex);
                        play.putExtra("com.talsaza.pirith.extra.PLAYER_TYPE", 2);
                        activity.startService(play);

                        // Make certain that playback is bound to the activity too.
                        activity.startAudioService();
                    }
                }
            }
        }
        else if ("com.talsaza.pirith.AudioCache.broadcast.DELETED".equals(action)) {
            String fromUri = intent.getStringExtra("com.talsaza.pirith.extra.FROM_URI");
            if ((fromUri != null) && (fromUri.length() > 0)) {
                if ((activity.playlist != null) && (activity.playlist.indexOfUri(fromUri) != -1)) {
                    // Let the user know something happened.
                    Toast.makeText(activity, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if ("com.talsaza.pirith.AudioCache.broadcast.LOADED".equals(action)) {
            // Only paying attention to our own cache file.
            String cacheFile = intent.getStringExtra("com.talsaza.pirith.extra.FILENAME");
            // Cache files belonging to other lists are ignored. Only this list's cache file
            // triggers the track info load.
            if ((cacheFile != null) && cacheFile.equals("Podcast21888_cache.dat")) {
                activity.startInfoLoad();

                // Redraws the entire list in response to the status getting loaded.
                a = (BaseAdapter)activity.getListAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            }
        }
        else if ("com.talsaza.pirith.AudioCache.broadcast.CANCELLED".equals(action)) {
            // Nothing to do.
        }
        else if ("com.talsaza.pirith.AudioCache.broadcast.ERROR".equals(action)) {
            String errorMessage = intent.getStringExtra("com.talsaza.pirith.extra.ERROR_MESSAGE");
            // A missing or empty message shows nothing.
            if ((errorMessage != null) && (errorMessage.length() > 0)) {
                Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG).show();
            }
        }
    }
}
