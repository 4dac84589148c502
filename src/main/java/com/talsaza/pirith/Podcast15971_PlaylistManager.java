package com.talsaza.pirith;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link android.app.IntentService} subclass for handling playlist loading, expanding
 * and saving tasks.
 */
public class Podcast15971_PlaylistManager extends IntentService {
    /**
     * This base also names the shared-preferences file that holds the status. Each podcast manager
     * therefore has its own actions, broadcasts and stored status, while the extras use a base
     * shared with the other managers.
     */
    private static final String INTENT_ACTION_BASE = "com.talsaza.pirith.Podcast15971.PlaylistManager";
    // Extras are shared by all playlist managers.
    private static final String EXTRA_BASE = "com.talsaza.pirith.PlaylistManager";

    /**
     * Intent action to load a playlist from local storage, checking its age against the
     * maximum age.
     * <p/>
     * See {@link #EXTRA_FILENAME} and {@link #EXTRA_MAX_AGE_MILLISECS}.
     */
    public static final String ACTION_LOAD = INTENT_ACTION_BASE + ".action.LOAD";

    /**
     * For ACTION_LOAD: the name of the playlist file to be loaded from local storage.
     */
    public static final String EXTRA_FILENAME = EXTRA_BASE + ".extra.FILENAME";

    /**
     * For ACTION_LOAD: the maximum age in milliseconds that the loaded playlist can have.
     * <p>
     * A value of zero means that any age is acceptable and the freshness of
     * the playlist isn't checked. If the loaded playlist's age exceeds this
     * value, then a PLAYLIST_NOT_LOADED broadcast is triggered, with a status of
     * STALE, and the playlist isn't loaded.
     * <p>
     * If omitted then a default value of DEFAULT_MAX_AGE_MILLISECS is used.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + ".extra.MAX_AGE_MILLISECS";

    /**
     * Intent action to expand the currently loaded playlist.
     * This loads the tracks' files, titles, descriptions and track types from string array
     * resources into the playlist object.
     * <p/>
     * See {@link #EXTRA_FILES_RES_ID}, {@link #EXTRA_TITLES_RES_ID},
     * {@link #EXTRA_DESCRIPTIONS_RES_ID}, {@link #EXTRA_TRACK_TYPES_RES_ID},
     * {@link #EXTRA_FILENAME} and {@link #EXTRA_SAVE_AFTER_EXPANDING}.
     */
    public static final String ACTION_EXPAND = INTENT_ACTION_BASE + ".action.EXPAND";

    // Flag to save the playlist back to local storage, using EXTRA_FILENAME.
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + ".extra.SAVE_AFTER_EXPANDING";

    // Extras for ACTION_EXPAND. They specify resource id's of the arrays with the various components
    // of the media tracks. The arrays at those resources are parallel arrays.
    public static final String EXTRA_FILES_RES_ID = EXTRA_BASE + ".extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + ".extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + ".extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + ".extra.TRACK_TYPES_RES_ID";

    /**
     * This action saves the currently loaded playlist out to local storage,
     * using the name provided in EXTRA_FILENAME.
     */
    public static final String ACTION_SAVE = INTENT_ACTION_BASE + ".action.SAVE";

    /**
     * Action to cancel any current load, expand or save actions.
     */
    public static final String ACTION_CANCEL = INTENT_ACTION_BASE + ".action.CANCEL";

    /**
     * Broadcast actions inherit the per-podcast base, so a receiver only hears the manager whose
     * constants it registered for.
     */
    public static final String BROADCAST_ACTION_BASE = INTENT_ACTION_BASE + ".broadcast";

    // Broadcasts that we may send.
    // Broadcast that a playlist has been loaded from local storage.
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION_BASE + ".PLAYLIST_LOADED";
    // Broadcast that a playlist failed to load.
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_BASE + ".PLAYLIST_NOT_LOADED";
    // Broadcast that a playlist's entries have been expanded.
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION_BASE + ".PLAYLIST_EXPANDED";
    // Broadcast that a playlist has been saved to local storage.
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION_BASE + ".PLAYLIST_SAVED";
    // Arbitrary error that we may encounter with playlist handling.
    public static final String BROADCAST_ERROR = BROADCAST_ACTION_BASE + ".ERROR";

    // Extras for broadcasts:
    public static final String EXTRA_STATUS = EXTRA_BASE + ".extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + ".extra.PLAYLIST_ID";

    // The playlist that is useful throughout the app:
    private static Playlist currentPlaylist;
    // Time in millisecs (1 day) after which a playlist loaded from local storage will be considered
    // stale.
    public static final long DEFAULT_MAX_AGE_MILLISECS = 1L * 24 * 3600 * 1000;

    // Flag telling this service if user has cancelled current job.
    private volatile boolean cancelled;
    // The status of all activity in this service.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // The playlist file is used for loading and saving, and its state is the best source for what
    // is happening with loading and saving. We record it here so you can cancel, etc.
    private volatile PlaylistFileStore playlistFile;
    // The playlist expander is used for expanding and its state is the best source for what is happening
    // with that stage. We record it here so you can cancel, etc.
    private volatile PlaylistBuilder expander;

    public Podcast15971_PlaylistManager() {
        // IntentService uses this name for the worker thread that runs onHandleIntent. That thread
        // handles one intent at a time, in arrival order.
        super("Podcast15971_PlaylistManager");
    }

    /**
     * Returns the currently loaded playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * A save in progress is left to finish when the service is destroyed. Only a load or an
     * expansion is cancelled here.
     */
    @Override
    public void onDestroy() {
        // Cancel any loading or expanding that might be happening:
        if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
            playlistFile.state = JobState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Loads a playlist from internal storage, using the given filename.
     * If the file is older than maxAge, the status is set to STALE and null is returned.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        // Returns null for every outcome except a fresh load. A failed load sets ERROR_LOADING; a
        // cancelled one leaves the status to the caller, which reports CANCELLED_LOADING.
        Playlist playlist = null;

        // Load into memory from local storage: and check its age:
        playlistFile = new PlaylistFileStore();
        if (playlistFile != null) {
            try {
                // Measure the age of the file:
                long now = System.currentTimeMillis();
                // The current time is read before loading, so the time the load takes is not added
                // to the measured age.
                playlistFile.load(this, filename);      // The lastmodified time is set.
                // Leave everything as is if the loading was cancelled.
                if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
                    // A negative age means the modification time is later than now, and with a
                    // positive maxAge that also counts as stale. Example: maxAge 86,400,000 and a
                    // file modified 90,000,000 ms ago gives STALE. A maxAge of zero or less
                    // accepts any age.
                    long age = now - playlistFile.timestamp;
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistFile.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (playlistFile.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so its catch has to come
                // first for NOT_FOUND to be reported instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the latest saved status of this service from the shared preferences.
     * The status outlives the service, so this is the safest way to find out what
     * happened in it.
     */
    static  PlaylistStatus readStatus(ContextWrapper context) {
        // This works without the service running, since it reads the same preferences file and key
        // that setStatus writes. The stored string must name a PlaylistStatus constant, or valueOf
        // throws IllegalArgumentException.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences pl = context.getSharedPreferences(INTENT_ACTION_BASE,MODE_PRIVATE);
        if (pl != null && pl.contains("STATUS")) {
            status = PlaylistStatus.valueOf(pl.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Sets the currently loaded playlist in the service for later use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    // The main save operation, saving the given playlist to local storage under the given filename.
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, ends in ERROR_SAVING and an error
        // broadcast. The filename extra is left out when it is null.
        if (playlist == null || filename == null | "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Save the playlist to local storage.
            playlistFile = new PlaylistFileStore(playlist);
            if (playlistFile == null) {
            } else {
                try {
                    playlistFile.save(this, filename);
                    // SAVED is recorded before the broadcast, so a receiver that calls readStatus
                    // already sees it.
                    setStatus(PlaylistStatus.SAVED);

                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Records the service's status and writes it out to the shared preferences.
     * This allows services that survive beyond the original app to report their
     * most recent activity to their app when switched back.
     *
     * @param newStatus the new status
     */
    private void setStatus(PlaylistStatus newStatus) {
        // The field is updated first because broadcastError and the NOT_LOADED broadcast read it.
        // Callers must set the status before broadcasting.
        status = newStatus;
        SharedPreferences pl = getSharedPreferences(INTENT_ACTION_BASE, MODE_PRIVATE);
        if (pl != null) {
            SharedPreferences.Editor ed = pl.edit();
            if (ed != null) {
                ed.putString("STATUS", newStatus.name());
                // commit writes synchronously, so the status is stored before any broadcast that
                // follows.
                ed.commit();
            }
        }
    }

    /**
     * Broadcasts an error message, with the status, and (optional) filename / playlistId
     *
     * @param filename
     * @param playlistId
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(intent);
    }

    /**
     * Handy method for the app to keep track if the service is still expanding.
     */
    static boolean isExpanding(ContextWrapper ctx) {
        // These helpers read only the persisted status. They report the last recorded step even
        // after this service instance is gone.
        PlaylistStatus pStatus = Podcast15971_PlaylistManager.readStatus(ctx);
        return (pStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * Handy method for the app to keep track if the service is still loading or expanding.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus pStatus = Podcast15971_PlaylistManager.readStatus(ctx);
        return (pStatus == PlaylistStatus.LOADING || pStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * Handy method for the app to keep track if the service is still saving or expanding.
     */
    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus pStatus = Podcast15971_PlaylistManager.readStatus(ctx);
        return (pStatus == PlaylistStatus.SAVING || pStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * ACTION_CANCEL only reaches this method after the intents queued before it have been handled,
     * which is why it is acted on in onStartCommand.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                // Get the arguments, filename and age:
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the limit is DEFAULT_MAX_AGE_MILLISECS: 1 × 24 × 3600 × 1000
                // = 86,400,000 ms. The 1L keeps the product in long arithmetic.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // The cancelled flag stays true for the rest of this service instance. Any
                    // load handled after a cancel is therefore also reported as CANCELLED_LOADING.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // Broadcast a message that this is done, and the activity can get it.
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent intent1 = new Intent();
                                intent1.setAction(BROADCAST_PLAYLIST_LOADED);
                                intent1.addCategory(Intent.CATEGORY_DEFAULT);
                                // The playlist is stored before the broadcast, so a receiver can
                                // fetch it through getCurrentPlaylist.
                                currentPlaylist = playlist;
                                intent1.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(intent1);
                            }
                        } else {
                            Intent intent1 = new Intent();
                            intent1.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            intent1.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status carried here is STALE, NOT_FOUND or ERROR_LOADING.
                            intent1.putExtra(EXTRA_STATUS, status.name());
                            intent1.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(intent1);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expand the currently loaded playlist.
                Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    // The id is captured up front so that error broadcasts can still name the
                    // playlist after the local variable is set to null.
                    String playlistId = playlist.getId();

                    // Extract the extras:
                    int tracksStringArrayResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesStringArrayResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsStringArrayResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesStringArrayResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off. A null filename passes this check and
                    // then makes savePlaylist report ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // Expand the playlist.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.getId());
                        playlist = null;
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander keeps the loaded playlist's id, title, source, image
                            // URL, author and category, and takes its tracks from the four
                            // resource arrays.
                            expander = new PlaylistBuilder(playlist.getId(), playlist.getTitle());
                            if (expander != null) {
                                String[] files = resources.getStringArray(tracksStringArrayResId);
                                String[] titles = resources.getStringArray(titlesStringArrayResId);
                                String[] descriptions = resources.getStringArray(descriptionsStringArrayResId);
                                String[] trackTypes = resources.getStringArray(trackTypesStringArrayResId);
                                playlist = expander.from(playlist.getSource()).setImage(playlist.getImage()).setAuthor(playlist.getAuthor()).withCategory(playlist.getCategory()).
                                        addTracks(files, titles, descriptions, trackTypes).build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    }

                    // Cancellation is tested before the null result, so a cancelled expansion is
                    // reported as CANCELLED_EXPANDING rather than ERROR_EXPANDING.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Broadcast a message that this is done.
                        if (playlist != null) {
                            // currentPlaylist is replaced by the expanded playlist only on
                            // success. On error or cancel, the loaded playlist stays current.
                            Intent intent1 = new Intent();
                            intent1.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            intent1.addCategory(Intent.CATEGORY_DEFAULT);
                            // and save the playlist away for later use.
                            currentPlaylist = playlist;
                            intent1.putExtra(EXTRA_PLAYLIST_ID, playlist.getId());
                            sendBroadcast(intent1);
                        }

                        // Saving runs after the EXPANDED broadcast, so the stored status then
                        // moves on to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again, or replaces it with ERROR_SAVING when there is
                // no current playlist or no filename.
                setStatus(PlaylistStatus.SAVING);

                // Save the playlist for later use.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Already handled in onStartCommand().
            }
        }
    }

    /**
     * This runs on the main thread as each intent arrives, before the intent is queued, so a
     * cancel takes effect while a job is still running. The volatile fields make these writes
     * visible to the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                // Now cancel any current load, expand, or save:
                if (playlistFile != null) {
                    playlistFile.state = JobState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which also cancels a running load or
                // expansion.
                stopSelf();
            }
        }
        // The cancel intent is still passed on to the queue, where onHandleIntent does nothing
        // with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
