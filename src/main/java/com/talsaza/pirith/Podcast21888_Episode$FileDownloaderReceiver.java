/*
 * Turns file downloader broadcasts into download feedback on the episode screen, ignoring any
 * whose FROM_URI is not the track shown. PROGRESS writes a byte-count status, sizes the progress
 * bar and refreshes the download menu items. CANCELLED and ERROR set the matching status and hide
 * the bar. The bar is looked up lazily and kept in the activity's downloadProgress field, which
 * the cache receiver also uses and hides.
 */
package com.talsaza.pirith;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

public class Podcast21888_Episode$FileDownloaderReceiver extends BroadcastReceiver {
  final Podcast21888_Episode activity;

  public Podcast21888_Episode$FileDownloaderReceiver(Podcast21888_Episode activity) {
    super();
    this.activity = activity;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    final String action = intent.getAction();

    if ("com.talsaza.pirith.FileDownloader.broadcast.PROGRESS".equals(action)) {
      String requestUri = intent.getStringExtra("com.talsaza.pirith.extra.FROM_URI");
      // A null or empty URI never matches, and getCurrentUri returns an empty string when no track
      // is shown.
      if (requestUri != null && requestUri.length() > 0 && requestUri.equals(activity.getCurrentUri())) {
        // Both counts default to 0 when the extras are missing.
        long bytesRead = intent.getLongExtra("com.talsaza.pirith.extra.PROGRESS_BYTES", 0);
        long bytesTotal = intent.getLongExtra("com.talsaza.pirith.extra.TOTAL_BYTES", 0);
        // A total of 0 or less shows only the bytes read so far, through the
        // downloading_x_bytesize format. In that case the bar keeps whatever max, progress and
        // visibility it had.
        if (bytesTotal > 0) {
          // Show Downloading progress message using bytecount.
          activity.showStatus(TimeFormatter.formatProgress(context, bytesRead, bytesTotal, context.getString(R.string.downloading_x_of_y_bytesize)));

          // Update ProgressBar.
          int progressMB = TimeFormatter.toProgressUnits(bytesRead), maxMB = TimeFormatter.toProgressUnits(bytesTotal);
          if (activity.downloadProgress == null)
            activity.downloadProgress = (ProgressBar) activity.findViewById(R.id.download_progress);
          if (activity.downloadProgress != null) {
            // The bar counts the units TimeFormatter.toProgressUnits returns. It hides once
            // the read count reaches the total.
            activity.downloadProgress.setMax(maxMB);
            activity.downloadProgress.setProgress(progressMB);
            activity.downloadProgress.setVisibility(progressMB < maxMB ? View.VISIBLE : View.GONE);
          }
        }
        else
          activity.showStatus(TimeFormatter.formatSize(context, bytesRead, context.getString(R.string.downloading_x_bytesize)));
        // Update Download option.
        activity.updateDownloadMenuItems();
      }
    }
    else if ("com.talsaza.pirith.FileDownloader.broadcast.CANCELLED".equals(action)) {
      String requestUri = intent.getStringExtra("com.talsaza.pirith.extra.FROM_URI");
      if (requestUri != null && requestUri.length() > 0 && requestUri.equals(activity.getCurrentUri())) {
        // The cancelled status and a hidden bar replace any partial progress still on screen.
        activity.updateStatus(CacheStatus.CANCELLED);
        // Hide ProgressBar.
        if (activity.downloadProgress == null)
          activity.downloadProgress = (ProgressBar) activity.findViewById(R.id.download_progress);
        if (activity.downloadProgress != null)
          activity.downloadProgress.setVisibility(View.GONE);
        // Update Download option.
        activity.updateDownloadMenuItems();
      }
    }
    else if ("com.talsaza.pirith.FileDownloader.broadcast.ERROR".equals(action)) {
      String requestUri = intent.getStringExtra("com.talsaza.pirith.extra.FROM_URI");
      if (requestUri != null && requestUri.length() > 0 && requestUri.equals(activity.getCurrentUri())) {
        // Same message rule as the cache receiver: a non-empty ERROR_MESSAGE is formatted into
        // error_message, otherwise the generic ERROR label is shown.
        String errorMessage = intent.getStringExtra("com.talsaza.pirith.extra.ERROR_MESSAGE");
        if (errorMessage != null && errorMessage.length() > 0)
          activity.showStatus(context.getString(R.string.error_message, errorMessage));
        else
          activity.updateStatus(CacheStatus.ERROR);
        // Hide ProgressBar.
        if (activity.downloadProgress == null)
          activity.downloadProgress = (ProgressBar) activity.findViewById(R.id.download_progress);
        // The bar is hidden whichever message was shown.
        if (activity.downloadProgress != null)
          activity.downloadProgress.setVisibility(View.GONE);
        // Update Download option.
        activity.updateDownloadMenuItems();
      }
    }
  }
}
