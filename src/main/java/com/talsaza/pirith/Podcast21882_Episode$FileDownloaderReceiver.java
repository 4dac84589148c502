/*
 * Reflects file downloader broadcasts for the episode's current track in its status text, download
 * progress bar and menu items. Each branch compares the FROM_URI extra with the current URI and
 * drops events for other tracks. Progress with a known total shows the bar and an "x of y"
 * message. Progress with an unknown total shows only the byte count. A cancellation or an error
 * hides the bar.
 */
package com.talsaza.pirith;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

public class Podcast21882_Episode$FileDownloaderReceiver extends BroadcastReceiver
{

	final Podcast21882_Episode episode;
	
    public Podcast21882_Episode$FileDownloaderReceiver (Podcast21882_Episode episode)
    {
        super();
    	this.episode = episode;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        final String action = intent.getAction();
        if ("com.talsaza.pirith.FileDownloader.broadcast.PROGRESS".equals(action))
        {
            String fromUri = intent.getStringExtra("com.talsaza.pirith.extra.FROM_URI");
            if (fromUri == null || fromUri.length() <= 0 || !fromUri.equals(episode.getCurrentUri()))
            {
                return;
            }

            long progress = intent.getLongExtra("com.talsaza.pirith.extra.PROGRESS_BYTES", 0L);
            long max = intent.getLongExtra("com.talsaza.pirith.extra.TOTAL_BYTES", 0L);
            
            // A total of zero or less, including a missing extra that defaults to 0, means the
            // size is unknown, so only the downloaded size is shown and the bar is left untouched.
            if (max > 0L)
            {
                episode.setStatusText(TimeFormatter.formatProgress(context, progress, max,
                        context.getString(R.string.downloading_x_of_y_bytesize)));

                // Both values go through toProgressUnits before they are cast to int, because
                // ProgressBar's setMax and setProgress take int arguments.
                progress = TimeFormatter.toProgressUnits(progress);
                max = TimeFormatter.toProgressUnits(max);
                
                if (episode.downloadProgressBar == null)
                {
                    episode.downloadProgressBar = (ProgressBar)episode.findViewById(R.id.download_progress);
                }
                if (episode.downloadProgressBar != null)
                {
                    episode.downloadProgressBar.setMax((int)max);
                    episode.downloadProgressBar.setProgress((int)progress);
                    // The bar hides itself once progress reaches max; for example, 100 of 100
                    // units gives GONE, while 40 of 100 stays VISIBLE.
                    episode.downloadProgressBar.setVisibility(progress < max ? View.VISIBLE : View.GONE);
                }
            }
            else
            {
                episode.setStatusText(TimeFormatter.formatSize(context, progress, context.getString(R.string.downloading_x_bytesize)));
            }
            // The menu is refreshed on every progress event so that the download and cancel items
            // follow the cache status.
            episode.updateMenuItems();
        }
        else if ("com.talsaza.pirith.FileDownloader.broadcast.CANCELLED".equals(action))
        {
            String fromUri = intent.getStringExtra("com.talsaza.pirith.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentUri()))
            {
                episode.showStatus(CacheStatus.CANCELLED);
                
                if (episode.downloadProgressBar == null)
                {
                    episode.downloadProgressBar = (ProgressBar)episode.findViewById(R.id.download_progress);
                }
                if (episode.downloadProgressBar != null)
                {
                    episode.downloadProgressBar.setVisibility(View.GONE);
                }
                episode.updateMenuItems();
            }
        }
        else if ("com.talsaza.pirith.FileDownloader.broadcast.ERROR".equals(action))
        {
            String fromUri = intent.getStringExtra("com.talsaza.pirith.extra.FROM_URI");
            if (fromUri == null || fromUri.length() <= 0 || !fromUri.equals(episode.getCurrentUri()))
            {
                return;
            }
            
            // The message handling matches the cache receiver's error branch, and here the
            // progress bar is also hidden.
            String message = intent.getStringExtra("com.talsaza.pirith.extra.ERROR_MESSAGE");
            if (message != null && message.length() > 0)
            {
                episode.setStatusText(context.getString(R.string.error_message, message));
            }
            else
            {
                episode.showStatus(CacheStatus.ERROR);
            }
            
            if (episode.downloadProgressBar == null)
            {
                episode.downloadProgressBar = (ProgressBar)episode.findViewById(R.id.download_progress);
            }
            if (episode.downloadProgressBar != null)
            {
                episode.downloadProgressBar.setVisibility(View.GONE);
            }
            
            episode.updateMenuItems();
        }
    }
    
}
