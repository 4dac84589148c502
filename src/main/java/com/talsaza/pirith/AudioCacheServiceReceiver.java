/*
 * Passes the audio cache service's broadcasts on to the Podcast21896 list screen. A status change
 * redraws the list rows. A finished or already-cached download that carries the autoplay extra
 * starts playback of the matching playlist track. Deleting a track of this playlist shows a toast,
 * and an error broadcast shows its message. Loading the cache file Podcast21896_cache.dat starts a
 * TrackInfoLoadTask that checks the cached files on storage. The receiver reads and writes the
 * activity's package-level fields directly; the activity registers it in onStart and unregisters
 * it in onStop.
 */
package com.talsaza.pirith;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.Toast;

import com.talsaza.pirith.Podcast21896.TrackInfoLoadTask;

public class AudioCacheServiceReceiver extends BroadcastReceiver {
    /**
     * The activity whose playlist, services and list adapter every branch reads and changes; it is
     * fixed at construction.
     */
    final Podcast21896 podcast;

    public AudioCacheServiceReceiver(Podcast21896 podcast) {
        this.podcast = podcast;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Podcast21896 podcast = this.podcast;
        String action = intent.getAction();

        if ("com.talsaza.pirith.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
            // The adapter stays null until the playlist has been built or loaded, so the redraw is
            // skipped before then.
            BaseAdapter listAdapter = (BaseAdapter) podcast.getListAdapter();

            if (listAdapter != null) {
                listAdapter.notifyDataSetChanged();
            }

        } else if ("com.talsaza.pirith.AudioCache.broadcast.DOWNLOADED".equals(action)
                || "com.talsaza.pirith.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
            // The extra holds the URI the download came from and is matched against the playlist
            // by URI. A download for a track not in this playlist gives -1 and does nothing.
            String fileName =
                    intent.getStringExtra("com.talsaza.pirith.extra.FROM_URI");
            if (fileName != null && fileName.length() > 0) {
                int positionId = -1;

                if (podcast.playlist != null) {
                    positionId = podcast.playlist.indexOfUri(fileName);
                }

                if (positionId != -1) {
                    boolean autoplay =
                            intent.getBooleanExtra("com.talsaza.pirith.extra.AUTOPLAY",
                                    false);

                    // The "download and play" context entry sends AUTOPLAY true and the plain
                    // "download" entry sends false, so only the first starts playback here.
                    if (autoplay) {
                        // A bound service first gets this playlist, so the TRACK_INDEX in the play
                        // intent refers to the same list. Manual control is then switched on, as
                        // for a track the user started.
                        if (podcast.audioService != null) {
                            podcast.audioService.setPlaylist(podcast.playlist);
                            podcast.audioService.refresh();
                            podcast.audioService.setManualControl(true);
                        }

                        // The PLAY action is delivered by startService, so it reaches AudioService
                        // even before the binding requested on the next lines completes.
                        // PLAYER_TYPE 2 is the same value the activity's own play button sends.
                        Intent startIntent = new Intent("com.talsaza.pirith.audio.action.PLAY",
                                null, podcast, AudioService.class);

                        startIntent.putExtra("com.talsaza.pirith.extra.TRACK_INDEX", positionId);
                        startIntent.putExtra("com.talsaza.pirith.extra.PLAYER_TYPE", 2);
                        podcast.startService(startIntent);
                        // Binds only if no binding exists or is pending, so the activity gets the
                        // service object once the connection is made.
                        podcast.startAudioService();
                    }
                }
            }

        } else if ("com.talsaza.pirith.AudioCache.broadcast.DELETED".equals(action)) {
            String fileName =
                intent.getStringExtra("com.talsaza.pirith.extra.FROM_URI");
            if (fileName != null && fileName.length() > 0) {
                int positionId = -1;

                if (podcast.playlist != null) {
                    positionId = podcast.playlist.indexOfUri(fileName);
                }

                if (positionId != -1) {
                    // Only a deleted file that belongs to this playlist produces the toast.
                    String text = podcast.getString(R.string.downloaded_file_deleted);
                    Toast.makeText(podcast, text, Toast.LENGTH_LONG).show();
                }
            }

        } else if ("com.talsaza.pirith.AudioCache.broadcast.LOADED".equals(action)) {
            String fileName =
                intent.getStringExtra("com.talsaza.pirith.extra.FILENAME");
            // Only the cache file this screen asks for when the cache service connects starts the
            // scan; a LOADED broadcast for any other file name is ignored.
            if (fileName != null && fileName.equals("Podcast21896_cache.dat")) {
                // A new task replaces the stored reference each time, and onStop cancels whichever
                // task is stored here.
                podcast.trackInfoTask = new TrackInfoLoadTask(podcast);

                if (podcast.trackInfoTask != null) {
                    podcast.trackInfoTask.execute();
                }

                BaseAdapter adapter = (BaseAdapter) podcast.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        } else if ("com.talsaza.pirith.AudioCache.broadcast.CANCELLED".equals(action)) {
            // Handled by the status change broadcast.

        } else if ("com.talsaza.pirith.AudioCache.broadcast.ERROR".equals(action)) {
            // A missing or empty message shows nothing.
            String text = intent.getStringExtra("com.talsaza.pirith.extra.ERROR_MESSAGE");

            if (text != null && text.length() > 0) {
                Toast.makeText(podcast, text, Toast.LENGTH_LONG).show();
            }
        }
    }
}
