/*
 * Shows download progress for the episode screen's track and clears the progress display when that
 * download is cancelled or fails. Every branch first checks that the broadcast's source uri is the
 * shown track's uri. Progress updates write a size text into the status line, drive the download
 * progress bar in converted units and then recompute the menu items, because a running download
 * changes which of the download, cancel and delete items are shown.
 */
package com.talsaza.pirith;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

public class Podcast21884_Episode$FileDownloaderReceiver extends BroadcastReceiver
{
	final Podcast21884_Episode episode;
	public Podcast21884_Episode$FileDownloaderReceiver(final Podcast21884_Episode activity) {
		super();
		episode = activity;
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		final String action = intent.getAction();
		if ("com.talsaza.pirith.FileDownloader.broadcast.PROGRESS".equals(action)) {
			final String uri = intent.getStringExtra("com.talsaza.pirith.extra.FROM_URI");
			if (uri != null && uri.length() > 0 && uri.equals(episode.getCurrentUri())) {
				// Both counts default to 0, so a broadcast without a total takes the branch that
				// shows only the bytes received.
				final long progress = intent.getLongExtra("com.talsaza.pirith.extra.PROGRESS_BYTES", 0);
				final long total = intent.getLongExtra("com.talsaza.pirith.extra.TOTAL_BYTES", 0);

				// display download progress info
				if (total > 0) {
					episode.setStatusText(TimeFormatter.formatProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));

					// ProgressBar takes int values, so both byte counts go through the same
					// conversion, which keeps their ratio on the bar.
					final int progressUnits = TimeFormatter.toProgressUnits(progress);
					final int totalUnits = TimeFormatter.toProgressUnits(total);
					if (episode.downloadProgress == null) {
						episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
					}
					if (episode.downloadProgress != null) {
						episode.downloadProgress.setMax(totalUnits);
						episode.downloadProgress.setProgress(progressUnits);
						// The bar hides itself once progress reaches the total: 500 of 500 units
						// gives GONE, while 250 of 500 stays VISIBLE.
						episode.downloadProgress.setVisibility(progressUnits < totalUnits ? View.VISIBLE : View.GONE);
					}
				}
				else {
					episode.setStatusText(TimeFormatter.formatSize(context, progress, context.getString(R.string.downloading_x_bytesize)));
				}
				episode.updateMenuItems();
			}
		}
		else if ("com.talsaza.pirith.FileDownloader.broadcast.CANCELLED".equals(action)) {
			final String uri = intent.getStringExtra("com.talsaza.pirith.extra.FROM_URI");
			if (uri != null && uri.length() > 0 && uri.equals(episode.getCurrentUri())) {
				// Cancel and error both hide the bar so it does not stay at its last value.
				episode.showStatus(CacheStatus.CANCELLED);

				// hide progress bar
				if (episode.downloadProgress == null) {
					episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
				}
				if (episode.downloadProgress != null) {
					episode.downloadProgress.setVisibility(View.GONE);
				}
				episode.updateMenuItems();
			}
		}
		else if ("com.talsaza.pirith.FileDownloader.broadcast.ERROR".equals(action)) {
			final String uri = intent.getStringExtra("com.talsaza.pirith.extra.FROM_URI");
			if (uri != null && uri.length() > 0 && uri.equals(episode.getCurrentUri())) {
				final String error = intent.getStringExtra("com.talsaza.pirith.extra.ERROR_MESSAGE");
				if (error != null && error.length() > 0) {
					// A non-empty message is shown inside the error template; otherwise the
					// generic error label is used.
					episode.setStatusText(context.getString(R.string.error_message, error));
				}
				else {
					episode.showStatus(CacheStatus.ERROR);
				}

				// hide progress bar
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
