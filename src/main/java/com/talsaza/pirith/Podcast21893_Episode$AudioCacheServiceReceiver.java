/*
 * Passes audio cache service broadcasts to the episode screen it holds. It acts only when the
 * broadcast names the cache file or the track URI the screen is showing. Depending on the action
 * it updates the status line, the menu items or both. A finished or already cached download also
 * hides the download bar and records a status in the cache; when the autoplay extra is set, it
 * starts AudioService on the shown track. A deleted file shows a status text that a posted
 * DeletedStatusReset clears 4500 ms later.
 */
package com.talsaza.pirith;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

/** This extends BroadcastReceiver to catch broadcasts from AudioCache Service. */
public class Podcast21893_Episode$AudioCacheServiceReceiver extends BroadcastReceiver {
	/**
	 * The activity this receiver updates, fixed at construction; onReceive runs on the main thread
	 * and reads its service fields and calls its package-private methods.
	 */
	final Podcast21893_Episode episode;

	public Podcast21893_Episode$AudioCacheServiceReceiver(Podcast21893_Episode episode) { 
		super();
		this.episode = episode; 
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// LOADED is matched against the same cache file name the episode saves in onStop and
		// requests on connect, so only a reload of this podcast's cache refreshes the menu.
		if ("com.talsaza.pirith.AudioCache.broadcast.LOADED".equals(action)) {
			String filename = intent.getStringExtra("com.talsaza.pirith.extra.FILENAME");
			if (filename != null && filename.equals("Podcast21893_cache.dat")) {
				episode.updateMenuItems();
			}
		} else if ("com.talsaza.pirith.AudioCache.broadcast.DOWNLOADING".equals(action)) {
			String fileuri = intent.getStringExtra("com.talsaza.pirith.extra.FROM_URI");
			// The empty check matters because getCurrentFileUri returns an empty string when no
			// item is shown, and an empty extra would otherwise match it.
			if (fileuri != null && fileuri.length() > 0 && fileuri.equals(episode.getCurrentFileUri())) {
				episode.updateMenuItems();
			}
		} else if ("com.talsaza.pirith.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.talsaza.pirith.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
			String fileuri = intent.getStringExtra("com.talsaza.pirith.extra.FROM_URI");
			if (fileuri != null && fileuri.length() > 0 && fileuri.equals(episode.getCurrentFileUri())) {
				
		    	// The bar is looked up once and kept on the episode; a layout without it is
		    	// skipped silently.
		    	if (episode.downloadProgress == null) episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
				if (episode.downloadProgress != null) episode.downloadProgress.setVisibility(View.GONE);
				
				episode.updateMenuItems();

				// With autoplay set, the track starts at once with the shown index and player type
				// 2, the value the episode uses when binding and playing.
				if (intent.getBooleanExtra("com.talsaza.pirith.extra.AUTOPLAY", false)) {
					Intent playIntent = new Intent("com.talsaza.pirith.audio.action.PLAY", null, episode.getApplicationContext(), AudioService.class);
					
					// Update statuses
					episode.showStatus(CacheStatus.PLAYING);
		    		// pos stays -1 when no audio service is bound, and a -1 from the service is
		    		// treated the same, so only the status is stored; otherwise the status is
		    		// saved together with the player position.
		    		if (episode.audioCacheService != null && episode.playlist != null) {
		    			int pos = -1;
		    			if (episode.audioService != null) pos = episode.audioService.getPosition();
		    			if (pos != -1) {
		    				episode.audioCacheService.setProgressAndStatus(fileuri, pos, CacheStatus.PLAYING);
		    			} else {
		    				episode.audioCacheService.setStatus(fileuri, CacheStatus.PLAYING);
		    			}
		    		}
		    		
					playIntent.putExtra("com.talsaza.pirith.extra.TRACK_INDEX", episode.currentTrackIndex);
					playIntent.putExtra("com.talsaza.pirith.extra.PLAYER_TYPE", 2);
					episode.startAudioService(playIntent);
				} else {
					episode.showStatus(CacheStatus.DOWNLOADED);
		    		if (episode.audioCacheService != null && episode.playlist != null) {
		    			int pos = -1;
		    			if (episode.audioService != null) pos = episode.audioService.getPosition();
		    			if (pos != -1) {
		    				episode.audioCacheService.setProgressAndStatus(fileuri, pos, CacheStatus.DOWNLOADED);
		    			} else {
		    				episode.audioCacheService.setStatus(fileuri, CacheStatus.DOWNLOADED);
		    			}
		    		}
				}
			}
		} else if ("com.talsaza.pirith.AudioCache.broadcast.DELETED".equals(action)) {
			String fileuri = intent.getStringExtra("com.talsaza.pirith.extra.FROM_URI");
			if (fileuri != null && fileuri.length() > 0 && fileuri.equals(episode.getCurrentFileUri())) {
				episode.showStatusText(context.getString(R.string.status_deleted));
				// The deleted text stays on the status line for 4500 ms before the reset clears
				// it.
				if (episode.handler != null) episode.handler.postDelayed(new DeletedStatusReset(this), 4500);
				Toast.makeText(episode, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
			}
		} else if ("com.talsaza.pirith.AudioCache.broadcast.CANCELLED".equals(action)) {
			String fileuri = intent.getStringExtra("com.talsaza.pirith.extra.FROM_URI");
			if (fileuri != null && fileuri.length() > 0 && fileuri.equals(episode.getCurrentFileUri())) {
				episode.showStatus(CacheStatus.CANCELLED);

				episode.updateMenuItems();
			}
		} else if ("com.talsaza.pirith.AudioCache.broadcast.ERROR".equals(action)) {
			String fileuri = intent.getStringExtra("com.talsaza.pirith.extra.FROM_URI");
			if (fileuri != null && fileuri.length() > 0 && fileuri.equals(episode.getCurrentFileUri())) {
				String errorMessage = intent.getStringExtra("com.talsaza.pirith.extra.ERROR_MESSAGE");
				if (errorMessage != null && errorMessage.length() > 0) {
					// A non-empty message goes through the error_message format string; otherwise
					// the generic ERROR label is shown.
					episode.showStatusText(context.getString(R.string.error_message, errorMessage));
				} else {
					episode.showStatus(CacheStatus.ERROR);
				}

		    	episode.updateMenuItems();
			}
		} else if ("com.talsaza.pirith.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
			// Unlike the other actions, STATUS_CHANGE carries the URI in the FILE extra.
			String fileuri = intent.getStringExtra("com.talsaza.pirith.extra.FILE");
			if (fileuri != null && fileuri.length() > 0 && fileuri.equals(episode.getCurrentFileUri())) {
				String status = intent.getStringExtra("com.talsaza.pirith.extra.STATUS");
				if (status != null) {
					// valueOf throws IllegalArgumentException for a name that is not a CacheStatus
					// constant, so senders must pass an exact enum name.
					CacheStatus parsedStatus = CacheStatus.valueOf(status);
					episode.showStatus(parsedStatus);
					
					episode.updateMenuItems();
				}
			}
		}
	}

	/**
	 * Clears the deleted message from the status line.
	 */
	static class DeletedStatusReset implements Runnable {
		private final Podcast21893_Episode$AudioCacheServiceReceiver receiver;

		DeletedStatusReset(Podcast21893_Episode$AudioCacheServiceReceiver receiver) {
			this.receiver = receiver;
		}

		@Override
		public void run() {
			// Clears whatever is on the status line at that moment.
			receiver.episode.showStatusText("");
		}
	}
}
