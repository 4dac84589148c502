/*
 * Shows the progress of a file download for the episode screen's current track. Each handled
 * action first checks that FROM_URI equals the shown track's URI. PROGRESS writes a downloading
 * status and drives the download bar it shares with AudioCacheServiceReceiver. CANCELLED and ERROR
 * hide the bar and set a status, and every handled action ends by refreshing the download menu
 * items.
 */
package com.talsaza.pirith;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.ProgressBar;

public class Podcast21894_Episode$FileDownloaderReceiver
  extends BroadcastReceiver
{
  final Podcast21894_Episode episode;

  public Podcast21894_Episode$FileDownloaderReceiver(Podcast21894_Episode episode) {
    this.episode = episode;
  }
  
  @Override
  public void onReceive(Context context, Intent intent)
  {
    String action = intent.getAction();
    String uri;
    if ("com.talsaza.pirith.FileDownloader.broadcast.PROGRESS".equals(action))
    {
      uri = intent.getStringExtra("com.talsaza.pirith.extra.FROM_URI");
      if ((uri != null) && (uri.length() > 0) && (uri.equals(this.episode.getCurrentUri())))
      {
        final long progressBytes = intent.getLongExtra("com.talsaza.pirith.extra.PROGRESS_BYTES", 0L);
        final long totalBytes = intent.getLongExtra("com.talsaza.pirith.extra.TOTAL_BYTES", 0L);
        // A total of zero or less means the size is unknown: only the received byte count is shown
        // and the bar is left as it was.
        if (totalBytes > 0L)
        {
          
          this.episode.setStatusText(TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
          
          // Both counts go through the same toProgressUnits conversion, so the bar's int max and
          // progress stay in one scale even though the byte counts are long.
          final int progress = TimeFormatter.toProgressUnits(progressBytes);
          final int total = TimeFormatter.toProgressUnits(totalBytes);
          
          if (this.episode.downloadProgress == null) {
            this.episode.downloadProgress = ((ProgressBar)this.episode.findViewById(R.id.download_progress));
          }
          
          if (this.episode.downloadProgress != null)
          {
            this.episode.downloadProgress.setMax(total);
            this.episode.downloadProgress.setProgress(progress);
            // The bar stays visible until progress reaches total, then hides. For example, 40 of
            // 100 units shows it and 100 of 100 hides it.
            this.episode.downloadProgress.setVisibility(progress < total ? 0 : 8);
          }
        }
        else
        {
          // Without a total, only the bytes received so far are formatted into the
          // downloading_x_bytesize text.
          this.episode.setStatusText(TimeFormatter.formatSize(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
        }
        this.episode.updateDownloadMenuItems();
      }
    }
    else if ("com.talsaza.pirith.FileDownloader.broadcast.CANCELLED".equals(action))
    {
      uri = intent.getStringExtra("com.talsaza.pirith.extra.FROM_URI");
      if ((uri != null) && (uri.length() > 0) && (uri.equals(this.episode.getCurrentUri())))
      {
        this.episode.updateStatusText(CacheStatus.CANCELLED);
        if (this.episode.downloadProgress == null) {
          this.episode.downloadProgress = ((ProgressBar)this.episode.findViewById(R.id.download_progress));
        }
        if (this.episode.downloadProgress != null) {
          this.episode.downloadProgress.setVisibility(8);
        }
        this.episode.updateDownloadMenuItems();
      }
    }
    else if ("com.talsaza.pirith.FileDownloader.broadcast.ERROR".equals(action))
    {
      uri = intent.getStringExtra("com.talsaza.pirith.extra.FROM_URI");
      if ((uri != null) && (uri.length() > 0) && (uri.equals(this.episode.getCurrentUri())))
      {
        String errorMessage = intent.getStringExtra("com.talsaza.pirith.extra.ERROR_MESSAGE");
        if ((errorMessage != null) && (errorMessage.length() > 0)) {
          // A non-empty service message is shown through error_message; otherwise the generic
          // ERROR label is used.
          this.episode.setStatusText(context.getString(R.string.error_message, new Object[] { errorMessage }));
        } else {
          this.episode.updateStatusText(CacheStatus.ERROR);
        }
        if (this.episode.downloadProgress == null) {
          this.episode.downloadProgress = ((ProgressBar)this.episode.findViewById(R.id.download_progress));
        }
        if (this.episode.downloadProgress != null) {
          this.episode.downloadProgress.setVisibility(8);
        }
        this.episode.updateDownloadMenuItems();
      }
    }
  }
}
