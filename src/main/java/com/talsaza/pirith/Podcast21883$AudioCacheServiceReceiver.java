/*
 * Turns the cache service's broadcasts into updates of the list activity passed in at
 * construction. Podcast21883.onStart registers it for the seven cache actions and onStop
 * unregisters it. A status change redraws the rows, and the loaded cache file of this list first
 * reloads the cache info. A downloaded or already cached item of the current playlist starts
 * playing only when the broadcast carries AUTOPLAY true. A deleted item of this playlist and an
 * error message with text each become a long toast, and CANCELLED changes nothing.
 */
package com.talsaza.pirith;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.Toast;

public class Podcast21883$AudioCacheServiceReceiver
	extends BroadcastReceiver
{
	/**
	 * The list activity whose playlist, services and adapter every broadcast acts on.
	 */
	final Podcast21883 activity;

	public Podcast21883$AudioCacheServiceReceiver(final Podcast21883 activity)
	{
		this.activity = activity;
	}

	@Override
	public void onReceive(final Context context, final Intent intent)
	{
		final Podcast21883 activity = this.activity;
		final String action = intent.getAction();
		final String BROADCAST_STATUS_CHANGE =
			"com.talsaza.pirith.AudioCache.broadcast.STATUS_CHANGE";
		final String BROADCAST_DELETED =
			"com.talsaza.pirith.AudioCache.broadcast.DELETED";
		final String BROADCAST_LOADED =
			"com.talsaza.pirith.AudioCache.broadcast.LOADED";
		final String BROADCAST_CANCELLED =
			"com.talsaza.pirith.AudioCache.broadcast.CANCELLED";
		final String BROADCAST_ERROR =
			"com.talsaza.pirith.AudioCache.broadcast.ERROR";

		// A status change only redraws the rows; a list that has no adapter yet is skipped.
		if (BROADCAST_STATUS_CHANGE.equals(action)) {
			final BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		} else {
			final String BROADCAST_DOWNLOADED =
				"com.talsaza.pirith.AudioCache.broadcast.DOWNLOADED";
			final String BROADCAST_ALREADY_IN_CACHE =
				"com.talsaza.pirith.AudioCache.broadcast.ALREADY_IN_CACHE";
			if (BROADCAST_DOWNLOADED.equals(action) ||
				BROADCAST_ALREADY_IN_CACHE.equals(action)) {
				final String fromUri = intent.getStringExtra(
					"com.talsaza.pirith.extra.FROM_URI");

				// A missing or empty FROM_URI, or a uri the current playlist does not contain
				// (indexOfUri gives -1), ends the handling, so uris outside this playlist never
				// start playback here.
				if (fromUri != null && fromUri.length() > 0) {

					int itemIndex = -1;
					final Playlist playlist = activity.playlist;

					if (playlist != null) {
						itemIndex = playlist.indexOfUri(fromUri);
					}
					if (itemIndex != -1) {
						final String EXTRA_AUTOPLAY =
							"com.talsaza.pirith.extra.AUTOPLAY";
						final boolean autoPlay = intent.getBooleanExtra(
							EXTRA_AUTOPLAY, false);

						// AUTOPLAY true comes from the download-and-play request that
						// onContextItemSelected sends as an intent when the cache service is not
						// bound.
						if (autoPlay) {
							final AudioService audioService =
								activity.audioService;

							if (audioService != null) {
								// Same order as playTrack: the service gets the playlist and
								// manual control before the PLAY intent with the found index
								// arrives.
								audioService.setPlaylist(activity.playlist);
								audioService.refresh();
								audioService.setManualControl(true);
							}
							final Class<?> serviceClass =
								AudioService.class;
							final String ACTION_PLAY =
								"com.talsaza.pirith.audio.action.PLAY";
							final Intent serviceIntent = new Intent(
								ACTION_PLAY, null, activity, serviceClass);

							serviceIntent.putExtra("com.talsaza.pirith.extra.TRACK_INDEX",
								itemIndex);
							serviceIntent.putExtra("com.talsaza.pirith.extra.PLAYER_TYPE",
								2);
							activity.startService(serviceIntent);
							// Binding after the start gives the activity a service reference if it
							// had none; bindAudioService returns at once when already bound or
							// binding.
							activity.bindAudioService();
						}
					}
				}
			} else if (BROADCAST_DELETED.equals(action)) {
				final String fromUri =
					intent.getStringExtra("com.talsaza.pirith.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0) {

					int itemIndex = -1;
					final Playlist playlist = activity.playlist;

					if (playlist != null) {
						itemIndex = playlist.indexOfUri(fromUri);
					}
					if (itemIndex != -1) {
						final int duration = Toast.LENGTH_LONG;
						final int messageID = R.string.downloaded_file_deleted;

						Toast.makeText(activity, messageID, duration).show();
					}
				}
			} else if (BROADCAST_LOADED.equals(action)) {
				final String fileName = intent.getStringExtra(
					"com.talsaza.pirith.extra.FILENAME");

				if (fileName != null) {
					final String wantFileName = "Podcast21883_cache.dat";

					// Only this list's cache file counts; loadCacheInfo then checks each cached
					// track's file on disk in the background and redraws again when it is done.
					if (fileName.equals(wantFileName)) {
						activity.loadCacheInfo();
						final BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			} else if (BROADCAST_CANCELLED.equals(action)) {
				// nothing to do
			} else if (BROADCAST_ERROR.equals(action)) {
				final String message =
					intent.getStringExtra("com.talsaza.pirith.extra.ERROR_MESSAGE");
				final boolean gotMessage = (message != null) && (message.length() > 0);

				if (gotMessage) {
					Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
				}
			}
		}
	}
}
