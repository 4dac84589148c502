/*
 * Runs playlist jobs on the IntentService worker thread. LOAD reads a saved playlist file and
 * checks its age. EXPAND builds a new playlist from the current one plus tracks taken from
 * string-array resources, and can then save it. SAVE writes the current playlist to a file. Each
 * outcome is announced by a broadcast and recorded as a status, both in a field and in private
 * SharedPreferences, so the static helpers can read it from any context; the static
 * currentPlaylist carries LOAD and EXPAND results into later EXPAND and SAVE requests, and CANCEL
 * is caught in onStartCommand on the main thread so it can flag a job already running.
 */
package com.talsaza.pirith;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast21898_PlaylistManager extends IntentService {
    /**
     * Only LOAD and CANCEL have constants; the EXPAND and SAVE actions and several extras are
     * written as literals inside onHandleIntent.
     */
    private static final String ACTION_LOAD    = "com.talsaza.pirith.Podcast21898.PlaylistManager.action.LOAD";
    private static final String ACTION_CANCEL  = "com.talsaza.pirith.Podcast21898.PlaylistManager.action.CANCEL";
    /**
     * Result broadcasts, each sent with CATEGORY_DEFAULT and the filename or playlist id as an
     * extra.
     */
    private static final String ACTION_PLAYLIST_LOADED     = "com.talsaza.pirith.Podcast21898.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.talsaza.pirith.Podcast21898.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED   = "com.talsaza.pirith.Podcast21898.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED      = "com.talsaza.pirith.Podcast21898.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR               = "com.talsaza.pirith.Podcast21898.PlaylistManager.broadcast.ERROR";
    private static final String EXTRA_FILENAME = "com.talsaza.pirith.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS   = "com.talsaza.pirith.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.talsaza.pirith.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Age limit for LOAD in milliseconds; when absent MAX_AGE is used, and zero or a negative
     * value turns the age check off.
     */
    private static final String EXTRA_MAX_AGE_IN_MILLISECONDS = "com.talsaza.pirith.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String PREFERENCES_NAME = "com.talsaza.pirith.Podcast21898.PlaylistManager";
                                 // milliseconds  seconds   minutes  hours    1 day
    static final long MAX_AGE = 1000 *        60 *    60 *     24; // 86400000

    /**
     * Static, so it outlives a service instance and is shared with callers through
     * getCurrentPlaylist and setCurrentPlaylist; LOAD and EXPAND replace it only on success.
     */
    private static Playlist      currentPlaylist;
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistBuilder playlistExpander;
    private volatile PlaylistFileStore playlistStore;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent and never cleared, so it stays true for the rest of this service
     * instance.
     */
    private volatile boolean   cancelled;

    static boolean isExpanding(ContextWrapper contextWrapper) {
        // Reads the persisted status rather than the field, so it works without a running service
        // instance.
        return loadStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = loadStatus(contextWrapper);
        return status == PlaylistStatus.LOADING
            || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = loadStatus(contextWrapper);
        return status == PlaylistStatus.SAVING
            || status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    public Podcast21898_PlaylistManager() {
        super("Podcast21898_PlaylistManager");
    }

    /**
     * Returns null on cancel, failure, stale data, a missing file or an IO error. A failure sets
     * ERROR_LOADING; a cancel leaves the status to the caller.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;

        playlistStore = new PlaylistFileStore();
        if (playlistStore == null)
            return null;

        try {
            // Taken before the load, so the time spent reading the file is not counted in the age.
            long now = System.currentTimeMillis();
            playlistStore.load(this, filename);
            if (playlistStore.isFailed())
                setStatus(PlaylistStatus.ERROR_LOADING);
            // A cancel returns null without changing the status; a failure has already recorded
            // ERROR_LOADING just above.
            if (playlistStore.isCancelled() || playlistStore.isFailed())
                return null;
            long age = now - playlistStore.timestamp;
            // Example: saved 1000 ms ago with maxAge 86400000 gives age 1000, so the playlist is
            // built and FRESH; a timestamp in the future gives a negative age and STALE unless
            // maxAge is zero or less.
            if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                playlist = playlistStore.toPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
            }
            else {
                setStatus(PlaylistStatus.STALE);
            }
        } catch (FileNotFoundException fnfe) {
            // A missing file yields NOT_FOUND and a null playlist rather than an error.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }	
        return playlist;
    }

    static PlaylistStatus loadStatus(ContextWrapper context) {
        PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(
                                            PREFERENCES_NAME, MODE_PRIVATE);
        // Without a stored STATUS the result is UNKNOWN; a stored value must be a PlaylistStatus
        // name for valueOf to accept it.
        if (preferences != null && preferences.contains("STATUS")) 
            newStatus = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return newStatus;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
        Podcast21898_PlaylistManager.currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename ends as ERROR_SAVING with an error
        // broadcast; a null filename is left out of that broadcast.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        playlistStore = new PlaylistFileStore(playlist);
        if (playlistStore == null)
            return;

        try {
            playlistStore.save(this, filename);
            // SAVED and the saved broadcast are reached only when save returns without throwing.
            setStatus(PlaylistStatus.SAVED);
            Intent resultIntent = new Intent();
            resultIntent.setAction(Podcast21898_PlaylistManager.ACTION_PLAYLIST_SAVED);
            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
            resultIntent.putExtra(Podcast21898_PlaylistManager.EXTRA_FILENAME, filename);
            sendBroadcast(resultIntent);
        } catch (IOException ioe) {
           ioe.printStackTrace();
           setStatus(PlaylistStatus.ERROR_SAVING);
           broadcastError(filename, null);
        }	
    }

    private void setStatus(PlaylistStatus newStatus) { 
        status = newStatus;
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                // commit writes synchronously, so the stored status is current before the
                // following step, such as a broadcast, runs.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistID) {
        Intent errIntent = new Intent();
        errIntent.setAction(Podcast21898_PlaylistManager.ACTION_ERROR);
        errIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status extra comes from the field, so every caller sets the status before calling
        // this.
        errIntent.putExtra(Podcast21898_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null)
            errIntent.putExtra(Podcast21898_PlaylistManager.EXTRA_FILENAME, filename);
        if (playlistID != null)
            errIntent.putExtra(Podcast21898_PlaylistManager.EXTRA_PLAYLIST_ID, playlistID);
        sendBroadcast(errIntent);
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A store that is saving is not marked cancelled, so a write in progress is not flagged
        // when the service is destroyed.
        if (status != PlaylistStatus.SAVING && playlistStore != null) {
            if (playlistStore.isPending() || playlistStore.isRunning())
                playlistStore.state = JobState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
            playlistExpander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is recorded before the filename is checked, so isLoadingOrExpanding is true
            // for the whole request.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            final long maxAge     = intent.getLongExtra(EXTRA_MAX_AGE_IN_MILLISECONDS, MAX_AGE);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAge);

            // A cancel wins even over a successfully loaded playlist, which is then dropped and
            // reported as CANCELLED_LOADING.
            if (cancelled 
            || (playlistStore != null && playlistStore.isCancelled())
            || (playlistExpander != null && playlistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            
            if (playlist != null) {
                if (playlist != null) {
                    Intent resultIntent = new Intent();
                    resultIntent.setAction(Podcast21898_PlaylistManager.ACTION_PLAYLIST_LOADED);
                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The static playlist is replaced before the broadcast, so receivers can fetch
                    // it with getCurrentPlaylist; the status stays FRESH from loadPlaylist.
                    currentPlaylist = playlist;
                    resultIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(resultIntent);
                }
            }
            else {
                // The status extra may be STALE, NOT_FOUND or ERROR_LOADING.
                Intent resultIntent = new Intent();
                resultIntent.setAction(Podcast21898_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
                resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                resultIntent.putExtra(Podcast21898_PlaylistManager.EXTRA_STATUS, status.name());
                resultIntent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(resultIntent);
            }
        }
        else if ("com.talsaza.pirith.Podcast21898.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Copied into a local so the run keeps using this playlist even if the static field
            // changes meanwhile.
            final Playlist scaffold = currentPlaylist;
            if (scaffold == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final String scaffoldN = scaffold.getId();
            // Each resource id defaults to 0 when its extra is absent.
            final int filesId         = intent.getIntExtra("com.talsaza.pirith.PlaylistManager.extra.FILES_RES_ID", 0);
            final int titlesId        = intent.getIntExtra("com.talsaza.pirith.PlaylistManager.extra.TITLES_RES_ID", 0);
            final int descriptionsId  = intent.getIntExtra("com.talsaza.pirith.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            final int typesId         = intent.getIntExtra("com.talsaza.pirith.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String filename           = intent.getStringExtra(EXTRA_FILENAME);
            // An empty filename forces no save; a null filename still reads the flag, and
            // savePlaylist then ends in ERROR_SAVING.
            final boolean saveAfterExpanding = "".equals(filename) ? false
                    : intent.getBooleanExtra("com.talsaza.pirith.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            
            Playlist playlist = null;
            // Checked before building, so a cancel that arrived earlier skips the resource reads
            // entirely.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, scaffold.getId());
                return;
            }
            else {
                Resources resources = null;
                if (scaffold != null && (resources = getResources()) != null) {
                    playlistExpander = new PlaylistBuilder(scaffold.getId(), scaffold.getTitle());
                    if (playlistExpander != null) {
                        String[] files         = resources.getStringArray(filesId);
                        String[] names         = resources.getStringArray(titlesId);
                        String[] descriptions  = resources.getStringArray(descriptionsId);
                        String[] types         = resources.getStringArray(typesId);
                        // The new playlist keeps the scaffold's id, title, description, author,
                        // date and tracks, then appends the four parallel resource arrays as extra
                        // tracks.
                        playlist = playlistExpander.setDescription(scaffold.getDescription())
                                                   .setAuthor(scaffold.getAuthor())
                                                   .setDate(scaffold.getPubDate())
                                                   .setTracks(scaffold.getTracks())
                                                   .addTracks(files, names, descriptions, types)
                                                   .build();
                    }
                }
            }
            // A cancel during the build wins over a built playlist.
            if (playlistExpander != null && playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, scaffoldN);
            }
            else if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                if (playlist != null) {
                    Intent resultIntent = new Intent();
                    resultIntent.setAction(Podcast21898_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaced before the broadcast and before the optional save, which therefore
                    // writes this expanded playlist.
                    currentPlaylist = playlist;
                    resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.getId());
                    sendBroadcast(resultIntent);
                }
                // Saving moves the status on from EXPANDED to SAVING and then SAVED or
                // ERROR_SAVING.
                if (saveAfterExpanding)
                    savePlaylist(playlist, filename);
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, scaffoldN);
            }
        }
        else if ("com.talsaza.pirith.Podcast21898.PlaylistManager.action.SAVE".equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // savePlaylist itself handles a null current playlist or a missing filename.
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        }
        else if (ACTION_CANCEL.equals(action)) {
            // cancellation is handled in onStartCommand
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so it can flag a load or expand
        // already running on the worker thread.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistStore != null) {
                playlistStore.state = JobState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
            // The cancel intent is still passed on and queued, and reaches onHandleIntent, where
            // it does nothing.
            return super.onStartCommand(intent, flags, startId);
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
