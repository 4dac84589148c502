/*
 * Applies the file downloader's broadcasts for the shown track to the episode screen: progress
 * text and bar while bytes arrive, then a hidden bar and a status on cancel or error. Each branch
 * first drops broadcasts whose FROM_URI is null, empty or not the current track's URI; the empty
 * check matters because getCurrentUri returns "" when nothing is shown. Every broadcast that
 * passes that check ends with updateDownloadMenu recomputing the download, cancel and delete
 * items.
 */
package com.talsaza.pirith;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

public class Podcast21886_Episode$FileDownloaderReceiver extends BroadcastReceiver {
    /**
     * Activity whose status text, progress bar and menus are updated; set once at construction.
     */
    final Podcast21886_Episode episode;

    public Podcast21886_Episode$FileDownloaderReceiver(Podcast21886_Episode episode) {
        this.episode = episode;
    }


    @Override
    public void onReceive(
        Context context,
        Intent intent
    ) {
        final String action = intent.getAction();

        if ("com.talsaza.pirith.FileDownloader.broadcast.PROGRESS".equals(action)) {
            String uri = intent.getStringExtra("com.talsaza.pirith.extra.FROM_URI");
            if (uri == null || uri.length() == 0 || !uri.equals(episode.getCurrentUri())) return;

            // Both counts default to 0; a total of 0 or less means the size is unknown and selects
            // the size-only text below.
            long receivedBytes = intent.getLongExtra("com.talsaza.pirith.extra.PROGRESS_BYTES",0);
            long totalBytes = intent.getLongExtra("com.talsaza.pirith.extra.TOTAL_BYTES",0);
            if (totalBytes > 0) {
                episode.setStatusText(
                    TimeFormatter.formatProgress(
                        context,
                        receivedBytes,
                        totalBytes,
                        context.getString(R.string.downloading_x_of_y_bytesize)
                    )
                );

                // Both counts go through the same conversion, so max and progress stay on one
                // scale for the int-based ProgressBar.
                int prog = TimeFormatter.toProgressUnits(receivedBytes);
                int tot = TimeFormatter.toProgressUnits(totalBytes);

                // Looked up on first use and kept in the activity's field; it stays null without
                // such a view in the layout.
                if (episode.downloadProgress == null) {
                    episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
                }
                if (episode.downloadProgress != null) {
                    episode.downloadProgress.setMax(tot);
                    episode.downloadProgress.setProgress(prog);

                    // The bar hides itself once progress reaches max, for example 1000 of 1000
                    // units, while 400 of 1000 keeps it visible.
                    episode.downloadProgress.setVisibility(prog < tot ? View.VISIBLE : View.GONE);
                }
            }
            else {
                episode.setStatusText(
                    TimeFormatter.formatSize(
                        context,
                        receivedBytes,
                        context.getString(R.string.downloading_x_bytesize)
                    )
                );
            }

            // Runs for known and unknown totals alike so the cancel item follows the download.
            episode.updateDownloadMenu();
        }
        else if ("com.talsaza.pirith.FileDownloader.broadcast.CANCELLED".equals(action)) {
            String uri = intent.getStringExtra("com.talsaza.pirith.extra.FROM_URI");
            if (uri == null || uri.length() == 0 || !uri.equals(episode.getCurrentUri())) return;

            // CANCELLED shows its status label through showStatus.
            episode.showStatus(CacheStatus.CANCELLED);

            if (episode.downloadProgress == null) {
                episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
            }
            if (episode.downloadProgress != null) {
                episode.downloadProgress.setVisibility(View.GONE);
            }

            episode.updateDownloadMenu();
        }
        else if ("com.talsaza.pirith.FileDownloader.broadcast.ERROR".equals(action)) {
            String uri = intent.getStringExtra("com.talsaza.pirith.extra.FROM_URI");
            if (uri == null || uri.length() == 0 || !uri.equals(episode.getCurrentUri())) return;

            String errorMessage = intent.getStringExtra("com.talsaza.pirith.extra.ERROR_MESSAGE");
            // A non-empty message is shown through the error_message format; otherwise the generic
            // ERROR label appears.
            if (errorMessage != null && errorMessage.length() > 0) {
                episode.setStatusText(context.getString(R.string.error_message, errorMessage));
            }
            else {
                episode.showStatus(CacheStatus.ERROR);
            }

            // The bar is hidden on error as on cancel, so a partly filled bar does not stay
            // visible.
            if (episode.downloadProgress == null) {
                episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
            }
            if (episode.downloadProgress != null) {
                episode.downloadProgress.setVisibility(View.GONE);
            }
            episode.updateDownloadMenu();
        }
    }

}
