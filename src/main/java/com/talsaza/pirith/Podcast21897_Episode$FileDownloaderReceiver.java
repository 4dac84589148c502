/*
 * Shows the file downloader's progress, cancellation and errors for the episode's current track.
 * Each action is dropped unless its FROM_URI extra is non-empty and equals the current URL.
 * Progress with a known total drives both the status text and the download bar; without a total,
 * only the byte count is shown. Cancel and error hide the bar, and every handled action ends by
 * refreshing the download menu items through updateMenuVisibility.
 */
package com.talsaza.pirith;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

public class Podcast21897_Episode$FileDownloaderReceiver extends BroadcastReceiver {
	final Podcast21897_Episode episode;

	public Podcast21897_Episode$FileDownloaderReceiver(Podcast21897_Episode episode) {
		super();
		this.episode = episode;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.talsaza.pirith.FileDownloader.broadcast.PROGRESS".equals(action)) {
			String fromUri = intent.getStringExtra("com.talsaza.pirith.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0) {
				if (fromUri.equals(this.episode.getCurrentUrl())) {
					long progressBytes = intent.getLongExtra("com.talsaza.pirith.extra.PROGRESS_BYTES", 0L);
					long totalBytes = intent.getLongExtra("com.talsaza.pirith.extra.TOTAL_BYTES", 0L);
					// A total of 0, which is also the default when the extra is missing, means the
					// size is unknown, so only the bytes received so far are shown.
					if (totalBytes > 0) {
						episode.setStatusText(TimeFormatter.formatProgress(context, progressBytes, totalBytes, context
								.getString(R.string.downloading_x_of_y_bytesize)));
						// Both counts go through the same conversion, so the bar's max and
						// progress share one unit and fit the int values ProgressBar takes.
						int intProgress = TimeFormatter.toProgressUnits(progressBytes);
						int intMax = TimeFormatter.toProgressUnits(totalBytes);
						if (episode.downloadProgress == null) {
							episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
						}
						if (episode.downloadProgress != null) {
							if (episode.downloadProgress != null) {
								episode.downloadProgress.setMax(intMax);
								episode.downloadProgress.setProgress(intProgress);
							}
							// The bar hides once progress reaches the max, which happens when both
							// counts convert to the same value at the end of the download.
							episode.downloadProgress
									.setVisibility(intProgress < intMax ? View.VISIBLE : View.GONE);
						}
					} else {
						episode.setStatusText(TimeFormatter.formatSize(context, progressBytes, context
								.getString(R.string.downloading_x_bytesize)));
					}
					episode.updateMenuVisibility();
				}
			}
		} else if ("com.talsaza.pirith.FileDownloader.broadcast.CANCELLED".equals(action)) {
			String fromUri = intent.getStringExtra("com.talsaza.pirith.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0) {
				if (fromUri.equals(this.episode.getCurrentUrl())) {
					this.episode.showStatus(CacheStatus.CANCELLED);
					if (episode.downloadProgress == null) {
						episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
					}
					if (episode.downloadProgress != null) {
						episode.downloadProgress.setVisibility(View.GONE);
					}
					this.episode.updateMenuVisibility();
				}
			}
		} else if ("com.talsaza.pirith.FileDownloader.broadcast.ERROR".equals(action)) {
			String fromUri = intent.getStringExtra("com.talsaza.pirith.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0) {
				if (fromUri.equals(this.episode.getCurrentUrl())) {
					String msg = intent.getStringExtra("com.talsaza.pirith.extra.ERROR_MESSAGE");
					// A non-empty ERROR_MESSAGE is shown in the error_message string; otherwise
					// the generic ERROR label appears.
					if (msg != null && msg.length() > 0) {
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
					this.episode.updateMenuVisibility();
				}
			}
		}
	}
}
