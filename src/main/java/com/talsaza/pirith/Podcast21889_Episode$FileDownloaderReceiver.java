/*
 * Updates the episode screen from file-downloader broadcasts, acting only when FROM_URI matches
 * the shown track. Progress events set a text and the download bar. Cancel and error events set a
 * status and hide the bar. Every handled event then recomputes the options menu, since the
 * download and cancel items depend on download state.
 */
package com.talsaza.pirith;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * File downloader receiver to update the status and the download progress
 */
public class Podcast21889_Episode$FileDownloaderReceiver extends BroadcastReceiver {
    
    final Podcast21889_Episode episode;

    public Podcast21889_Episode$FileDownloaderReceiver(Podcast21889_Episode episode) {
        this.episode = episode;
    }
    
    @Override
    public void onReceive(Context context, Intent receiverIntent) {
        String action = receiverIntent.getAction();
        if ("com.talsaza.pirith.FileDownloader.broadcast.PROGRESS".equals(action)) {
            String fromUri = receiverIntent.getStringExtra("com.talsaza.pirith.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentUri())) {
                long progressBytes = receiverIntent.getLongExtra("com.talsaza.pirith.extra.PROGRESS_BYTES", 0L);
                long totalBytes = receiverIntent.getLongExtra("com.talsaza.pirith.extra.TOTAL_BYTES", 0L);
                // With a known total, both counts are scaled by toProgressUnits, and
                // updateDownloadProgress hides the bar once progress reaches the total. If the
                // total is 0 or missing, only the byte count so far is shown and the bar is left
                // unchanged.
                if (totalBytes > 0L) {
                    episode.showStatusText(TimeFormatter.formatProgress(context, progressBytes, totalBytes,
                            context.getString(R.string.downloading_x_of_y_bytesize)));
                    Podcast21889_Episode.updateDownloadProgress(episode, TimeFormatter.toProgressUnits(progressBytes),
                            TimeFormatter.toProgressUnits(totalBytes));
                }
                else {
                    episode.showStatusText(TimeFormatter.formatSize(context, progressBytes,
                            context.getString(R.string.downloading_x_bytesize)));
                }
                
                episode.updateOptionsMenu();
            }
        }
        else if ("com.talsaza.pirith.FileDownloader.broadcast.CANCELLED".equals(action)) {
            String fromUri = receiverIntent.getStringExtra("com.talsaza.pirith.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentUri())) {
                Podcast21889_Episode.updateStatus(episode, CacheStatus.CANCELLED);
                Podcast21889_Episode.hideDownloadProgress(episode);
                episode.updateOptionsMenu();
            }
        }
        else if ("com.talsaza.pirith.FileDownloader.broadcast.ERROR".equals(action)) {
            String fromUri = receiverIntent.getStringExtra("com.talsaza.pirith.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentUri())) {
                String errorMessage = receiverIntent.getStringExtra("com.talsaza.pirith.extra.ERROR_MESSAGE");
                // A non-empty message from the downloader is shown inside the error_message
                // string. Otherwise the generic ERROR label is shown.
                if (errorMessage != null && errorMessage.length() > 0) {
                    episode.showStatusText(context.getString(R.string.error_message, errorMessage));
                }
                else {
                    Podcast21889_Episode.updateStatus(episode, CacheStatus.ERROR);
                }
                
                // The bar is hidden after either outcome, so a failed download leaves no partial
                // bar on screen.
                Podcast21889_Episode.hideDownloadProgress(episode);
                episode.updateOptionsMenu();
            }
        }
    }
}
