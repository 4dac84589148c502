/*
 * Runs playlist jobs on a background queue: LOAD reads a saved playlist and rejects it if it is
 * older than a maximum age, EXPAND rebuilds the in-memory playlist with tracks from string-array
 * resources and can save it afterwards, and SAVE writes the in-memory playlist to a file. Every
 * step records its status in its own private SharedPreferences file, so other components can poll
 * it through the static readStatus helpers, and each outcome is announced by broadcast. The static
 * currentPlaylist is the hand-off point: LOAD and EXPAND replace it, and EXPAND and SAVE read it.
 * CANCEL is handled on arrival in onStartCommand, not in queue order.
 */
package com.talsaza.pirith;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast21897_PlaylistManager extends IntentService 
{
	/**
	 * Last status set by setStatus. It is volatile because the worker thread writes it and
	 * onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread by a CANCEL intent and read by the worker. It is never reset, so
	 * later intents handled by the same instance also see it.
	 */
	private volatile boolean           cancelled; 
	/**
	 * Shared by all instances and by callers of getPlaylist and setPlaylist; LOAD and EXPAND
	 * replace it just before broadcasting, so receivers can fetch the new playlist.
	 */
	private static   Playlist          currentPlaylist; 
	private volatile PlaylistFileStore store; 
	private volatile PlaylistBuilder   expander; 
	
	public Podcast21897_PlaylistManager()
	{
		super("Podcast21897_PlaylistManager");
	}
	
	static Playlist getPlaylist() { return currentPlaylist; }
	
	/**
	 * Returns the stored playlist only if it is fresh; it returns null when the file is stale,
	 * missing, failed or cancelled, and sets the status for each case except cancellation. For
	 * example, with the default maximum age of 86,400,000 ms and a file stamped 90,000,000 ms ago,
	 * the age exceeds the limit, so the status becomes STALE. A timestamp in the future gives a
	 * negative age, which is also STALE unless the limit is 0 or less.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs)
	{
		Playlist playlist = null; 
		
		// Load from local storage. 
		store = new PlaylistFileStore(); 		
		if (store != null)
		{
			try 
			{
				// The clock is read before the load, so the age is measured from when loading
				// started.
				final long nowMillisecs = System.currentTimeMillis(); 
				
				store.load(this, filename);
				// A cancelled open returns null and leaves the status to the caller; a failed one
				// gives ERROR_LOADING.
				if (store.isCancelled() == false)
				{
					if (store.isFailed() == false)
					{
						final long ageMillisecs = nowMillisecs - store.timestamp; 

						if (maxAgeMillisecs <= 0 || 		// Ignore maximum age if it is 0 or less. 
							(ageMillisecs >= 0 && 			// OK if age in range (0, maximum age). 
							 ageMillisecs <= maxAgeMillisecs))
						{
							playlist = store.toPlaylist(this); 
							setStatus(PlaylistStatus.FRESH); 
						}
						else	
						{
							setStatus(PlaylistStatus.STALE); 
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_LOADING); 
					}
				}
			}
			catch (final FileNotFoundException ex) 
			{
				setStatus(PlaylistStatus.NOT_FOUND); 
			}
			catch (final IOException ex) 
			{
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING); 
			}
		}
		
		return (playlist); 
	}
	
	/**
	 * Reads the status persisted by setStatus, giving UNKNOWN if none has been stored yet. Enum
	 * valueOf throws IllegalArgumentException if the stored text is not a constant name.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context)
	{
		PlaylistStatus value = PlaylistStatus.UNKNOWN;  
		
		final SharedPreferences settings = context.getSharedPreferences
		(
			"com.talsaza.pirith.Podcast21897.PlaylistManager",
			MODE_PRIVATE 
		);
		if (settings != null)
		{ 
			if (settings.contains("STATUS") == true)
			{ 
				value = PlaylistStatus.valueOf
				(
					settings.getString("STATUS", PlaylistStatus.UNKNOWN.name())
				);
			}
		}
		return (value); 
	}
	
	static void setPlaylist(final Playlist playlist)
	{
		Podcast21897_PlaylistManager.currentPlaylist = playlist;
	}
	
	/**
	 * Rejects a null playlist or a null or empty filename with ERROR_SAVING. Otherwise it writes
	 * the file, sets SAVED and broadcasts the filename. An IOException falls through to the same
	 * error path.
	 */
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		if (playlist != null && 
			filename != null && "".equals(filename) == false)
		{
			setStatus(PlaylistStatus.SAVING); 
			
			store = new PlaylistFileStore(playlist); 
			if (store != null)
			{
				try
				{
					store.save(this, filename); 
					setStatus(PlaylistStatus.SAVED); 
					final Intent intent = new Intent(); 
					intent.setAction("com.talsaza.pirith.Podcast21897.PlaylistManager.broadcast.PLAYLIST_SAVED"); 
					intent.addCategory(Intent.CATEGORY_DEFAULT); 
					intent.putExtra("com.talsaza.pirith.PlaylistManager.extra.FILENAME", filename); 
					sendBroadcast(intent); 
					return; 
				}
				catch (final IOException ex)
				{
					ex.printStackTrace();
				}				
			}
		}

		// If we get here it is always an error. The successful condition will already have returned. 
		setStatus(PlaylistStatus.ERROR_SAVING);	
		// The filename may be null here, in which case broadcastError leaves it out.
		broadcastError(filename, null); 
	}
	
	/**
	 * Keeps the in-memory copy for broadcastError and onDestroy, and persists the name for
	 * readStatus. The synchronous commit means the new value is on disk before any broadcast that
	 * follows.
	 */
	private void setStatus(final PlaylistStatus status)
	{
		this.status = status;
		
		SharedPreferences settings = getSharedPreferences
		(
			"com.talsaza.pirith.Podcast21897.PlaylistManager",
			MODE_PRIVATE 
		);
		if (settings != null)
		{
            SharedPreferences.Editor editor = settings.edit(); 
        	if (editor != null) 
        	{ 
        		editor.putString("STATUS", status.name()); 
        		editor.commit(); 
        	} 
		}		
	}

	/**
	 * Puts the current status field into the broadcast, so callers must call setStatus first.
	 * Filename and playlist id are added only when non-null.
	 */
	private void broadcastError(final String filename, final String playlistId)
	{
		final Intent broadcast = new Intent(); 
		
		broadcast.setAction("com.talsaza.pirith.Podcast21897.PlaylistManager.broadcast.ERROR"); 
		broadcast.addCategory(Intent.CATEGORY_DEFAULT); 
		broadcast.putExtra("com.talsaza.pirith.PlaylistManager.extra.STATUS", status.name()); 
		if (filename != null)
		{
			broadcast.putExtra("com.talsaza.pirith.PlaylistManager.extra.FILENAME", filename); 
		}
		if (playlistId != null)
		{
			broadcast.putExtra("com.talsaza.pirith.PlaylistManager.extra.PLAYLIST_ID", playlistId); 
		}
		sendBroadcast(broadcast); 
	}
	
	/**
	 * These checks read the persisted status rather than the field, so they work without a
	 * reference to the running service.
	 */
	static boolean isExpanding(final ContextWrapper context)
	{
		return (readStatus(context) == PlaylistStatus.EXPANDING); 	
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context); 
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING); 	
	}

	static boolean isSavingOrExpanding(final ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context); 
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING); 	
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	
	@Override
	public void onDestroy() 
	{
		// A store that is saving is left running; any other pending or running store is marked
		// cancelled. The expander is cancelled in every case.
		if (status != PlaylistStatus.SAVING)
		{
			if (store != null 
					&& (store.isPending() == true || store.isRunning() == true))
			{
				store.state = JobState.CANCELLED;
			}
		}
		if (expander != null 
				&& (expander.isPending() == true || expander.isRunning() == true))
		{
			expander.cancel(); 
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(final Intent intent) 
	{
		if (intent != null) 
		{
			final String action = intent.getAction();
			// IntentService calls this on its single worker thread, one intent at a time, in
			// arrival order.
			if ("com.talsaza.pirith.Podcast21897.PlaylistManager.action.LOAD".equals(action) == true) 
			{
				setStatus(PlaylistStatus.LOADING); 

				final String	filename        = intent.getStringExtra("com.talsaza.pirith.PlaylistManager.extra.FILENAME"); 
				// Without the extra, the maximum age defaults to one day.
				final long    maxAgeMillisecs = intent.getLongExtra("com.talsaza.pirith.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS); 
				
				if (filename == null || "".equals(filename) == true)
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null); 
				}
				else
				{
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs); 
				
					// Cancellation is checked before the result, so a cancelled load reports
					// CANCELLED_LOADING even if a playlist was returned. The expander check can
					// only match one left over from an earlier EXPAND in this instance.
					if (cancelled == true 
							|| (store != null && store.isCancelled() == true) 
							|| (expander != null && expander.isCancelled() == true))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING); 
						broadcastError(filename, null); 
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							// On success the status stays FRESH, as set by loadPlaylist.
							final Intent broadcast = new Intent(); 
							
							broadcast.setAction("com.talsaza.pirith.Podcast21897.PlaylistManager.broadcast.PLAYLIST_LOADED"); 
							broadcast.addCategory(Intent.CATEGORY_DEFAULT); 
							currentPlaylist = playlist; 
							broadcast.putExtra("com.talsaza.pirith.PlaylistManager.extra.FILENAME", filename); 
							sendBroadcast(broadcast); 
						}
					}
					else
					{
						final Intent broadcast = new Intent(); 
						
						broadcast.setAction("com.talsaza.pirith.Podcast21897.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"); 
						broadcast.addCategory(Intent.CATEGORY_DEFAULT); 
						// Tells receivers why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING,
						// including when the open failed without an exception.
						broadcast.putExtra("com.talsaza.pirith.PlaylistManager.extra.STATUS", status.name()); 
						broadcast.putExtra("com.talsaza.pirith.PlaylistManager.extra.FILENAME", filename); 
						sendBroadcast(broadcast); 
					}
				}
			} 
			else if ("com.talsaza.pirith.Podcast21897.PlaylistManager.action.EXPAND".equals(action) == true) 
			{
				setStatus(PlaylistStatus.EXPANDING); 

				Playlist playlist = null;

				// Expand the playlist currently held in memory. 
				final Playlist referencePlaylist = currentPlaylist; 

				if (referencePlaylist != null)
				{
					// Recover Intent parameters. 
					final String playlistId = referencePlaylist.getId();
					// Missing resource-id extras default to 0.
					final int    filesResId   = intent.getIntExtra("com.talsaza.pirith.PlaylistManager.extra.FILES_RES_ID", 0);
					final int    titlesResId  = intent.getIntExtra("com.talsaza.pirith.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int    descriptionsResId = intent.getIntExtra("com.talsaza.pirith.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int    tracksTypeResId = intent.getIntExtra("com.talsaza.pirith.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename     = intent.getStringExtra("com.talsaza.pirith.PlaylistManager.extra.FILENAME"); 
					// "".equals(null) is false, so a null filename still passes this test;
					// savePlaylist then rejects it with ERROR_SAVING.
					final boolean saveAfter = ("".equals(filename) == false && 
							intent.getBooleanExtra("com.talsaza.pirith.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)); 
	
					// A cancel that arrived before this point stops the job before any resources
					// are read.
					if (cancelled == true)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING); 
						broadcastError(null, referencePlaylist.getId()); 
						return;
					}					
					else if (referencePlaylist != null)
					{
						final Resources resources = getResources(); 
						if (resources != null)
						{
							expander = new PlaylistBuilder(referencePlaylist.getId(), referencePlaylist.getTitle()); 
							if (expander != null)
							{
								final String[] files  = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] tracksType = resources.getStringArray(tracksTypeResId); 

								playlist = expander.setDescription(referencePlaylist.getDescription()).
										setAuthor(referencePlaylist.getAuthor()).setImage(referencePlaylist.getImage()).setLink(referencePlaylist.getLink()).
										addTracks(files, titles, descriptions, tracksType). 
										build();
							}
						}
					}
					// The builder's cancellation takes precedence over a built result, because
					// cancel may come from the main thread while build runs.
					if (expander != null && expander.isCancelled() == true)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING); 
						broadcastError(null, playlistId); 
					}
					else if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED); 
						if (playlist != null)
						{
							final Intent broadcast = new Intent(); 
							broadcast.setAction("com.talsaza.pirith.Podcast21897.PlaylistManager.broadcast.PLAYLIST_EXPANDED"); 
							broadcast.addCategory(Intent.CATEGORY_DEFAULT); 
							currentPlaylist = playlist; 
							broadcast.putExtra("com.talsaza.pirith.PlaylistManager.extra.PLAYLIST_ID", playlist.getId()); 
							sendBroadcast(broadcast); 
						}
						// Saving moves the status from EXPANDED to SAVING and then to SAVED or
						// ERROR_SAVING, and sends its own broadcast.
						if (saveAfter == true)
						{
							savePlaylist(playlist, filename); 
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING); 
						broadcastError(null, playlistId); 							
					}
				}
				else
				{
					// With no playlist in memory there is nothing to expand, so the error carries
					// no id.
					setStatus(PlaylistStatus.ERROR_EXPANDING); 
					broadcastError(null, null); 							
				}
			}
			else if ("com.talsaza.pirith.Podcast21897.PlaylistManager.action.SAVE".equals(action) == true) 
			{
				// Saves whatever playlist is currently in memory. savePlaylist sets SAVING again
				// and reports a null playlist as ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING); 

				final String filename = intent.getStringExtra("com.talsaza.pirith.PlaylistManager.extra.FILENAME"); 
				savePlaylist(currentPlaylist, filename); 
			}
			else if ("com.talsaza.pirith.Podcast21897.PlaylistManager.action.CANCEL".equals(action) == true) 
			{ 
				// Cancellation is handled in onStartCommand. 
			} 
		}
	}
	
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) 
    {
		// This runs on the main thread as each start request arrives, so CANCEL takes effect while
		// the worker is still busy instead of waiting in the queue.
		if (intent != null) 
		{
			final String action = intent.getAction();
			if ("com.talsaza.pirith.Podcast21897.PlaylistManager.action.CANCEL".equals(action) == true) 
			{
				cancelled = true;
				if (store != null)
				{
					store.state = JobState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				stopSelf();
			} 
		}
        
        // The superclass still queues every intent, including CANCEL, which onHandleIntent then
        // ignores.
        return super.onStartCommand(intent, flags, startId);
    }    
}
