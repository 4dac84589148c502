/*
 * Shows the file downloader's progress, cancellation and errors on the episode screen for the
 * track it currently shows. Each branch first compares the broadcast's FROM_URI with the episode's
 * current URI. It then updates the status text and the download progress bar, and ends with
 * updateDownloadItems so the download menu entries follow. Other actions, including the DOWNLOADED
 * one the episode also registers for, change nothing here.
 */
package com.talsaza.pirith;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

/**
 * Handles intents from the file downloader service
 */
public class Podcast21883_Episode$FileDownloaderReceiver extends BroadcastReceiver {

    /**
     * Owning screen; the receiver reads and replaces its downloadProgress bar and keeps no state
     * of its own.
     */
    final Podcast21883_Episode episode;
    
    public Podcast21883_Episode$FileDownloaderReceiver(Podcast21883_Episode episode) {
        this.episode = episode;
    }

    /**
     * Responds to download progress, cancel and error messages.
     * 
     * @see android.content.BroadcastReceiver#onReceive(android.content.Context,
     *      android.content.Intent)
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        String fileName;
        if ("com.talsaza.pirith.FileDownloader.broadcast.PROGRESS".equals(action)) {
            fileName = intent.getStringExtra("com.talsaza.pirith.extra.FROM_URI");
            if (fileName != null && fileName.length() > 0 && fileName.equals(this.episode.getCurrentUri())) {
                long bytesRead = intent.getLongExtra("com.talsaza.pirith.extra.PROGRESS_BYTES", 0L);
                long totalBytes = intent.getLongExtra("com.talsaza.pirith.extra.TOTAL_BYTES", 0L);
                // A total of 0 means the size is unknown, so only the byte count is shown and the
                // progress bar is left as it was.
                if (totalBytes > 0L) {
                    this.episode.setStatusText(TimeFormatter.formatProgress(context, bytesRead, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
                    // Both byte counts go through the same toProgressUnits conversion, so the
                    // bar's value and maximum share one scale.
                    int progress = TimeFormatter.toProgressUnits(bytesRead);
                    int max = TimeFormatter.toProgressUnits(totalBytes);
                    // The bar is looked up once and kept on the episode; the lookup is retried
                    // while it is still null.
                    if (this.episode.downloadProgress == null) {
                        this.episode.downloadProgress = (ProgressBar)this.episode.findViewById(R.id.download_progress);
                    }

                    if (this.episode.downloadProgress != null) {
                        this.episode.downloadProgress.setMax(max);
                        this.episode.downloadProgress.setProgress(progress);
                        // The bar hides once progress reaches max, so a completed transfer leaves
                        // no bar on screen.
                        this.episode.downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
                    }
                } else {
                    this.episode.setStatusText(TimeFormatter.formatSize(context, bytesRead, context.getString(R.string.downloading_x_bytesize)));
                }

                this.episode.updateDownloadItems();
            }
        } else if ("com.talsaza.pirith.FileDownloader.broadcast.CANCELLED".equals(action)) {
            fileName = intent.getStringExtra("com.talsaza.pirith.extra.FROM_URI");
            if (fileName != null && fileName.length() > 0 && fileName.equals(this.episode.getCurrentUri())) {
                // Cancelling shows the cancel label and hides the bar so a partly filled one does
                // not stay on screen.
                this.episode.showStatus(CacheStatus.CANCELLED);
                if (this.episode.downloadProgress == null) {
                    this.episode.downloadProgress = (ProgressBar)this.episode.findViewById(R.id.download_progress);
                }

                if (this.episode.downloadProgress != null) {
                    this.episode.downloadProgress.setVisibility(View.GONE);
                }

                this.episode.updateDownloadItems();
            }
        } else if ("com.talsaza.pirith.FileDownloader.broadcast.ERROR".equals(action)) {
            fileName = intent.getStringExtra("com.talsaza.pirith.extra.FROM_URI");
            if (fileName != null && fileName.length() > 0 && fileName.equals(this.episode.getCurrentUri())) {
                String errorMessage = intent.getStringExtra("com.talsaza.pirith.extra.ERROR_MESSAGE");
                // A non-empty error message is shown through the error_message format; otherwise
                // the generic ERROR status label is used.
                if (errorMessage != null && errorMessage.length() > 0) {
                    this.episode.setStatusText(context.getString(R.string.error_message, errorMessage));
                } else {
                    this.episode.showStatus(CacheStatus.ERROR);
                }

                if (this.episode.downloadProgress == null) {
                    this.episode.downloadProgress = (ProgressBar)this.episode.findViewById(R.id.download_progress);
                }

                if (this.episode.downloadProgress != null) {
                    this.episode.downloadProgress.setVisibility(View.GONE);
                }

                this.episode.updateDownloadItems();
            }
        }
    }


}
