/*
 * Shows file-download progress, cancellation and errors from the downloader on the episode screen.
 * Each handled action reads FROM_URI and acts only when it is non-empty and equals the episode's
 * current file. PROGRESS writes a byte-count message and, when the total size is known, drives the
 * download progress bar. CANCELLED and ERROR set the status and hide the bar. Every matching
 * branch refreshes the options menu, and any other action falls through with no effect.
 */
package com.talsaza.pirith;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

public class Podcast21892_Episode$FileDownloaderReceiver extends BroadcastReceiver {
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.talsaza.pirith.FileDownloader.broadcast.PROGRESS".equals(action)) {
			String fromUri = intent.getStringExtra("com.talsaza.pirith.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentFile())) {
				// Both byte counts default to 0 when the extras are missing.
				long progressBytes = intent.getLongExtra("com.talsaza.pirith.extra.PROGRESS_BYTES", 0L);
				long totalBytes = intent.getLongExtra("com.talsaza.pirith.extra.TOTAL_BYTES", 0L);
				// A total of 0 means the size is unknown: only the bytes received so far are
				// reported and the bar is left untouched.
				if (totalBytes > 0L) {
					String format = context.getString(R.string.downloading_x_of_y_bytesize);
					String strMessage = TimeFormatter.formatProgress(context, progressBytes, totalBytes, format);
					episode.setStatusMessage(strMessage);
					// Byte counts are converted with toProgressUnits before being used as the
					// ProgressBar's int max and progress.
					int progressKB = TimeFormatter.toProgressUnits(progressBytes);
					int totalKB = TimeFormatter.toProgressUnits(totalBytes);
					// The bar is looked up lazily and kept in the episode's field, which
					// AudioCacheServiceReceiver also reads and fills.
					if (episode.downloadProgress == null)
						episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
					if (episode.downloadProgress != null) {
						episode.downloadProgress.setMax(totalKB);
						episode.downloadProgress.setProgress(progressKB);
						// The bar stays visible while progress is below total and hides once they
						// are equal, as on the final progress event.
						episode.downloadProgress.setVisibility(progressKB < totalKB ? View.VISIBLE : View.GONE);
					}
				} else {
					String format = context.getString(R.string.downloading_x_bytesize);
					String strMessage = TimeFormatter.formatSize(context, progressBytes, format);
					episode.setStatusMessage(strMessage);
				}
				episode.refreshMenuItems();
			}
		} else if ("com.talsaza.pirith.FileDownloader.broadcast.CANCELLED".equals(action)) {
			String fromUri = intent.getStringExtra("com.talsaza.pirith.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentFile())) {
				episode.setStatusText(CacheStatus.CANCELLED);
				if (episode.downloadProgress == null)
					episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
				if (episode.downloadProgress != null)
					episode.downloadProgress.setVisibility(View.GONE);
				episode.refreshMenuItems();
			}
		} else if ("com.talsaza.pirith.FileDownloader.broadcast.ERROR".equals(action)) {
			String fromUri = intent.getStringExtra("com.talsaza.pirith.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentFile())) {
				String errorMessage = intent.getStringExtra("com.talsaza.pirith.extra.ERROR_MESSAGE");
				// An empty or missing error text falls back to the generic ERROR status label.
				if (errorMessage != null && errorMessage.length() > 0) {
					String message = context.getString(R.string.error_message, errorMessage);
					episode.setStatusMessage(message);
				} else {
					episode.setStatusText(CacheStatus.ERROR);
				}
				// Hiding the bar on error keeps a stale partial download from staying on screen.
				if (episode.downloadProgress == null)
					episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
				if (episode.downloadProgress != null)
					episode.downloadProgress.setVisibility(View.GONE);
				episode.refreshMenuItems();
			}
		}
	}

	final Podcast21892_Episode episode;

	public Podcast21892_Episode$FileDownloaderReceiver(Podcast21892_Episode episode) {
		super();
		this.episode = episode;
	}
}
