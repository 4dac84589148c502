package com.talsaza.pirith;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService subclass for handling asynchronous
 * {@link Playlist} requests in a service on a separate handler thread.
 * <p>
 * Supported actions:
 * <ul>
 *   <li> LOAD to load a {@link Playlist} saved earlier and check that it is not stale</li>
 *   <li> EXPAND to build the tracks of the current {@link Playlist} from resource arrays</li>
 *   <li> SAVE to save the current {@link Playlist} to private storage</li>
 *   <li> CANCEL to cancel the running operation</li>
 * </ul>
 */
public class Podcast21884_PlaylistManager extends IntentService {
	
	/** The basename of this service's shared preferences file */
	static final String PLAYLIST_MGR_PREFS_BASENAME = "com.talsaza.pirith.Podcast21884.PlaylistManager";
	
	/** key for a persistent {@link PlaylistStatus}. 
	 * Note that the current {@link Playlist} being used by the service
	 * is not persistent. */
	static final String PREFS_KEY_STATUS = "STATUS";
	
	/** The current {@link Playlist} being used by the service */
	private static Playlist currentPlaylist;
	
	/** The status of the current operation, such as:
	 *  <ul>
	 *  <li> {@link PlaylistStatus#LOADING}</li>
	 *  <li> {@link PlaylistStatus#ERROR_LOADING}</li>
	 *  <li> {@link PlaylistStatus#SAVING}</li>
	 *  <li> {@link PlaylistStatus#SAVED}</li>
	 *  <li> {@link PlaylistStatus#ERROR_SAVING}</li>
	 *  <li> etc...</li>
	 *  </ul>
	 *  See also {@link PlaylistStatus}. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/** A {@link PlaylistFileStore} to store a {@link Playlist} in a file on
	 *  persistent storage.
	 *  <p>
	 *  N.B. Volatile ensure thread-safety to communicate between the service's
	 *  main thread and the worker thread which is writing a file to the filestore..
	 *  */
	private volatile PlaylistFileStore storage;
	
	/** The {@link PlaylistBuilder} used to construct a {@link Playlist} object.
	 *  <p>
	 *  N.B. Volatile ensure thread-safety to communicate between the service's
	 *  main thread and the worker thread which is building the playlist.
	 *  */
	private volatile PlaylistBuilder expander;
	
	/** A flag to indicate whether the current request should be cancelled 
	 * N.B. Volatile ensure thread-safety to communicate between the service's
	 * main thread and the worker thread which is building the playlist.
	 * */
	private volatile boolean cancelled;
		
	/** Returns a reference to the current static {@link Playlist} object being used
	 * by the app.  It is set when a playlist has been loaded or expanded.
	 * 
	 * @return	a static reference to the current {@link Playlist} object
	 */
	static Playlist getCurrentPlaylist() {
		// The playlist lives in a static field shared by every instance and caller in the process.
		// It is never written to the preferences and is lost when the process ends.
		return currentPlaylist;
	}
	
	/**
	 * This method loads a {@link Playlist} file from private storage
	 * that has already been constructed and will check to make sure the
	 * playlist file is not stale.  See also {@link PlaylistFileStore}.
	 *
	 * @param maxAgeMillisecs The max age of a playlist in milliseconds.  It is
	 * 			up to the caller to decide what a reasonable value is.
	 * @return	the loaded {@link Playlist}, or null if it was not loaded
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist pl = null;
		
		storage = new PlaylistFileStore();
		if (null == storage) {
			return pl;
		}
		
		try {
			// Get the current time as a baseline for checking whether the playlist is stale
			long currentTimeMillisecs = System.currentTimeMillis();
			
			// Load the playlist file
			storage.load(this, filename);
			// Returns null; a failure sets ERROR_LOADING, while a cancellation leaves the status
			// to the caller.
			if (storage.isCancelled() || storage.isFailed()) {
				// Cancelled or Error loading
				if (storage.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return pl;			
			}
			
			// Check whether the playlist is stale
			long ageAtLoadTime = currentTimeMillisecs - storage.timestamp;
			// Zero or a negative maxAgeMillisecs turns the age check off. A negative age, meaning
			// the timestamp is ahead of the clock, also counts as stale. Example: with the default
			// 86400000 ms (24 h) and a file written 25 h ago, the age is 90000000 ms, so the
			// status becomes STALE and null is returned.
			if ((maxAgeMillisecs > 0) && (ageAtLoadTime < 0 || ageAtLoadTime > maxAgeMillisecs)) {
				// The playlist is stale so indicate that it needs to be rebuilt
				setStatus(PlaylistStatus.STALE);
			} else {
				// The playlist is not stale so retrieve the last instance that was persisted
				pl = storage.toPlaylist(this);
				
				// Indicate that the playlist is fresh
				setStatus(PlaylistStatus.FRESH);					
			}
		} catch(FileNotFoundException e) {
			// FileNotFoundException extends IOException, so this catch has to come first; the
			// other order does not compile.
			setStatus(PlaylistStatus.NOT_FOUND);							
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);							
		}
		
		// Return the playlist found in persistent storage or a null reference if not found
		return pl;
		
	}
	
	/**
	 * Get status cached in the {@link SharedPreferences} since it needs to be persisted (sometimes)
	 * @param 	ctx A {@link ContextWrapper} to allow getting the {@link SharedPreferences} 
	 * @return	the current status from the {@link SharedPreferences} shared with the prefs file. 
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		// UNKNOWN is returned until some status has been stored.
		PlaylistStatus st = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = ctx.getSharedPreferences(Podcast21884_PlaylistManager.PLAYLIST_MGR_PREFS_BASENAME, Context.MODE_PRIVATE);
		if (null != prefs) {
			if (prefs.contains(PREFS_KEY_STATUS)) {
				// Enum.valueOf throws IllegalArgumentException for text that matches no constant,
				// so names written by setStatus must stay PlaylistStatus constants.
				st = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return st;
	}
	
	/**
	 * Utility function to set the current {@link Playlist}
	 * @param playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Podcast21884_PlaylistManager.currentPlaylist = playlist;
	}
	
	/**
	 * This method saves a {@link Playlist} file to private storage
	 *
	 * @param 	playlist The playlist to save
	 * @param	fileName	The name of the file to which to save the playlist
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		// A null playlist or a null or empty file name gives ERROR_SAVING and an error broadcast,
		// and no file is written.
		if (playlist == null || fileName == null || "".equals(fileName)) {
			
			// Indicate an error
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		
		// Set initial status
		setStatus(PlaylistStatus.SAVING);
		
		// This replaces any store from an earlier load, so a later CANCEL or onDestroy acts on
		// this save.
		storage = new PlaylistFileStore(playlist);
		if (null == storage) {
			// Error condition 
			return;
		}

		try {
			// Save the playlist file
			storage.save(this, fileName);
			
			// Indicate it has been saved
			setStatus(PlaylistStatus.SAVED);
			
			// Create a message indicating that the playlist was saved
			Intent saveIntent = new Intent();
			
			// Set the action for the intent to execute
			saveIntent.setAction("com.talsaza.pirith.Podcast21884.PlaylistManager.broadcast.PLAYLIST_SAVED");
			
			// Explicitly select the default category
			saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
			
			// Add metadata to the intent: filename of the saved playlist
			saveIntent.putExtra("com.talsaza.pirith.PlaylistManager.extra.FILENAME", fileName);
			
			// Send the intent to broadcast the saved playlist
			sendBroadcast(saveIntent);
		}
		catch (IOException e) {
			// Write the stack trace information to standard error
			e.printStackTrace();
			// The status must be set first because broadcastError copies the status field into the
			// intent.
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
		
		return;
	}
	
	/**
	 * Store the state of this service persistently so it can be read
	 * by another instance that needs to know the current status.
	 *
	 * @param newStatus
	 * @see #readStatus(ContextWrapper)
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// Record the new status in volatile memory
		status = newStatus;
		
		// Record the new status in the preferences file
		SharedPreferences prefs = this.getSharedPreferences(Podcast21884_PlaylistManager.PLAYLIST_MGR_PREFS_BASENAME, Context.MODE_PRIVATE);
		if (null != prefs) {
			SharedPreferences.Editor edit = prefs.edit();
			if (null != edit) {
				// Update the shared preferences with the current state of the worker
				edit.putString(PREFS_KEY_STATUS, newStatus.name());
				// commit() writes synchronously, so readStatus in any component sees the value as
				// soon as this returns. Every caller is on the worker thread, so the main thread
				// is not blocked.
				edit.commit();
			}
		}
	}
	
	/**
	 * Utility function to broadcast an error to an interested party, usually the UI thread.
	 *
	 * @param	fileName	The name of the playlist file, or null
	 * @param	playlistId	The id of the playlist involved, or null
	 */
	private void broadcastError(String fileName, String playlistId) {
		// Broadcast an intent saying we have an error
		Intent errorIntent = new Intent();
		
		// Set the action for the intent to execute
		errorIntent.setAction("com.talsaza.pirith.Podcast21884.PlaylistManager.broadcast.ERROR");
		
		// Explicitly select the default category
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		// Save the reason for the error
		errorIntent.putExtra("com.talsaza.pirith.PlaylistManager.extra.STATUS", status.name());
		
		// If a filename was passed, add it
		if (fileName != null) {
			errorIntent.putExtra("com.talsaza.pirith.PlaylistManager.extra.FILENAME", fileName);
		}
		
		// If the error involved a playlist, add its id
		if (playlistId != null) {
			errorIntent.putExtra("com.talsaza.pirith.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		
		// Send the intent to broadcast the error
		sendBroadcast(errorIntent);
	}
	
	/**
	 * Static function to query the state of the playlist manager 
	 * 
	 * @param ctx	The {@link ContextWrapper} containing the shared preferences used to persist the state 
	 * @return 	true if the playlist is being expanded; false otherwise
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		// The status comes from preferences, so this works from any component without a reference
		// to the service.
		boolean isExpanding = false;
		PlaylistStatus st = readStatus(ctx);
		if (st == PlaylistStatus.EXPANDING) {
			isExpanding = true;
		}
		return isExpanding;
	}
	
	/**
	 * Static function to query the state of the playlist manager 
	 * 
	 * @param ctx	The {@link ContextWrapper} containing the shared preferences used to persist the state 
	 * @return 	true if the playlist is being loaded or is being built; false otherwise
	 */
	static boolean isLoading(ContextWrapper ctx) {
		boolean isLoading = false;

		PlaylistStatus st = readStatus(ctx);
		if (st == PlaylistStatus.LOADING || st == PlaylistStatus.EXPANDING) {
			isLoading = true;
		}
		return isLoading;
	}

	/**
	 * Static function to query the state of the playlist manager 
	 * 
	 * @param ctx	The {@link ContextWrapper} which contains the shared preferences used to persist the state 
	 * @return 	true if the playlist is being saved or is being built; false otherwise
	 */
	static boolean isSaving(ContextWrapper ctx) {
		boolean isSaving = false;
		PlaylistStatus st = readStatus(ctx);
		// EXPANDING is included because an EXPAND request may finish by saving the result.
		if (st == PlaylistStatus.SAVING || st == PlaylistStatus.EXPANDING) {
			isSaving = true;
		}
		return isSaving;
	}
	
	//--------------------------------------------------------------------------
	//								Constructor
	//--------------------------------------------------------------------------
	/**
	 * Construct the worker with the name of its thread.
	 */
	public Podcast21884_PlaylistManager() {
		super("Podcast21884_PlaylistManager");
	}

	//--------------------------------------------------------------------------
	//								Life Cycle
	//--------------------------------------------------------------------------
	@Override
	public void onCreate() {
		super.onCreate();
	}

	
	/**
	 * This runs on the main thread, possibly while the worker is inside a job. A load is marked
	 * cancelled, but while the status is SAVING the store is skipped so the file write is not
	 * flagged as cancelled.
	 */
	@Override
	public void onDestroy() {
		// If the playlist was being loaded, cancel it as we are about to exit
		if (status != PlaylistStatus.SAVING && null != storage) {
			if (storage.isPending() || storage.isRunning()) {
				// Indicate that we are cancelling the load
				storage.state = JobState.CANCELLED;				
			}
		}
		
		// The worker checks expander.isCancelled() once build() returns.
		if (null != expander) {
			if (expander.isPending() || expander.isRunning()) {
				// Indicate that we are cancelling the expansion
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}

	//--------------------------------------------------------------------------
	//								Command Processing
	//--------------------------------------------------------------------------
	/**
	 * Perform the requested action contained in the incoming {@link Intent}
	 *
	 * @param intent	The incoming intent to perform the requested work
	 */
	@Override
    protected void onHandleIntent(Intent intent) {
		// The worker thread handles one request at a time. A null intent is ignored and the stored
		// status stays as it was.
		if (intent == null) {
    		return;
    	}
		
        final String action = intent.getAction();
        if ("com.talsaza.pirith.Podcast21884.PlaylistManager.action.LOAD".equals(action)) {
        	// Load a saved playlist
        	
        	// Set initial status
			setStatus(PlaylistStatus.LOADING);

            // Get the salient metadata from the Intent
			String fileName = intent.getStringExtra("com.talsaza.pirith.PlaylistManager.extra.FILENAME");
			// 86400000 ms is 24 x 60 x 60 x 1000, one day. Passing 0 or less accepts a file of any
			// age.
			long maxAgeMilliseconds = intent.getLongExtra("com.talsaza.pirith.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        	if (fileName != null && !"".equals(fileName)) {
        		// Load the playlist from storage
        		Playlist playlist = loadPlaylist(fileName, maxAgeMilliseconds);
        		// Any of the three cancellation signals, even one left on an earlier expander,
        		// gives CANCELLED_LOADING although a playlist may have been read.
        		if (cancelled || storage != null && storage.isCancelled() || expander != null && expander.isCancelled()) {
    				setStatus(PlaylistStatus.CANCELLED_LOADING);
    				broadcastError(fileName, null);					
        		} else {
        			// A null playlist gives PLAYLIST_NOT_LOADED with the current status as reason:
        			// STALE, NOT_FOUND or ERROR_LOADING.
        			if (null != playlist) {
            			if (playlist != null) {
                			// Create a broadcast message for the loaded playlist
                			Intent loadedIntent = new Intent();
                			
                			// Set the action for the intent to execute
                			loadedIntent.setAction("com.talsaza.pirith.Podcast21884.PlaylistManager.broadcast.PLAYLIST_LOADED");
                			
                			// Explicitly select the default category
                			loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                			
	            			// Set the static value pointing to the Playlist being used
	            			currentPlaylist = playlist;
	
		            		// Add metadata to the intent: the filename to use again
		            		loadedIntent.putExtra("com.talsaza.pirith.PlaylistManager.extra.FILENAME", fileName);
		            		
                			// Send the intent to broadcast the loaded playlist
                			sendBroadcast(loadedIntent);
            			}
        			} else {
						Intent errorIntent = new Intent();
		        			
	        			// Set the action for the intent to execute
	        			errorIntent.setAction("com.talsaza.pirith.Podcast21884.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	        			
	        			// Explicitly select the default category
	        			errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        			
	        			// Save the reason for the failure
	        			errorIntent.putExtra("com.talsaza.pirith.PlaylistManager.extra.STATUS", status.name());
	        			
	            		// Add metadata to the intent: the filename to use again
	        			errorIntent.putExtra("com.talsaza.pirith.PlaylistManager.extra.FILENAME", fileName);
	        			
	        			// Send the intent to broadcast the failure
	        			sendBroadcast(errorIntent);        				
        			}
        		}
        	} else {
        		// The requested action contained incorrect parameters
        		
	        	// Indicate an error
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
        	}
        } else if ("com.talsaza.pirith.Podcast21884.PlaylistManager.action.EXPAND".equals(action)) {
        	// Build the tracks of the current playlist
        	
        	// Set initial status
    		setStatus(PlaylistStatus.EXPANDING);

    		// Get the current playlist
    		Playlist bundle = currentPlaylist;
        	// EXPAND needs a playlist set by an earlier LOAD, EXPAND or setCurrentPlaylist.
        	// Without one it fails at once, with neither a file name nor an id in the error.
        	if (null == bundle) {
        		// There is no current playlist to expand
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
        	} else {
        		// Save the playlist id from the original playlist
        		String planningId = bundle.getId();
        		
	            // Get the salient metadata from the Intent
        		int filesResId = intent.getIntExtra("com.talsaza.pirith.PlaylistManager.extra.FILES_RES_ID", 0);
        		// Each id defaults to 0, which names no resource. getStringArray then throws
        		// Resources.NotFoundException, uncaught here, so callers must supply all four ids.
        		int titlesResId = intent.getIntExtra("com.talsaza.pirith.PlaylistManager.extra.TITLES_RES_ID", 0);
        		int descriptionsResId = intent.getIntExtra("com.talsaza.pirith.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        		int trackTypesResId = intent.getIntExtra("com.talsaza.pirith.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        		
        		// The filename to save the expanded playlist to
        		String fileName = intent.getStringExtra("com.talsaza.pirith.PlaylistManager.extra.FILENAME");

        		// Set a flag to indicate whether we should save the playlist when we are done expanding it
				boolean isSavingPlaylist = false;
				// "".equals(null) is false, so a missing file name still sets the flag.
				// savePlaylist rejects it later with ERROR_SAVING after EXPANDED is broadcast.
				if (!"".equals(fileName) && intent.getBooleanExtra(
        				"com.talsaza.pirith.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) == true) {
					isSavingPlaylist = true;
				}
				
				Playlist playlist = null;
				
        		// Only a CANCEL that arrived before this point keeps the build from starting.
        		if (cancelled) {
        			// Cancel the expansion request
        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        			broadcastError(null, bundle.getId());
        			return;
        		} else if (null != bundle) {
            		// Build the playlist from the resource arrays
        			Resources resources = this.getResources();
        			if (null != resources) {
            			// The builder is stored in the volatile field before build() so the main
            			// thread can cancel it while it runs.
            			expander = new PlaylistBuilder(bundle.getId(), bundle.getTitle());
            			if (null != expander) {
                			// Get the arrays of strings representing the files, titles, descriptions, and types from the resource file
		                    String[] files = resources.getStringArray(filesResId);
		                    String[] titles = resources.getStringArray(titlesResId);
		                    String[] descriptions = resources.getStringArray(descriptionsResId);
		                    String[] trackTypes = resources.getStringArray(trackTypesResId);
		                    		                            	
		        			playlist = expander.setDescription(bundle.getDescription())
		        					.setTracks(bundle.getTracks())
		        					.setTotalTrackCount(bundle.getTotalTrackCount())
		        					.setOptions(bundle.getOptions())
		        					.addTracks(files, titles, descriptions, trackTypes)
		        					.build();
            			}
        			}
        		}
        			
        		// If the playlist expander was cancelled, do no further processing
        		if (null != expander && expander.isCancelled()) {
    				// The build result is dropped, and currentPlaylist keeps the unexpanded
    				// playlist. The error uses the id saved before building.
    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    				broadcastError(null, planningId);
        		} else {
        			if (null != playlist) {
            			// the playlist is complete
            			setStatus(PlaylistStatus.EXPANDED);
            			
        				if (playlist != null) {
            				// Create a broadcast message for the expanded playlist
                			Intent expandedIntent = new Intent();
                			
                			// Set the action for the intent to execute
                			expandedIntent.setAction("com.talsaza.pirith.Podcast21884.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                			
                			// Explicitly select the default category
                			expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                			
	            			// Set the static value pointing to the Playlist being used
	            			currentPlaylist = playlist;
	            			
	            			// Add metadata to the intent: id of playlist that results
	            			expandedIntent.putExtra("com.talsaza.pirith.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
	            				
                			// Send the intent to broadcast the expanded playlist
                			sendBroadcast(expandedIntent);
            			}

            			// If we should save the playlist, save it
        				if (isSavingPlaylist) {
        					// Saving follows the EXPANDED broadcast, so the status goes from
        					// EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
        					savePlaylist(playlist, fileName);
        				}	
        			} else {
	        			// Indicate that an error occurred expanding the playlist
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, planningId);
        			}
        		}
        	}
        } else if ("com.talsaza.pirith.Podcast21884.PlaylistManager.action.SAVE".equals(action)) {
        	// Save the current playlist
        	
        	// Set initial status
			setStatus(PlaylistStatus.SAVING); 
			
            // Get the salient metadata from the Intent
			String fileName = intent.getStringExtra("com.talsaza.pirith.PlaylistManager.extra.FILENAME");
			
        	// Save the playlist to a file in private storage
			savePlaylist(currentPlaylist, fileName);
        } else if ("com.talsaza.pirith.Podcast21884.PlaylistManager.action.CANCEL".equals(action)) {
			// Nothing to do here; cancelling is handled in onStartCommand()
        }
    }

    /**
     * Handles a cancel request immediately, before it is queued for the worker thread.
     */
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
    		return super.onStartCommand(intent, flags, startId);
    	}
        final String action = intent.getAction();
        if ("com.talsaza.pirith.Podcast21884.PlaylistManager.action.CANCEL".equals(action)) {
        	// This runs on the main thread before the intent is queued, so a running job on the
        	// worker sees the request through the volatile fields.
        	cancelled = true;
        	if (null != storage) {
        		storage.state = JobState.CANCELLED;
        	}
        	if (null != expander) {
        		expander.cancel();
        	}
        	
        	// stopSelf() asks the system to stop the service, and onDestroy then marks pending or
        	// running jobs as cancelled.
        	this.stopSelf();
        }
        
    	// The CANCEL intent is still queued and reaches onHandleIntent later as a no-op.
    	return super.onStartCommand(intent, flags, startId);
    }
}
