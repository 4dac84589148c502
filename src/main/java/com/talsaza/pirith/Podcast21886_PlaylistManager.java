/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread and
 * reports each outcome by broadcast. onStartCommand sees every intent first on the main thread, so
 * a CANCEL request can flag the running file store or builder while onHandleIntent is still busy
 * with an earlier job. Each step records a PlaylistStatus both in a volatile field and in a
 * private SharedPreferences file, which the static query helpers read from any context. The
 * playlist produced by a load or expand is kept in a static field that later EXPAND and SAVE
 * requests start from, so those need a prior successful load or a call to setCurrentPlaylist.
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

public class Podcast21886_PlaylistManager extends IntentService {
    // Files
    private static final String SHARED_PREFERENCES_FILENAME = "com.talsaza.pirith.Podcast21886.PlaylistManager";
    /**
     * Key under which setStatus stores the status enum name and getStoredStatus reads it back.
     */
    private static final String SHARED_PREF_KEY_STATUS = "STATUS";

    /**
     * Broadcast actions carry this class's own prefix, so receivers can tell which manager sent
     * them; each is sent with CATEGORY_DEFAULT.
     */
    private static final String ACTION_BROADCAST_PLAYLIST_ERROR = "com.talsaza.pirith.Podcast21886.PlaylistManager.broadcast.ERROR";
    private static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.talsaza.pirith.Podcast21886.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.talsaza.pirith.Podcast21886.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.talsaza.pirith.Podcast21886.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.talsaza.pirith.Podcast21886.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Unlike the actions, the extra names here and the request parameters below use a prefix with
     * no class-specific part, so their key strings do not depend on the class.
     */
    private static final String EXTRA_NAME_PREFIX = "com.talsaza.pirith.PlaylistManager.extra.";
    private static final String EXTRA_NAME_FILENAME = EXTRA_NAME_PREFIX + "FILENAME";
    private static final String EXTRA_NAME_PLAYLIST_ID = EXTRA_NAME_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_NAME_STATUS = EXTRA_NAME_PREFIX + "STATUS";

    // Intent Actions
    private static final String ACTION_LOAD_PREFIX = "com.talsaza.pirith.Podcast21886.PlaylistManager.action.";
    /**
     * Request actions handled by onHandleIntent; CANCEL is acted on in onStartCommand instead,
     * before it reaches the queue.
     */
    public static final String ACTION_LOAD = ACTION_LOAD_PREFIX + "LOAD";
    public static final String ACTION_EXPAND = ACTION_LOAD_PREFIX + "EXPAND";
    public static final String ACTION_SAVE = ACTION_LOAD_PREFIX + "SAVE";
    public static final String ACTION_CANCEL = ACTION_LOAD_PREFIX + "CANCEL";

    // Intent Parameters
    private static final String PARAM_NAME_PREFIX = "com.talsaza.pirith.PlaylistManager.extra.";
    /**
     * Maximum playlist age for LOAD, in milliseconds; zero or less turns the age check off, and an
     * absent extra means 86400000 (24 hours).
     */
    public static final String EXTRA_NAME_MAX_AGE_MILLISECS = PARAM_NAME_PREFIX + "MAX_AGE_MILLISECS";
    /**
     * Resource ids of the four string arrays that EXPAND appends as tracks; they go to
     * getStringArray as given, so the caller should set all four.
     */
    public static final String EXTRA_NAME_FILES_RES_ID = PARAM_NAME_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_NAME_TITLES_RES_ID = PARAM_NAME_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_NAME_DESCRIPTIONS_RES_ID = PARAM_NAME_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_NAME_TRACK_TYPES_RES_ID = PARAM_NAME_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * Boolean extra for EXPAND: when true, the expanded playlist is also saved under the FILENAME
     * extra.
     */
    public static final String EXTRA_NAME_SAVE_AFTER_EXPANDING = PARAM_NAME_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Returns the playlist last set by a successful LOAD or EXPAND, or by setCurrentPlaylist; null
     * until then.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the file into a new PlaylistFileStore, held in the field so onStartCommand and
     * onDestroy can cancel it, and converts it to a Playlist only when it is fresh enough. Returns
     * null for stale, missing, failed or cancelled loads, after recording STALE, NOT_FOUND or
     * ERROR_LOADING so the caller can put the reason in its broadcast.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        fileStore = new PlaylistFileStore();
        if (fileStore != null) {
            try {
                Playlist loadedPlaylist = null;
                // The time is taken before the load, so the duration of the read is not counted in
                // the file's age.
                long now = System.currentTimeMillis();
                fileStore.load(this, filename);
                // A cancelled store sets no status here; the caller reports the cancellation.
                if (!fileStore.isCancelled() && !fileStore.isFailed()) {
                    long age = now - fileStore.timestamp;
                    // Example with the default limit: now = 100000000 and timestamp = 40000000
                    // give age 60000000, within 86400000, so the playlist is FRESH; a timestamp
                    // later than now gives a negative age and counts as STALE unless maxAge <= 0.
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        loadedPlaylist = fileStore.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (fileStore.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return loadedPlaylist;
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it is caught first to be
                // reported as NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    /**
     * Reads the status last committed by setStatus from this class's preferences file, or UNKNOWN
     * when none has been stored yet; it needs only a context, so other components can check
     * progress without binding to the service.
     */
    static PlaylistStatus getStoredStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES_FILENAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(SHARED_PREF_KEY_STATUS)) {
                // valueOf throws IllegalArgumentException for a name with no matching
                // PlaylistStatus constant; setStatus writes only enum names.
                status = PlaylistStatus.valueOf(
                        prefs.getString(SHARED_PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }
    /**
     * Replaces the shared playlist that EXPAND and SAVE start from.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Podcast21886_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Static, so the playlist outlives the service instance, which IntentService stops once its
     * queue is empty.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onHandleIntent writes these on the worker thread while onStartCommand and
     * onDestroy read them on the main thread.
     */
    private volatile PlaylistFileStore fileStore;
    private volatile PlaylistBuilder expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL request and never cleared, so later LOAD and EXPAND jobs handled by the same
     * instance end as cancelled.
     */
    private volatile boolean cancelled;

    // Constructors
    public Podcast21886_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super(Podcast21886_PlaylistManager.class.getSimpleName());
    }

    /**
     * Writes the playlist through a new PlaylistFileStore and broadcasts SAVED with the filename;
     * a null playlist, a null or empty filename, or an IOException from the write instead sets
     * ERROR_SAVING and broadcasts an error.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Held in the field while writing; onDestroy leaves it running as long as the status
            // is SAVING.
            fileStore = new PlaylistFileStore(playlist);
            if (fileStore != null) {
                try {
                    fileStore.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_NAME_FILENAME, filename);
                    sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Keeps the status in memory for broadcasts and in shared preferences for getStoredStatus, so
     * callers outside the service can follow each step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES_FILENAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(SHARED_PREF_KEY_STATUS, status.name());
                // commit writes synchronously, so the status is stored before any following
                // broadcast goes out.
                editor.commit();
            }
        }
    }

    /**
     * Sends the error action with the current status name, so it must follow the setStatus call
     * that records the failure; filename and playlist id are added only when not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_NAME_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_NAME_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_NAME_PLAYLIST_ID, playlistId);
        sendBroadcast(intent);
    }

    /**
     * These helpers read only the stored status, not the in-memory field, so they work from any
     * context even when no service instance exists.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStoredStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStoredStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStoredStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }


    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A file store that is saving is left to finish; a pending or running load and any pending
        // or running builder are cancelled before the service goes away.
        if (status != PlaylistStatus.SAVING) {
            if (fileStore != null && (fileStore.isPending() || fileStore.isRunning())) {
                fileStore.state = JobState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handles one queued request at a time on the worker thread; a null intent or an unknown
     * action does nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so a request without one still
                // passes through LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_NAME_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_NAME_MAX_AGE_MILLISECS, 86400000L);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    // Checked after the load returns: a CANCEL received meanwhile, a cancelled
                    // file store, or a builder cancelled earlier in this instance all turn the
                    // result into CANCELLED_LOADING, even when a playlist was read.
                    if (cancelled || (fileStore != null && fileStore.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent intent2 = new Intent();
                                intent2.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                                intent2.addCategory(Intent.CATEGORY_DEFAULT);
                                // Only a successful load replaces the shared playlist; a stale or
                                // failed load keeps the previous one.
                                setCurrentPlaylist(playlist);
                                intent2.putExtra(EXTRA_NAME_FILENAME, filename);
                                sendBroadcast(intent2);
                            }
                        } else {
                            Intent intent2 = new Intent();
                            intent2.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status is the one loadPlaylist recorded, such as STALE,
                            // NOT_FOUND or ERROR_LOADING, telling receivers why nothing was
                            // loaded.
                            intent2.putExtra(EXTRA_NAME_STATUS, status.name());
                            intent2.putExtra(EXTRA_NAME_FILENAME, filename);
                            sendBroadcast(intent2);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPAND starts from the current playlist; without one it ends at ERROR_EXPANDING
                // with neither filename nor id in the broadcast.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = getCurrentPlaylist();
                final String playlistId;
                if (playlist != null) {
                    playlistId = playlist.getId();
                    final int filesResId = intent.getIntExtra(EXTRA_NAME_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_NAME_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_NAME_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_NAME_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_NAME_FILENAME);
                    // A null filename passes this test, but savePlaylist then rejects it with
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_NAME_SAVE_AFTER_EXPANDING, false);
                    // A CANCEL that arrived before the build starts ends the request here, leaving
                    // the shared playlist unchanged.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.getId());
                        playlist = null;
                        return;
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The builder is held in the field so a CANCEL or onDestroy can call
                            // cancel on it during the build.
                            expander = new PlaylistBuilder(playlist.getId(), playlist.getTitle());
                            if (expander != null) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);
                                // The new playlist keeps the current one's id, title, description,
                                // link, image and tracks, then appends tracks from the four
                                // resource arrays, passed in matching order.
                                playlist = expander.setDescription(playlist.getDescription()).setLink(playlist.getLink())
                                        .setImage(playlist.getImage()).setTracks(playlist.getTracks())
                                        .addTracks(files, titles, descriptions, trackTypes).build();
                            } else
                                playlist = null;
                        } else
                            playlist = null;
                    } else
                        playlist = null;
                    // A cancelled builder takes precedence over a built playlist; the id captured
                    // before the build is reported because playlist may now be null.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent intent2 = new Intent();
                            intent2.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist becomes the shared one before the broadcast,
                            // so receivers that call getCurrentPlaylist see it.
                            setCurrentPlaylist(playlist);
                            intent2.putExtra(EXTRA_NAME_PLAYLIST_ID, playlist.getId());
                            sendBroadcast(intent2);
                        }
                        // The save runs after the EXPANDED broadcast and moves the status on to
                        // SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist checks the current playlist and filename itself and stores SAVING
                // again when they are valid.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_NAME_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                // Runs on the main thread before the intent is queued, so the flag and the cancel
                // calls reach a job onHandleIntent is already running; the CANCEL intent is still
                // queued and ignored there.
                cancelled = true;
                if (fileStore != null)
                    fileStore.state = JobState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // Stopping the service leads to onDestroy, which repeats the cancellation for
                // pending or running work.
                stopSelf();
            }
        }
        // Every intent, CANCEL included, is passed on to IntentService so it is queued for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
