/*
 * Shows the file downloader's progress, cancellation and errors for the episode's current item.
 * Each broadcast is matched on its FROM_URI against the current item and dropped otherwise.
 * Progress updates the status text and the horizontal download bar. Every handled event ends by
 * refreshing the download menu items, so their visibility follows the download.
 */
package com.talsaza.pirith;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

public class Podcast15971_Episode$FileDownloaderReceiver extends BroadcastReceiver {

    final Podcast15971_Episode episode;

    public Podcast15971_Episode$FileDownloaderReceiver(Podcast15971_Episode episode) {
        this.episode = episode;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if("com.talsaza.pirith.FileDownloader.broadcast.PROGRESS".equals(action)) {
            String uri = intent.getStringExtra("com.talsaza.pirith.extra.FROM_URI");
            // Empty or null URIs never match, even when no item is shown and the current URI is
            // empty.
            if(uri != null && uri.length() > 0 && uri.equals(episode.getCurrentUri())) {
                long progressBytes = intent.getLongExtra("com.talsaza.pirith.extra.PROGRESS_BYTES", 0L);
                long totalBytes = intent.getLongExtra("com.talsaza.pirith.extra.TOTAL_BYTES", 0L);
                // A total of 0 means the length is unknown: only the bytes so far are shown, and
                // the bar is left untouched.
                if(totalBytes > 0L) {
                    episode.showStatusMessage(TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
                    // Both ends go through the same conversion, so the bar's max and progress
                    // share a unit.
                    int progress = TimeFormatter.toProgressUnits(progressBytes);
                    int max = TimeFormatter.toProgressUnits(totalBytes);
                    if(episode.downloadProgress == null)
                        episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
                    if(episode.downloadProgress != null) {
                        episode.downloadProgress.setMax(max);
                        episode.downloadProgress.setProgress(progress);
                        // The bar hides once progress reaches max, e.g. 500 of 500 units, and
                        // shows while below it, e.g. 120 of 500.
                        episode.downloadProgress.setVisibility(progress >= max ? View.GONE : View.VISIBLE);
                    }
                } else {
                    episode.showStatusMessage(TimeFormatter.formatSize(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
                }
                episode.updateDownloadMenuItems();
            }
        } else
        if("com.talsaza.pirith.FileDownloader.broadcast.CANCELLED".equals(action)) {
            String uri = intent.getStringExtra("com.talsaza.pirith.extra.FROM_URI");
            if(uri != null && uri.length() > 0 && uri.equals(episode.getCurrentUri())) {
                episode.showStatus(CacheStatus.CANCELLED);
                // The bar is found lazily and kept in the episode's field for later broadcasts.
                if(episode.downloadProgress == null)
                    episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
                if(episode.downloadProgress != null)
                    episode.downloadProgress.setVisibility(View.GONE);
                episode.updateDownloadMenuItems();
            }
        } else
        if("com.talsaza.pirith.FileDownloader.broadcast.ERROR".equals(action)) {
            String uri = intent.getStringExtra("com.talsaza.pirith.extra.FROM_URI");
            if(uri != null && uri.length() > 0 && uri.equals(episode.getCurrentUri())) {
                String message = intent.getStringExtra("com.talsaza.pirith.extra.ERROR_MESSAGE");
                // A non-empty message from the downloader is shown inside the error_message
                // format; otherwise the generic ERROR label is used.
                if(message != null && message.length() > 0)
                    episode.showStatusMessage(context.getString(R.string.error_message, new Object[] {
                        message
                    }));
                else
                    episode.showStatus(CacheStatus.ERROR);
                if(episode.downloadProgress == null)
                    episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
                if(episode.downloadProgress != null)
                    episode.downloadProgress.setVisibility(View.GONE);
                episode.updateDownloadMenuItems();
            }
        }
    }
}
