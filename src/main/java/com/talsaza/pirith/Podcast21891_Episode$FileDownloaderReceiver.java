/*
 * Mirrors FileDownloader broadcasts on the episode screen while a download for the displayed track
 * runs. A broadcast is handled only when its FROM_URI is non-empty and equals the activity's
 * current uri. PROGRESS writes a size or "x of y" status and drives the download bar. CANCELLED
 * and ERROR set a status and hide the bar. Each handled broadcast ends with updateDownloadMenu, so
 * the options menu follows the download state.
 */
package com.talsaza.pirith;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

// Broadcast receiver for audio download notifications
public class Podcast21891_Episode$FileDownloaderReceiver extends BroadcastReceiver {
    /**
     * The activity whose status label, progress bar field and menu this receiver drives.
     */
    final Podcast21891_Episode episode;

    public Podcast21891_Episode$FileDownloaderReceiver(Podcast21891_Episode episode) {
        super();
        this.episode = episode;
    }

    // Handle FileDownloader broadcasts
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.talsaza.pirith.FileDownloader.broadcast.PROGRESS".equals(action)) {
            String fromUriString = intent.getStringExtra("com.talsaza.pirith.extra.FROM_URI");
            if ((fromUriString != null) && (fromUriString.length() > 0)) {
                if (fromUriString.equals(episode.getCurrentUri())) {
                    // Both extras default to 0 when absent.
                    long progress = intent.getLongExtra("com.talsaza.pirith.extra.PROGRESS_BYTES", 0);
                    long max = intent.getLongExtra("com.talsaza.pirith.extra.TOTAL_BYTES", 0);
                    // A total of 0 means the size is unknown. Then only the received amount is
                    // shown, through downloading_x_bytesize, and the bar is left as it was.
                    if (max > 0) {
                        episode.setStatusText(TimeFormatter.formatProgress(context, progress, max, context.getString(R.string.downloading_x_of_y_bytesize)));
                        // Both values go through the same conversion, so the bar's max and
                        // progress stay in the same int units.
                        int currentKb = TimeFormatter.toProgressUnits(progress);
                        int maxKb = TimeFormatter.toProgressUnits(max);
                        if (episode.downloadProgress == null) {
                            episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
                        }
                        if (episode.downloadProgress != null) {
                            episode.downloadProgress.setMax(maxKb);
                            episode.downloadProgress.setProgress(currentKb);
                            // The bar hides itself once the converted current value reaches the
                            // max. For example, 500 of 500 units gives GONE, and 499 of 500 keeps
                            // it VISIBLE.
                            boolean complete = currentKb >= maxKb;
                            episode.downloadProgress.setVisibility(complete ? View.GONE : View.VISIBLE);
                        }
                    } else {
                        episode.setStatusText(TimeFormatter.formatSize(context, progress, context.getString(R.string.downloading_x_bytesize)));
                    }
                    // Called on every progress tick. updateDownloadMenu invalidates the options
                    // menu only when an item's visibility actually changes.
                    episode.updateDownloadMenu();
                }
            }
        } else if ("com.talsaza.pirith.FileDownloader.broadcast.CANCELLED".equals(action)) {
            String fromUriString = intent.getStringExtra("com.talsaza.pirith.extra.FROM_URI");
            if ((fromUriString != null) && (fromUriString.length() > 0)) {
                if (fromUriString.equals(episode.getCurrentUri())) {
                    episode.showStatus(CacheStatus.CANCELLED);
                    if (episode.downloadProgress == null) {
                        episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
                    }
                    if (episode.downloadProgress != null) {
                        // The bar is hidden so a cancelled download leaves no partial progress on
                        // screen.
                        episode.downloadProgress.setVisibility(View.GONE);
                    }
                    episode.updateDownloadMenu();
                }
            }
        } else if ("com.talsaza.pirith.FileDownloader.broadcast.ERROR".equals(action)) {
            String fromUriString = intent.getStringExtra("com.talsaza.pirith.extra.FROM_URI");
            if ((fromUriString != null) && (fromUriString.length() > 0)) {
                if (fromUriString.equals(episode.getCurrentUri())) {
                    String msg = intent.getStringExtra("com.talsaza.pirith.extra.ERROR_MESSAGE");
                    // A non-empty error text from the downloader is preferred over the generic
                    // ERROR label.
                    if ((msg != null) && (msg.length() > 0)) {
                        episode.setStatusText(context.getString(R.string.error_message, msg));
                    } else {
                        episode.showStatus(CacheStatus.ERROR);
                    }
                    if (episode.downloadProgress == null) {
                        episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
                    }
                    if (episode.downloadProgress != null) {
                        episode.downloadProgress.setVisibility(View.GONE);
                    }
                    episode.updateDownloadMenu();
                }
            }
        }
    }
}
