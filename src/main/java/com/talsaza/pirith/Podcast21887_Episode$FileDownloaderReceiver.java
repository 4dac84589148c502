/*
 * Listens for the file downloader's broadcasts about the shown track's download and turns them
 * into status text, a progress bar and cache menu visibility. Every handled branch first requires
 * the FROM_URI extra to be non-empty and equal to episode.getCurrentUri(). Progress broadcasts
 * show an "x of y" text and a scaled bar when the total size is known, or only the downloaded size
 * when it is not; cancel and error broadcasts hide the bar and show the matching status.
 */
package com.talsaza.pirith;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

public class Podcast21887_Episode$FileDownloaderReceiver extends BroadcastReceiver {
    /**
     * The activity whose status text, progress bar and menu items this receiver updates.
     */
    final Podcast21887_Episode episode;

    public Podcast21887_Episode$FileDownloaderReceiver(Podcast21887_Episode activity) {
        super();
        episode = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.talsaza.pirith.FileDownloader.broadcast.PROGRESS".equals(action)) {
            String tag = intent.getStringExtra("com.talsaza.pirith.extra.FROM_URI");
            if (tag != null && tag.length() > 0 && tag.equals(episode.getCurrentUri())) {
                // Both sizes are byte counts; missing extras read as 0.
                long bytesDownloaded = intent.getLongExtra("com.talsaza.pirith.extra.PROGRESS_BYTES", 0);
                long totalBytes = intent.getLongExtra("com.talsaza.pirith.extra.TOTAL_BYTES", 0);
                ProgressBar downloadProgress;
                // A total of 0, whether missing or unknown, takes the else branch, because there
                // is no maximum to fill a bar against.
                if (totalBytes > 0) {
                    episode.setStatusText(TimeFormatter.formatProgress(context, bytesDownloaded, totalBytes,
                            context.getString(R.string.downloading_x_of_y_bytesize)));
                    // Both values go through toProgressUnits, so the bar's max and progress share one
                    // unit.
                    int progress = TimeFormatter.toProgressUnits(bytesDownloaded);
                    int max = TimeFormatter.toProgressUnits(totalBytes);
                    // Reuses the activity's cached bar, looking it up once and storing it back.
                    downloadProgress = episode.downloadProgress;
                    if (downloadProgress == null) {
                        downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
                        episode.downloadProgress = downloadProgress;
                    }
                    if (downloadProgress != null) {
                        downloadProgress.setMax(max);
                        downloadProgress.setProgress(progress);
                        // The bar hides itself once progress reaches max: 5 of 10 units stays
                        // visible, 10 of 10 is hidden.
                        downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
                    }
                } else {
                    episode.setStatusText(TimeFormatter.formatSize(context, bytesDownloaded,
                            context.getString(R.string.downloading_x_bytesize)));
                }
                // Menu items are recomputed on every progress broadcast, so the cancel entry
                // appears as soon as the cache reports the track as downloading.
                episode.updateCacheMenuItems();
            }
        } else if ("com.talsaza.pirith.FileDownloader.broadcast.CANCELLED".equals(action)) {
            String tag = intent.getStringExtra("com.talsaza.pirith.extra.FROM_URI");
            if (tag != null && tag.length() > 0 && tag.equals(episode.getCurrentUri())) {
                // A cancelled download shows the CANCELLED label and hides the progress bar, the
                // same as the error branch below.
                episode.showStatus(CacheStatus.CANCELLED);
                ProgressBar downloadProgress = episode.downloadProgress;
                if (downloadProgress == null) {
                    downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
                    episode.downloadProgress = downloadProgress;
                }
                if (downloadProgress != null) {
                    downloadProgress.setVisibility(View.GONE);
                }
                episode.updateCacheMenuItems();
            }
        } else if ("com.talsaza.pirith.FileDownloader.broadcast.ERROR".equals(action)) {
            String tag = intent.getStringExtra("com.talsaza.pirith.extra.FROM_URI");
            if (tag != null && tag.length() > 0 && tag.equals(episode.getCurrentUri())) {
                String errorMessage = intent.getStringExtra("com.talsaza.pirith.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    // A non-empty message from the downloader is shown inside the error_message
                    // format; otherwise the generic ERROR label is shown.
                    episode.setStatusText(context.getString(R.string.error_message, errorMessage));
                } else {
                    episode.showStatus(CacheStatus.ERROR);
                }
                ProgressBar downloadProgress = episode.downloadProgress;
                if (downloadProgress == null) {
                    downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
                    episode.downloadProgress = downloadProgress;
                }
                if (downloadProgress != null) {
                    downloadProgress.setVisibility(View.GONE);
                }
                episode.updateCacheMenuItems();
            }
        }
    }
}
