/*
 * Runs as a background IntentService that loads, expands and saves one playlist, which is kept in
 * a static field, in answer to LOAD, EXPAND, SAVE and CANCEL intents. Queued intents reach
 * onHandleIntent on a single worker thread. That thread hands file reads and writes to
 * PlaylistFileStore and track building to PlaylistBuilder, then reports each outcome by broadcast.
 * Each status change after construction goes through setStatus, which keeps the status in a field
 * and also in private shared preferences, so the static status checks can read it from any other
 * component. CANCEL is caught earlier, in onStartCommand, which flags the running jobs and stops
 * the service, so onDestroy cancels whatever is still pending.
 */
package com.talsaza.pirith;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast21889_PlaylistManager extends IntentService
{	
	/**
	 * Shared by every instance and by callers through getPlaylist and setPlaylist. LOAD and EXPAND
	 * replace it on success, and EXPAND and SAVE read it as their input.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These fields are volatile because onStartCommand and onDestroy touch them on the main thread
	 * while onHandleIntent uses them on the worker thread. This one holds the store of the latest
	 * load or save, which cancellation flags by setting its state.
	 */
	private volatile PlaylistFileStore storage;
	private volatile PlaylistBuilder expander;
	private volatile boolean cancelled;
	/**
	 * The last status this instance set. broadcastError and the NOT_LOADED broadcast read it, so
	 * it must be set before either is sent.
	 */
	private volatile PlaylistStatus status;
	
	public Podcast21889_PlaylistManager() 
	{
		super("Podcast21889_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}
	
	static Playlist getPlaylist()
	{
		return currentPlaylist;
	}
	
	// Load the playlist from the given file; a non-positive max age accepts any age
	private Playlist loadPlaylist(final String filename, final long maxChronologicalAge)
	{
		// Stays null unless the file loads without failing or being cancelled and passes the age
		// check. Callers tell the other outcomes apart by the status this method leaves behind.
		Playlist playlist = null;
		storage = new PlaylistFileStore();
		if (storage != null)
		{
			try
			{
				final long nowInMilliseconds = System.currentTimeMillis();
				storage.load(this, filename);
				// If the file reports failed without throwing, the status becomes ERROR_LOADING;
				// a cancelled one leaves the status to the caller. Null is returned.
				if (!storage.isCancelled() && !storage.isFailed())
				{
					// The clock is read before load, so time spent loading counts towards the age.
					// A timestamp in the future gives a negative age, which is stale unless the max
					// age is zero or less.
					final long chronologicalAge = nowInMilliseconds - storage.timestamp;
					// With the default max age of 86400000 ms, a file stamped 30 minutes before
					// the clock reading has age 1800000 and is FRESH. A file stamped 25 hours
					// earlier has age 90000000 and is STALE, and no playlist is built from it.
					if (maxChronologicalAge <= 0 || (chronologicalAge >= 0 && chronologicalAge <= maxChronologicalAge))
					{
						playlist = storage.toPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
					}
					else
					{
						this.setStatus(PlaylistStatus.STALE);
					}
				}
				else if (storage.isFailed())
				{
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException fnfError)
			{
				// Caught ahead of IOException, of which it is a subclass; otherwise a missing file
				// would report ERROR_LOADING.
				this.setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioError)
			{
				ioError.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the status that setStatus persisted, so it works from any context and reflects the
	 * last change made by any instance. With no stored value it returns UNKNOWN.
	 */
	static PlaylistStatus getStatus(final ContextWrapper thisLast)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences tableCabinet = thisLast.getSharedPreferences("com.talsaza.pirith.Podcast21889.PlaylistManager", Context.MODE_PRIVATE);
        if (tableCabinet != null && tableCabinet.contains("STATUS"))
        {
        	result = PlaylistStatus.valueOf(tableCabinet.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        } 
		return result;			
	}
	
	static void setPlaylist(final Playlist nowPlaylist)
	{
		Podcast21889_PlaylistManager.currentPlaylist = nowPlaylist;
	}
    
	// Save the playlist to the given file
	private void savePlaylist(final Playlist nowPlaylist, final String nameOfFile)
	{
		// A null playlist, a null filename or an empty filename go straight to the ERROR_SAVING
		// path below, as does an IOException from save. Only a completed save returns early, with
		// SAVED and a PLAYLIST_SAVED broadcast.
		if (nowPlaylist != null && nameOfFile != null && !"".equals(nameOfFile))
		{
			this.setStatus(PlaylistStatus.SAVING);
			storage = new PlaylistFileStore(nowPlaylist);
			if (storage != null)
			{
				try
				{
					storage.save(this, nameOfFile);
					this.setStatus(PlaylistStatus.SAVED);
					final Intent note = new Intent();
					note.setAction("com.talsaza.pirith.Podcast21889.PlaylistManager.broadcast.PLAYLIST_SAVED");
					note.addCategory(Intent.CATEGORY_DEFAULT);
					note.putExtra("com.talsaza.pirith.PlaylistManager.extra.FILENAME", nameOfFile);
					this.sendBroadcast(note);
					return;
				}
				catch (IOException ioError)
				{
					ioError.printStackTrace();
				}
			}
		}
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(nameOfFile, null);
		return;
	}

	/**
	 * Updates the field first, then writes the enum name under STATUS. commit writes
	 * synchronously, so a getStatus call made after this returns sees the new value.
	 */
	private void setStatus(final PlaylistStatus nowStatus)
	{
		this.status = nowStatus;
	    SharedPreferences tableCabinet = this.getSharedPreferences("com.talsaza.pirith.Podcast21889.PlaylistManager", Context.MODE_PRIVATE);
	    if (tableCabinet != null)
	    {
			SharedPreferences.Editor deadPaperGhost = tableCabinet.edit();
			if (deadPaperGhost != null)
			{
				deadPaperGhost.putString("STATUS", nowStatus.name());
				deadPaperGhost.commit();
			}	    	
	    }	
	}

	/**
	 * Sends an ERROR broadcast that carries the current status field plus whichever of file name
	 * and playlist id are non-null. Callers set the failure status first, so the extra names the
	 * right cause.
	 */
	private void broadcastError(final String aboutFile, final String aboutPlaylist)
	{
		final Intent note = new Intent();
		note.setAction("com.talsaza.pirith.Podcast21889.PlaylistManager.broadcast.ERROR");
		note.addCategory(Intent.CATEGORY_DEFAULT);
		note.putExtra("com.talsaza.pirith.PlaylistManager.extra.STATUS", status.name());		
		if (aboutFile != null)
		{
			note.putExtra("com.talsaza.pirith.PlaylistManager.extra.FILENAME", aboutFile);
		}
		if (aboutPlaylist != null)
		{
			note.putExtra("com.talsaza.pirith.PlaylistManager.extra.PLAYLIST_ID", aboutPlaylist);
		}
		this.sendBroadcast(note);
		return;		
	}
	
	/**
	 * These checks read the persisted status rather than asking a running service, so they answer
	 * from whatever status was stored last.
	 */
	static boolean isExpanding(final ContextWrapper thisLast)
	{
		return (Podcast21889_PlaylistManager.getStatus(thisLast) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(final ContextWrapper thisLast)
	{
		final PlaylistStatus nowStatus = Podcast21889_PlaylistManager.getStatus(thisLast);
		return (nowStatus == PlaylistStatus.LOADING || nowStatus == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper thisLast)
	{
		final PlaylistStatus nowStatus = Podcast21889_PlaylistManager.getStatus(thisLast);
		return (nowStatus == PlaylistStatus.SAVING || nowStatus == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	
	@Override
	public void onDestroy()
	{
		// A store still pending or running is marked cancelled unless a save is under way, so
		// stopping the service does not cut a save short. A builder still pending or running is
		// cancelled in any case.
		if (status != PlaylistStatus.SAVING && storage != null && (storage.isPending() || storage.isRunning()))
			storage.state = JobState.CANCELLED;
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent command) 
	{
		if (command != null)
		{
			final String orderType = command.getAction();

			// LOAD reads FILENAME and MAX_AGE_MILLISECS, whose default of 86400000 ms is 24 hours.
			// A missing or empty name fails at once with ERROR_LOADING.
			if ("com.talsaza.pirith.Podcast21889.PlaylistManager.action.LOAD".equals(orderType))
			{
				this.setStatus(PlaylistStatus.LOADING);
				
				final String playlistFilename = command.getStringExtra("com.talsaza.pirith.PlaylistManager.extra.FILENAME");
				final long staleAfterMillisecs = command.getLongExtra("com.talsaza.pirith.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (playlistFilename == null || "".equals(playlistFilename))
				{
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(playlistFilename, null);
					return;
				}

				final Playlist loadedPlaylist = this.loadPlaylist(playlistFilename, staleAfterMillisecs);
				
				// Cancellation is checked after loading and overrides whatever status loadPlaylist
				// left, FRESH included, so a cancelled run never publishes its playlist.
				if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled()))
				{
					this.setStatus(PlaylistStatus.CANCELLED_LOADING);
					this.broadcastError(playlistFilename, null);
				}
				else
				{
					if (loadedPlaylist != null)
					{
						if (loadedPlaylist != null)
						{
							final Intent note = new Intent();
							note.setAction("com.talsaza.pirith.Podcast21889.PlaylistManager.broadcast.PLAYLIST_LOADED");
							note.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is replaced here only for a successful,
							// uncancelled load, and the status stays FRESH.
							currentPlaylist = loadedPlaylist;
							note.putExtra("com.talsaza.pirith.PlaylistManager.extra.FILENAME", playlistFilename);
							this.sendBroadcast(note);
						}
						return;
					}
					final Intent note = new Intent();
					note.setAction("com.talsaza.pirith.Podcast21889.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					note.addCategory(Intent.CATEGORY_DEFAULT);
					// Tells receivers why nothing was loaded: STALE, NOT_FOUND or ERROR_LOADING.
					note.putExtra("com.talsaza.pirith.PlaylistManager.extra.STATUS", status.name());
					note.putExtra("com.talsaza.pirith.PlaylistManager.extra.FILENAME", playlistFilename);
					this.sendBroadcast(note);
				}
			}
			else if ("com.talsaza.pirith.Podcast21889.PlaylistManager.action.EXPAND".equals(orderType))
			{
				// EXPAND rebuilds the current playlist. The builder copies its id, title,
				// description, author, category and language, then adds tracks from four
				// string-array resources whose ids arrive as extras.
				this.setStatus(PlaylistStatus.EXPANDING);

				final Playlist unexpandedPlaylist = currentPlaylist;
				Playlist expandedPlaylist = null;
				String unexpandedPlaylistId = null;

				if (unexpandedPlaylist == null)
				{
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
					return;
				}

				unexpandedPlaylistId = unexpandedPlaylist.getId();

				final int resIdOfPlaylistFiles = command.getIntExtra("com.talsaza.pirith.PlaylistManager.extra.FILES_RES_ID", 0);
				final int resIdOfPlaylistTitles = command.getIntExtra("com.talsaza.pirith.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int resIdOfPlaylistDescriptions = command.getIntExtra("com.talsaza.pirith.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int resIdOfPlaylistTypes = command.getIntExtra("com.talsaza.pirith.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String playlistFilename = command.getStringExtra("com.talsaza.pirith.PlaylistManager.extra.FILENAME"); // Ignored if SAVE_AFTER_EXPANDING == false
				// A null FILENAME passes this test, since only the empty string is excluded;
				// savePlaylist then rejects it and reports ERROR_SAVING.
				final boolean saveAfterExpanding = (!"".equals(playlistFilename) && command.getBooleanExtra("com.talsaza.pirith.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
				// A cancel that arrived before this point ends the expansion before any builder is
				// created.
				if (cancelled)
				{
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, unexpandedPlaylist.getId());
					return;
				}
				else if (unexpandedPlaylist != null)
				{
					final Resources appResources = this.getResources();
					if (appResources != null)
					{
						expander = new PlaylistBuilder(unexpandedPlaylist.getId(), unexpandedPlaylist.getTitle());
						if (expander != null)
						{
							final String[] cookedPlaylistFiles = appResources.getStringArray(resIdOfPlaylistFiles);
							final String[] cookedPlaylistTitles = appResources.getStringArray(resIdOfPlaylistTitles);
							final String[] cookedPlaylistDescriptions = appResources.getStringArray(resIdOfPlaylistDescriptions);
							final String[] cookedPlaylistTypes = appResources.getStringArray(resIdOfPlaylistTypes);
							expandedPlaylist = expander.setDescription(unexpandedPlaylist.getDescription())
										.setAuthor(unexpandedPlaylist.getAuthor())
										.withCategory(unexpandedPlaylist.getCategory())
										.withLanguage(unexpandedPlaylist.getLanguage())
										.addTracks(cookedPlaylistFiles, cookedPlaylistTitles, cookedPlaylistDescriptions, cookedPlaylistTypes)
										.build();
						}
					}
				}

				// A builder cancelled during build wins over its result. Otherwise a null result,
				// for instance when getResources returned null, reports ERROR_EXPANDING.
				if (expander != null && expander.isCancelled())
				{
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, unexpandedPlaylistId);
				}
				else if (expandedPlaylist == null)
				{
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, unexpandedPlaylistId);
				}
				else
				{
					// The EXPANDED broadcast goes out before the optional save, so receivers may
					// next see the status move to SAVING and then to SAVED or ERROR_SAVING, each
					// with its own broadcast.
					this.setStatus(PlaylistStatus.EXPANDED);
					if (expandedPlaylist != null)
					{
						final Intent note = new Intent();
						note.setAction("com.talsaza.pirith.Podcast21889.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						note.addCategory(Intent.CATEGORY_DEFAULT);
						Podcast21889_PlaylistManager.currentPlaylist = expandedPlaylist;
						note.putExtra("com.talsaza.pirith.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.getId());
						this.sendBroadcast(note);
					}
					if (saveAfterExpanding)
					{
						this.savePlaylist(expandedPlaylist, playlistFilename);
					}
				}				
			}
			else if ("com.talsaza.pirith.Podcast21889.PlaylistManager.action.SAVE".equals(orderType))
			{
				// savePlaylist sets SAVING again itself. A null current playlist makes it report
				// ERROR_SAVING.
				this.setStatus(PlaylistStatus.SAVING);
				final String playlistFilename = command.getStringExtra("com.talsaza.pirith.PlaylistManager.extra.FILENAME");
				this.savePlaylist(Podcast21889_PlaylistManager.currentPlaylist, playlistFilename);
			}
			else if ("com.talsaza.pirith.Podcast21889.PlaylistManager.action.CANCEL".equals(orderType))
			{
				// Cancelling is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent command, final int flags, final int startId)
	{
		if (command != null)
		{
			final String orderType = command.getAction();
			// onStartCommand runs on the main thread as soon as an intent arrives, while
			// IntentService feeds onHandleIntent one intent at a time, so CANCEL is acted on here
			// to reach a job already running. The intent is still passed to super below, so it is
			// also queued and later reaches the empty CANCEL branch.
			if ("com.talsaza.pirith.Podcast21889.PlaylistManager.action.CANCEL".equals(orderType))
			{
				this.cancelled = true;
				if (storage != null)
					storage.state = JobState.CANCELLED;
				if (expander != null)
					expander.cancel();
				// Stopping the service leads to onDestroy, which cancels any store or builder
				// still pending or running.
				this.stopSelf();
			}
		}
		return super.onStartCommand(command, flags, startId);
	}
}
