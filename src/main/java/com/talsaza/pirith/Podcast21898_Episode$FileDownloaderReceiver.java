/*
 * Shows the file downloader's progress on an episode screen. Each branch acts only when the
 * broadcast's uri equals the episode's current uri. PROGRESS writes a byte count into the status
 * text and drives the download progress bar. CANCELLED and ERROR set the status, hide the bar and
 * refresh the menu items. The bar reference lives in the episode, is looked up lazily, and is also
 * hidden by the cache service receiver when a download completes. The episode registers the
 * receiver in onStart and unregisters it in onStop.
 */
package com.talsaza.pirith;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

public class Podcast21898_Episode$FileDownloaderReceiver extends BroadcastReceiver {
  final Podcast21898_Episode episode;

  public Podcast21898_Episode$FileDownloaderReceiver(Podcast21898_Episode episode) {
    this.episode = episode;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    if ("com.talsaza.pirith.FileDownloader.broadcast.PROGRESS".equals(action)) {
      String fromUri = intent.getStringExtra("com.talsaza.pirith.extra.FROM_URI");
      if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentUri())) {
        long progress = intent.getLongExtra("com.talsaza.pirith.extra.PROGRESS_BYTES", 0L);
        long total = intent.getLongExtra("com.talsaza.pirith.extra.TOTAL_BYTES", 0L);
        // A total of 0, the default when the extra is missing, means the size is unknown. Then
        // only the bytes so far are shown and the bar is left as it was.
        if (total > 0L) {
          episode.setStatusText(TimeFormatter.formatProgress(context, progress, total, context
              .getString(R.string.downloading_x_of_y_bytesize)));
          // Progress and total pass through the same conversion before serving as the bar's
          // progress and max, so both stay in one unit.
          int scaledProgress = TimeFormatter.toProgressUnits(progress);
          int scaledTotal = TimeFormatter.toProgressUnits(total);
          if (episode.downloadProgress == null) {
            episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
          }
          if (episode.downloadProgress != null) {
            episode.downloadProgress.setMax(scaledTotal);
            episode.downloadProgress.setProgress(scaledProgress);
            // The bar is hidden once the scaled progress reaches the scaled total (for example 100
            // of 100) and shown while it is below.
            episode.downloadProgress.setVisibility((scaledProgress < scaledTotal) ? View.VISIBLE : View.GONE);
          }
        } else {
          episode.setStatusText(TimeFormatter.formatSize(context, progress, context
              .getString(R.string.downloading_x_bytesize)));
        }
        // Called on every progress broadcast, but updateMenuItems only invalidates the menu when a
        // visibility actually changes.
        episode.updateMenuItems();
      }
    } else if ("com.talsaza.pirith.FileDownloader.broadcast.CANCELLED".equals(action)) {
      String fromUri = intent.getStringExtra("com.talsaza.pirith.extra.FROM_URI");
      if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentUri())) {
        episode.showStatus(CacheStatus.CANCELLED);
        if (episode.downloadProgress == null) {
          episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
        }
        if (episode.downloadProgress != null) {
          episode.downloadProgress.setVisibility(View.GONE);
        }
        episode.updateMenuItems();
      }
    } else if ("com.talsaza.pirith.FileDownloader.broadcast.ERROR".equals(action)) {
      String fromUri = intent.getStringExtra("com.talsaza.pirith.extra.FROM_URI");
      if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentUri())) {
        String errorMessage = intent.getStringExtra("com.talsaza.pirith.extra.ERROR_MESSAGE");
        // A non-empty message is shown inside error_message. Otherwise the generic ERROR label is
        // shown.
        if (errorMessage != null && errorMessage.length() > 0) {
          episode.setStatusText(context.getString(R.string.error_message, errorMessage));
        } else {
          episode.showStatus(CacheStatus.ERROR);
        }
        if (episode.downloadProgress == null) {
          episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
        }
        if (episode.downloadProgress != null) {
          episode.downloadProgress.setVisibility(View.GONE);
        }
        episode.updateMenuItems();
      }
    }
  }
}
