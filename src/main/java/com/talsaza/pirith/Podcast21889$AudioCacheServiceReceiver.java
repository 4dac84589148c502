/*
 * Reacts to broadcasts from the audio cache service on behalf of the list screen it was built
 * with. Status changes redraw the list rows. A finished or already cached download starts playing
 * when the broadcast carries AUTOPLAY true and the track belongs to the screen's playlist.
 * Deletions of this playlist's files and cache errors are reported with a toast, and loading the
 * screen's own cache file starts a CacheLoadTask. The screen registers this receiver in onStart
 * and unregisters it in onStop, and each branch reads or writes the screen's package-visible
 * fields such as playlist, audioService and metadataTask.
 */
package com.talsaza.pirith;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.Toast;

import com.talsaza.pirith.Podcast21889.CacheLoadTask;

public class Podcast21889$AudioCacheServiceReceiver extends BroadcastReceiver
{
    /**
     * The screen whose fields and methods every branch works on; set once by the constructor.
     */
    final Podcast21889 podcast;
    
    public Podcast21889$AudioCacheServiceReceiver(Podcast21889 podcast)
    {
        super();
        
        this.podcast = podcast;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        final String action = intent.getAction();
        if ("com.talsaza.pirith.AudioCache.broadcast.STATUS_CHANGE".equals(action))
        {
            // The adapter is null until the playlist has been bound, so the redraw is skipped
            // before then; otherwise every visible row is redrawn with the new cache state.
            final BaseAdapter list = (BaseAdapter)this.podcast.getListAdapter();
            if (list != null)
            {
                list.notifyDataSetChanged();
            }
        }
        else if ("com.talsaza.pirith.AudioCache.broadcast.DOWNLOADED".equals(action)
            || "com.talsaza.pirith.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
        {
            // The cache names the track by its source URI, which is matched against the playlist;
            // a null or empty value ends handling without any effect.
            final String fileName = intent.getStringExtra("com.talsaza.pirith.extra.FROM_URI");
            if (fileName != null && fileName.length() > 0)
            {
                int trackIndex = -1;
                if (this.podcast.playlist != null)
                {
                    // A result of -1 is treated as not found, so downloads of tracks outside this
                    // playlist are ignored, as are all downloads while no playlist exists.
                    trackIndex = this.podcast.playlist.indexOfUri(fileName);
                }
                // AUTOPLAY defaults to false when the sender left it out; the context menu's
                // download-and-play item sends it as true when it has to start the cache service
                // by intent.
                if (trackIndex != -1 && intent.getBooleanExtra("com.talsaza.pirith.extra.AUTOPLAY", false))
                {
                    if (this.podcast.audioService != null)
                    {
                        // Same order as playTrack: the bound service gets this playlist, is
                        // refreshed and put under manual control, and only then receives the PLAY
                        // intent carrying the track index.
                        this.podcast.audioService.setPlaylist(this.podcast.playlist);
                        this.podcast.audioService.refresh();
                        this.podcast.audioService.setManualControl(true);
                    }
                    final Intent playLetsIntent = new Intent("com.talsaza.pirith.audio.action.PLAY", null,
                        this.podcast, AudioService.class);
                    playLetsIntent.putExtra("com.talsaza.pirith.extra.TRACK_INDEX", trackIndex);
                    // Player type 2 is the same value that onClick and startAudioService send.
                    playLetsIntent.putExtra("com.talsaza.pirith.extra.PLAYER_TYPE", 2);
                    this.podcast.startService(playLetsIntent);
                    // startAudioService binds only when neither bound nor binding, so this call
                    // does nothing once audioService has been set.
                    this.podcast.startAudioService();
                }
            }
        }
        else if ("com.talsaza.pirith.AudioCache.broadcast.DELETED".equals(action))
        {
            final String fileName = intent.getStringExtra("com.talsaza.pirith.extra.FROM_URI");
            if (fileName != null && fileName.length() > 0)
            {
                int trackIndex = -1;
                if (this.podcast.playlist != null)
                {
                    trackIndex = this.podcast.playlist.indexOfUri(fileName);
                }
                if (trackIndex != -1)
                {
                    // Only files of this playlist produce the toast; deletions elsewhere pass
                    // silently.
                    Toast.makeText(this.podcast, R.string.downloaded_file_deleted,
                        Toast.LENGTH_LONG).show();
                }
            }
        }
        else if ("com.talsaza.pirith.AudioCache.broadcast.LOADED".equals(action))
        {
            final String fileName = intent.getStringExtra("com.talsaza.pirith.extra.FILENAME");
            // Only the cache file requested in AudioCacheConnection.onServiceConnected starts the
            // disk check; a LOADED broadcast for any other file name is ignored.
            if (fileName != null && fileName.equals("Podcast21889_cache.dat"))
            {
                // A new task replaces the stored reference each time; onStop cancels whichever
                // task is stored here.
                this.podcast.metadataTask = new CacheLoadTask(this.podcast);
                if (this.podcast.metadataTask != null)
                {
                    this.podcast.metadataTask.execute();
                }
                // The rows are redrawn now with the loaded cache state, and CacheLoadTask redraws
                // them again when its check finishes.
                final BaseAdapter list = (BaseAdapter)this.podcast.getListAdapter();
                if (list != null)
                {
                    list.notifyDataSetChanged();
                }
            }
        }
        else if ("com.talsaza.pirith.AudioCache.broadcast.CANCELLED".equals(action))
        {
        }
        else if ("com.talsaza.pirith.AudioCache.broadcast.ERROR".equals(action))
        {
            final String errorMessage = intent.getStringExtra("com.talsaza.pirith.extra.ERROR_MESSAGE");
            if (errorMessage != null && errorMessage.length() > 0)
            {
                Toast.makeText(this.podcast, errorMessage, Toast.LENGTH_LONG).show();
            }
        }
    }

}
