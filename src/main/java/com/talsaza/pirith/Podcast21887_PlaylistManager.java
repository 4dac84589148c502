/*
 * Runs playlist jobs on a background service worker: LOAD reads a saved playlist file and accepts
 * it only if it is younger than a maximum age, EXPAND rebuilds the in-memory playlist with tracks
 * from four string-array resources and can then save it, and SAVE writes the in-memory playlist to
 * a named file. The result of each job lives in a static playlist field shared by the process, and
 * each outcome goes out as a broadcast intent. Every status change is also written to private
 * SharedPreferences, so the static query methods can tell whether a job is running without a
 * service instance. A CANCEL intent is acted on in onStartCommand, on the main thread, by flagging
 * the file store and builder that the worker thread checks.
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
 * IntentService handles queued intents one at a time on a single worker thread, so LOAD, EXPAND
 * and SAVE never overlap within an instance; only onStartCommand and onDestroy run alongside them.
 */
public class Podcast21887_PlaylistManager extends IntentService {

    /**
     * Process-wide current playlist, read and written through getPlaylist and setPlaylist; it is
     * held only in memory, so it starts as null in each new process until a LOAD, EXPAND or
     * setPlaylist fills it.
     */
    private static Playlist playlist;
    /**
     * File job of the latest load or save; volatile because onStartCommand and onDestroy set its
     * state to CANCELLED from the main thread while the worker thread may be using it.
     */
    private volatile PlaylistFileStore storage;
    /**
     * Last status set by this instance; broadcastError and the not-loaded broadcast read it, so
     * setStatus has to run before them.
     */
    private volatile PlaylistStatus status;
    /**
     * Builder of the latest EXPAND, kept after it finishes; a later LOAD also looks at its
     * cancelled state.
     */
    private volatile PlaylistBuilder expander;
    /**
     * Set only by a CANCEL intent and never cleared in this class, so later LOAD or EXPAND jobs
     * handled by the same instance end as cancelled.
     */
    private volatile boolean cancelled;

    public Podcast21887_PlaylistManager() {
        // The name given to IntentService names its worker thread.
        super("Podcast21887_PlaylistManager");
        // Only the in-memory status starts as UNKNOWN; the stored status keeps whatever an earlier
        // run wrote until the first setStatus call.
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Returns what LOAD, EXPAND or setPlaylist stored last, or null if none has run yet.
     */
    static Playlist getPlaylist() {
        return Podcast21887_PlaylistManager.playlist;
    }

    /**
     * Returns null unless a fresh playlist was read. STALE, NOT_FOUND and ERROR_LOADING, also for a
     * failed store, are recorded in the status. A cancelled store sets no status here.
     */
    private Playlist loadPlaylist(String savePlaylistFileName, long maxAgeMillis) {
        long storageLastModified;
        long maxAgeActual;

        Playlist thePlaylist = null;

        storage = new PlaylistFileStore();

        if (storage != null) {
            try {
                // The clock is read before the load, so the age below is now minus the file's
                // timestamp: with now at 90,000,000 and a timestamp of 10,000,000, the age is
                // 80,000,000 ms, within a one-day limit of 86,400,000 ms, so the file is accepted.
                // A maxAgeMillis of zero or less turns the age check off.
                maxAgeActual = System.currentTimeMillis();
                storage.load(this, savePlaylistFileName);

                // The state is checked after load returns, because a cancelled or failed load
                // reaches this point without an exception.
                if (!storage.isCancelled() && !storage.isFailed()) {
                    storageLastModified = storage.timestamp;
                    maxAgeActual -= storageLastModified;
                    // A saved playlist older than the allowed age (or dated in the future) is stale
                    if (maxAgeMillis > 0 && (maxAgeActual < 0 || maxAgeActual > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // toPlaylist runs only when the age test passes, so a stale file is never
                        // turned into a Playlist.
                        thePlaylist = storage.toPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (storage.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

            } catch (FileNotFoundException e) {
                // FileNotFoundException is caught before IOException because it is a subclass; in
                // the other order this clause could not be reached and the code would not compile.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return thePlaylist;
    }

    /**
     * Reads the status that setStatus stored, so any component holding a ContextWrapper can check
     * progress without a service instance; it returns UNKNOWN if no job has stored one yet.
     * Enum.valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
     * constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {

        PlaylistStatus theStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences dataPrefs = context.getSharedPreferences("com.talsaza.pirith.Podcast21887.PlaylistManager", MODE_PRIVATE);

        if (dataPrefs != null) {
            if (dataPrefs.contains("STATUS")) {
                String statusString = dataPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                theStatus = PlaylistStatus.valueOf(statusString);
            }
        }

        return theStatus;
    }

    /**
     * EXPAND and SAVE both start from the playlist set here or by LOAD.
     */
    static void setPlaylist(Playlist playlist) {
        Podcast21887_PlaylistManager.playlist = playlist;
    }

    /**
     * Writes the playlist through a new PlaylistFileStore and ends either with SAVED and a
     * PLAYLIST_SAVED broadcast carrying the file name, or with ERROR_SAVING and an error
     * broadcast. A null playlist, a null name or an empty name is rejected before any store is
     * made; for a null name the error carries no FILENAME extra.
     */
    private void savePlaylist(Playlist playlist, String savePlaylistFileName) {
        if (playlist == null || savePlaylistFileName == null || "".equals(savePlaylistFileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(savePlaylistFileName, null);

            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // storage is replaced before saving, so a CANCEL arriving now reaches this save's store.
        storage = new PlaylistFileStore(playlist);

        if (storage != null) {
            try {
                storage.save(this, savePlaylistFileName);

                setStatus(PlaylistStatus.SAVED);

                Intent broadcastIntent = new Intent();

                broadcastIntent.setAction("com.talsaza.pirith.Podcast21887.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.talsaza.pirith.PlaylistManager.extra.FILENAME", savePlaylistFileName);

                sendBroadcast(broadcastIntent);

                // Returning here skips the shared failure steps below, which an IOException from
                // save falls through to.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);

        broadcastError(savePlaylistFileName, null);
    }

    private void setStatus(PlaylistStatus theStatus) {
        // The field is set first so that any broadcast built right after this call carries the new
        // status.
        this.status = theStatus;

        // Set the status to be read by sibling processes...
        SharedPreferences dataPrefs = getSharedPreferences("com.talsaza.pirith.Podcast21887.PlaylistManager", MODE_PRIVATE);

        if (dataPrefs != null) {
            SharedPreferences.Editor dataPrefsEditor = dataPrefs.edit();

            if (dataPrefsEditor != null) {
                dataPrefsEditor.putString("STATUS", theStatus.name());
                // commit writes synchronously, so the stored status is current before the next
                // broadcast is sent and a receiver calling getStatus sees it.
                dataPrefsEditor.commit();
            }
        }
    }

    /**
     * Sends the ERROR broadcast; FILENAME and PLAYLIST_ID are left out entirely, not sent as null,
     * when the caller has neither.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction("com.talsaza.pirith.Podcast21887.PlaylistManager.broadcast.ERROR");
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
     * Like the two checks below, it reads the stored status rather than the field. onDestroy
     * leaves the stored value alone, so a job stopped mid-way keeps reporting its busy state until
     * the next setStatus.
     */
    static boolean isExpanding(ContextWrapper context) {
        boolean isexpanding = false;

        if (getStatus(context) == PlaylistStatus.EXPANDING) {
            isexpanding = true;
        }

        return isexpanding;
    }

    /**
     * LOADING and EXPANDING count as busy; end states such as FRESH, STALE or NOT_FOUND do not.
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
     * SAVE and a saving EXPAND both pass through SAVING, the only saving state counted here.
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
     * CANCEL is handled here because onHandleIntent would only receive it after the running job
     * finishes; setting the flags now lets the running job notice them.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.talsaza.pirith.Podcast21887.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;

                if (storage != null) {
                    storage.state = JobState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                // stopSelf() with no start id stops the service even while intents are still
                // queued, which leads to onDestroy.
                stopSelf();
            }
        }

        // The CANCEL intent is still queued by the superclass, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the store is left alone, so a save under way is not marked
        // cancelled; any other pending or running file job is.
        if (status != PlaylistStatus.SAVING) {
            if (storage != null && (storage.isPending() || storage.isRunning())) {
                storage.state = JobState.CANCELLED;
            }
        }

        // A pending or running expansion is cancelled whatever the status is.
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * Runs on the worker thread and dispatches on the action string; a null intent or an unknown
     * action does nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String savePlaylistFileName = null;
        String playlistIDOld = null;

        if (intent != null) {
            final String action = intent.getAction();

            if ("com.talsaza.pirith.Podcast21887.PlaylistManager.action.LOAD".equals(action)) {
                Playlist theNewPlaylist = null;

                // LOADING is stored before the file name is checked, so isLoadingOrExpanding
                // reports true for the whole job.
                setStatus(PlaylistStatus.LOADING);

                savePlaylistFileName = intent.getStringExtra("com.talsaza.pirith.PlaylistManager.extra.FILENAME");
                // Without the extra, the age limit is one day, 86,400,000 ms.
                long maxAge = intent.getLongExtra("com.talsaza.pirith.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

                if (savePlaylistFileName == null || "".equals(savePlaylistFileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(savePlaylistFileName, null);

                    return;
                }

                theNewPlaylist = loadPlaylist(savePlaylistFileName, maxAge);

                // The flag, the store and any builder left from an earlier EXPAND are all checked,
                // since a CANCEL may have reached any of them during the load; this outcome
                // overrides even a fresh result.
                if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);

                    broadcastError(savePlaylistFileName, null);

                    return;
                }

                if (theNewPlaylist != null) {
                    Intent broadcastIntent = new Intent();

                    broadcastIntent.setAction("com.talsaza.pirith.Podcast21887.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // The static playlist is set before sending, so a receiver that calls
                    // getPlaylist gets the new one.
                    Podcast21887_PlaylistManager.playlist = theNewPlaylist;

                    broadcastIntent.putExtra("com.talsaza.pirith.PlaylistManager.extra.FILENAME", savePlaylistFileName);

                    sendBroadcast(broadcastIntent);
                } else {
                    Intent broadcastIntent = new Intent();

                    broadcastIntent.setAction("com.talsaza.pirith.Podcast21887.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells receivers why nothing was loaded: STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    broadcastIntent.putExtra("com.talsaza.pirith.PlaylistManager.extra.STATUS", status.name());
                    broadcastIntent.putExtra("com.talsaza.pirith.PlaylistManager.extra.FILENAME", savePlaylistFileName);

                    sendBroadcast(broadcastIntent);
                }

           } else if ("com.talsaza.pirith.Podcast21887.PlaylistManager.action.EXPAND".equals(action)) {
                Playlist thePlaylist = null;

                boolean setAsPlaylist = false;

                // EXPANDING is stored first, so both busy checks that include it report true for
                // the whole job.
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion starts from the current static playlist, so a LOAD or setPlaylist has
                // to come first.
                thePlaylist = getPlaylist();
                playlistIDOld = null;

                if (thePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // The file name and old id are both still null here, so this error carries
                    // only the status.
                    broadcastError(savePlaylistFileName, playlistIDOld);

                } else {
                    playlistIDOld = thePlaylist.getId();

                    // A missing id defaults to 0, which getStringArray cannot resolve, so it
                    // throws Resources.NotFoundException.
                    int mediaFilesResourceId = intent.getIntExtra("com.talsaza.pirith.PlaylistManager.extra.FILES_RES_ID", 0);
                    int mediaTitlesResourceId = intent.getIntExtra("com.talsaza.pirith.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int mediaDescriptionsResourceId = intent.getIntExtra("com.talsaza.pirith.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int mediaTrackTypesResourceId = intent.getIntExtra("com.talsaza.pirith.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    savePlaylistFileName = intent.getStringExtra("com.talsaza.pirith.PlaylistManager.extra.FILENAME");

                    // A null file name passes this test, so saving can be requested without a
                    // name; savePlaylist then ends with ERROR_SAVING.
                    if (!"".equals(savePlaylistFileName)) {
                        setAsPlaylist = intent.getBooleanExtra("com.talsaza.pirith.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }

                    // A CANCEL received before building ends the job here and leaves the static
                    // playlist untouched.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, playlistIDOld);

                        thePlaylist = null;

                        return;

                    } else if (thePlaylist != null) {
                        Resources resources = getResources();

                        if (resources != null) {
                            // The new playlist keeps the old one's id and title and copies its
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

                    // Checked after build, so a CANCEL that arrives during addTracks or build
                    // throws away the result.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, playlistIDOld);

                    } else if (thePlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        if (thePlaylist != null) {
                            Intent broadcastIntent = new Intent();

                            broadcastIntent.setAction("com.talsaza.pirith.Podcast21887.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Replaced before the broadcast, so receivers reading getPlaylist get
                            // the expanded playlist.
                            Podcast21887_PlaylistManager.playlist = thePlaylist;

                            broadcastIntent.putExtra("com.talsaza.pirith.PlaylistManager.extra.PLAYLIST_ID", thePlaylist.getId());

                            sendBroadcast(broadcastIntent);
                        }

                        // savePlaylist moves the status on to SAVING and then SAVED or
                        // ERROR_SAVING, so after an expand that saves, the stored status no longer
                        // reads EXPANDED.
                        if (setAsPlaylist) {
                            savePlaylist(thePlaylist, savePlaylistFileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        broadcastError(null, playlistIDOld);
                    }
                }
            } else if ("com.talsaza.pirith.Podcast21887.PlaylistManager.action.SAVE".equals(action)) {
                // SAVING is stored before the name is read; savePlaylist stores it again or turns
                // it into ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                savePlaylistFileName = intent.getStringExtra("com.talsaza.pirith.PlaylistManager.extra.FILENAME");
                savePlaylist(getPlaylist(), savePlaylistFileName);
            } else if ("com.talsaza.pirith.Podcast21887.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }
}
