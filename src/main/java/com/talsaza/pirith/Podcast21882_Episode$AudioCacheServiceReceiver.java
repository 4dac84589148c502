/*
 * Turns broadcasts from the audio cache service into updates on one episode screen. Each action is
 * matched by its exact string. Every branch except LOADED first checks that the broadcast's URI
 * equals the episode's current URI, so events for other tracks are ignored. Matching events
 * refresh the status text, the download progress bar and the menu items. A finished download with
 * autoplay set records the new status in the cache service and starts playback through the
 * episode's startAndBindAudioService. The nested runnable restores the cache status a few seconds
 * after a deletion notice.
 */
package com.talsaza.pirith;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

/**
 * Reads and writes the episode's package-level fields and methods directly, so it may only receive
 * while the episode has it registered, which the episode does between onStart and onStop.
 */
public class Podcast21882_Episode$AudioCacheServiceReceiver extends BroadcastReceiver
{
	final Podcast21882_Episode episode;

    public Podcast21882_Episode$AudioCacheServiceReceiver(Podcast21882_Episode episode)
    {
        super();
    	this.episode = episode;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        final String action = intent.getAction();
        
        if ("com.talsaza.pirith.AudioCache.broadcast.LOADED".equals(action))
        {
            String filename = intent.getStringExtra("com.talsaza.pirith.extra.FILENAME");
            // LOADED names a cache file rather than a track, so it is checked against the same
            // file name the episode passes to requestCache and saveCache; a missing extra is
            // skipped.
            if (filename != null && filename.equals("Podcast21882_cache.dat"))
            {
                episode.updateMenuItems();
            }
            return;
        }
        if ("com.talsaza.pirith.AudioCache.broadcast.DOWNLOADING".equals(action))
        {
            String fromUri = intent.getStringExtra("com.talsaza.pirith.extra.FROM_URI");
            // getCurrentUri returns an empty string when no track is shown, so the length check
            // keeps an empty extra from matching that case.
            if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentUri()))
            {
                episode.updateMenuItems();
            }
            return;
        }
        if ("com.talsaza.pirith.AudioCache.broadcast.DOWNLOADED".equals(action)
                || "com.talsaza.pirith.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
        {
            String fromUri = intent.getStringExtra("com.talsaza.pirith.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentUri()))
            {
                // The progress bar is looked up once and kept on the episode; the layout may lack
                // it, so every use is guarded for null.
                if (episode.downloadProgressBar == null)
                {
                    episode.downloadProgressBar = (ProgressBar)episode.findViewById(R.id.download_progress);
                }
                if (episode.downloadProgressBar != null)
                {
                    // Hiding the bar ends the byte progress display that the file downloader
                    // receiver shows during the download.
                    episode.downloadProgressBar.setVisibility(View.GONE);
                }
                episode.updateMenuItems();
                // A missing AUTOPLAY extra counts as false, so the file is only marked as
                // downloaded.
                boolean autoplay = intent.getBooleanExtra("com.talsaza.pirith.extra.AUTOPLAY", false);
                if (autoplay)
                {
                    // Play a cached file:
                    
                    Intent playIntent = new Intent("com.talsaza.pirith.audio.action.PLAY", null, episode.getApplicationContext(), AudioService.class);
                    
                    episode.showStatus(CacheStatus.PLAYING);
                    // The cache entry is only written while a playlist is loaded. When a bound
                    // audio service reports a position, that position is stored with the status
                    // (for example 42000 is saved as progress together with PLAYING); with no
                    // bound service the position is -1 and only the status is set.
                    if (fromUri != null && episode.cacheService != null && episode.playlist != null)
                    {
                    	int position = episode.audioService != null ? episode.audioService.getPosition() : -1;
                    	if (position != -1)
                    	{
                    		episode.cacheService.setProgressAndStatus(fromUri, position, CacheStatus.PLAYING);
                    	}
                    	else
                    	{
	                        episode.cacheService.setStatus(fromUri, CacheStatus.PLAYING);
                    	}
                    }
                    
                    // Player type 2 is the same type that the audio service receiver requires
                    // before it applies state changes to this screen.
                    playIntent.putExtra("com.talsaza.pirith.extra.TRACK_INDEX", episode.currentTrackIndex);
                    playIntent.putExtra("com.talsaza.pirith.extra.PLAYER_TYPE", 2);
                    episode.startAndBindAudioService(playIntent);
                }
                else
                {
                    // Auto-play not enabled, so we'll just set the status text
                    // to stop the "Downloading..." message once it's finished.
                    episode.showStatus(CacheStatus.DOWNLOADED);
                    if (fromUri != null && episode.cacheService != null && episode.playlist != null)
                    {
                    	int position = episode.audioService != null ? episode.audioService.getPosition() : -1;
                    	if (position != -1)
                    	{
                    		episode.cacheService.setProgressAndStatus(fromUri, position, CacheStatus.DOWNLOADED);
                    	}
                    	else
                    	{
	                        episode.cacheService.setStatus(fromUri, CacheStatus.DOWNLOADED);
                    	}
                    }
                }
            }
            return;
        }
        if ("com.talsaza.pirith.AudioCache.broadcast.DELETED".equals(action))
        {
            String fromUri = intent.getStringExtra("com.talsaza.pirith.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentUri()))
            {
                // A DELETED notice shows a fixed message; 4.5 seconds later the runnable replaces
                // it with whatever status the cache service reports at that time.
                episode.setStatusText(context.getString(R.string.status_deleted));
                if (episode.handler != null)
                {
                    episode.handler.postDelayed(new StatusResetRunnable(this), 4500L);
                }
                Toast.makeText(episode, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
            }
            return;
        }
        if ("com.talsaza.pirith.AudioCache.broadcast.CANCELLED".equals(action))
        {
            String fromUri = intent.getStringExtra("com.talsaza.pirith.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentUri()))
            {
                episode.showStatus(CacheStatus.CANCELLED);
                episode.updateMenuItems();
            }
            return;
        }
        if ("com.talsaza.pirith.AudioCache.broadcast.ERROR".equals(action))
        {
            String fromUri = intent.getStringExtra("com.talsaza.pirith.extra.FROM_URI");
            if (fromUri == null || fromUri.length() <= 0 || !fromUri.equals(episode.getCurrentUri()))
            {
                return;
            }
            
            // A non-empty message from the service is placed into the error_message string;
            // otherwise the generic ERROR label is shown.
            String message = intent.getStringExtra("com.talsaza.pirith.extra.ERROR_MESSAGE");
            if (message != null && message.length() > 0)
            {
                episode.setStatusText(context.getString(R.string.error_message, message));
            }
            else
            {
                episode.showStatus(CacheStatus.ERROR);
            }
            episode.updateMenuItems();
        }
        else if ("com.talsaza.pirith.AudioCache.broadcast.STATUS_CHANGE".equals(action))
        {
            // STATUS_CHANGE carries the track in a FILE extra rather than FROM_URI.
            String statusFile = intent.getStringExtra("com.talsaza.pirith.extra.FILE");
            if (statusFile == null || statusFile.length() <= 0 || !statusFile.equals(episode.getCurrentUri()))
            {
                return;
            }
            String statusText = intent.getStringExtra("com.talsaza.pirith.extra.STATUS");
            if (statusText != null)
            {
                // The STATUS extra must be the exact name of a CacheStatus constant; valueOf
                // throws IllegalArgumentException for any other text, and nothing here catches it.
                CacheStatus status = CacheStatus.valueOf(statusText);
                episode.showStatus(status);
                episode.updateMenuItems();
            }
        }
    }
    
    /**
     * The URI is read when the runnable runs, so the status shown belongs to whichever track is
     * current at that moment, which is not necessarily the deleted one.
     */
    static class StatusResetRunnable implements Runnable
    {
        private final Podcast21882_Episode$AudioCacheServiceReceiver receiver;

        StatusResetRunnable(Podcast21882_Episode$AudioCacheServiceReceiver receiver)
        {
            this.receiver = receiver;
        }

        @Override
        public void run()
        {
            receiver.episode.showCacheStatus(receiver.episode.getCurrentUri());
        }
    }
}
