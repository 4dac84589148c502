/*
 * Reacts to the audio cache service's broadcasts for the activity passed to the constructor,
 * reading its playlist, services and list adapter directly. A status change only redraws the rows.
 * A finished or already-cached download whose URI is in the current playlist starts that track
 * when the AUTOPLAY extra is true. Deleting a listed track shows a toast, and an error message is
 * toasted. Loading this activity's own cache file starts a TrackInfoLoader and redraws. Other
 * registered actions, such as CANCELLED, pass through with no effect.
 */
package com.talsaza.pirith;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.Toast;

import com.talsaza.pirith.Podcast21887.TrackInfoLoader;

/** This receiver is used to detect notifications from the AudioCacheService to this activity. */
public class Podcast21887$AudioCacheServiceReceiver extends BroadcastReceiver
{
    /**
     * The activity every branch acts on, set once in the constructor.
     */
    final Podcast21887 podcast;
    
    public Podcast21887$AudioCacheServiceReceiver(Podcast21887 podcast)
    {
        this.podcast = podcast;
    }
    
    @Override
    public void onReceive(final Context context, final Intent intent)
    {
        final String action = intent.getAction();
        boolean updateAdapter = false;
        if ("com.talsaza.pirith.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
            updateAdapter = true;
        } else if ("com.talsaza.pirith.AudioCache.broadcast.DOWNLOADED".equals(action)
                || "com.talsaza.pirith.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
			final String fromUri = intent.getStringExtra("com.talsaza.pirith.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0) {
            	// Stays -1 when there is no playlist, so a download for a URI outside this list
            	// never starts playback.
            	int index = -1;
    			if (this.podcast.playlist != null) {
    				index = this.podcast.playlist.indexOfUri(fromUri);
    			}
				if (index != -1 && intent.getBooleanExtra("com.talsaza.pirith.extra.AUTOPLAY", false)) {
					// When the service is bound, it first gets this playlist and manual control,
					// so the PLAY intent's TRACK_INDEX indexes this list.
					if (this.podcast.audioService != null) {
						this.podcast.audioService.setPlaylist(this.podcast.playlist);
						this.podcast.audioService.refresh();
						this.podcast.audioService.setManualControl(true);
					}
					final Intent serviceIntent = new Intent("com.talsaza.pirith.audio.action.PLAY", null, this.podcast, AudioService.class);
					serviceIntent.putExtra("com.talsaza.pirith.extra.TRACK_INDEX", index);
					serviceIntent.putExtra("com.talsaza.pirith.extra.PLAYER_TYPE", 2);
					this.podcast.startService(serviceIntent);
					// Binding afterwards covers a service that was not bound yet;
					// startAndBindPlayer does nothing while a bind is done or pending.
					this.podcast.startAndBindPlayer();
				}
			}
        } else if ("com.talsaza.pirith.AudioCache.broadcast.DELETED".equals(action)) {
			// A deletion is reported only when the URI belongs to this playlist.
			final String deletedUri = intent.getStringExtra("com.talsaza.pirith.extra.FROM_URI");
			if (deletedUri != null && deletedUri.length() > 0 && this.podcast.playlist != null) {
				int index = this.podcast.playlist.indexOfUri(deletedUri);
				if (index != -1) {
					Toast.makeText(this.podcast, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
				}
			}
        } else if ("com.talsaza.pirith.AudioCache.broadcast.LOADED".equals(action)) {
            String fileName = intent.getStringExtra("com.talsaza.pirith.extra.FILENAME");
            // Only the cache file this activity requested in CacheConnection triggers the disk
            // check; LOADED broadcasts for other files are ignored.
            if (fileName != null && fileName.equals("Podcast21887_cache.dat")) {
                this.podcast.trackInfoLoader = new TrackInfoLoader(this.podcast);
                if (this.podcast.trackInfoLoader != null) {
                	this.podcast.trackInfoLoader.execute(new Void[0]);
                }
                updateAdapter = true;
            }
        } else if ("com.talsaza.pirith.AudioCache.broadcast.ERROR".equals(action)) {
			final String errorMessage = intent.getStringExtra("com.talsaza.pirith.extra.ERROR_MESSAGE");
			if (errorMessage != null && errorMessage.length() > 0) {
				Toast.makeText(this.podcast, errorMessage, Toast.LENGTH_LONG).show();
			}
        }
        // Only STATUS_CHANGE and the matching LOADED case set this flag, so the other actions
        // never redraw here.
        if (updateAdapter) {
            final BaseAdapter adapter = (BaseAdapter) this.podcast.getListAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
        }
    }
}
