/*
 * Runs playlist jobs on a background service worker: LOAD reads a saved playlist file and keeps it
 * only if it is young enough, EXPAND rebuilds the in-memory playlist with tracks from four
 * string-array resources and may save it, and SAVE writes the in-memory playlist to a named file.
 * Results are held in a static playlist field shared within the process and reported through
 * broadcast intents. Each status change is persisted in private SharedPreferences, which the
 * static query methods read without needing a service instance. CANCEL is handled in
 * onStartCommand by setting flags on the current file store and builder, which the worker thread
 * checks.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Podcast21888_PlaylistManager extends IntentService {

    /**
     * In-memory playlist shared by the whole process through getPlaylist and setPlaylist; nothing
     * persists it, so a new process starts with null until a LOAD, EXPAND or setPlaylist fills it.
     */
    private static Playlist playlist;
    /**
     * Store for the latest load or save; volatile because the main thread marks it cancelled in
     * onStartCommand and onDestroy while the worker thread may be using it.
     */
    private volatile PlaylistFileStore storage;
    /**
     * Status most recently set by this instance; broadcasts read it, which is why setStatus always
     * comes before them.
     */
    private volatile PlaylistStatus status;
    /**
     * Builder from the most recent EXPAND, still held after it ends; LOAD also checks whether it
     * was cancelled.
     */
    private volatile PlaylistBuilder expander;
    /**
     * Set by CANCEL and never reset in this class, so every later LOAD or EXPAND handled by the
     * same instance finishes as cancelled.
     */
    private volatile boolean cancelled;

    public Podcast21888_PlaylistManager() {
        // The name passed to IntentService becomes its worker thread's name.
        super("Podcast21888_PlaylistManager");
        // This sets only the field; the stored status stays as an earlier run left it until
        // setStatus is first called.
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Returns the last playlist stored by LOAD, EXPAND or setPlaylist, or null before any of them.
     */
    static Playlist getPlaylist() {
        return Podcast21888_PlaylistManager.playlist;
    }

    /**
     * The result is null for stale, missing, unreadable, cancelled or failed files. Only the first
     * three and failed files write a status here.
     */
    private Playlist loadPlaylist(String savePlaylistFileName, long maxAgeMillis) {
        long storageLastModified;
        long maxAgeActual;

        Playlist thePlaylist = null;

        storage = new PlaylistFileStore();

        if (storage != null) {
            try {
                // The time is taken before the load, and the age is now minus the stored
                // timestamp: now 50,000,000 and timestamp 20,000,000 give 30,000,000 ms, under a
                // one-day limit of 86,400,000 ms, so the playlist is kept. Passing zero or a
                // negative maxAgeMillis disables the age test.
                maxAgeActual = System.currentTimeMillis();
                storage.load(this, savePlaylistFileName);

                // A cancelled or failed load returns without throwing, so the store's state
                // decides whether the timestamp can be used.
                if (!storage.isCancelled() && !storage.isFailed()) {
                    storageLastModified = storage.timestamp;
                    maxAgeActual -= storageLastModified;
                    // A saved playlist older than the allowed age (or dated in the future) is stale
                    if (maxAgeMillis > 0 && (maxAgeActual < 0 || maxAgeActual > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // The Playlist is built only after the age test passes, so stale files
                        // never become playlists.
                        thePlaylist = storage.toPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (storage.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

            } catch (FileNotFoundException e) {
                // This clause must precede the IOException one because FileNotFoundException
                // extends IOException; reversed, it would be unreachable and fail to compile.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return thePlaylist;
    }

    /**
     * Reads the persisted status written by setStatus, so callers only need a ContextWrapper;
     * UNKNOWN comes back when nothing has been stored yet. Enum.valueOf throws
     * IllegalArgumentException for a stored name that matches no PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {

        PlaylistStatus theStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences dataPrefs = context.getSharedPreferences("com.talsaza.pirith.Podcast21888.PlaylistManager", MODE_PRIVATE);

        if (dataPrefs != null) {
            if (dataPrefs.contains("STATUS")) {
                String statusString = dataPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                theStatus = PlaylistStatus.valueOf(statusString);
            }
        }

        return theStatus;
    }

    /**
     * Whatever is set here becomes the starting point for EXPAND and SAVE.
     */
    static void setPlaylist(Playlist playlist) {
        Podcast21888_PlaylistManager.playlist = playlist;
    }

    /**
     * Saves through a fresh PlaylistFileStore, finishing with SAVED and a PLAYLIST_SAVED broadcast
     * that names the file, or with ERROR_SAVING and an error broadcast. A null playlist or a null
     * or empty name fails before any store exists, and for a null name the error has no FILENAME
     * extra.
     */
    private void savePlaylist(Playlist playlist, String savePlaylistFileName) {
        if (playlist == null || savePlaylistFileName == null || "".equals(savePlaylistFileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(savePlaylistFileName, null);

            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // The store is swapped in before saving so that a CANCEL arriving during the save reaches
        // it.
        storage = new PlaylistFileStore(playlist);

        if (storage != null) {
            try {
                storage.save(this, savePlaylistFileName);

                setStatus(PlaylistStatus.SAVED);

                Intent broadcastIntent = new Intent();

                broadcastIntent.setAction("com.talsaza.pirith.Podcast21888.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.talsaza.pirith.PlaylistManager.extra.FILENAME", savePlaylistFileName);

                sendBroadcast(broadcastIntent);

                // This return bypasses the failure steps below, which are reached when save throws
                // an IOException.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);

        broadcastError(savePlaylistFileName, null);
    }

    private void setStatus(PlaylistStatus theStatus) {
        // Updating the field first means the next broadcast built after this call reports the new
        // status.
        this.status = theStatus;

        // Set the status to be read by sibling processes...
        SharedPreferences dataPrefs = getSharedPreferences("com.talsaza.pirith.Podcast21888.PlaylistManager", MODE_PRIVATE);

        if (dataPrefs != null) {
            SharedPreferences.Editor dataPrefsEditor = dataPrefs.edit();

            if (dataPrefsEditor != null) {
                dataPrefsEditor.putString("STATUS", theStatus.name());
                // commit is synchronous, so the new status is on disk before any broadcast that
                // follows and getStatus in a receiver reads it.
                dataPrefsEditor.commit();
            }
        }
    }

    /**
     * Builds the ERROR broadcast; the FILENAME and PLAYLIST_ID extras are omitted rather than set
     * to null when they are missing.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction("com.talsaza.pirith.Podcast21888.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Always include the basic status
        broadcastIntent.putExtra("com.talsaza.pirith.PlaylistManager.extra.STATUS", status.name());

        if (filename != null) {
            broadcastIntent.putExtra("com.talsaza.pirith.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.talsaza.pirith.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(broadcastIntent);
    }

    /**
     * This and the next two checks go by the stored status, not the field. Because onDestroy does
     * not change the stored value, a job interrupted mid-way still reads as busy until setStatus
     * is called again.
     */
    static boolean isExpanding(ContextWrapper context) {
        boolean isexpanding = false;

        if (getStatus(context) == PlaylistStatus.EXPANDING) {
            isexpanding = true;
        }

        return isexpanding;
    }

    /**
     * Only LOADING and EXPANDING count; finished states such as FRESH, STALE or NOT_FOUND do not.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        boolean isloading = false;
        PlaylistStatus theStatus = getStatus(context);

        if (theStatus == PlaylistStatus.LOADING || theStatus == PlaylistStatus.EXPANDING) {
            isloading = true;
        }

        return isloading;
    }

    /**
     * SAVING is reached by SAVE and by an EXPAND that saves, and it is the only saving state
     * tested.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        boolean isBusy = false;
        PlaylistStatus theStatus = getStatus(context);

        if (theStatus == PlaylistStatus.SAVING || theStatus == PlaylistStatus.EXPANDING) {
            isBusy = true;
        }

        return isBusy;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Runs on the main thread, so CANCEL can take effect while onHandleIntent is still busy;
     * queued, it would only be seen after the current job.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.talsaza.pirith.Podcast21888.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;

                if (storage != null) {
                    storage.state = JobState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                // Calling stopSelf() without a start id stops the service even with intents still
                // queued, and onDestroy follows.
                stopSelf();
            }
        }

        // The superclass still queues the CANCEL intent, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A save in progress, with status SAVING, is not marked cancelled; any other pending or
        // running store is.
        if (status != PlaylistStatus.SAVING) {
            if (storage != null && (storage.isPending() || storage.isRunning())) {
                storage.state = JobState.CANCELLED;
            }
        }

        // A pending or running builder is cancelled regardless of status.
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * Handles one queued intent at a time on the worker thread by matching its action; a null
     * intent or an unmatched action does nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String savePlaylistFileName = null;
        String playlistIDOld = null;

        if (intent != null) {
            final String action = intent.getAction();

            if ("com.talsaza.pirith.Podcast21888.PlaylistManager.action.LOAD".equals(action)) {
                Playlist theNewPlaylist = null;

                // Stored before the name is validated, so the busy checks report the load from its
                // start.
                setStatus(PlaylistStatus.LOADING);

                savePlaylistFileName = intent.getStringExtra("com.talsaza.pirith.PlaylistManager.extra.FILENAME");
                // A missing extra gives a one-day limit of 86,400,000 ms.
                long maxAge = intent.getLongExtra("com.talsaza.pirith.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

                if (savePlaylistFileName == null || "".equals(savePlaylistFileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(savePlaylistFileName, null);

                    return;
                }

                theNewPlaylist = loadPlaylist(savePlaylistFileName, maxAge);

                // Any of the flag, the store or a builder left by an earlier EXPAND may carry a
                // CANCEL received during the load, and this check wins over a fresh result.
                if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);

                    broadcastError(savePlaylistFileName, null);

                    return;
                }

                if (theNewPlaylist != null) {
                    Intent broadcastIntent = new Intent();

                    broadcastIntent.setAction("com.talsaza.pirith.Podcast21888.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Stored before sending, so receivers calling getPlaylist see the loaded
                    // playlist.
                    Podcast21888_PlaylistManager.playlist = theNewPlaylist;

                    broadcastIntent.putExtra("com.talsaza.pirith.PlaylistManager.extra.FILENAME", savePlaylistFileName);

                    sendBroadcast(broadcastIntent);
                } else {
                    Intent broadcastIntent = new Intent();

                    broadcastIntent.setAction("com.talsaza.pirith.Podcast21888.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here is STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist,
                    // telling receivers why nothing was loaded.
                    broadcastIntent.putExtra("com.talsaza.pirith.PlaylistManager.extra.STATUS", status.name());
                    broadcastIntent.putExtra("com.talsaza.pirith.PlaylistManager.extra.FILENAME", savePlaylistFileName);

                    sendBroadcast(broadcastIntent);
                }

           } else if ("com.talsaza.pirith.Podcast21888.PlaylistManager.action.EXPAND".equals(action)) {
                Playlist thePlaylist = null;

                boolean setAsPlaylist = false;

                // Stored at once, so isExpanding and the other busy checks are true for the whole
                // expansion.
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion needs a current static playlist, from LOAD or setPlaylist.
                thePlaylist = getPlaylist();
                playlistIDOld = null;

                if (thePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // Both the file name and the old id are still null at this point, so the error
                    // holds only the status.
                    broadcastError(savePlaylistFileName, playlistIDOld);

                } else {
                    playlistIDOld = thePlaylist.getId();

                    // If the extra is absent the id is 0, which getStringArray cannot find, so it
                    // throws Resources.NotFoundException.
                    int mediaFilesResourceId = intent.getIntExtra("com.talsaza.pirith.PlaylistManager.extra.FILES_RES_ID", 0);
                    int mediaTitlesResourceId = intent.getIntExtra("com.talsaza.pirith.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int mediaDescriptionsResourceId = intent.getIntExtra("com.talsaza.pirith.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int mediaTrackTypesResourceId = intent.getIntExtra("com.talsaza.pirith.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    savePlaylistFileName = intent.getStringExtra("com.talsaza.pirith.PlaylistManager.extra.FILENAME");

                    // A null name also passes here, so saving may be requested with no name, and
                    // savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(savePlaylistFileName)) {
                        setAsPlaylist = intent.getBooleanExtra("com.talsaza.pirith.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }

                    // A CANCEL received before building stops the job here without changing the
                    // static playlist.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, playlistIDOld);

                        thePlaylist = null;

                        return;

                    } else if (thePlaylist != null) {
                        Resources resources = getResources();

                        if (resources != null) {
                            // The rebuilt playlist keeps the old id and title and copies
                            // description, category, author and image before the resource tracks
                            // are added.
                            expander = new PlaylistBuilder(thePlaylist.getId(), thePlaylist.getTitle());

                            if (expander != null) {
                                String[] mediaFiles = resources.getStringArray(mediaFilesResourceId);
                                String[] mediaTitles = resources.getStringArray(mediaTitlesResourceId);
                                String[] mediaDescriptions = resources.getStringArray(mediaDescriptionsResourceId);
                                String[] mediaTrackTypes = resources.getStringArray(mediaTrackTypesResourceId);

                                thePlaylist = expander.setDescription(thePlaylist.getDescription()).withCategory(thePlaylist.getCategory()).
                                        setAuthor(thePlaylist.getAuthor()).setImage(thePlaylist.getImage()).
                                        addTracks(mediaFiles, mediaTitles, mediaDescriptions, mediaTrackTypes).build();
                            } else {
                                thePlaylist = null;
                            }
                        } else {
                            thePlaylist = null;
                        }
                    }

                    // Tested after build, so a CANCEL arriving during addTracks or build discards
                    // the expanded playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, playlistIDOld);

                    } else if (thePlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        if (thePlaylist != null) {
                            Intent broadcastIntent = new Intent();

                            broadcastIntent.setAction("com.talsaza.pirith.Podcast21888.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Replaced before the broadcast, so getPlaylist in a receiver returns
                            // the expanded playlist.
                            Podcast21888_PlaylistManager.playlist = thePlaylist;

                            broadcastIntent.putExtra("com.talsaza.pirith.PlaylistManager.extra.PLAYLIST_ID", thePlaylist.getId());

                            sendBroadcast(broadcastIntent);
                        }

                        // Saving takes the status on to SAVING and then SAVED or ERROR_SAVING, so
                        // the stored status ends on the save result instead of EXPANDED.
                        if (setAsPlaylist) {
                            savePlaylist(thePlaylist, savePlaylistFileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        broadcastError(null, playlistIDOld);
                    }
                }
            } else if ("com.talsaza.pirith.Podcast21888.PlaylistManager.action.SAVE".equals(action)) {
                // Stored before the name is read; savePlaylist either repeats SAVING or changes it
                // to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                savePlaylistFileName = intent.getStringExtra("com.talsaza.pirith.PlaylistManager.extra.FILENAME");
                savePlaylist(getPlaylist(), savePlaylistFileName);
            } else if ("com.talsaza.pirith.Podcast21888.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }
}
