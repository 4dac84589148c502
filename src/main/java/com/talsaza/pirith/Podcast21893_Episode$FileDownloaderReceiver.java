/*
 * Mirrors downloader broadcasts for the shown track onto the episode screen. A progress broadcast
 * writes a status text and fills the download bar, and cancel or error broadcasts set the status
 * and hide the bar. Each handled broadcast must name the URI the episode currently shows, and each
 * ends by refreshing the menu items. Other actions, including DOWNLOADED, fall through with no
 * effect.
 */
package com.talsaza.pirith;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

/** This extends BroadcastReceiver to catch broadcasts from Downloader Service. */
public class Podcast21893_Episode$FileDownloaderReceiver extends BroadcastReceiver {
	final Podcast21893_Episode episode;

	public Podcast21893_Episode$FileDownloaderReceiver(Podcast21893_Episode episode) { 
		super();
		this.episode = episode; 
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.talsaza.pirith.FileDownloader.broadcast.PROGRESS".equals(action)) {
			String fileuri = intent.getStringExtra("com.talsaza.pirith.extra.FROM_URI");
			if (fileuri != null && fileuri.length() > 0 && fileuri.equals(episode.getCurrentFileUri())) {
				long currentBytes = intent.getLongExtra("com.talsaza.pirith.extra.PROGRESS_BYTES", 0);
				long totalBytes = intent.getLongExtra("com.talsaza.pirith.extra.TOTAL_BYTES", 0);
				// A total of zero means the size is unknown, so only the bytes received so far are
				// shown and the bar is left untouched.
				if (totalBytes > 0) {
					String downloadText = TimeFormatter.formatProgress(context, currentBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));
					episode.showStatusText(downloadText);

					// Both byte counts go through the same toProgressUnits conversion before
					// reaching the ProgressBar, whose max and progress are ints.
					int progress = TimeFormatter.toProgressUnits(currentBytes);
					int total = TimeFormatter.toProgressUnits(totalBytes);
					if (episode.downloadProgress == null) episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
					if (episode.downloadProgress != null) {
						episode.downloadProgress.setMax(total);
						episode.downloadProgress.setProgress(progress);
						// The bar hides once progress reaches the total: for example, 2500 of 5000
						// units is VISIBLE and 5000 of 5000 is GONE.
						episode.downloadProgress.setVisibility(progress < total ? View.VISIBLE : View.GONE);
					}
				} else {
					String downloadText = TimeFormatter.formatSize(context, currentBytes, context.getString(R.string.downloading_x_bytesize));
					episode.showStatusText(downloadText);
				}
				// Each progress tick also refreshes the menu, so download and cancel entries
				// follow the cache status.
				episode.updateMenuItems();
			}
		} else if ("com.talsaza.pirith.FileDownloader.broadcast.CANCELLED".equals(action)) {
			String fileuri = intent.getStringExtra("com.talsaza.pirith.extra.FROM_URI");
			if (fileuri != null && fileuri.length() > 0 && fileuri.equals(episode.getCurrentFileUri())) {
				episode.showStatus(CacheStatus.CANCELLED);
				
				// The bar is found once and kept on the episode; a layout without it is skipped.
				if (episode.downloadProgress == null) episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
				if (episode.downloadProgress != null) episode.downloadProgress.setVisibility(View.GONE);
				
				episode.updateMenuItems();
			}
		} else if ("com.talsaza.pirith.FileDownloader.broadcast.ERROR".equals(action)) {
			String fileuri = intent.getStringExtra("com.talsaza.pirith.extra.FROM_URI");
			if (fileuri != null && fileuri.length() > 0 && fileuri.equals(episode.getCurrentFileUri())) {
				String errorMessage = intent.getStringExtra("com.talsaza.pirith.extra.ERROR_MESSAGE");
				if (errorMessage != null && errorMessage.length() > 0) {
					// A non-empty message goes through the error_message format; otherwise the
					// generic ERROR label is shown.
					episode.showStatusText(context.getString(R.string.error_message, errorMessage));
				} else {
					episode.showStatus(CacheStatus.ERROR);
				}
				
				if (episode.downloadProgress == null) episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
				if (episode.downloadProgress != null) episode.downloadProgress.setVisibility(View.GONE);
				
				episode.updateMenuItems();
			}
		}
	}
}
