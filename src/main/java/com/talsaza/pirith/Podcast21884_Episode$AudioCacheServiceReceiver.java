/*
 * Receives the audio cache service's broadcasts and reflects them on the episode screen it was
 * built with. Each action is matched by its exact string. Except for the cache-file load, every
 * branch acts only when the broadcast's uri equals the uri of the track the screen shows, so news
 * about other tracks is dropped. Most branches end by recomputing the download, cancel and delete
 * menu items. A finished download also hides the progress bar, records the new status with the
 * cache service and, when autoplay was asked for, starts the audio service on the shown track.
 */
package com.talsaza.pirith;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

/**
 * Holds the activity directly, so it must be unregistered before the activity goes away; the
 * activity does this in onStop and sets its field to null.
 */
public class Podcast21884_Episode$AudioCacheServiceReceiver extends BroadcastReceiver
{

	final Podcast21884_Episode episode;
	public Podcast21884_Episode$AudioCacheServiceReceiver(final Podcast21884_Episode activity) {

		super();
		episode = activity;
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		// A null action matches no branch, because each test calls equals on the constant string
		// rather than on the action.
		final String action = intent.getAction();
		if ("com.talsaza.pirith.AudioCache.broadcast.LOADED".equals(action)) {
			final String filename = intent.getStringExtra("com.talsaza.pirith.extra.FILENAME");
			// The load broadcast names a cache file rather than a track, so it is matched by
			// filename, and loads of any other cache file are ignored.
			if (filename != null && filename.equals("Podcast21884_cache.dat")) {
				episode.updateMenuItems();
			}
		}
		else if ("com.talsaza.pirith.AudioCache.broadcast.DOWNLOADING".equals(action)) {
			final String uri = intent.getStringExtra("com.talsaza.pirith.extra.FROM_URI");
			// An empty uri never matches, which matters because getCurrentUri returns "" when no
			// track is shown.
			if (uri != null && uri.length() > 0 && uri.equals(episode.getCurrentUri())) {
				episode.updateMenuItems();
			}
		}
		else if ("com.talsaza.pirith.AudioCache.broadcast.DOWNLOADED".equals(action) ||
				"com.talsaza.pirith.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
		{
			final String uri = intent.getStringExtra("com.talsaza.pirith.extra.FROM_URI");
			if (uri != null && uri.length() > 0 && uri.equals(episode.getCurrentUri())) {
				// The progress bar is looked up lazily and kept on the activity; the layout may
				// lack it, hence the second null check.
				if (episode.downloadProgress == null) {
					episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
				}
				if (episode.downloadProgress != null) {
					episode.downloadProgress.setVisibility(View.GONE);
				}
				episode.updateMenuItems();
				// Autoplay defaults to false when the extra is absent, so a plain download only
				// marks the track as downloaded.
				final boolean autoPlay = intent.getBooleanExtra("com.talsaza.pirith.extra.AUTOPLAY", false);
				if (autoPlay) {
					final Intent i = new Intent("com.talsaza.pirith.audio.action.PLAY", null, episode.getApplicationContext(), AudioService.class);
					episode.showStatus(CacheStatus.PLAYING);
					if (uri != null && episode.cacheService != null && episode.playlist != null) {
						// -1 means no position is known; it stays -1 while the audio service is
						// unbound, and then only the status is stored through setStatus instead of
						// setProgressAndStatus.
						int progress = -1;
						if (episode.audioService != null) {
							progress = episode.audioService.getPosition();
						}
						if (progress != -1) {
							episode.cacheService.setProgressAndStatus(uri, progress, CacheStatus.PLAYING);
						}
						else {
							episode.cacheService.setStatus(uri, CacheStatus.PLAYING);
						}
					}
					// The intent carries the shown track index, so playback starts on the track
					// that just finished downloading; startAndBindService also binds the service
					// if it is not bound yet.
					i.putExtra("com.talsaza.pirith.extra.TRACK_INDEX", episode.trackIndex);
					i.putExtra("com.talsaza.pirith.extra.PLAYER_TYPE", 2);
					episode.startAndBindService(i);
				}
				else {
					episode.showStatus(CacheStatus.DOWNLOADED);
					if (uri != null && episode.cacheService != null && episode.playlist != null) {
						int progress = -1;
						if (episode.audioService != null) {
							progress = episode.audioService.getPosition();
						}
						if (progress != -1) {
							episode.cacheService.setProgressAndStatus(uri, progress, CacheStatus.DOWNLOADED);
						}
						else {
							episode.cacheService.setStatus(uri, CacheStatus.DOWNLOADED);
						}
					}
				}
			}
		}
		else if ("com.talsaza.pirith.AudioCache.broadcast.DELETED".equals(action)) {
			final String uri = intent.getStringExtra("com.talsaza.pirith.extra.FROM_URI");
			if (uri != null && uri.length() > 0 && uri.equals(episode.getCurrentUri())) {
				episode.setStatusText(context.getString(R.string.status_deleted));

				if (episode.handler != null) {
					// The deleted message stays up for 4500 ms before DeletedStatusClearer runs on
					// the activity's handler.
					episode.handler.postDelayed(new DeletedStatusClearer(this), 4500);
				}

				Toast.makeText(episode, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
			}
		}
		else if ("com.talsaza.pirith.AudioCache.broadcast.CANCELLED".equals(action)) {
			final String uri = intent.getStringExtra("com.talsaza.pirith.extra.FROM_URI");
			if (uri != null && uri.length() > 0 && uri.equals(episode.getCurrentUri())) {
				episode.showStatus(CacheStatus.CANCELLED);

				episode.updateMenuItems();
			}
		}
		else if ("com.talsaza.pirith.AudioCache.broadcast.ERROR".equals(action)) {
			final String uri = intent.getStringExtra("com.talsaza.pirith.extra.FROM_URI");
			if (uri != null && uri.length() > 0 && uri.equals(episode.getCurrentUri())) {
				final String error = intent.getStringExtra("com.talsaza.pirith.extra.ERROR_MESSAGE");
				// A non-empty message from the service is shown inside the error template; a
				// missing or empty one falls back to the generic error label.
				if (error != null && error.length() > 0) {
					episode.setStatusText(context.getString(R.string.error_message, error));
				}
				else {
					episode.showStatus(CacheStatus.ERROR);
				}

				episode.updateMenuItems();
			}
		}
		else if ("com.talsaza.pirith.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
			// Status changes carry the uri in the FILE extra, not in FROM_URI as the other
			// branches do.
			final String uri = intent.getStringExtra("com.talsaza.pirith.extra.FILE");
			if (uri != null && uri.length() > 0 && uri.equals(episode.getCurrentUri())) {
				final String statusName = intent.getStringExtra("com.talsaza.pirith.extra.STATUS");
				if (statusName != null) {
					// valueOf throws IllegalArgumentException for a name that is not a CacheStatus
					// constant, so the sender must use the enum's exact name.
					final CacheStatus s = CacheStatus.valueOf(statusName);
					episode.showStatus(s);
					episode.updateMenuItems();
				}
			}
		}
	}

	/**
	 * Clears the deleted message from the status text.
	 */
	static class DeletedStatusClearer implements Runnable {
		private final Podcast21884_Episode$AudioCacheServiceReceiver receiver;

		DeletedStatusClearer(Podcast21884_Episode$AudioCacheServiceReceiver receiver) {
			this.receiver = receiver;
		}

		@Override
		public void run() {
			// Writing the empty string clears whatever status is shown at that moment, not only
			// the deleted message.
			receiver.episode.setStatusText("");
		}
	}
}
