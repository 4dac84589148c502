/*
 * Relays the audio cache service's broadcasts to the episode screen passed to the constructor.
 * onReceive switches on the intent action. Every branch except LOADED acts only when the
 * broadcast's URI (FROM_URI, or FILE for status changes) equals the episode's current file, so
 * events for other tracks are ignored. Matching events update the status line, the download
 * progress bar and the options menu. A finished download carrying AUTOPLAY starts playback through
 * the episode. The receiver reads and writes the episode's package-visible fields directly, so
 * those fields are state shared between the two classes.
 */
package com.talsaza.pirith;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

public class Podcast21892_Episode$AudioCacheServiceReceiver extends BroadcastReceiver {
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// LOADED is matched on the cache file name instead of a track URI. It is the same name the
		// episode passes to requestCache and saveCache, and the menu is refreshed because cached
		// states may now differ.
		if ("com.talsaza.pirith.AudioCache.broadcast.LOADED".equals(action)) {
			String filename = intent.getStringExtra("com.talsaza.pirith.extra.FILENAME");
			if (filename != null && filename.equals("Podcast21892_cache.dat"))
				episode.refreshMenuItems();
		} else if ("com.talsaza.pirith.AudioCache.broadcast.DOWNLOADING".equals(action)) {
			String fromUri = intent.getStringExtra("com.talsaza.pirith.extra.FROM_URI");
			// The non-empty check matters because getCurrentFile returns "" when nothing is shown;
			// without it an empty URI would match a screen with no track.
			if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentFile()))
				episode.refreshMenuItems();
		} else if ("com.talsaza.pirith.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.talsaza.pirith.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
			String fromUri = intent.getStringExtra("com.talsaza.pirith.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentFile())) {
				// The progress bar field may still be null if no progress event has arrived yet,
				// so it is looked up lazily here.
				if (episode.downloadProgress == null)
					episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
				if (episode.downloadProgress != null)
					episode.downloadProgress.setVisibility(View.GONE);
				episode.refreshMenuItems();
				// AUTOPLAY defaults to false when the extra is absent, which takes the
				// download-only path below.
				boolean autoPlay = intent.getBooleanExtra("com.talsaza.pirith.extra.AUTOPLAY", false);
				if (autoPlay) {
					Intent startIntent = new Intent("com.talsaza.pirith.audio.action.PLAY", null, episode.getApplicationContext(), AudioService.class);
					episode.setStatusText(CacheStatus.PLAYING);
					if (fromUri != null && episode.audioCache != null && episode.playlist != null) {
						// -1 stays when no audio service is bound; then only the status is stored,
						// otherwise the service's current position is stored along with it.
						int seekPos = -1;
						if (episode.audioService != null)
							seekPos = episode.audioService.getPosition();
						if (seekPos != -1)
							episode.audioCache.setProgressAndStatus(fromUri, seekPos, CacheStatus.PLAYING);
						else
							episode.audioCache.setStatus(fromUri, CacheStatus.PLAYING);
					}
					// Player type 2 is the same value the episode sends elsewhere and the one
					// AudioServiceReceiver accepts in its state-change check.
					startIntent.putExtra("com.talsaza.pirith.extra.TRACK_INDEX", episode.currentTrackIndex);
					startIntent.putExtra("com.talsaza.pirith.extra.PLAYER_TYPE", 2);
					// startPlaybackService also binds the audio service if it is not bound yet.
					episode.startPlaybackService(startIntent);
				} else {
					episode.setStatusText(CacheStatus.DOWNLOADED);
					if (fromUri != null && episode.audioCache != null && episode.playlist != null) {
						int seekPos = -1;
						if (episode.audioService != null)
							seekPos = episode.audioService.getPosition();
						if (seekPos != -1)
							episode.audioCache.setProgressAndStatus(fromUri, seekPos, CacheStatus.DOWNLOADED);
						else
							episode.audioCache.setStatus(fromUri, CacheStatus.DOWNLOADED);
					}
				}
			}
		} else if ("com.talsaza.pirith.AudioCache.broadcast.DELETED".equals(action)) {
			String fromUri = intent.getStringExtra("com.talsaza.pirith.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentFile())) {
				String message = context.getString(R.string.status_deleted);
				episode.setStatusMessage(message);
				if (episode.handler != null) {
					// The "deleted" message is blanked 4500 ms later through the episode's
					// handler; with no handler it simply stays.
					ClearStatusRunnable runnable = new ClearStatusRunnable(this);
					episode.handler.postDelayed(runnable, 4500L);
				}
				Toast toast = Toast.makeText(episode, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG);
				toast.show();
			}
		} else if ("com.talsaza.pirith.AudioCache.broadcast.CANCELLED".equals(action)) {
			String fromUri = intent.getStringExtra("com.talsaza.pirith.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentFile())) {
				episode.setStatusText(CacheStatus.CANCELLED);
				episode.refreshMenuItems();
			}
		} else if ("com.talsaza.pirith.AudioCache.broadcast.ERROR".equals(action)) {
			String fromUri = intent.getStringExtra("com.talsaza.pirith.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentFile())) {
				String errorMessage = intent.getStringExtra("com.talsaza.pirith.extra.ERROR_MESSAGE");
				if (errorMessage != null && errorMessage.length() > 0) {
					String message = context.getString(R.string.error_message, errorMessage);
					episode.setStatusMessage(message);
				} else {
					episode.setStatusText(CacheStatus.ERROR);
				}
				episode.refreshMenuItems();
			}
		} else if ("com.talsaza.pirith.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
			String audioFile = intent.getStringExtra("com.talsaza.pirith.extra.FILE");
			if (audioFile != null && audioFile.length() > 0 && audioFile.equals(episode.getCurrentFile())) {
				String strStatus = intent.getStringExtra("com.talsaza.pirith.extra.STATUS");
				if (strStatus != null) {
					// valueOf throws IllegalArgumentException for a string that names no
					// CacheStatus constant; only null is guarded here.
					CacheStatus status = CacheStatus.valueOf(strStatus);
					episode.setStatusText(status);
					episode.refreshMenuItems();
				}
			}
		}
	}

	/**
	 * Target of all UI updates; fixed at construction and reached by ClearStatusRunnable through
	 * this field.
	 */
	final Podcast21892_Episode episode;

	public Podcast21892_Episode$AudioCacheServiceReceiver(Podcast21892_Episode episode) {
		super();
		this.episode = episode;
	}

	/**
	 * Delayed task that blanks the status text after a DELETED notice.
	 */
	static class ClearStatusRunnable implements Runnable {
		private final Podcast21892_Episode$AudioCacheServiceReceiver receiver;

		ClearStatusRunnable(Podcast21892_Episode$AudioCacheServiceReceiver receiver) {
			this.receiver = receiver;
		}

		@Override
		public void run() {
			receiver.episode.setStatusMessage("");
		}
	}
}
