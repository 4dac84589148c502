package com.talsaza.pirith;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The main UI.
 */
public class Podcast21888 extends SherlockListActivity implements View.OnClickListener {

   /** Offer the download entries in the context menu? */
   private static boolean showDebugMenu = false;

   /** Storage for the audio file list. */
   Playlist playlist;

   /** Playback listener handed to the list adapter. */
   PlaybackListener adapterListener;

   /** View inflated for the track info dialog. */
   private View trackInfoView;

   /**
    * The last stream URL whose metadata could not be read, so we don't try to retrieve it again by
    * accident.
    */
   volatile String lastBadUrl;

   /** Can this playlist be expanded from the track resources? */
   private boolean playlistExpandable;

   /** Set on a fresh start so the first track can be played once the playlist is shown. */
   boolean initialLoad;

   /** Set while the activity is being recreated for a configuration change (e.g., screen rotation). */
   private boolean changingConfiguration;

   /** We use this to save position so we can scroll to the same position when we resume. */
   private Parcelable savedListState;

   /** The theme in use; -1 until it has been looked up. */
   int themeId = -1;

   /** Action item that shows a progress bar in the ActionBar when the playlist is expanding. */
   private MenuItem refreshMenuItem;

   /** Does the progress bar need to be started as soon as the ActionBar is populated? */
   private boolean refreshPending;

   /** Does the options menu keep the refresh item? */
   private boolean needRefreshAction;

   /** Offset added to a list position to get the playlist index. */
   private int listOffset;

   /** Toast we reuse for repeat messages rather than have them all buffer up waiting to be delivered. */
   private Toast toast = null;

   /** Image for the background art. */
   private ImageView backgroundImage;

   /** Text for the track title. */
   private TextView trackTitleView;

   /** Text for the elapsed time. */
   TextView timeCurrentView;

   /** The seek bar that tracks the elapsed track time. */
   SeekBar progressSeekBar;

   /** Status text shown as the track title, kept so it can be restored. */
   private String statusText;

   /** Type of stream that we should use when playing. Set in {@link #onStart() onStart()}. */
   private PlayMode streamType = PlayMode.STREAM;

   /** Is the audio service currently bound? */
   boolean serviceBound = false;

   /** Is the audio service currently in the process of binding? */
   private boolean serviceBinding = false;

   /** Is the app allowed to set the ringtone? */
   private boolean allowRingtone = false;

   /** Is the app allowed to set the notification sound? */
   private boolean allowNotification = false;

   /** Is the app allowed to set the alarm sound? */
   private boolean allowAlarm = false;

   /** Is the app allowed to share? */
   private boolean allowShare = true;

   /** True if we want to embed a share provider MenuItem in the ActionBar. */
   private boolean hasShareProvider = false;

   boolean unusedFlag = false;

   /** The handler for the UI thread. */
   private final Handler mainHandler = new Handler();

   /** Task that loads the track info once the audio cache is loaded. */
   TrackInfoLoadTask infoLoadTask;

   /** Task collecting metadata for the selected track. */
   TrackInfoTask pendingTask;

   /** The AudioService we use for playback. */
   AudioService audioService;

   /** The listener for change events from the AudioService so we can update the UI as necessary. */
   private Podcast21888$AudioServiceReceiver audioReceiver;

   /** Is the audio cache service currently bound? */
   boolean audioCacheBound;

   /** Is the audio cache service currently in the process of binding? */
   private boolean audioCacheBinding;

   /** The AudioCacheService we use for downloads. */
   AudioCacheService audioCache;

   /** The listener for cache events from the AudioCacheService. */
   private Podcast21888$AudioCacheServiceReceiver audioCacheReceiver;

   /** Receiver for ringtone status changes. */
   private Podcast21888$SetRingtoneReceiver ringtoneReceiver;

   /** Receiver for the playlist manager's notices. */
   private Podcast21888$PlaylistManagerReceiver playlistReceiver;

   /** Metadata (album, artist, year, etc.) that we keep while a dialog is up. */
   String trackInfoTitle,
         trackInfoAlbum,
         trackInfoArtist,
         trackInfoYear,
         trackInfoShoutcast,
         trackInfoDescription;

   /** Do we currently have a dialog up showing track info? */
   boolean showingTrackInfo;

   /** AudioItem for which we're obtaining metadata for display in the info dialog. */
   AudioItem pendingItem;

   /** Scroll position of the track info dialog. */
   int trackInfoScrollY;

   /** Facilitates connecting to the playback service. */
   private ServiceConnection audioServiceConnection = new PlayerServiceConnection( this );

   /** Facilitates connecting to the download/cache service. */
   private ServiceConnection audioCacheConnection = new CacheServiceConnection( this );

   /** Supplies the ActionBar title. */
   private static ThemeHelper resourceHelper = new ThemeHelper();

   /** Controls ticking for metadata. */
   private ProgressTicker metadataLoader = new ProgressTicker(new ProgressCallback(this) );

   Runnable pendingRunnable = new RefreshRunnable(this);

   /** Last known rotation. */
   private int lastRotation = -1;

    /**
     * Creates the "listening to" text for an item, built from its title, artist, album, year and
     * location.
     *
     * @param item The {@link AudioItem} we're going to share.
     */
    private String formatItemTitle(final AudioItem item) {
        // Worked example: title "Talk", artist "Ann", no album and a year give "Talk (Ann,
        // <formatted date>) <uri>". An untitled item gives just its URI, and a null item gives an
        // empty string. In every case the result is then wrapped in the listening_to string.
        String result = "";

        // Note that there may not be an item selected.
        if (item != null) {
            // The bracketed details are added only when the title is non-empty. An untitled item
            // falls through to the URI-only branch.
            String track = item.getTitle();
            if ((track != null) && (track.length() > 0)) {
                final String artist = item.getArtist();
                final String album = item.getAlbum();
                final String year = item.getYear();
                boolean haveArtist = ((artist != null) && (artist.length() > 0));
                boolean haveAlbum = ((album != null) && (album.length() > 0));
                boolean haveYear = ((year != null) && (year.length() > 0));
                // The parts that are present are joined with ", " in the order artist, album,
                // year. Missing parts leave no stray separators or empty brackets.
                if (haveArtist || haveAlbum || haveYear) {
                    track += " (";
                    if (haveArtist) {
                        track += artist;
                        if (haveAlbum) {
                            track += ", " + album;
                        }
                        if (haveYear) {
                            // The year string is parsed as a date and shown as an abbreviated
                            // date, not as a bare year.
                            track += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(),
                                  DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (haveAlbum) {
                        track += album;
                        if (haveYear) {
                            track += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(),
                                  DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (haveYear) {
                        track += DateUtils.formatDateTime(this, DateParser.parse(year).getTime(),
                              DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }

                    track += ")";
                }

                if (track.length() > 0) {
                    track += " ";
                }
                // The URI is always appended, so the text points at the track even when it has
                // full metadata.
                track += item.getUri();
                result = track;
            }
            else {
                String file = item.getUri();
                if ((file != null) && (file.length() > 0)) {
                    result = item.getUri();
                }
            }
        }

        // Both branches end here, so the caller always gets the listening_to wording, even for a
        // null item.
        result = getString(R.string.listening_to, result);
        return result;
    }

    /**
     * Makes the specified sound the new system setting.
     *
     * @param index The index of the item we want to install.
     * @param type The RingtoneManager sound type (RINGTONE, NOTIFICATION, or ALARM) for which we want to
     * set the sound.
     */
    private void setAsSound(final int index, final int type) {
        // Checks run from the outside in: storage, playlist, item, live stream, phone. Only the
        // first check that fails is reported to the user.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                // An out-of-range index gives null here rather than an exception, and is reported
                // below as an item that could not be read.
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;

                // We shouldn't have null, but can't be too careful.
                if (item != null) {
                    // A live stream has no fixed file to install, so it is refused for all three
                    // sound types.
                    if (item.getType().isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type));
                        Toast t = Toast.makeText(this, message, Toast.LENGTH_LONG);
                        t.show();
                    }
                    else {
                        // Ringtones can't be set on a device without a phone.
                        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
                        // A missing TelephonyManager counts as a phone, so only a device that
                        // reports PHONE_TYPE_NONE is refused. Such devices can still set
                        // notification and alarm sounds.
                        boolean inCell = tm == null || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
                        if (!inCell && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast t = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
                            t.show();
                        }
                        else {
                            // SetRingtoneService does the work. Its outcome comes back as the
                            // RINGTONE_SET or ERROR broadcast registered in onStart.
                            Intent setRingtone = new Intent(this, SetRingtoneService.class);
                            setRingtone.putExtra("com.talsaza.pirith.SetRingtoneService.AUDIO_ITEM", item);
                            setRingtone.putExtra("com.talsaza.pirith.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                            setRingtone.putExtra("com.talsaza.pirith.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(setRingtone);
                        }
                    }
                }
                else {
                    Toast t = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                    t.show();
                }
            }
            else {
                Toast t = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                t.show();
            }
        }
        else {
            String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type));
            Toast t = Toast.makeText(this, message, Toast.LENGTH_LONG);
            t.show();
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist.
     *
     * @param maxageInMillis The maximum playlist age we will allow without reloading.
     */
    private void loadPlaylist(final long maxageInMillis) {
        // Continues asynchronously.
        Intent i = new Intent("com.talsaza.pirith.Podcast21888.PlaylistManager.action.LOAD", null, this, Podcast21888_PlaylistManager.class);
        // This is the same file name that savePlaylist and expandPlaylist use, so loading, saving
        // and expanding all work on one stored playlist.
        i.putExtra("com.talsaza.pirith.PlaylistManager.extra.FILENAME", "Podcast21888_playlist.json");
        // The result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast on the receiver
        // registered in onStart.
        i.putExtra("com.talsaza.pirith.PlaylistManager.extra.MAX_AGE_MILLISECS", maxageInMillis);
        startService(i);
    }

    /**
     * Updates the list adapter when we get a new playlist or rebind to an audio service.
     *
     * @param l The {@link ListView} we're adapting.
     */
    void updateListAdapter(final ListView l) {
        if (l != null) {
            // The adapter is created only once. Later calls swap the playlist and cache into it,
            // so the list keeps the same adapter across reloads.
            if (getListAdapter() == null) {
                PlaylistAdapter a = new PlaylistAdapter(this, playlist, audioCache, R.layout.podcast_list_row_podcast21888);
                setListAdapter(a);
            }
            else {
                PlaylistAdapter a = (PlaylistAdapter)getListAdapter();
                if (a != null) {
                    a.setPlaylist(playlist);
                    // A null cache is not pushed, so an adapter that already has a cache keeps it.
                    if (audioCache != null) {
                        a.setCacheService(audioCache);
                    }
                }
            }

            // Restores the scroll position written by saveListState: the first visible row and its
            // pixel offset from the top. Both default to 0, the top of the list, when nothing has
            // been saved.
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                int top = prefs.getInt("listTop", 0);
                getListView().setSelectionFromTop(index, top);
            }

            // Auto-play happens at most once per fresh start. It needs both the playlist and the
            // service. If either is missing the flag stays set, and a later call can still start
            // playback.
            if (initialLoad && (playlist != null) && (audioService != null)) {
                boolean playlistIsCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                // Track 0 starts only when the service is stopped, or paused on another playlist.
                // A service that is playing, or paused on this playlist, is left alone.
                if (audioService.isStopped() || (audioService.isPaused() && !playlistIsCurrent)) {
                    playTrack(0);
                }
                initialLoad = false;
            }
        }
    }

    /**
     * Posts the retrieved metadata to the main UI thread.
     *
     * @param item The {@link AudioItem} we passed in.
     * @param result The metadata we retrieved for this item.
     */
    void postTrackInfo(final AudioItem item, final StreamMetadata result) {
        // Cleared before posting, so the request no longer counts as in flight and onDestroy has
        // nothing left to cancel.
        pendingTask = null;
        pendingItem = null;
        if (mainHandler != null) {
            // The result goes through the UI thread's handler, so the dialog fields are never set
            // from the caller's thread.
            mainHandler.post(new PostTrackInfoRunnable(this, item, result));
        }
    }

    /**
     * Fills the track info fields from an item and the stream metadata retrieved for it.
     *
     * @param item The {@link AudioItem} the metadata belongs to.
     * @param metadata The metadata we retrieved, or the empty one if there is none.
     */
    void setTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        // The empty metadata is recognised by identity, so only the shared StreamMetadata.empty()
        // instance counts as no metadata.
        if ((metadata != null) && (metadata != StreamMetadata.empty())) {
            String separator = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                // Example: title "Morning" and now-playing "Song A" give "Morning", a blank line,
                // then "Song A".
                trackInfoTitle = item.getTitle() + separator + separator + metadata.getSongTitle();
            }
            else {
                trackInfoTitle = item.getTitle();
            }
            // Five lines: online or offline, current and unique listeners, peak, maximum and
            // bitrate. A stream status of 0 shows as offline, any other value as online.
            trackInfoShoutcast = new StringBuilder()
                .append(metadata.getStatus() != 0 ? getString(R.string.metadata_status_online)
                    : getString(R.string.metadata_status_offline)).append(separator)
                .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(metadata.getCurrentListeners()), Integer.valueOf(metadata.getUniqueListeners())))
                .append(separator)
                .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.getPeakListeners())))
                .append(separator)
                .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.getMaxListeners())))
                .append(separator)
                .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.getBitrate())))
                .toString();
        }
        else {
            // This branch also handles StreamMetadata.empty(), which is sent for URLs already
            // known to be bad. The item must never be null, since both branches dereference it.
            trackInfoTitle = item.getTitle();
            trackInfoShoutcast = "";
        }
        // Artist, album and year are always blanked, so those sections of the info dialog stay
        // hidden for every track.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.getDescription();
    }

    /**
     * Is the file for this URL in the audio cache?
     *
     * @param uri The track URL.
     *
     * @return <code>true</code> if the cached file exists.
     */
    boolean isDownloaded(final String uri) {
        // Short-circuit order matters: the cache path is only requested when the cache is bound
        // and the URI is non-empty.
        return (audioCache != null) && (uri != null) && (uri.length() > 0)
              && new File(audioCache.getLocalPath(uri)).exists();
    }

    /**
     * Let's us know if we really need to do anything with this URL, or if we already know this one is
     * bad.
     *
     * @param trackUrl The URL we want to process.
     *
     * @return <code>true</code> if the URL is new to us and needs processing; <code>false</code> if we
     * already know about this one and should skip it.
     */
    boolean isNewBadUrl(final String trackUrl) {
        // A null URL returns false. It is therefore handled like a known bad URL and gets empty
        // metadata instead of a retrieval task.
        boolean result = ((trackUrl != null) && (!trackUrl.equals(lastBadUrl)));
        return result;
    }

    /**
     * Updates the repeat mode on the service and the playlist and saves it in the shared preferences.
     * If a message is given, it is shown in a toast.
     *
     * @param mode The {@link RepeatMode} to use.
     * @param message A string to display in a popup, or <code>null</code> if we don't need one.
     */
    private void setRepeatMode(final RepeatMode mode, final String message) {
        // The service and the playlist are updated independently. Either may be missing, and the
        // preference is written regardless.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(mode);
        }

        SharedPreferences prefs = getSharedPreferences("com.talsaza.pirith.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored as the enum name so it can be read back with RepeatMode.valueOf. commit()
                // writes synchronously on the calling thread.
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        // Tell the user what the new setting is.
        if ((message != null) && (message.length() > 0)) {
            if (message != null && message.length() > 0) {
                // Reuse the Toast if we've already got one.
                if (toast == null) {
                    // Created once with empty text. Calling setText on the same Toast replaces a
                    // message still on screen instead of queueing another one.
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * Starts playing the track at the given index through the audio service.
     *
     * @param index The playlist index of the track.
     */
    void playTrack(final int index) {
        if (playlist != null) {
            // The current index is set before the service receives the playlist, so the service
            // sees the chosen track as current.
            playlist.setCurrentIndex(index);
        }
        // The adapter is read with the same index as the playlist. Nothing plays if it returns
        // null or the service is not bound.
        AudioItem item = (AudioItem)getListAdapter().getItem(index);
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.refresh();
            // Marked as a user action before the play intent is sent.
            audioService.setManualControl(true);

            Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            play.putExtra("com.talsaza.pirith.extra.TRACK_INDEX", index);

            // Resume from the saved position, if there is one.
            if (audioCache != null) {
                int position = audioCache.getProgress(item.getUri());
                // A negative saved position means there is none. Zero and above are sent as the
                // seek target, so a rewound track (saved 0) starts from the beginning.
                if (position >= 0) {
                    play.putExtra("com.talsaza.pirith.extra.SEEK_TO", position);
                }
            }
            startService(play);
            // Dropped so that setTrackTitle looks the view up again on its next call.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                // The play intent doubles as the bind intent. serviceBinding is set first so that
                // startAudioService does not bind a second time in the meantime.
                bindService(play, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Gives the running audio service a new playlist, keeping its current track selected in it.
     *
     * @param newPlaylist The playlist to hand over.
     */
    void syncServicePlaylist(final Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            // Nothing is carried over when the service has no playlist yet. The new list is simply
            // installed below.
            Playlist originalPlaylist = audioService.getPlaylist();
            if (originalPlaylist != null) {
                Playlist.syncState();
                // State is carried over only when the service holds a different instance. If that
                // instance is another playlist altogether, the method returns and the service
                // keeps what it is playing.
                if (!originalPlaylist.isIdentical(playlist)) {
                    if (!originalPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int originalIndex = originalPlaylist.getCurrentIndex();

                    // Look the playing item up in the new list if the index doesn't match it.
                    if ((originalIndex == -1)
                          || !originalPlaylist.getItem(originalIndex).isSameItem(audioService.getCurrentItem())) {
                        AudioItem original = audioService.getCurrentItem();
                        if (original != null) {
                            originalIndex = newPlaylist.indexOf(original);
                            if (originalIndex == -1) {
                                originalIndex = newPlaylist.indexOfUri(original.getUri());
                            }
                        }
                        else {
                            originalIndex = -1;
                        }
                    }

                    // If the item is not found (-1), the new playlist keeps its own current index.
                    if (newPlaylist.isValidIndex(originalIndex)) {
                        newPlaylist.setCurrentIndex(originalIndex);
                    }
                }
                // The player state is copied whenever the service had a playlist, including when
                // that playlist is this activity's own instance.
                newPlaylist.setPlayerState(audioService.getState());
            }
            // Reached only when the service was not playing another playlist. The early return
            // above skips the hand-over.
            audioService.setPlaylist(newPlaylist);
            audioService.refresh();
        }
    }

    /**
     * Updates the track title in both the UI and internals of this object, looking up the view if we
     * don't have it yet.
     *
     * @param message The text to use in updating the title.
     */
    void setTrackTitle(final String message) {
        // Stored even when the view is missing, so onSaveInstanceState can carry the text across a
        // recreate.
        statusText = message;

        // Looked up lazily because playTrack and onStop drop the cached view.
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(message);
        }
    }

    /**
     * Shows the elapsed time, looking up the view if we don't have it yet.
     *
     * @param text The formatted time.
     */
    void setElapsedTime(final String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Starts loading the track info.
     */
    void startInfoLoad() {
        // A new task is created on each call. The cache LOADED broadcast triggers it, and onStop
        // cancels whichever task is current.
        infoLoadTask = new TrackInfoLoadTask(this);
        if (infoLoadTask != null) {
            infoLoadTask.execute();
        }
    }

    /**
     * Returns the translated label for a RingtoneManager sound type.
     *
     * @param type The RingtoneManager sound type.
     *
     * @return A user-visible string to use for display in a prompt.
     */
    private String getSoundTypeLabel(final int type) {
        String result;
        // Every caller in this class passes one of the three RingtoneManager types. Any other
        // value throws.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return result;
    }

    /**
     * Starts expanding the playlist from the track resources through the playlist manager.
     */
    final void expandPlaylist() {
        // Uses the application context. The manager's results arrive as broadcasts on the receiver
        // registered in onStart.
        Intent i = new Intent("com.talsaza.pirith.Podcast21888.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast21888_PlaylistManager.class);
        // Built empty, with the same name, type, modes and episode activity as the resource
        // playlist in onCreate. The manager fills in the tracks from the resource arrays passed
        // below.
        final Playlist p = new PlaylistBuilder(this)
            .setPath("Podcast21888/podcast_playlist_522861_352275_21888")
            .setType(PlaylistType.MANUAL)
            .setShuffleMode(getShuffleMode())
            .setRepeatMode(RepeatMode.OFF)
            .setActivityClassName("com.talsaza.pirith.Podcast21888_Episode")
            .build();
        if (p != null) {
            // Set this before starting the service's asynchronous work.
            Podcast21888_PlaylistManager.setPlaylist(p);

            i.putExtra("com.talsaza.pirith.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast21888_track_files);
            i.putExtra("com.talsaza.pirith.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast21888_track_titles);
            i.putExtra("com.talsaza.pirith.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast21888_track_descriptions);
            i.putExtra("com.talsaza.pirith.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast21888_track_types);
            i.putExtra("com.talsaza.pirith.PlaylistManager.extra.FILENAME", "Podcast21888_playlist.json");
            // The manager saves once expansion finishes, which is why the PLAYLIST_EXPANDED
            // handler does not save again.
            i.putExtra("com.talsaza.pirith.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

            // Continues asynchronously.
            startService(i);
            // The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives, or
            // until onStop hides it.
            showRefreshProgress();
        }
        else {
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();

            // Empty playlist UI
            ListView l = getListView();
            // With no new playlist, the adapter shows whatever playlist is held, possibly none.
            updateListAdapter(l);
        }
    }

    /**
     * Returns our shuffle mode: the playlist's, else the audio service's, else sequential.
     *
     * @return The current {@link ShuffleMode} setting.
     */
    final ShuffleMode getShuffleMode() {
        ShuffleMode result = null;

        if (result == null) {
            if (playlist != null) {
                result = playlist.getShuffleMode();
            }
            else if (audioService != null) {
                result = audioService.getShuffleMode();
            }
            else {
                result = ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    /**
     * Saves the list position and the playlist's player state so we can get right back here when we
     * come back.
     */
    private void saveListState() {
        // Example: if row 5 is at the top, scrolled up by 30 pixels, this saves listIndex 5 and
        // listTop -30, which setSelectionFromTop restores exactly.
        int index = getListView().getFirstVisiblePosition();
        View v = getListView().getChildAt(0);
        int top = (v == null) ? 0 : v.getTop();
        {
            // getPreferences(0) is this activity's private preference file, the same one
            // updateListAdapter reads.
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    editor.putInt("listTop", top);

                    if (playlist != null) {
                        // currentTrack is saved as -1 when the playlist has no current track.
                        editor.putString("playerState", playlist.getPlayerState().name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Are we playing the audio list that we're managing?
     *
     * @return <code>true</code> if the {@link AudioService} is playing using this Playlist;
     * <code>false</code> otherwise.
     */
    final boolean isPlayingThisPlaylist() {
        // Returns false whenever the service or the playlist is missing. Callers that get true may
        // use audioService without a null check.
        boolean result = ((audioService != null) && (playlist != null)) && (playlist.isSamePlaylist(audioService.getPlaylist()));
        return result;
    }

    /**
     * Creates the ACTION_SEND Intent for sharing what is playing, or else the current playlist item.
     *
     * @return an appropriate ACTION_SEND {@link Intent}.
     */
    private Intent createShareIntent() {
        String s = "";

        // Priority: what an active service is playing, then the playlist's current item, then just
        // the app name.
        if ((audioService != null) && audioService.isActive()) {
            String track = audioService.getNowPlayingText();
            // The no_track placeholder is not worth sharing, so in that case only the URI is used.
            if ((track != null) && (track.length() > 0) && !track.equals(getString(R.string.no_track))) {
                s = getString(R.string.listening_to, track);
            }
            AudioItem item = audioService.getCurrentItem();
            if (item != null) {
                if (s.length() > 0) {
                    s += " ";
                }
                s += item.getUri();
            }
        }
        else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
            AudioItem item = playlist.getCurrentItem();
            s = formatItemTitle(item);
        }

        // Fallback so the shared text is never empty.
        if (s.length() == 0) {
            s = getString(R.string.listening_to, MenuHelper.getTitle(this, themeId));
        }

        Intent result = new Intent(Intent.ACTION_SEND);
        result.setType("text/plain");
        result.putExtra(Intent.EXTRA_TEXT, s);

        return result;
    }

    /**
     * Starts the progress indicator for the refresh. If the action item isn't there yet, we make a note
     * so we can do this from {@link #onCreateOptionsMenu(com.actionbarsherlock.view.Menu)
     * onCreateOptionsMenu}.
     */
    private void showRefreshProgress() {
        // refreshPending records a request made before the menu exists. onCreateOptionsMenu
        // replays it once the item is found.
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            refreshPending = false;
        }
        else {
            refreshPending = true;
        }
    }

    /**
     * Removes the progress indicator for the refresh. You can call this even if you have never started
     * progress.
     */
    final void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        // Cleared even without a menu item, so a menu built later does not start a spinner for
        // work that has finished.
        refreshPending = false;
    }

    /**
     * Saves the Playlist through the playlist manager.
     */
    final void savePlaylist() {
        Intent save = new Intent("com.talsaza.pirith.Podcast21888.PlaylistManager.action.SAVE", null, this, Podcast21888_PlaylistManager.class);
        save.putExtra("com.talsaza.pirith.PlaylistManager.extra.FILENAME", "Podcast21888_playlist.json");
        // Static hand-off: the manager reads the playlist from here, so it must be set before the
        // service starts.
        Podcast21888_PlaylistManager.setPlaylist(playlist);
        startService(save);
    }

    /**
     * Binds to the audio service unless it is already bound or binding.
     */
    final void startAudioService() {
        // Both flags stop a second bind while one is still in progress. onStop resets them after
        // unbinding.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent audioIntent = new Intent("com.talsaza.pirith.audio.action.START", null, this, AudioService.class);
            audioIntent.putExtra("com.talsaza.pirith.extra.PLAYER_TYPE", 2);
            bindService(audioIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
         // The helper runs first, while the activity is still fully alive. The default super call
         // then finishes the activity.
         LifecycleHelper.onBackPressed(this);
        super.onBackPressed();
    }

    /**
     * Handle button clicks.
     *
     * @param v The view that was clicked.
     */
    @Override
    public void onClick(final View v) {
        if (v != null) {
             // Pause and Stop only send intents and do nothing without a bound service.
             if (v.getId() == R.id.play) {
                if (audioService != null) {
                    // The service is handed this playlist before playing, so Play always switches
                    // it to the list shown here.
                    audioService.setPlaylist(playlist);
                    audioService.refresh();

                    Intent playService = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Starts from the playlist's current track, or from track 0 when there is no
                    // playlist.
                    playService.putExtra("com.talsaza.pirith.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playService.putExtra("com.talsaza.pirith.extra.PLAYER_TYPE", 2);
                    startService(playService);
                }
            }
            else if (v.getId() == R.id.pause) {
                if (audioService != null) {
                    Intent pauseService = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseService);
                }
            }
            else if (v.getId() == R.id.stop) {
                if (audioService != null) {
                    Intent stopService = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopService);
                }
            }
            else if (v.getId() == R.id.prev) {
                // When the service is playing this list it changes tracks itself. Otherwise only
                // the list's cursor moves and the rows are redrawn; nothing plays.
                if (isPlayingThisPlaylist()) {
                    Intent prevService = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevService);
                }
                else {
                    if (playlist != null) {
                        // Ask the playlist for previous track, then refresh the list view.
                        playlist.previous();
                        BaseAdapter a = (BaseAdapter)getListAdapter();
                        if (a != null) {
                            a.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast t = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                        t.show();
                    }
                }
            }
            else if (v.getId() == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent nextService = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextService);
                }
                else {

                    if (playlist != null) {
                        // Ask the playlist for next track, then refresh the list view.
                        playlist.next(AdvanceReason.MANUAL);
                        BaseAdapter a = (BaseAdapter)getListAdapter();
                        if (a != null) {
                            a.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast t = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                        t.show();
                    }
                }
            }
            else if (v.getId() == R.id.indicator_shuffle_box) {
                ShuffleMode newShuffleMode;
                String message;
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    newShuffleMode = ShuffleMode.SHUFFLE;
                    message = getString(R.string.audio_shuffle_is_on);
                }
                else {
                    newShuffleMode = ShuffleMode.SEQUENTIAL;
                    message = getString(R.string.audio_shuffle_is_off);
                }
                if (playlist != null) {
                    playlist.setShuffleMode(newShuffleMode);
                    Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                }
            }
            else if (v.getId() == R.id.indicator_repeat_box) {
                RepeatMode mode = RepeatMode.valueOf(getSharedPreferences("com.talsaza.pirith.SoundBoardActivity", MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name()));
                switch (mode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Handles results from the audio item context menu.
     *
     * @param item The item that was selected.
     *
     * @return <code>true</code> if the menu click was consumed; otherwise what the superclass returns.
     */
    @Override
    public boolean onContextItemSelected(final android.view.MenuItem item) {
        boolean result;
        // The item id holds the list position, as added in onCreateContextMenu. Adding listOffset
        // turns it into a playlist index. The group id selects the action.
        int index = item.getItemId();
        if (index != -1) {
            index += listOffset;
            switch (item.getGroupId()) {
                case 1: // Set as ringtone
                    // Each sound action runs only if its allow flag is set. Otherwise the click is
                    // still consumed, with no effect.
                    if (this.allowRingtone) {
                        setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;

                case 2: // Set as notification sound
                    if (this.allowNotification) {
                        setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;

                case 3: // Set as alarm sound
                    if (this.allowAlarm) {
                        setAsSound(index, RingtoneManager.TYPE_ALARM);
                    }
                    break;

                case 4: // Share
                    Intent shareIntent = null;
                    if (this.allowShare) {
                        String shareMessage = "";
                        if (playlist != null) {
                            // A null item is reported to the user and nothing is shared.
                            AudioItem selectedItem = playlist.getItem(index);
                            if (selectedItem != null) {
                                shareMessage = formatItemTitle(selectedItem);
                                if (shareMessage.length() == 0) {
                                    shareMessage = getString(R.string.listening_to, MenuHelper.getTitle(this, themeId));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                            }
                            else {
                                Toast t = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                                t.show();
                            }
                        }
                        else {
                            Toast t = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                            t.show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                case 6: // Track info
                    if (playlist != null) {
                        AudioItem i = playlist.getItem(index);
                        if (i != null) {
                            i.getType().isLiveStream();
                            // Stored for onPrepareDialog, which starts the metadata retrieval when
                            // dialog 3 is shown.
                            pendingItem = i;
                            trackInfoScrollY = 0;
                            showDialog(3);
                        }
                    }
                    break;

                case 11: // Download and play
                    if (playlist != null) {
                        AudioItem c = playlist.getItem(index);
                        // Live streams and items that cannot be downloaded are ignored. With the
                        // cache bound, the download is requested directly; otherwise an intent
                        // starts the cache service. The DOWNLOADED broadcast then plays the track
                        // because AUTOPLAY is true.
                        if ((c != null) && c.isDownloadable() && !c.getType().isLiveStream()) {
                            if (audioCache != null) {
                                audioCache.download(c.getUri(), false, true);
                            }
                            else {
                                Intent download = new Intent("com.talsaza.pirith.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                download.putExtra("com.talsaza.pirith.extra.FROM_URI", c.getUri());
                                download.putExtra("com.talsaza.pirith.extra.AUTOPLAY", true);
                                startService(download);
                            }
                        }
                    }
                    break;

                case 12: // Download
                    if (playlist != null) {
                        AudioItem c = playlist.getItem(index);
                        if ((c != null) && c.isDownloadable() && !c.getType().isLiveStream()) {
                            if (audioCache != null) {
                                // Same as group 11 but without autoplay; only the third argument
                                // and the AUTOPLAY extra differ.
                                audioCache.download(c.getUri(), false, false);
                            }
                            else {
                                Intent download = new Intent("com.talsaza.pirith.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                download.putExtra("com.talsaza.pirith.extra.FROM_URI", c.getUri());
                                download.putExtra("com.talsaza.pirith.extra.AUTOPLAY", false);
                                startService(download);
                            }
                        }
                    }
                    break;

                case 13: // Cancel download
                    // Cancelling needs a bound cache. Without one, the click is consumed and
                    // nothing happens.
                    if ((playlist != null) && (audioCache != null)) {
                        AudioItem c = playlist.getItem(index);
                        if (c != null) {
                            audioCache.cancelDownload(c.getUri());
                        }
                    }
                    break;

                case 14: // Stream
                    // Stream and Play differ only in which rows offer them; both go through
                    // playTrack.
                    playTrack(index);
                    break;

                case 15: // Play
                    playTrack(index);
                    break;

                case 16: // Pause
                    if ((audioService != null) && (playlist != null)) {
                        // Pause and Stop act only on the row that is the service's current track
                        // in this playlist.
                        boolean selected = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if (selected) {
                            audioService.refresh();
                            audioService.setManualControl(true);

                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 17: // Stop
                    if ((audioService != null) && (playlist != null)) {
                        boolean selected = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if (selected) {
                            audioService.refresh();
                            audioService.setManualControl(true);

                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 18: // Rewind
                    if ((audioService != null) && (playlist != null)) {
                        boolean updateAdapter = false;

                        // For the track in the player, this seeks to 0 and clears its saved
                        // position. For any other track only the saved position is cleared, so its
                        // next playTrack starts from 0.
                        boolean isThisTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if (isThisTrack) {
                            audioService.refresh();
                            audioService.setManualControl(true);
                            audioService.seekTo(0);
                            if (audioCache != null) {
                                audioCache.setProgress(playlist.getUri(index), 0);
                            }
                            updateAdapter = true;
                        }
                        else {
                            // Rewind this track.
                            if (audioCache != null) {
                                audioCache.setProgress(playlist.getUri(index), 0);
                                updateAdapter = true;
                            }
                        }

                        // Rows are redrawn only if something was actually reset.
                        if (updateAdapter) {
                            BaseAdapter a = (BaseAdapter)getListAdapter();
                            if (a != null) {
                                a.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19: // Delete the downloaded file
                    if (playlist != null) {
                        AudioItem c = playlist.getItem(index);
                        if (c != null) {
                            // Deleted directly when the cache is bound, otherwise through the
                            // cache service. The DELETED broadcast then shows a toast.
                            if (audioCache != null) {
                                audioCache.deleteFile(c.getUri());
                            }
                            else {
                                Intent delete = new Intent("com.talsaza.pirith.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                delete.putExtra("com.talsaza.pirith.extra.FROM_URI", c.getUri());
                                startService(delete);
                            }
                        }
                    }
                    break;

                default:
                    // Unknown groups go to the superclass. Every handled group reports true, even
                    // when it did nothing.
                    return super.onContextItemSelected(item);
            }
            result = true;
        }
        else {
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    /**
     * Initializes the application UI.
     *
     * @param savedState The state saved in onSaveInstanceState().
     */
    @Override
    public void onCreate(final Bundle savedState) {
        super.onCreate(savedState);
        setContentView(R.layout.audio_list);

        // Pick a theme.
        if (themeId == -1) {
            // -1 means the theme has not been looked up yet, so it is read once per instance.
            themeId = MenuHelper.getThemeId(this);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            MenuHelper.setupActionBar(actionBar, false, resourceHelper.getStyle(this, "list"));
            MenuHelper.applyTheme(this, actionBar, themeId);
        }

        ListView lv = getListView();
        // This registration is what makes a long click reach onCreateContextMenu.
        registerForContextMenu(lv);

        // Default background image.
        backgroundImage = (ImageView)findViewById(R.id.background_image);
        if (backgroundImage != null) {
            ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.podcast21888_background_image);
        }

        // Are we coming back as a result of a configuration change?
        boolean showingNotPending = false;
        if (savedState != null) {
            // The keys read here must match the ones written in onSaveInstanceState.
            showingTrackInfo = savedState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedState.getString("LastBad7Html");
            String message = "got mLastBad7Html: " + lastBadUrl;

            pendingItem = (AudioItem)savedState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                // A retrieval was in progress when the activity was torn down. This makes the
                // playlist load below use a maximum age of 0.
                showingNotPending = true;
            }

            trackInfoTitle = savedState.getString("TrackInfoTitle");
            trackInfoAlbum = savedState.getString("TrackInfoAlbum");
            trackInfoArtist = savedState.getString("TrackInfoArtist");
            trackInfoYear = savedState.getString("TrackInfoYear");
            trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedState.getString("TrackInfoDescription");
            trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);

            statusText = savedState.getString("StatusText");
            if (statusText != null) {
                // Restores the title text shown before the recreate.
                setTrackTitle(statusText);
            }

            // Restored so that a spinner that was running restarts once the menu is built.
            refreshPending = savedState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
        }

        // On a fresh start the first track may be played once the playlist is shown.
        initialLoad = savedState == null;

        // If the manager is already loading or expanding, no new request is made. Its broadcast
        // will deliver the playlist.
        boolean isLoading = Podcast21888_PlaylistManager.isLoadingOrExpanding(this);
        if (!isLoading) {
            // Expandable playlists come from the saved file through the manager. All others are
            // built synchronously here from the resource arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast21888_track_types, R.array.Podcast21888_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // While track info is being shown, load the saved playlist regardless of its age.
                boolean loadNow = showingTrackInfo || showingNotPending;
                // 86400000 ms = 24 × 60 × 60 × 1000, one day. A maximum age of 0 is used when
                // track info has to be restored.
                loadPlaylist(loadNow ? 0L : 86400000L);
            }
            else {
                // Create a new playlist from the application resources.
                playlist = new PlaylistBuilder(this)
                    .setPath("Podcast21888/podcast_playlist_522861_352275_21888")
                    .setTracks(this, R.array.Podcast21888_track_files, R.array.Podcast21888_track_titles, R.array.Podcast21888_track_descriptions, R.array.Podcast21888_track_types)
                    .setType(PlaylistType.MANUAL)
                    .setShuffleMode(getShuffleMode())
                    .setRepeatMode(RepeatMode.OFF)
                    .setActivityClassName("com.talsaza.pirith.Podcast21888_Episode")
                    .build();

                // Set up the initial view based on this playlist.
                updateListAdapter(lv);
            }
        }
        else {
            if (savedState == null) {
                // Recomputed only on a fresh start. After a recreate these flags were already
                // restored from the bundle.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast21888_track_types, R.array.Podcast21888_track_files);
            }

            if (Podcast21888_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Route volume control to the audio stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LifecycleHelper.onCreate(this, (LinearLayout)findViewById(R.id.contentLayout));

        ThemeHelper2.apply(this);

        // Capture which way the device is rotated.
        Display d = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (d != null) {
            lastRotation = d.getRotation();
        }
    }

    /**
     * Build the context menu in response to a long click on a ListView item.
     *
     * @param menu The menu we will be building.
     * @param v The view the user clicked in order to get this callback.
     * @param menuInfo Additional info about the clicked list item.
     */
    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // The cast assumes the menu comes from the ListView registered in onCreate.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;

        // Menu item ids carry info.position, not this index. onContextItemSelected adds listOffset
        // back.
        int index = info.position + listOffset;
        // An index outside the playlist gets no items at all.
        if ((playlist != null) && playlist.isValidIndex(index)) {
            // What track did the user select?
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.getTitle());
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Without a bound cache, only Share can be offered.
            if (audioCache != null) {
                // First branch: a remote, downloadable track that is not cached yet. Otherwise (a
                // local or cached track) the play controls in the else branch are offered.
                if ((item != null) && (item.isDownloadable() && !item.isLocal() && !audioCache.isCached(item.getUri()))) {
                    // The download entries appear only when showDebugMenu is set. Even then they
                    // appear only while the track is not queued, downloading, downloaded or
                    // playing.
                    if (showDebugMenu) {
                        boolean show;
                        String audioItem = item.getUri();
                        CacheStatus status;
                        show = (audioCache != null) && ((status = audioCache.getStatus(audioItem)) != CacheStatus.QUEUED)
                              && (status != CacheStatus.DOWNLOADING) && (status != CacheStatus.DOWNLOADED)
                              && (status != CacheStatus.PLAYING);
                        if (show) {
                            // Download-and-play is left out while the track is streaming; plain
                            // Download remains.
                            if (audioCache.getStatus(item.getUri()) != CacheStatus.STREAMING) {
                                menu.add(11, info.position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, info.position, 0, R.string.audio_context_menu_download);
                        }
                    }

                    String audioItem = item.getUri();
                    boolean show = audioCache != null && audioCache.getStatus(audioItem) == CacheStatus.DOWNLOADING;
                    if (show) {
                        menu.add(13, info.position, 0, R.string.audio_context_menu_cancel_download);
                    }

                    audioItem = item.getUri();
                    CacheStatus status;
                    // Stream is offered unless the track is already streaming, downloading,
                    // downloaded or playing.
                    show = audioCache != null && ((status = audioCache.getStatus(audioItem)) != CacheStatus.STREAMING)
                          && (status != CacheStatus.DOWNLOADING)
                          && (status != CacheStatus.DOWNLOADED)
                          && (status != CacheStatus.PLAYING);
                    if (show) {
                        menu.add(14, info.position, 0, R.string.audio_context_menu_stream);
                    }

                    // A row counts as selected only if the service holds this playlist and the row
                    // is its current track.
                    boolean selected = ((audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist()))
                            && playlist.isCurrentIndex(index);
                    if (selected && audioService.isPlaying()) {
                        menu.add(16, info.position, 0, R.string.audio_context_menu_pause);
                    }
                    // Rewind depends on the player's position for the selected track, and on the
                    // saved position for any other track.
                    if (selected && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, info.position, 0, R.string.audio_context_menu_stop);

                        if ((audioService != null) && (audioService.getPosition() > 0)) {
                            menu.add(18, info.position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (audioCache.getProgress(item.getUri()) > 0) {
                        menu.add(18, info.position, 0, R.string.audio_context_menu_rewind);
                    }
                }
                else {
                    boolean selected = ((audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist()))
                          && playlist.isCurrentIndex(index);
                    // This branch reads the playlist's own player state, not the service's.
                    PlayerState playerState = playlist.getPlayerState();
                    // Play is hidden only for the selected track while it is playing.
                    if (!selected || (playerState != PlayerState.Playing)) {
                        menu.add(15, info.position, 0, R.string.audio_context_menu_play);
                    }

                    if (selected) {
                        if ((playerState == PlayerState.Playing) || (playerState == PlayerState.Preparing)) {
                            menu.add(16, info.position, 0, R.string.audio_context_menu_pause);
                        }
                        if (playerState != PlayerState.Stopped) {
                            menu.add(17, info.position, 0, R.string.audio_context_menu_stop);
                        }

                        if ((audioService != null) && (audioService.getPosition() > 0)) {
                            menu.add(18, info.position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else {
                        if (audioCache.getProgress(item.getUri()) > 0) {
                            menu.add(18, info.position, 0, R.string.audio_context_menu_rewind);
                        }
                    }

                    // Delete appears only once the file is in the cache.
                    if (item != null && audioCache.isCached(item.getUri())) {
                        menu.add(19, info.position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

            // Share is offered for any valid row when allowed, whatever the cache state.
            if (allowShare) {
                menu.add(4, info.position, 0, R.string.audio_context_menu_share);
            }
            menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
        }
    }

    /**
     * Create the dialog when needed.
     *
     * @param id The id of the dialog to build.
     *
     * @return The dialog that was built.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog result;

        switch (id) {
            case 0: // About
                result = DialogFactory.create(this);
                break;

            case 2: // Track info
                // Keep the view so we can poke values into the TextView fields.
                LayoutInflater factory = LayoutInflater.from(this);
                // Kept in a field because onPrepareDialog and onSaveInstanceState reach the fields
                // through it. The Activity calls onCreateDialog once per id and keeps the dialog,
                // so this view is reused each time the dialog is shown.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                AlertDialog trackInfoDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new TrackInfoOkListener(this))
                    .setOnCancelListener(new TrackInfoCancelListener(this))
                    .create();
                result = trackInfoDialog;
                break;

            case 3: // Getting track info
                // Shown through showDialog(3). It carries no data itself; onPrepareDialog starts
                // the retrieval.
                ProgressDialog gettingDialog = new ProgressDialog(this);
                result = gettingDialog;

                gettingDialog.setMessage(getString(R.string.getting_track_info));
                gettingDialog.setIndeterminate(true);

                // Allow the user to break from this attempt.
                gettingDialog.setOnCancelListener(new ProgressCancelListener(this));
                break;

            default:
                result = super.onCreateDialog(id);
                break;
        }
         return result;
    }

    /**
     * Creates the ActionBar options menu.
     *
     * @param menu The menu object we're building, as supplied by the OS.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (hasShareProvider) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                ShareActionProvider shareProvider = (ShareActionProvider)share.getActionProvider();
                if (shareProvider != null) {
                    shareProvider.setShareHistoryFileName("share_history.xml");
                    shareProvider.setShareIntent(createShareIntent());
                }
            }
        }
        else {
            // Without a share provider, hide this item from view.
            menu.removeItem(R.id.share);
        }

        MenuHelper.addCommonItems(inflater, menu, true);

        if (needRefreshAction) {
            // Kept so the progress spinner can be attached. It is set to null when the item is
            // removed, so the show and hide methods never touch a removed item.
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Replays a spinner that was requested before the menu existed.
            if (refreshPending) {
                showRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Cancels the metadata task and releases references.
     */
    @Override
    protected void onDestroy() {
        LifecycleHelper.onDestroy(this);
        super.onDestroy();

        AudioService a = audioService;

        // Any running tasks?
        if (pendingTask != null) {
            // Any retrieval still running is cancelled and the reference is dropped, so nothing
            // outlives the activity through this field.
            pendingTask.cancel(true);
            pendingTask = null;
        }

        // Release references to stuff we held onto.
        pendingItem = null;
        audioService = null;

        if (backgroundImage != null) {
            // Both drawables are cleared so the view no longer holds the background image.
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    @Override
    protected void onListItemClick(final ListView l, final View v, final int position, final long id) {
        int index = position + listOffset;
        // Only a non-negative playlist index opens the episode screen. The superclass call below
        // runs either way.
        if (index >= 0) {
            // Open the episode screen for this track.
            Intent i = new Intent(this, Podcast21888_Episode.class);
            // CLEAR_TOP reuses an episode screen already in the task and closes anything above it,
            // instead of stacking another.
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.putExtra("TRACK_INDEX", index);

            // Make sure it knows what playlist to use.
            Podcast21888_PlaylistManager.setPlaylist(playlist);

            // Started through LifecycleHelper.launch, unlike the Goto Current Track path,
            // which starts the activity directly.
            LifecycleHelper.launch(this, new EpisodeRunnable(this, i));
        }
        super.onListItemClick(l, v, position, id);
    }

    /**
     * Handle options menu items.
     *
     * @param item The selected menu item.
     *
     * @return <code>true</code> if it's been consumed; <code>false</code> if not.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean result;
        boolean handled = false;

        switch (item.getItemId()) {
            // Handled even without a bound service, so this item never reaches MenuHelper.
            case R.id.stop:
                if (audioService != null) {
                    Intent service = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(service);
                }
                handled = true;
                break;

            case R.id.preferences:
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                handled = true;
                break;

            case R.id.refresh:
                // The list position is saved first so that updateListAdapter can restore it when
                // the expanded playlist arrives.
                saveListState();
                expandPlaylist();
                handled = true;
                break;

            case R.id.share:
                startActivity(createShareIntent());
                handled = true;
                break;

            // The shuffle items aren't handled here; the shuffle box switches the mode.
            case R.id.shuffle_mode_on:
                break;

            case R.id.shuffle_mode_off:
                break;

            // Control repeat mode
            case R.id.repeat_mode_off:
                // Without a playlist the item stays unhandled and falls through to MenuHelper and
                // then the superclass.
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.goto_current_track:
                // Same condition that onPrepareOptionsMenu uses to decide whether this item is
                // visible.
                result = (playlist != null) && (audioService != null);
                if (result) {
                    boolean isThisTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                    int index = playlist.getCurrentIndex();
                    result = isThisTrack && (index != -1);
                    if (result) {
                        Intent i = new Intent(this, Podcast21888_Episode.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        i.putExtra("TRACK_INDEX", index);

                        // Make sure it knows what playlist to use.
                        Podcast21888_PlaylistManager.setPlaylist(playlist);

                        startActivity(i);
                    }
                    else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;

            default:
                break;
        }

        // Was it a shared menu item?
        if (!handled) {
            // Shared items are tried only after this screen's own items.
            handled = MenuHelper.handleMenuItem(this, item);
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        result = handled;
        return result;
    }

    @Override
    protected void onPause() {
        LifecycleHelper.onPause(this);
        super.onPause();

        // Save the list position so we can pick right back up.
        saveListState();

        changingConfiguration = false;
    }

    /**
     * Fills in the track info dialog, or starts retrieving the metadata for the getting-info dialog.
     *
     * @param id The unique id of the dialog, as supplied in
     * {@link android.app.Activity#showDialog(int)}.
     * @param d The prepared dialog for the activity to use.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog d) {
        super.onPrepareDialog(id, d);

        if (id == 2) {
            // The fields are filled only while showingTrackInfo is set. Otherwise the dialog keeps
            // what it showed last.
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView text = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        text.setText(trackInfoTitle);
                    }
                    else {
                        text.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Heading, line and text of each field are only shown when there is metadata for it.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView)trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView)trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView)trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        final ScrollView sv = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (sv != null) {
                            // Posted so the scroll runs after the dialog has been laid out.
                            sv.post(new ScrollToEndRunnable(this, sv));
                        }
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            // Retrieve the metadata for the pending item.
            AudioItem item = pendingItem;
            if (item != null) {
                if (item.getType().isLiveStream()) {
                    // A URL that has already failed is not retried. It is answered at once with
                    // empty metadata.
                    if (isNewBadUrl(item.getUri())) {
                        pendingItem = item;
                        MetadataListener l = new MetadataListener(this, item);
                        MetadataTask task = new MetadataTask(l);
                        // pendingTask is set before execute so that onDestroy can cancel the task.
                        pendingTask = task;
                        task.execute(item.getUri());
                    }
                    else {
                        postTrackInfo(item, StreamMetadata.empty());
                    }
                }
                else {
                    pendingItem = item;
                    ResultCallback c = new ResultCallback(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(c);
                        pendingTask = task;
                        try {
                            String assetFile = item.getUri();
                            // Asset paths are relative to the playlist folder: folder "audio" and
                            // URI "a.mp3" give "audio/a.mp3". A null or empty folder leaves the
                            // URI unchanged.
                            String path = (playlist != null) ? playlist.getFolder() : null;
                            if ((path != null) && !"".equals(path)) {
                                assetFile = path + "/" + assetFile;
                            }
                            // openFd throws IOException for a missing asset, and also for one
                            // stored compressed in the APK.
                            AssetFileDescriptor assetFD = getAssets().openFd(assetFile);
                            task.execute(assetFD);
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            // Cleared as in postTrackInfo, then the error is reported on the UI
                            // thread.
                            pendingTask = null;
                            pendingItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new ErrorRunnable(this, item));
                            }
                        }
                    }
                    else {
                        FileInfoTask task = new FileInfoTask(c);

                        pendingTask = task;
                        task.execute(item.getUri());
                    }
                }
            }
            else {
                if (mainHandler != null) {
                    // With no pending item there is nothing to retrieve. The handler reports this
                    // on the UI thread.
                    mainHandler.post(new NoItemRunnable(this));
                }
            }
        }
    }

    /**
     * Shows the Goto Current Track item only while this playlist has a current track in the audio
     * service.
     *
     * @param menu The {@link Menu} that we want to prepare to be displayed.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        MenuItem gotoCurrentTrack = menu.findItem(R.id.goto_current_track);
        if (gotoCurrentTrack != null) {
            if ((playlist != null) && (audioService != null)) {
                boolean isThisTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                int index = playlist.getCurrentIndex();
                // Visible only when the service holds this playlist and the playlist has a current
                // track.
                gotoCurrentTrack.setVisible(isThisTrack && (index != -1));
            }
            else {
                gotoCurrentTrack.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Expands or reloads the playlist depending on what the playlist manager did last.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists come from the manager, so only they are refreshed here.
        if (playlistExpandable) {
            LifecycleHelper.onRestart();

            PlaylistStatus status = Podcast21888_PlaylistManager.getStatus(this);
            // If the list was expanded last time, it is expanded again. If it was saved, it is
            // reloaded, accepting a copy up to one day old.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Retrieves the list state saved in onSaveInstanceState().
     *
     * @param savedInstanceState The {@link Bundle} saved earlier.
     */
    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Applied in onResume, once the list has its adapter.
        savedListState = savedInstanceState.getParcelable("listState");
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Did we scroll around?
        if (savedListState != null) {
            getListView().onRestoreInstanceState(savedListState);
            // Cleared so that the saved scroll is applied only once.
            savedListState = null;
        }

        LifecycleHelper.onResume(this);
    }

    /**
     * Notes that the activity is being recreated for a configuration change (e.g., screen rotation).
     *
     * @return What the superclass returns.
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
        changingConfiguration = true;
        Object result = super.onRetainNonConfigurationInstance();
        return result;
    }

    /**
     * Saves the list state and the track info so we can restore them after a configuration change
     * (e.g., screen rotate).
     *
     * @param outState The {@link Bundle} provided by the OS.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // Also kept in the field, so onResume reapplies it if the activity resumes without being
        // recreated.
        savedListState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", savedListState);

        // Are we pending?
        if (pendingItem != null) {
            // Written only while a retrieval is pending. A missing key reads back as null in
            // onCreate.
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                // Read from the live view, since the field may be out of date.
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the services and registers the broadcast receivers.
     */
    @Override
    protected void onStart() {
        super.onStart();
        LifecycleHelper.onStart(this);

        MenuHelper.updateActionBar(getSupportActionBar(), themeId);

        // Read on every start, so a changed preference applies when the screen returns.
        streamType = PodcastPreferences.getDefaultPlayMode(this);

        startAudioService();
        // Same guard as startAudioService. Both flags are reset in onStop after unbinding.
        if (!audioCacheBound && !audioCacheBinding) {
            audioCacheBinding = true;
            Intent bindStartIntent = new Intent("com.talsaza.pirith.AudioCache.action.START", null, this, AudioCacheService.class);
            bindService(bindStartIntent, audioCacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Listen for the track downloads so we can keep the list in sync.
        if (audioCacheReceiver == null) {
            // Each receiver is registered only while its field is null. onStop unregisters it and
            // clears the field, so every start registers exactly one of each.
            IntentFilter filter = new IntentFilter("com.talsaza.pirith.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.talsaza.pirith.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.talsaza.pirith.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.talsaza.pirith.AudioCache.broadcast.DELETED");
            filter.addAction("com.talsaza.pirith.AudioCache.broadcast.LOADED");
            filter.addAction("com.talsaza.pirith.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.talsaza.pirith.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new Podcast21888$AudioCacheServiceReceiver(this);
            if (audioCacheReceiver != null) {
                registerReceiver(audioCacheReceiver, filter);
            }
        }

        // Listen for playback events so we can keep the controls in sync.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.talsaza.pirith.broadcast.STATE_CHANGED");
            filter.addAction("com.talsaza.pirith.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.talsaza.pirith.broadcast.POSITION_CHANGED");
            filter.addAction("com.talsaza.pirith.broadcast.TRACK_CHANGED");
            filter.addAction("com.talsaza.pirith.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new Podcast21888$AudioServiceReceiver(this);
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }

        // Listen for the ringtone updates.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.talsaza.pirith.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.talsaza.pirith.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Podcast21888$SetRingtoneReceiver(this);
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Listen for the playlist load process.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.talsaza.pirith.Podcast21888.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.talsaza.pirith.Podcast21888.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.talsaza.pirith.Podcast21888.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.talsaza.pirith.Podcast21888.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.talsaza.pirith.Podcast21888.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new Podcast21888$PlaylistManagerReceiver(this);
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
    }

    /**
     * Saves the playlist, unbinds the services and unregisters the receivers.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Skipped while the manager is already saving or expanding. An expansion saves the
        // playlist by itself afterwards.
        if (playlistExpandable && !Podcast21888_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (infoLoadTask != null) {
            infoLoadTask.cancel(true);
            infoLoadTask = null;
        }

        if (serviceBound || serviceBinding) {
            // The flags are reset so that the next onStart binds again.
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        PlaylistAdapter a = (PlaylistAdapter)getListAdapter();
        if (a != null) {
            // Detaches the adapter's playback listener while the service is unbound.
            a.setCacheService((PlaybackListener)null);
        }

        if (audioCacheBound || audioCacheBinding) {
            unbindService(audioCacheConnection);
            audioCacheBound = false;
            audioCacheBinding = false;
        }

        if (audioCacheReceiver != null) {
            unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Views are dropped here and looked up again when next needed.
        trackTitleView = null;
        progressSeekBar = null;

        // Stops any spinner. refreshPending is cleared too, so a menu built later does not restart
        // it.
        hideRefreshProgress();

        // The helper runs last, after the services and receivers have been released.
        LifecycleHelper.onStop(this);
    }

    @Override
    protected void onUserLeaveHint() {
        AudioService a = audioService;
    }

    static class PlayerServiceConnection implements ServiceConnection {
        private final Podcast21888 activity;

        PlayerServiceConnection(Podcast21888 activity) {
            this.activity = activity;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            activity.audioService = ((LocalBinder<AudioService>)binder).getService();
            activity.serviceBound = true;
            if (activity.playlist != null) {
                activity.syncServicePlaylist(activity.playlist);
                activity.updateListAdapter(activity.getListView());
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            activity.audioService = null;
            activity.serviceBound = false;
        }
    }

    static class CacheServiceConnection implements ServiceConnection {
        private final Podcast21888 activity;

        CacheServiceConnection(Podcast21888 activity) {
            this.activity = activity;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            activity.audioCache = ((LocalBinder<AudioCacheService>)binder).getService();
            activity.audioCacheBound = true;
            activity.audioCache.requestCache("Podcast21888_cache.dat");
            PlaylistAdapter adapter = (PlaylistAdapter)activity.getListAdapter();
            if (adapter != null) {
                adapter.setCacheService(activity.audioCache);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            activity.audioCache = null;
            activity.audioCacheBound = false;
        }
    }

    /**
     * Checks the playlist's cached files on disk once the audio cache is loaded. Entries whose file
     * is gone are marked unavailable, and the rows are redrawn.
     */
    static class TrackInfoLoadTask extends AsyncTask<Void, Void, List<String>> {
        private final Podcast21888 activity;

        TrackInfoLoadTask(Podcast21888 activity) {
            this.activity = activity;
        }

        @Override
        protected List<String> doInBackground(Void... params) {
            List<String> missing = new ArrayList<String>();
            Playlist playlist = activity.playlist;
            AudioCacheService cache = activity.audioCache;
            if (playlist != null && cache != null) {
                for (int i = 0; i < playlist.size() && !isCancelled(); i++) {
                    String uri = playlist.getUri(i);
                    if (cache.isCached(uri) && !activity.isDownloaded(uri)) {
                        missing.add(uri);
                    }
                }
            }
            return missing;
        }

        @Override
        protected void onPostExecute(List<String> missing) {
            AudioCacheService cache = activity.audioCache;
            if (cache != null) {
                for (String uri : missing) {
                    cache.setAvailable(uri, false);
                }
            }
            BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    static class RefreshRunnable implements Runnable {
        private final Podcast21888 activity;

        RefreshRunnable(Podcast21888 activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    static class ProgressCallback implements ProgressTicker.Callback {
        private final Podcast21888 activity;

        ProgressCallback(Podcast21888 activity) {
            this.activity = activity;
        }

        @Override
        public void onTick() {
            activity.pendingRunnable.run();
        }
    }

    static class EpisodeRunnable implements Runnable {
        private final Podcast21888 activity;
        private final Intent intent;

        EpisodeRunnable(Podcast21888 activity, Intent intent) {
            this.activity = activity;
            this.intent = intent;
        }

        @Override
        public void run() {
            activity.startActivity(intent);
        }
    }

    /**
     * Delivers a live stream's metadata. An empty result marks the stream's URL as bad, so
     * isNewBadUrl skips it next time.
     */
    static class MetadataListener implements StreamMetadataListener {
        private final Podcast21888 activity;
        private final AudioItem item;

        MetadataListener(Podcast21888 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onStreamMetadata(StreamMetadata m) {
            if (m == StreamMetadata.empty()) {
                activity.lastBadUrl = item.getUri();
            }
            activity.postTrackInfo(item, m);
        }
    }

    /**
     * Fills the track info fields from a file's or asset's tags and shows the dialog. Without a
     * title tag the item's own title is used.
     */
    static class ResultCallback implements TrackInfoListener {
        private final Podcast21888 activity;
        private final AudioItem item;

        ResultCallback(Podcast21888 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onTrackInfo(String title, String artist, String album, String year) {
            activity.pendingTask = null;
            activity.pendingItem = null;
            activity.trackInfoTitle = title.length() > 0 ? title : item.getTitle();
            activity.trackInfoArtist = artist;
            activity.trackInfoAlbum = album;
            activity.trackInfoYear = year;
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.getDescription();
            activity.showingTrackInfo = true;
            activity.removeDialog(3);
            activity.showDialog(2);
        }

        @Override
        public void onTrackInfoError(String message) {
            activity.pendingTask = null;
            activity.pendingItem = null;
            activity.mainHandler.post(new ErrorRunnable(activity, item));
        }
    }

    static class PostTrackInfoRunnable implements Runnable {
        private final Podcast21888 activity;
        private final AudioItem item;
        private final StreamMetadata metadata;

        PostTrackInfoRunnable(Podcast21888 activity, AudioItem item, StreamMetadata metadata) {
            this.activity = activity;
            this.item = item;
            this.metadata = metadata;
        }

        @Override
        public void run() {
            activity.setTrackInfo(item, metadata);
            activity.showingTrackInfo = true;
            activity.removeDialog(3);
            activity.showDialog(2);
        }
    }

    static class ErrorRunnable implements Runnable {
        private final Podcast21888 activity;
        private final AudioItem item;

        ErrorRunnable(Podcast21888 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void run() {
            activity.removeDialog(3);
            Toast.makeText(activity, activity.getString(R.string.error_message, item.getUri()),
                    Toast.LENGTH_LONG).show();
        }
    }

    static class NoItemRunnable implements Runnable {
        private final Podcast21888 activity;

        NoItemRunnable(Podcast21888 activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            activity.removeDialog(3);
            Toast.makeText(activity, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Restores the saved scroll offset of the track info text.
     */
    static class ScrollToEndRunnable implements Runnable {
        private final Podcast21888 activity;
        private final ScrollView scrollView;

        ScrollToEndRunnable(Podcast21888 activity, ScrollView scrollView) {
            this.activity = activity;
            this.scrollView = scrollView;
        }

        @Override
        public void run() {
            scrollView.scrollTo(0, activity.trackInfoScrollY);
        }
    }

    static class TrackInfoOkListener implements DialogInterface.OnClickListener {
        private final Podcast21888 activity;

        TrackInfoOkListener(Podcast21888 activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            activity.showingTrackInfo = false;
        }
    }

    static class TrackInfoCancelListener implements DialogInterface.OnCancelListener {
        private final Podcast21888 activity;

        TrackInfoCancelListener(Podcast21888 activity) {
            this.activity = activity;
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            activity.showingTrackInfo = false;
        }
    }

    /**
     * Cancelling the "getting track info" dialog cancels the lookup, so no result shows later.
     */
    static class ProgressCancelListener implements DialogInterface.OnCancelListener {
        private final Podcast21888 activity;

        ProgressCancelListener(Podcast21888 activity) {
            this.activity = activity;
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            if (activity.pendingTask != null) {
                activity.pendingTask.cancel(true);
                activity.pendingTask = null;
            }
            activity.pendingItem = null;
        }
    }
}
