package com.talsaza.pirith;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves a podcast's playlist on the {@link IntentService} worker thread.
 * The current status is stored in the {@link SharedPreferences} and results are reported
 * through broadcasts.
 */
public class Podcast21895_PlaylistManager extends IntentService {

	/** Current playlist. */
	private static Playlist currentPlaylist;

	/**
	 * These are assigned on the worker thread and read on the main thread by onStartCommand and
	 * onDestroy. Volatile makes the latest job visible there.
	 */
	private volatile PlaylistFileStore playlistFile;
	private volatile PlaylistBuilder expander;
	/**
	 * Set on the main thread by CANCEL and checked on the worker thread between steps.
	 */
	private volatile boolean cancelled;

	/** Cached playlist manager status. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	//
	// Constructors
	//

	public Podcast21895_PlaylistManager() {
		// The name labels the worker thread that runs onHandleIntent.
		super("Podcast21895_PlaylistManager");
	}

	//
	// Static helper methods
	//

	/**
	 * Returns the current playlist currently being handled.
	 * 
	 * @return The current playlist.
	 */
	static Playlist getCurrentPlaylist() {
		// The playlist is static, so it outlives the service instance. Receivers of the LOADED and
		// EXPANDED broadcasts read it through this method.
		return currentPlaylist;
	}

	/**
	 * Reads the stored playlist manager status from the {@link SharedPreferences}.
	 * 
	 * @return The stored status of the playlist manager (i.e. the saved status from the last
	 *         time the playlist manager's status changed).
	 */
	static PlaylistStatus readStoredStatus(ContextWrapper appContext) {
		// Get the latest playlist manager status from our stored preferences.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = appContext.getSharedPreferences(
				"com.talsaza.pirith.Podcast21895.PlaylistManager",
				Context.MODE_PRIVATE);
		// valueOf throws IllegalArgumentException for a stored name that matches no PlaylistStatus
		// constant. Renaming a constant therefore breaks any status saved under the old name.
		if (null != prefs && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(
					prefs.getString("STATUS",
									PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Sets the current playlist being handled.
	 * 
	 * @param playlist
	 *            The current playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	//
	// Instance helper methods
	//
	
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;
		playlistFile = new PlaylistFileStore();
		if (null != playlistFile) {
			try {
				// The time is taken before the load, so the time spent loading does not count
				// toward the file's age.
				final long currentTime = System.currentTimeMillis();
				playlistFile.load(this, filename);
				if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
					final long deltaTime = currentTime - playlistFile.timestamp;
					// For example, with maxAgeMilliSecs 86400000 and a file stamped 90000000 ms
					// before currentTime, deltaTime exceeds the limit, so the status is STALE and
					// null is returned. A timestamp later than currentTime gives a negative
					// deltaTime and also counts as stale. A zero or negative maximum accepts any
					// age.
					if (0 < maxAgeMilliSecs && (0 > deltaTime || deltaTime > maxAgeMilliSecs)) {
						setStatus(PlaylistStatus.STALE);
					} else { // 0 >= maxAgeMilliSecs || 0 <= deltaTime <= maxAgeMilliSecs
						playlist = playlistFile.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (playlistFile.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace(); // TODO Devise a more user-friendly exception handler.
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (   null == playlist
			|| null == filename || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// The job is kept in the field so that onDestroy and CANCEL can reach it.
			playlistFile = new PlaylistFileStore(playlist);
			if (null != playlistFile) {
				try {
					playlistFile.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction("com.talsaza.pirith.Podcast21895.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.talsaza.pirith.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace(); // TODO Devise a more user-friendly exception handler.
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Stores the status in both the {@link #status} field and the {@link SharedPreferences}.
	 * @param newStatus The new playlist manager status.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		// Save the latest playlist manager status in our stored preferences so they can
		// pick it up if they get reloaded.
		SharedPreferences prefs = getSharedPreferences(
				"com.talsaza.pirith.Podcast21895.PlaylistManager",
				Context.MODE_PRIVATE);
		if (null != prefs) {
			Editor editor = prefs.edit();
			if (null != editor) {
				editor.putString("STATUS", newStatus.name());
				// commit writes synchronously, so readStoredStatus sees the new status before any
				// broadcast that follows.
				editor.commit();
			}
		}
	}
	
	/**
	 * Broadcasts an error.
	 * 
	 * @param filename
	 *            Filename of the playlist, for context. This parameter is ignored if it is
	 *            null.
	 * @param playlistId
	 *            Identifier of playlist, for context. This parameter is ignored if it is
	 *            null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.talsaza.pirith.Podcast21895.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// This reads the status field, so every caller sets the error status first.
		intent.putExtra("com.talsaza.pirith.PlaylistManager.extra.STATUS", status.name());
		if (null != filename) {
			intent.putExtra("com.talsaza.pirith.PlaylistManager.extra.FILENAME", filename);
		}
		if (null != playlistId) {
			intent.putExtra("com.talsaza.pirith.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(intent);
	}

	/**
	 * Return whether this playlist is currently being expanded.
	 * @param appContext The application context from which to retrieve the stored status.
	 * @return Whether this playlist is currently being expanded.
	 */
	static boolean isExpanding(ContextWrapper appContext) {
		// These checks read the stored preferences, not the status field, so they need no
		// reference to a running service instance.
		boolean bExpanding = readStoredStatus(appContext) == PlaylistStatus.EXPANDING;
		return bExpanding;
	}

	/**
	 * Return whether this playlist is currently being loaded or expanded.
	 * @param appContext The application context from which to retrieve the stored status.
	 * @return Whether this playlist is currently being loaded or expanded.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper appContext) {
		final PlaylistStatus status = readStoredStatus(appContext);
		boolean bLoadingOrExpanding = status == PlaylistStatus.LOADING
				   				   || status == PlaylistStatus.EXPANDING;
		return bLoadingOrExpanding;
	}

	/**
	 * Return whether this playlist is currently being saved or expanded.
	 * @param appContext The application context from which to retrieve the stored status.
	 * @return Whether this playlist is currently being saved or expanded.
	 */
	static boolean isSavingOrExpanding(ContextWrapper appContext) {
		final PlaylistStatus status = readStoredStatus(appContext);
		boolean bSavingOrExpanding = status == PlaylistStatus.SAVING
			   					  || status == PlaylistStatus.EXPANDING;
		return bSavingOrExpanding;
	}
	
	//
	// Service lifecycle and intent handlers
	//

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	/**
	 * A save in progress is left to finish. Other file jobs are marked cancelled through their
	 * state field.
	 */
	@Override
	public void onDestroy() {
		// Cancel the in-progress processing before being terminated.
		if ( PlaylistStatus.SAVING != status /* Saving is not interrupted. */
		  && null != playlistFile && (playlistFile.isPending() || playlistFile.isRunning()) ) {
			playlistFile.state = JobState.CANCELLED;
		}
		if (null != expander && (expander.isPending()|| expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (null != intent) {
			final String action = intent.getAction();

			if ("com.talsaza.pirith.Podcast21895.PlaylistManager.action.LOAD".equals(action)) {
				
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra("com.talsaza.pirith.PlaylistManager.extra.FILENAME");
				// The default of 86400000 ms is 24 × 60 × 60 × 1000, one day.
				final long maxAgeMilliSecs = intent.getLongExtra(
						"com.talsaza.pirith.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);
				if (null == filename || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
					// Cancellation is checked before the result, so a cancelled load reports
					// CANCELLED_LOADING even if a playlist came back. The expander test also
					// catches a cancel left by an earlier EXPAND on this instance.
					if ( cancelled ||
							( null != playlistFile && playlistFile.isCancelled() )
							|| (null != expander && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (null != playlist) {
						if (null != playlist) {
							Intent intent2 = new Intent();
							intent2.setAction("com.talsaza.pirith.Podcast21895.PlaylistManager.broadcast.PLAYLIST_LOADED");
							intent2.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							intent2.putExtra("com.talsaza.pirith.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(intent2);
						}
					} else {
						// This is reached for STALE, NOT_FOUND and ERROR_LOADING. The status extra
						// tells receivers which one applied.
						Intent intent2 = new Intent();
						intent2.setAction("com.talsaza.pirith.Podcast21895.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						intent2.addCategory(Intent.CATEGORY_DEFAULT);
						intent2.putExtra("com.talsaza.pirith.PlaylistManager.extra.STATUS", status.name());
						intent2.putExtra("com.talsaza.pirith.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(intent2);
					}
				}
			} else if ("com.talsaza.pirith.Podcast21895.PlaylistManager.action.EXPAND".equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				final Playlist playlist = currentPlaylist;
				if (null != playlist) {
					final String playlistId = playlist.getId();
					int filesResId = intent.getIntExtra(
							"com.talsaza.pirith.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra(
							"com.talsaza.pirith.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra(
							"com.talsaza.pirith.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra(
							"com.talsaza.pirith.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.talsaza.pirith.PlaylistManager.extra.FILENAME");
					// A null filename passes this test, and savePlaylist then rejects it with
					// ERROR_SAVING.
					boolean bSaveAfterExpanding = !"".equals(filename)
								&& intent.getBooleanExtra(
											"com.talsaza.pirith.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Playlist newPlaylist = null;

					if ( cancelled ) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.getId());
						return;
					} else if (null != playlist) {
						final Resources resources = getResources();
						if (null != resources) {
							expander = new PlaylistBuilder(playlist.getId(), playlist.getTitle());
							if (null != expander) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(
										descriptionsResId);
								final String[] trackTypes = resources.getStringArray(
										trackTypesResId);
								// Metadata comes from the current playlist and the tracks from the
								// four resource arrays. The result replaces the current playlist
								// below.
								newPlaylist = expander
										.setDescription(playlist.getDescription())
										.setDate(playlist.getPubDate())
										.setLink(playlist.getLink())
										.setImage(playlist.getImage())
										.addTracks(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}

					// A cancel that arrives during build takes precedence over a non-null result.
					if ( null != expander && expander.isCancelled() ) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (null != newPlaylist) {
						setStatus(PlaylistStatus.EXPANDED);
						if (null != newPlaylist) {
							// The current playlist is set before the broadcast is sent.
							Intent intent2 = new Intent();
							intent2.setAction("com.talsaza.pirith.Podcast21895.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							intent2.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(newPlaylist);
							intent2.putExtra(
									"com.talsaza.pirith.PlaylistManager.extra.PLAYLIST_ID",
									newPlaylist.getId());
							sendBroadcast(intent2);
						}
						// Saving starts after the EXPANDED broadcast, so the stored status moves
						// on to SAVING and then SAVED or ERROR_SAVING.
						if (bSaveAfterExpanding) {
							savePlaylist(newPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.talsaza.pirith.Podcast21895.PlaylistManager.action.SAVE".equals(action)) {

				// Storing SAVING first also stops onDestroy from cancelling the store job.
				setStatus(PlaylistStatus.SAVING);

				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra("com.talsaza.pirith.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);

			} else if ("com.talsaza.pirith.Podcast21895.PlaylistManager.action.CANCEL".equals(action)) {
				// Nothing to do.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL is handled here, on the main thread, because onHandleIntent runs queued intents
		// one at a time and would only see it after the running job ends. The intent still goes to
		// super, which queues it for the empty CANCEL branch.
		if ( null != intent && "com.talsaza.pirith.Podcast21895.PlaylistManager.action.CANCEL".equals(intent.getAction()) ) {
			// Cancel the in-progress processing.
			cancelled = true;
			// Nothing resets the cancelled flag, so every later LOAD or EXPAND handled by this
			// same instance reports a cancellation.
			if ( null != playlistFile ) playlistFile.state = JobState.CANCELLED;
			if ( null != expander ) expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
