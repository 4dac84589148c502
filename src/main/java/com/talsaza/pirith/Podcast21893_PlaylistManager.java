/*
 * Carries out playlist jobs one after another on a worker thread: loading a playlist file subject
 * to a maximum age, writing the shared current playlist to a file, and expanding that playlist
 * with tracks taken from string-array resources. Every job writes its progress as a status into a
 * field and into private shared preferences, which the static query methods read back for other
 * components. Outcomes are announced by broadcasts holding a file name, a playlist ID or a status
 * name. A static current playlist ties the jobs together: fresh loads and successful expansions
 * replace it, while save and expand read it, so one of them has to happen first. Cancel intents
 * act on arrival rather than in queue order.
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

/**
 * Being an IntentService, it passes every started intent to onHandleIntent on one worker thread,
 * in arrival order, and stops once the queue runs empty.
 */
public class Podcast21893_PlaylistManager extends IntentService {
    /**
     * The superclass uses this name for its worker thread.
     */
    public Podcast21893_PlaylistManager() {
        super("Podcast21893_PlaylistManager");
    }

    /**
     * Gives back the playlist set last by a fresh load, a successful expansion or
     * setCurrentPlaylist; null before any of these.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Produces a playlist only for a file that loads and is young enough; all other paths return
     * null, with the status left as STALE, NOT_FOUND, ERROR_LOADING, or still LOADING when the
     * store was cancelled.
     */
    private Playlist loadPlaylist(String fileName, long maxStaleAgeMillis) {
        Playlist playlist = null;

        // Assigning the store to the shared field first lets onStartCommand and onDestroy on the
        // main thread cancel it during the load.
        fileStore = new PlaylistFileStore();
        if (fileStore != null) {
            try {
                // Taking the time before loading keeps the read duration out of the file's
                // computed age.
                long currentTimeMillis = System.currentTimeMillis();
                fileStore.load(this, fileName);
                if (!fileStore.isCancelled()
                        && !fileStore.isFailed()) {
                    // Check for stale data
                    long fileAge = currentTimeMillis - fileStore.timestamp;
                    // A limit of zero or less disables the check. Under the one-day default of
                    // 86,400,000 ms, a file stamped 30 hours ago has age 108,000,000 ms and is
                    // stale, and a timestamp later than now yields a negative age, also stale.
                    if (maxStaleAgeMillis > 0
                            && (fileAge < 0 || fileAge > maxStaleAgeMillis)) {
                        // Stale data
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Fresh data
                        playlist = fileStore.toPlaylist(this);
                        // This is the only branch that yields a playlist, so stale data is
                        // reported as STALE with nothing returned.
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (fileStore.isFailed()) {
                    // A cancelled store that has not failed gets no status here; onHandleIntent
                    // detects the cancellation and reports it.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ex) {
                // No file. Cannot load playlist.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                // FileNotFoundException is a subclass of IOException and is caught ahead of it to
                // yield NOT_FOUND; all remaining read errors land here as ERROR_LOADING.
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Returns the status last persisted by setStatus, so any component holding a context can query
     * it without binding; UNKNOWN if none was ever stored.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS_KEY)) {
                // The stored string is the constant name that setStatus wrote, converted back to
                // the enum; the default only matters if the key disappears between the two calls.
                status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY,
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Lets callers provide the playlist that save and expand will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * With a null playlist or a null or empty file name nothing is written; the method goes
     * directly to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);

            // Kept in the field so a cancel can reach it, while onDestroy intentionally spares the
            // store whenever the status is SAVING.
            fileStore = new PlaylistFileStore(playlist);

            if (fileStore == null) {
                return;
            }
            try {
                fileStore.save(this, fileName);
                // Persisting SAVED before broadcasting means receivers calling readStatus already
                // see the final state.
                setStatus(PlaylistStatus.SAVED);

                // Tell interested parties that playlist was saved to file
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, fileName);
                sendBroadcast(broadcast);

                return;
            } catch (IOException ex) {
                ex.printStackTrace();
                // Fall through
            }
        }
        // Reached both for rejected arguments and when the write throws IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * commit() writes synchronously, so the status is stored before the caller sends a broadcast
     * that relies on it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }

    /**
     * File name and playlist ID extras are only attached when non-null, so receivers must handle
     * either one missing.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Includes the status that was set just before this call, telling receivers which failure
        // or cancellation occurred.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            broadcast.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcast);
    }

    /**
     * Reads the persisted status, so it is true only while the latest recorded step is EXPANDING;
     * finished states like EXPANDED give false.
     */
    static boolean isExpanding(ContextWrapper context) {
        boolean isRunning = false;

        PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.EXPANDING) {
            isRunning = true;
        }

        return isRunning;
    }

    /**
     * True only when the persisted status is LOADING or EXPANDING.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        boolean isRunning = false;

        PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING) {
            isRunning = true;
        }

        return isRunning;
    }

    /**
     * True only when the persisted status is SAVING or EXPANDING.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        boolean isRunning = false;

        PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING) {
            isRunning = true;
        }

        return isRunning;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // An ongoing save is allowed to complete so its file is not left part-written; any other
        // pending or running file job is flagged cancelled.
        if (status != PlaylistStatus.SAVING
                && fileStore != null && (fileStore.isPending() || fileStore.isRunning())) {
            fileStore.state = JobState.CANCELLED;
        }

        // Cancels an expansion that is still pending or running so its worker can end early.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Executes on the worker thread. Each action first sets a starting status, so the static
     * helpers show work in progress, and finishes with a result status and a single broadcast.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // If the intent carries no age extra, the one-day default is used; zero or less
                // switches the staleness check off.
                long maxStaleAgeMillis =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                DEFAULT_MAX_STALE_AGE_MILLIS);
                if (fileName != null) {
                    if (!"".equals(fileName)) {
                        Playlist playlist = loadPlaylist(fileName, maxStaleAgeMillis);
                        // Cancellation overrides the result: the shared flag or any cancelled job
                        // makes the outcome CANCELLED_LOADING, even when a playlist was read.
                        if (cancelled
                                || (fileStore != null && fileStore.isCancelled())
                                || (expander != null && expander.isCancelled())) {
                            // Cancelled
                            setStatus(PlaylistStatus.CANCELLED_LOADING);
                            // Inform clients
                            broadcastError(fileName, null);
                        } else {
                            if (playlist != null) {
                                // Tell interested parties that playlist has been loaded
                                if (playlist != null) {
                                    Intent broadcast = new Intent();
                                    broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                    // Only a fresh load replaces the shared playlist; failed or
                                    // stale loads keep the earlier one.
                                    currentPlaylist = playlist;
                                    broadcast.putExtra(EXTRA_FILENAME, fileName);
                                    sendBroadcast(broadcast);
                                }
                            }   // No playlist loaded
                            else {
                                // Tell interested parties that no playlist was loaded

                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // Holds the status loadPlaylist left behind, such as STALE,
                                // NOT_FOUND or ERROR_LOADING, so receivers learn why nothing
                                // loaded.
                                broadcast.putExtra(EXTRA_STATUS, status.name());
                                broadcast.putExtra(EXTRA_FILENAME, fileName);
                                sendBroadcast(broadcast);
                            }
                        }
                    } else {
                        // Empty file name (assume it can't be loaded)
                        setStatus(PlaylistStatus.ERROR_LOADING);
                        // Inform clients
                        broadcastError(fileName, null);
                    }
                } else {
                    // Null file name (assume it can't be loaded)
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // Inform clients
                    broadcastError(fileName, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist also sets SAVING; setting it here marks the job as started before
                // its arguments are checked.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Reads the shared playlist once so every following step works on the same object
                // even if the field is changed meanwhile.
                Playlist unexpandedPlaylist = currentPlaylist;
                String playlistId = null;
                if (unexpandedPlaylist != null) {
                    playlistId = unexpandedPlaylist.getId();
                    // Each extra is the ID of a string-array resource; an absent extra yields ID
                    // 0.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String saveToPath = intent.getStringExtra(EXTRA_FILENAME);
                    boolean resave = false;
                    // Resaving requires the flag to be true and a save path other than the empty
                    // string.
                    if (!"".equals(saveToPath)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                        resave = true;
                    }

                    // If a cancel came in before this point, the job ends here and nothing is
                    // built.
                    if (cancelled) {
                        // Cancelled before expanding
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // Inform clients
                        broadcastError(null, unexpandedPlaylist.getId());
                        return;
                    } else {
                        if (unexpandedPlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // Stored in the field so onStartCommand and onDestroy can cancel
                                // it while it builds.
                                expander = new PlaylistBuilder(
                                        unexpandedPlaylist.getId(),
                                        unexpandedPlaylist.getTitle());
                                if (expander != null) {
                                    String[] fileNames =
                                            resources.getStringArray(filesResId);

                                    String[] titles = resources.getStringArray(titlesResId);

                                    String[] descriptions =
                                            resources.getStringArray(descriptionsResId);
                                    String[] trackTypes =
                                            resources.getStringArray(trackTypesResId);

                                    // The result copies the ID, title, base path, author,
                                    // description and image of the current playlist and adds
                                    // tracks from four parallel arrays of file names, titles,
                                    // descriptions and track types.
                                    playlist = expander.setBasePath(unexpandedPlaylist.getBasePath())
                                            .setAuthor(unexpandedPlaylist.getAuthor())
                                            .setDescription(unexpandedPlaylist.getDescription())
                                            .setImage(unexpandedPlaylist.getImage())
                                            .addTracks(fileNames, titles,
                                                    descriptions, trackTypes)
                                            .build();
                                }
                            }
                        }
                    }

                    // The builder's cancelled state is tested before the result, so a cancel
                    // during the build is reported even if build returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        // Cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // Inform clients
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // Tell interested parties that playlist has been expanded
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is swapped before sending, so a receiver calling
                            // getCurrentPlaylist obtains the expanded version.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.getId());
                            sendBroadcast(broadcast);
                        }

                        if (resave) {
                            // Saving follows the expanded broadcast, so the status goes from
                            // EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                            savePlaylist(playlist, saveToPath);
                        }
                    } else {
                        // Expansion error (assume it can't be expanded)
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        // Inform clients
                        broadcastError(null, playlistId);
                    }
                } else {
                    // No playlist to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // Inform clients
                    broadcastError(null, null);
                }
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand
            }
        }
    }

    /**
     * Called on the main thread before the intent is queued, which lets a cancel act while the
     * worker is still running an earlier job.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (fileStore != null) {
                fileStore.state = JobState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }

            // Stopping ends the service, and onDestroy then cancels any unfinished expansion and
            // any file job other than a save.
            stopSelf();
        }
        // The cancel intent is still handed on and queued; onHandleIntent takes no action for it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Unique to this class, so its persisted status stays separate from that of other managers.
     */
    private static final String SHARED_PREFS_NAME = "com.talsaza.pirith.Podcast21893.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    /**
     * Action and broadcast strings carry this class's prefix, keeping its intents and broadcasts
     * apart from those of other managers.
     */
    private static final String ACTION_LOAD = "com.talsaza.pirith.Podcast21893.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.talsaza.pirith.Podcast21893.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.talsaza.pirith.Podcast21893.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.talsaza.pirith.Podcast21893.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.talsaza.pirith.Podcast21893.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.talsaza.pirith.Podcast21893.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.talsaza.pirith.Podcast21893.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.talsaza.pirith.Podcast21893.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.talsaza.pirith.Podcast21893.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys have no class prefix and are the same strings in both managers.
     */
    private static final String EXTRA_FILENAME = "com.talsaza.pirith.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "com.talsaza.pirith.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.talsaza.pirith.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.talsaza.pirith.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.talsaza.pirith.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.talsaza.pirith.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.talsaza.pirith.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.talsaza.pirith.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.talsaza.pirith.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // One day
    private static final long DEFAULT_MAX_STALE_AGE_MILLIS = 86400000L;

    /**
     * Written on the main thread and read by the worker, hence volatile; nothing resets it, so it
     * affects all later jobs of this instance.
     */
    private volatile boolean cancelled;
    /**
     * Refers to the latest load or save job, shared across threads so a cancel can reach it.
     */
    private volatile PlaylistFileStore fileStore;
    /**
     * Refers to the latest expansion builder so the main thread can cancel it.
     */
    private volatile PlaylistBuilder expander;
    /**
     * Memory copy of the last status given to setStatus, used when building broadcasts and in
     * onDestroy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it survives across service instances and is shared with callers through the
     * getter and setter.
     */
    private static Playlist currentPlaylist;
}
