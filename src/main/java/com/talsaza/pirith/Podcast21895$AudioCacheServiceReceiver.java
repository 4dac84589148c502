/*
 * Handles broadcasts from the audio cache service for the list activity it was built with. A
 * status change redraws the rows. A finished or already cached download of a track in the current
 * playlist starts playback when its autoplay extra is set. Deletions and errors are shown as
 * toasts. Loading the activity's own cache file starts the check of cached files on storage. The
 * activity registers it in onStart and unregisters it in onStop, so it acts only while the
 * activity is started.
 */
package com.talsaza.pirith;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.Toast;

import com.talsaza.pirith.Podcast21895.CacheLoadTask;

public class Podcast21895$AudioCacheServiceReceiver extends BroadcastReceiver {
    /**
     * The activity whose playlist, services, adapter and cache task each broadcast reads or
     * replaces; it is fixed at construction.
     */
    final Podcast21895 activity;

    public Podcast21895$AudioCacheServiceReceiver(Podcast21895 pPodcast21895) {
        super();
        activity = pPodcast21895;
    }

    @Override
    public void onReceive(Context pContext, Intent pIntent) {
        String action = pIntent.getAction();
        if ("com.talsaza.pirith.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
            // A status change can alter a row's download state, so every row is redrawn. The
            // adapter stays null until updateListAdapter has run, and then nothing is redrawn.
            BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } else if ("com.talsaza.pirith.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                   "com.talsaza.pirith.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
            String url = pIntent.getStringExtra("com.talsaza.pirith.extra.FROM_URI");
            if ((url != null) && (url.length() > 0)) {
                // -1 is kept when there is no playlist, so a download for a URL that is not in
                // this list is ignored.
                int index = -1;
                if (activity.playlist != null) {
                    index = activity.playlist.indexOfUri(url);
                }
                if (index != -1) {
                    // The activity's download-and-play intent sets this extra to true and its
                    // download-only intent sets it to false, so only the first kind starts
                    // playback when the download finishes.
                    boolean autoplay = pIntent.getBooleanExtra("com.talsaza.pirith.extra.AUTOPLAY", false);
                    if (autoplay) {
                        if (activity.audioService != null) {
                            // The service gets this list before the play intent, so that
                            // TRACK_INDEX points into it. If the service is not connected yet,
                            // this step is skipped and only the intent is sent.
                            activity.audioService.setPlaylist(activity.playlist);
                            activity.audioService.refresh();
                            activity.audioService.setManualControl(true);
                        }
                        String action2 = "com.talsaza.pirith.audio.action.PLAY";
                        Intent trackIntent = new Intent(action2, null, activity,
                            AudioService.class);
                        trackIntent.putExtra("com.talsaza.pirith.extra.TRACK_INDEX", index);
                        trackIntent.putExtra("com.talsaza.pirith.extra.PLAYER_TYPE", 2);
                        activity.startService(trackIntent);
                        // startAudioService binds only when no bind is held or pending, so after
                        // startService this call adds a bind only if one is missing.
                        activity.startAudioService();
                    }
                }
            }
        } else if ("com.talsaza.pirith.AudioCache.broadcast.DELETED".equals(action)) {
            String url = pIntent.getStringExtra("com.talsaza.pirith.extra.FROM_URI");
            if ((url != null) && (url.length() > 0)) {
                int index = -1;
                if (activity.playlist != null) {
                    index = activity.playlist.indexOfUri(url);
                }
                // Only deletions of tracks in the current list are reported to the user.
                if (index != -1) {
                    Toast.makeText(activity, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            }
        } else if ("com.talsaza.pirith.AudioCache.broadcast.LOADED".equals(action)) {
            String filename = pIntent.getStringExtra("com.talsaza.pirith.extra.FILENAME");
            if (filename != null) {
                // Only the load of this activity's cache file, the one AudioCacheConnection
                // requests, starts the file check. Loads of other cache files are ignored.
                if (filename.equals("Podcast21895_cache.dat")) {
                    // Each LOADED broadcast stores a new task in the field, and onStop cancels
                    // whichever task the field holds at that moment.
                    activity.cacheLoadTask = new CacheLoadTask(activity);
                    if (activity.cacheLoadTask != null) {
                        activity.cacheLoadTask.execute();
                    }
                    // The rows are redrawn now with the loaded cache data, and once more when the
                    // task finishes its storage check.
                    BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        } else if ("com.talsaza.pirith.AudioCache.broadcast.CANCELLED".equals(action)) {
        } else if ("com.talsaza.pirith.AudioCache.broadcast.ERROR".equals(action)) {
            String errorMessage = pIntent.getStringExtra("com.talsaza.pirith.extra.ERROR_MESSAGE");
            if ((errorMessage != null) && (errorMessage.length() > 0)) {
                Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG).show();
            }
        }
    }
}
