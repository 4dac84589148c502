/*
 * The list screen of one podcast's episodes. Its playlist either comes from the playlist manager
 * service, loaded from a saved JSON file or expanded from resource arrays, or is built directly
 * from those arrays; a PlaylistAdapter shows it. In onStart the screen binds the audio service and
 * the audio cache service and registers four receivers; onStop undoes all of it, and the receivers
 * carry service results back into package-visible fields such as playlist, audioService and
 * audioCacheService. Buttons and menus play, download, rewind, delete, share and set ringtones. A
 * track info dialog is filled by background tasks whose callbacks post runnables to the UI
 * handler.
 */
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

public class Podcast21889
extends
    SherlockListActivity
implements
    View.OnClickListener
{

    /**
     * Static, so its value is shared by every instance; onCreateContextMenu offers the download
     * and download-and-play items only when it is true.
     */
    private static boolean downloadOptionsEnabled = false;

    /**
     * Shared by every instance; onCreate asks it for the action bar style named "list".
     */
    private static ThemeHelper themeHelper = new ThemeHelper();

    /**
     * -1 means not read yet; onCreate fills it from MenuHelper once, and the value is reused for
     * the action bar and for the share text fallback.
     */
    int themeId = -1;

    private PlayMode playbackMode = PlayMode.STREAM;

    /**
     * Set by the cache receiver when the screen's cache file has loaded; onStop cancels and clears
     * it.
     */
    CacheLoadTask metadataTask;

    /**
     * Holds the list view's saved state from onRestoreInstanceState until onResume applies and
     * clears it.
     */
    private Parcelable listState;

    /**
     * Each receiver field is null while unregistered; onStart creates and registers only the null
     * ones and onStop unregisters and nulls them, so a second onStart does not register twice.
     */
    private Podcast21889$AudioServiceReceiver audioServiceReceiver;
    private Podcast21889$AudioCacheServiceReceiver audioCacheReceiver;
    private Podcast21889$SetRingtoneReceiver setRingtoneReceiver;
    private Podcast21889$PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * True when the track resources describe a playlist that has to be expanded; it chooses
     * between the manager path and direct building in onCreate, and decides whether onRestart and
     * onStop talk to the manager. Saved across recreation.
     */
    private boolean playlistIsExpandable;

    /**
     * True only for a creation without saved state; bindListAdapter uses it to autostart track 0
     * once and then clears it.
     */
    boolean firstLoad;

    private ImageView backgroundImage;

    /**
     * Records a refresh request made before the options menu has created refreshItem;
     * onCreateOptionsMenu shows the progress when it finds this set.
     */
    private boolean startProgressWhenReady;

    /**
     * The refresh menu item, or null when the menu is not built yet or has no refresh action.
     */
    private MenuItem refreshItem;

    /**
     * Whether the options menu keeps its refresh item; onCreate sets it for expandable playlists
     * and it is saved across recreation.
     */
    private boolean needRefreshAction;

    /**
     * Looked up lazily by setStatusText; playTrack and onStop clear it so the next call looks the
     * view up again.
     */
    private TextView trackTitleView;

    /**
     * The last status text, saved with the instance state and shown again in onCreate.
     */
    private String statusText;

    /**
     * Its callback redraws the list rows on each tick.
     */
    private ProgressTicker cacheLoader = new ProgressTicker(new ProgressTickListener(this));

    /**
     * One toast reused for repeat-mode messages, so a new message replaces the text of the
     * previous one instead of queueing another toast.
     */
    private Toast statusToast = null;

    /**
     * These three flags are checked in onContextItemSelected before the ringtone, notification or
     * alarm action runs; all start false.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;

    /**
     * Controls both whether the share item appears in the context menu and whether choosing it
     * does anything.
     */
    private boolean canShare = true;

    /**
     * When false, onCreateOptionsMenu removes the share item from the options menu.
     */
    private boolean hasShareAction = false;

    /* package */boolean extraFlag = false;

    private boolean retainingConfig;

    // Our UI handler
    private final Handler handler = new Handler();

    /**
     * Redraws the list rows when run.
     */
    Runnable postRunnable = new PostRunnable(this);

    /* package */volatile String lastBad7Html;

    /**
     * The item whose track info is being fetched; onPrepareDialog(3) starts a lookup for it. Saved
     * as a Parcelable and read back in onCreate.
     */
    AudioItem gettingTrackItem;

    /**
     * The running lookup; cancelled by the progress dialog's cancel listener and in onDestroy, and
     * cleared when a result or error arrives.
     */
    TrackInfoTask trackInfoTask;

    private int lastRotation = -1;

    /**
     * Builds the share text for one item: "title (album, artist, date) path", wrapped in
     * R.string.listening_to. Parts that are empty are left out. For example, title "T", album "A",
     * artist "B" and no year give "T (A, B) path". The year goes through DateParser.parse, so it is
     * expected in that format.
     */
    private String describeItem(final AudioItem item) {
        String trackDesc = "";
        // Without a title the description is the URI alone, and a null item gives an empty
        // description; either way it is still wrapped in listening_to.
        boolean trackHasTitle = item != null && item.getTitle() != null && item.getTitle().length() > 0;
        if (trackHasTitle) {
            String album = item.getAlbum();
            String artist = item.getArtist();
            String year = item.getYear();
            boolean albumHasText = album != null && album.length() > 0;
            boolean artistHasText = artist != null && artist.length() > 0;
            boolean yearHasText = year != null && year.length() > 0;
            // One flag opens and closes the parenthesis, so the brackets always come as a pair.
            boolean otherInfo = (albumHasText || artistHasText || yearHasText);
            trackDesc = item.getTitle();
            if (otherInfo) {
                trackDesc += " (";
            }
            if (albumHasText) {
                trackDesc += album;
                if (artistHasText) {
                    trackDesc += ", " + artist;
                }
                if (yearHasText) {
                    // The year is parsed and then formatted as an abbreviated date in the device's
                    // locale, the same way in all three branches.
                    trackDesc += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(),
                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                }
            } else if (artistHasText) {
                trackDesc += artist;
                if (yearHasText) {
                    trackDesc += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(),
                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                }
            } else if (yearHasText) {
                trackDesc += DateUtils.formatDateTime(this, DateParser.parse(year).getTime(),
                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
            }
            if (otherInfo) {
                trackDesc += ")";
            }
            // The title is non-empty in this branch, so a space always separates it from the URI.
            if (trackDesc.length() > 0) {
                trackDesc += " ";
            }
            trackDesc += item.getUri();
        } else {
            final String fileName = item == null ? null : item.getUri();
            if (fileName != null && fileName.length() > 0) {
                trackDesc = item.getUri();
            } else {
                trackDesc = "";
            }
        }
        // Example: title "T", no album, artist or year, URI "u" gives "T u" inside listening_to.
        return getString(R.string.listening_to, trackDesc);
    }

    /**
     * Checks storage, the playlist, the index and the item type in that order, and either starts
     * SetRingtoneService with the item or shows a toast naming the first check that failed; the
     * service's answer arrives through SetRingtoneReceiver.
     */
    private void setItemAsRingtone(final int listPosition, final int ringtoneType) {
        // Only try to set ringtone if external storage is available
        final String externalStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            AudioItem listItem = null;
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(listPosition)) {
                    listItem = this.playlist.getItem(listPosition);
                }
                if (listItem != null) {
                    // Live streams are refused before any service is started.
                    if (listItem.getType().isLiveStream()) {
                        // Can't set a live stream as a ringtone
                        final String liveStreamText = getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, liveStreamText, Toast.LENGTH_LONG).show();
                    } else {
                        final TelephonyManager telMgr = (TelephonyManager)this
                                .getSystemService(Context.TELEPHONY_SERVICE);
                        // A missing TelephonyManager counts as having a phone; only a device
                        // reporting PHONE_TYPE_NONE that asks for TYPE_RINGTONE is refused, while
                        // notification and alarm sounds go ahead.
                        final boolean phoneExists = telMgr == null
                                || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
                        if (!phoneExists && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            // The item, the playlist's folder and the ringtone type travel to the
                            // service as extras.
                            final Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.talsaza.pirith.SetRingtoneService.AUDIO_ITEM", listItem);
                            intent.putExtra("com.talsaza.pirith.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.getFolder());
                            intent.putExtra("com.talsaza.pirith.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // Need external storage to create ringtones
            final String noExtStorageText = getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, noExtStorageText, Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Asks the playlist manager to load the saved JSON playlist; the argument is sent as the
     * MAX_AGE_MILLISECS extra, and callers pass 0 or DateUtils.DAY_IN_MILLIS. The answer comes
     * back to PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeSecs) {
        Intent intent = new Intent("com.talsaza.pirith.Podcast21889.PlaylistManager.action.LOAD", null, this,
                Podcast21889_PlaylistManager.class);
        intent.putExtra("com.talsaza.pirith.PlaylistManager.extra.FILENAME", "Podcast21889_playlist.json");
        intent.putExtra("com.talsaza.pirith.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeSecs);
        startService(intent);
    }

    
    /**
     * Set by AudioServiceConnection when bound and cleared on disconnect and in onDestroy; the
     * calls in this class test it for null first, apart from the prev and next branches, which
     * rely on isPlayingThisPlaylist having checked it.
     */
    AudioService audioService;

    /**
     * Set and cleared together with audioCacheService by AudioCacheConnection; reset in onStop
     * after unbinding.
     */
    boolean audioCacheBound = false;
    AudioCacheService audioCacheService;

    /**
     * True from the bindService call in onStart until onStop; together with audioCacheBound it
     * prevents a second bind and allows the unbind in onStop.
     */
    private boolean audioCacheBinding = false;
    private ServiceConnection audioServiceConnection = new AudioServiceConnection(this);

    private ServiceConnection audioCacheConnection = new AudioCacheConnection(this);

    /**
     * The playlist shown and played; null until built or loaded, and replaced by
     * PlaylistManagerReceiver on each load or expansion.
     */
    Playlist playlist;

    /**
     * Becomes true only in the connection callback, so bindingPending covers the time between
     * bindService and that callback.
     */
    boolean serviceBound = false;

    /**
     * startAudioService checks it together with serviceBound so a bind already in flight is not
     * repeated; it stays true until onStop resets it.
     */
    private boolean bindingPending = false;

    PlaybackListener adapterTask;

    /**
     * Creates the PlaylistAdapter on the first call and afterwards only swaps in the current
     * playlist and cache service, then restores the saved scroll position and may autostart
     * playback on the first load. Called after every playlist change and when the audio service
     * connects.
     */
    void bindListAdapter(final ListView view) {
        if (view != null) {
            // Create list adapter and bind it to our list control
            if (getListAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, playlist, audioCacheService,
                        R.layout.podcast_list_row_podcast21889);
                setListAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                    // A null cache service is not pushed into an existing adapter; onStop clears
                    // the adapter's reference explicitly instead.
                    if (audioCacheService != null) {
                        adapter.setCacheService(audioCacheService);
                    }
                }
            }

            // Restore the list scroll position
            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                // savePlaybackState writes these keys to the same per-activity preferences;
                // missing keys put the list at the top.
                final int listIndex = prefs.getInt("listIndex", 0);
                final int listTop = prefs.getInt("listTop", 0);
                getListView().setSelectionFromTop(listIndex, listTop);
            }

            // On the first load, start playing the first track if the audio
            // service is idle, or paused on another playlist
            if (firstLoad && this.playlist != null && audioService != null) {
                boolean thisPlaylist = this.playlist.isSamePlaylist(audioService.getPlaylist());
                // Example: a stopped service, or one paused on another playlist, starts track 0; a
                // playing service, or one paused on this playlist, is left alone.
                boolean startPlayback = audioService.isStopped() || (audioService.isPaused() && !thisPlaylist);
                if (startPlayback) {
                    playTrack(0);
                }
                // Cleared only when the service is bound, so a first load that ran before binding
                // tries again when AudioServiceConnection calls this method.
                firstLoad = false;
            }
        }
    }

    /**
     * The inflated body of dialog 2; onPrepareDialog fills its children and onSaveInstanceState
     * reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * True from the moment a lookup result is shown until the dialog's OK or cancel listener
     * clears it; saved with the instance state.
     */
    boolean showingTrackInfo;

    /**
     * These fields feed dialog 2 and are saved and restored with the instance state; a null or
     * empty field hides its row.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the dialog text; reset to 0 for each new lookup and restored by
     * ScrollRunnable.
     */
    int trackInfoScrollY;

    /**
     * Clears the lookup state and hands the display to the handler as a TrackInfoRunnable, so it
     * can be called from MetadataCallback; the runnable fills the fields and swaps dialog 3 for
     * dialog 2.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        trackInfoTask = null;
        gettingTrackItem = null;
        if (handler != null) {
            handler.post(new TrackInfoRunnable(this, item, metadata));
        }
    }

    /**
     * Fills the track info fields from the given item and, for streams, from
     * the given stream metadata.
     */
    void setTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        // The shared empty instance is compared by identity; any other metadata adds the song
        // title below the item title after a blank line, and a block with status, listener counts
        // and bitrate.
        if (metadata != null && metadata != StreamMetadata.empty()) {
            final String newline = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.getTitle() + newline + newline + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.getTitle();
            }
            trackInfoShoutcast = new StringBuilder()
                    .append(metadata.getStatus() != 0 ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline)).append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.getCurrentListeners()),
                            Integer.valueOf(metadata.getUniqueListeners()))).append(newline)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.getPeakListeners()))).append(newline)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.getMaxListeners()))).append(newline)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.getBitrate())))
                    .toString();
        } else {
            trackInfoTitle = item.getTitle();
            trackInfoShoutcast = "";
        }
        // Artist, album and year are cleared on both paths, so stream track info never shows those
        // rows.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.getDescription();
    }

    /**
     * Returns whether the file for the given URI is present in the audio cache.
     */
    boolean isInCache(final String uri) {
        // Unlike audioCacheService.isCached, this checks that the file at the cache's local path
        // exists on disk; CacheLoadTask uses the difference to find entries whose file is gone.
        // False for a null or empty URI or an unbound cache.
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getLocalPath(uri)).exists();
    }

    /**
     * Gives the audio service the new playlist, carrying over the service's
     * current track and repeat mode.
     */
    void updateServicePlaylist(final Playlist newPlaylist) {
        // Does nothing until the audio service is bound and a playlist is given.
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.syncState();
                // When the service holds a playlist that is not identical to this screen's and is
                // not the same playlist as the new one, the service keeps its own and nothing
                // changes.
                if (!servicePlaylist.isIdentical(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Otherwise the service's current index is carried over; if it is -1 or no
                    // longer points at the item the service is playing, that item is searched in
                    // the new playlist, first as an item and then by URI. Example: a track at
                    // index 3 before that now sits at index 5 gives 5.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !servicePlaylist.getItem(trackIndex).isSameItem(
                            audioService.getCurrentItem())) {
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentItem.getUri());
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index that is not valid in the new playlist, such as -1, leaves its
                    // current index as it was.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // Whenever the service already had a playlist, its repeat mode wins over the one
                // the new playlist carries.
                newPlaylist.setRepeatMode(audioService.getRepeatMode());
            }
            // Also reached when the service had no playlist, in which case the new one is
            // installed unchanged.
            audioService.setPlaylist(newPlaylist);
            audioService.refresh();
        }
    }

    /**
     * Applies the mode to the service and the playlist when present, stores it under REPEAT_MODE
     * in the shared preferences that the receivers and the repeat button read, and shows the
     * message in the reused status toast when one is given; the options menu passes null to stay
     * silent.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(repeatMode);
        }
        final SharedPreferences prefs = getSharedPreferences("com.talsaza.pirith.SoundBoardActivity",
                MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes before returning, so the next read of REPEAT_MODE sees the new
                // mode.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            if (message != null && message.length() > 0) {
                if (statusToast == null) {
                    statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (statusToast != null) {
                    statusToast.setText(message);
                    statusToast.show();
                }
            }
        }
    }

    private boolean isNewHtml(final String html) {
        // True for a non-null value that differs from lastBad7Html; null is never new.
        return html != null && !html.equals(lastBad7Html);
    }

    /**
     * Marks the track on the playlist, then, if the adapter has a row at that index and the
     * service is bound, hands the playlist to the service and starts it with the track index and
     * any saved cache position. Callers pass a playlist index, which equals the row position
     * because listOffset is 0.
     */
    private void playTrack(final int trackIdx) {
        // If we have a valid playlist, mark the track that the audio service
        // should play
        if (playlist != null) {
            // Stored even when the service is not bound; the play button in onClick reads the
            // current index back.
            playlist.setCurrentIndex(trackIdx);
        }
        // If there's a valid track at the given index, play it
        final AudioItem item = (AudioItem)getListAdapter().getItem(trackIdx);
        if (item != null && audioService != null) {
            // Set the current playlist on the AudioService, then create
            // the intent to play the requested track
            audioService.setPlaylist(playlist);
            audioService.refresh();
            audioService.setManualControl(true);
            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.talsaza.pirith.extra.TRACK_INDEX", trackIdx);
            if (audioCacheService != null) {
                // A non-negative stored progress becomes the SEEK_TO extra; a negative value adds
                // no extra.
                int msecToStart = audioCacheService.getProgress(item.getUri());
                if (msecToStart >= 0) {
                    intent.putExtra("com.talsaza.pirith.extra.SEEK_TO", msecToStart);
                }
            }
            // Start the audio service playing and bind to it so we can get
            // notifications of playback activity if we haven't bound before
            startService(intent);
            // Cleared so setStatusText looks the title view up again.
            trackTitleView = null;
            if (!serviceBound) {
                // The same intent is used to bind so the screen gets the service object;
                // bindingPending is set first, so startAudioService does not start another bind.
                bindingPending = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Keeps the text for the instance state and shows it in the track title view when the layout
     * has one.
     */
    void setStatusText(String textHtml) {
        statusText = textHtml;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(textHtml);
        }
    }

    /**
     * Maps the three RingtoneManager types to display strings; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String name = "";
        switch (ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE:
            name = getString(R.string.ringtone);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            name = getString(R.string.notification_sound);
            break;
        case RingtoneManager.TYPE_ALARM:
            name = getString(R.string.alarm_sound);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }


    /**
     * Builds a playlist with this screen's path, shuffle mode and OFF repeat but no tracks set,
     * puts it in the manager's static slot, and asks the manager to fill it from four resource
     * arrays and save it to the JSON file. The result arrives as PLAYLIST_EXPANDED.
     */
    final void expandPlaylist() {
        Intent intent = new Intent("com.talsaza.pirith.Podcast21889.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast21889_PlaylistManager.class);

        Playlist playlist = new PlaylistBuilder(this).setPath("Podcast21889/podcast_playlist_522861_352275_21889")
                .setType(PlaylistType.MANUAL).setShuffleMode(getPlayOrder()).setRepeatMode(RepeatMode.OFF)
                .setActivityClassName("com.talsaza.pirith.Podcast21889_Episode").build();
        // If the builder yields nothing, the screen binds whatever playlist it already has, so the
        // list still shows.
        if (playlist != null) {
            Podcast21889_PlaylistManager.setPlaylist(playlist);
            intent.putExtra("com.talsaza.pirith.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Podcast21889_track_files);
            intent.putExtra("com.talsaza.pirith.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Podcast21889_track_titles);
            intent.putExtra("com.talsaza.pirith.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Podcast21889_track_descriptions);
            intent.putExtra("com.talsaza.pirith.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Podcast21889_track_types);
            intent.putExtra("com.talsaza.pirith.PlaylistManager.extra.FILENAME", "Podcast21889_playlist.json");
            // Saving after expanding is why the PLAYLIST_EXPANDED branch of the receiver does not
            // save again.
            intent.putExtra("com.talsaza.pirith.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);
            // Before the menu exists this only records the request for onCreateOptionsMenu.
            showRefreshProgress();
        } else {
            Toast
                    .makeText(this, R.string.unable_to_expand_playlist,
                            Toast.LENGTH_LONG).show();
            bindListAdapter(getListView());
        }
    }
    
    /**
     * Prefers the screen's playlist, then the bound service, then SEQUENTIAL; the shuffle button
     * toggles from this value.
     */
    final ShuffleMode getPlayOrder() {
        ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.getShuffleMode();
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the first visible row and its top offset, which bindListAdapter reads back, plus the
     * playlist's player state and current index. Example: row 4 scrolled 12 pixels above the top
     * gives listIndex 4 and listTop -12.
     */
    private void savePlaybackState() {
        final int listIndex = getListView().getFirstVisiblePosition();
        final View topView = getListView().getChildAt(0);
        // An empty list has no child view, so the offset falls back to 0.
        final int listTop = topView == null ? 0 : topView.getTop();
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                editor.putInt("listTop", listTop);
                if (playlist != null) {
                    editor.putString("playerState", playlist.getPlayerState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /* package */final boolean isPlayingThisPlaylist() {
        // False before the service binds or the playlist exists; AudioServiceReceiver uses this to
        // drop broadcasts, and prev and next use it to choose between the service and the
        // playlist.
        boolean isMyList = audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
        return isMyList;
    }

    /**
     * While the service is active the text is its now-playing text plus the current URI; otherwise
     * the playlist's current item through describeItem; otherwise the screen title. Example:
     * now-playing "Song" and URI "u" give listening_to("Song") followed by " u".
     */
    private Intent buildShareIntent() {
        String trackDesc = "";
        if (audioService != null && audioService.isActive()) {
            final String status = audioService.getNowPlayingText();
            if (status != null && status.length() > 0
                    && !status.equals(getString(R.string.no_track))) {
                trackDesc = getString(R.string.listening_to, status);
            }
            final AudioItem item = audioService.getCurrentItem();
            if (item != null) {
                if (trackDesc.length() > 0) {
                    trackDesc += " ";
                }
                trackDesc += item.getUri();
            }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            trackDesc = describeItem(playlist.getCurrentItem());
        }
        if (trackDesc.length() == 0) {
            // The screen title from MenuHelper is used when neither the service nor the playlist
            // yielded any text.
            trackDesc = getString(R.string.listening_to, MenuHelper.getTitle(this, themeId));
        }
        final Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, trackDesc);
        return sendIntent;
    }

    /**
     * Replaces the refresh item with an indeterminate progress view, or, before the menu exists,
     * records the request in startProgressWhenReady.
     */
    private void showRefreshProgress() {
        if (refreshItem != null) {
            refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /* package */final void hideRefreshProgress() {
        // Restores the plain refresh item and drops any pending request, so a menu built later
        // shows no progress.
        if (refreshItem != null) {
            refreshItem.setActionView(null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Saves the current {@link #playlist} to the playlist file through the
     * playlist manager service.
     */
    final void savePlaylist() {
        // The playlist travels to the manager through the static slot, which is set before the
        // SAVE intent starts the service.
        Intent intent = new Intent("com.talsaza.pirith.Podcast21889.PlaylistManager.action.SAVE", null, this,
                Podcast21889_PlaylistManager.class);
        intent.putExtra("com.talsaza.pirith.PlaylistManager.extra.FILENAME", "Podcast21889_playlist.json");
        Podcast21889_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }


    /**
     * Binds to the audio service unless already bound or binding.
     */
    final void startAudioService() {
        // The START intent binds with BIND_AUTO_CREATE; bindingPending stays true until onStop,
        // and serviceBound is set by the connection callback.
        if (!this.serviceBound && !this.bindingPending) {
            this.bindingPending = true;
            final Intent intent = new Intent("com.talsaza.pirith.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.talsaza.pirith.extra.PLAYER_TYPE", 2);
            this.bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // LifecycleHelper sees the event before the default handling finishes the activity.
        LifecycleHelper.onBackPressed(this);
        super.onBackPressed();
    }

    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int viewId = view.getId();
            // Play hands this playlist to the service and sends its play action with the
            // playlist's current index, or 0 without a playlist; nothing happens before the
            // service binds.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.refresh();
                    final Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    final int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.talsaza.pirith.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.talsaza.pirith.extra.PLAYER_TYPE", 2);
                    startService(intent);
                }
            } else if (viewId == R.id.pause) {
                // Pause and stop send the service's own action names and do nothing before it is
                // bound.
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                // Prev and next go through the service only while it plays this playlist;
                // otherwise they only move the playlist's current index and redraw the rows,
                // without starting playback.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        final BaseAdapter list = (BaseAdapter)getListAdapter();
                        if (list != null) {
                            list.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.next(AdvanceReason.MANUAL);
                        final BaseAdapter list = (BaseAdapter)getListAdapter();
                        if (list != null) {
                            list.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle_box) {
                // Toggles from getPlayOrder: SEQUENTIAL becomes SHUFFLE and any other mode becomes
                // SEQUENTIAL. Without a playlist nothing changes and no toast appears; the service
                // is not told here.
                String statusText = "";
                ShuffleMode playlistMode = getPlayOrder();
                ShuffleMode newPlaylistMode = ShuffleMode.SHUFFLE;
                if (playlistMode == ShuffleMode.SEQUENTIAL) {
                    newPlaylistMode = ShuffleMode.SHUFFLE;
                    statusText = getString(R.string.audio_shuffle_is_on);
                } else {
                    newPlaylistMode = ShuffleMode.SEQUENTIAL;
                    statusText = getString(R.string.audio_shuffle_is_off);
                }
                if (playlist != null) {
                    playlist.setShuffleMode(newPlaylistMode);
                    Toast.makeText(this, statusText, Toast.LENGTH_SHORT).show();
                }
            } else if (viewId == R.id.indicator_repeat_box) {
                // Cycles the stored preference, not the playlist's own mode: OFF to ONE_TRACK to
                // ALL_TRACKS and back to OFF, each with a toast; valueOf throws for an unknown
                // stored name.
                RepeatMode playlistMode = RepeatMode.valueOf(getSharedPreferences("com.talsaza.pirith.SoundBoardActivity", MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name()));
                switch (playlistMode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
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

    @Override
    public boolean onContextItemSelected(final android.view.MenuItem item) {
        // Group ids choose the action and item ids carry the row position, both set in
        // onCreateContextMenu; every known group counts as handled, even when a guard skips its
        // action.
        boolean handled = false;
        int index = item.getItemId();
        if (index != -1) {
            // The menu item id is the list position; add the list offset to get
            // the playlist index
            index = index + this.listOffset;
            switch (item.getGroupId()) {
            case 1: // set as ringtone
                if (this.canSetRingtone) {
                    setItemAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                }
                handled = true;
                break;
            case 2: // set as notification sound
                if (this.canSetNotification) {
                    setItemAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                }
                handled = true;
                break;
            case 3: // set as alarm sound
                if (this.canSetAlarm) {
                    setItemAsRingtone(index, RingtoneManager.TYPE_ALARM);
                }
                handled = true;
                break;
            case 4: // share
                if (canShare) {
                    Intent sendIntent = null;
                    if (this.playlist != null) {
                        final AudioItem listItem = playlist.getItem(index);
                        if (listItem != null) {
                            // Built the same way as buildShareIntent's playlist branch; the screen
                            // title is the fallback for an empty description.
                            String trackDesc = describeItem(listItem);
                            if (trackDesc.length() == 0) {
                                trackDesc = getString(R.string.listening_to,
                                        MenuHelper.getTitle(this, this.themeId));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, trackDesc);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                handled = true;
                break;
            case 6: // track info
                if (this.playlist != null) {
                    final AudioItem infoItem = this.playlist.getItem(index);
                    if (infoItem != null) {
                        infoItem.getType().isLiveStream();
                        // Storing the item and showing dialog 3 starts the lookup, because
                        // onPrepareDialog(3) picks the task for gettingTrackItem.
                        gettingTrackItem = infoItem;
                        trackInfoScrollY = 0;
                        showDialog(3);
                    }
                }
                handled = true;
                break;
            case 11: // download and play
                if (this.playlist != null) {
                    final AudioItem downloadItem = this.playlist.getItem(index);
                    if (downloadItem != null && downloadItem.isDownloadable()
                            && !downloadItem.getType().isLiveStream()) {
                        // With the cache bound the download starts by a direct call; otherwise an
                        // intent starts the cache service, and AudioCacheServiceReceiver plays the
                        // track once a DOWNLOADED or ALREADY_IN_CACHE broadcast carries AUTOPLAY
                        // true.
                        if (audioCacheService != null) {
                            audioCacheService.download(downloadItem.getUri(), false, true);
                        } else {
                            final Intent cacheIntent = new Intent(
                                    "com.talsaza.pirith.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.talsaza.pirith.extra.FROM_URI",
                                    downloadItem.getUri());
                            cacheIntent.putExtra("com.talsaza.pirith.extra.AUTOPLAY", true);
                            startService(cacheIntent);
                        }
                    }
                }
                handled = true;
                break;
            case 12: // download only
                if (this.playlist != null) {
                    final AudioItem downloadItem = this.playlist.getItem(index);
                    if (downloadItem != null && downloadItem.isDownloadable()
                            && !downloadItem.getType().isLiveStream()) {
                        if (audioCacheService != null) {
                            // Same checks as download-and-play; the intent path sends AUTOPLAY
                            // false, so the receiver does not start playback.
                            audioCacheService.download(downloadItem.getUri(), false, false);
                        } else {
                            final Intent cacheIntent = new Intent(
                                    "com.talsaza.pirith.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.talsaza.pirith.extra.FROM_URI",
                                    downloadItem.getUri());
                            cacheIntent.putExtra("com.talsaza.pirith.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                handled = true;
                break;
            case 13: // cancel download
                if (this.playlist != null) {
                    // Cancelling needs the bound cache; without it the item is consumed with no
                    // effect.
                    if (audioCacheService != null) {
                        final AudioItem downloadItem = this.playlist.getItem(index);
                        if (downloadItem != null) {
                            audioCacheService.cancelDownload(downloadItem.getUri());
                        }
                    }
                }
                handled = true;
                break;
            case 14: // stream
                // Stream and play both go through playTrack, which adds any saved cache progress
                // as the start position.
                playTrack(index);
                handled = true;
                break;
            case 15: // play
                playTrack(index);
                handled = true;
                break;
            case 16: // pause
                if (this.audioService != null && playlist != null) {
                    boolean thisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // Pause applies only when the service holds this playlist and the chosen row
                    // is its current track; otherwise the item is consumed silently. Stop below
                    // uses the same rule.
                    boolean russianDoll = thisPlaylist && playlist.isCurrentIndex(index);
                    if (russianDoll) {
                        audioService.refresh();
                        audioService.setManualControl(true);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                }
                handled = true;
                break;
            case 17: // stop
                if (this.audioService != null && playlist != null) {
                    boolean thisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean russianDoll = thisPlaylist && playlist.isCurrentIndex(index);
                    if (russianDoll) {
                        audioService.refresh();
                        audioService.setManualControl(true);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                }
                handled = true;
                break;
            case 18: // rewind
                if (this.audioService != null && playlist != null) {
                    boolean thisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean russianDoll = thisPlaylist && playlist.isCurrentIndex(index);
                    // On the current track of this playlist the service seeks to 0 and the saved
                    // progress is reset; for any other track only the saved progress is reset, so
                    // a later playTrack sends SEEK_TO 0.
                    boolean update = false;
                    if (russianDoll) {
                        audioService.refresh();
                        audioService.setManualControl(true);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                        }
                        update = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                            update = true;
                        }
                    }
                    // Rows are redrawn only when a progress value or the playing position changed.
                    if (update) {
                        final BaseAdapter list = (BaseAdapter)getListAdapter();
                        if (list != null) {
                            list.notifyDataSetChanged();
                        }
                    }
                }
                handled = true;
                break;
            case 19: // delete downloaded file
                if (this.playlist != null) {
                    final AudioItem deleteItem = this.playlist.getItem(index);
                    if (deleteItem != null) {
                        if (this.audioCacheService != null) {
                            // Bound deletion is a direct call, otherwise an intent; the DELETED
                            // broadcast then makes the cache receiver show a toast for tracks of
                            // this playlist.
                            audioCacheService.deleteFile(deleteItem.getUri());
                        } else {
                            final Intent deleteIntent = new Intent("com.talsaza.pirith.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.talsaza.pirith.extra.FROM_URI",
                                    deleteItem.getUri());
                            startService(deleteIntent);
                        }
                    }
                }
                handled = true;
                break;
            }
        }
        // Items outside the known groups, or with id -1, fall through to the superclass.
        if (!handled) {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Updated by AudioServiceReceiver on position broadcasts; onStop sets seekBar to null, which
     * stops those updates.
     */
    SeekBar seekBar;
    TextView timeCurrentView;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);
        // Read only while unset, so a value already present is kept.
        if (this.themeId == -1) {
            this.themeId = MenuHelper.getThemeId(this);
        }
        // Initialize the action bar
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            MenuHelper.setupActionBar(actionBar, false, themeHelper.getStyle(this, "list"));
            MenuHelper.applyTheme(this, actionBar, this.themeId);
        }
        final ListView listView = this.getListView();
        // Long-pressing a row opens the menu built in onCreateContextMenu.
        this.registerForContextMenu(listView);

        // Initialize the background image view
        this.backgroundImage = (ImageView)findViewById(R.id.background_image);
        if (backgroundImage != null) {
            // The background drawable is loaded through ImageLoader; onDestroy clears it again.
            ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.podcast21889_background_image);
        }

        // Initialize our UI from a previous instance, if any
        boolean hasTrackInfo = false;
        // Restoring these fields lets an interrupted track info lookup or dialog carry on and
        // keeps the status text and the refresh item state.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBad7Html = savedInstanceState.getString("LastBad7Html");
            this.gettingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending lookup or an open dialog both count as track info in progress.
            hasTrackInfo = this.gettingTrackItem != null ? true : this.showingTrackInfo;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setStatusText(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState
                    .getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // A recreated screen keeps firstLoad false, so bindListAdapter does not restart playback
        // after rotation.
        firstLoad = savedInstanceState == null;

        // If the playlist is being loaded or expanded already, then do nothing
        // else; otherwise load an expandable playlist through the playlist
        // manager, or build the playlist from the track resources.
        if (!Podcast21889_PlaylistManager.isLoadingOrExpanding(this)) {
            // Decided from the track types and track files arrays.
            this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Podcast21889_track_types,
                    R.array.Podcast21889_track_files);
            if (playlistIsExpandable) {
                this.needRefreshAction = true;
                boolean dataIsFresh = this.showingTrackInfo
                        || hasTrackInfo;
                // Example: a fresh start with no track info in progress sends
                // DateUtils.DAY_IN_MILLIS; with a dialog or lookup in progress it sends 0.
                long maxAge = dataIsFresh ? 0 : DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxAge);
            } else {
                // Build the playlist using the metadata resources
                playlist = new PlaylistBuilder(this)
                        .setPath("Podcast21889/podcast_playlist_522861_352275_21889")
                        .setTracks(
                                this,
                                R.array.Podcast21889_track_files,
                                R.array.Podcast21889_track_titles,
                                R.array.Podcast21889_track_descriptions,
                                R.array.Podcast21889_track_types).setType(PlaylistType.MANUAL)
                        .setShuffleMode(getPlayOrder()).setRepeatMode(RepeatMode.OFF)
                        .setActivityClassName(
                                "com.talsaza.pirith.Podcast21889_Episode")
                        .build();
                // Bind the list adapter to our playlist
                bindListAdapter(listView);
            }
        } else {
            // A load or expansion already running is left alone; the expandable and refresh flags
            // are computed only on a fresh start, since saved state already holds them otherwise.
            if (savedInstanceState == null) {
                // Set the playlist to be refreshable
                playlistIsExpandable = Playlist.isExpandable(this, R.array.Podcast21889_track_types,
                        R.array.Podcast21889_track_files);
                needRefreshAction = playlistIsExpandable;
            }
            if  (Podcast21889_PlaylistManager.isExpanding(this)) {
                //  If a playlist expansion is already in progress, show the progress indicator
                showRefreshProgress();
            }
        }

        // Let the volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LifecycleHelper.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));
        ThemeHelper2.apply(this);
        final Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
    }

    /**
     * Builds the long-press menu for one row; each item gets a group id naming its action and the
     * row position as its item id, which onContextItemSelected reads back.
     */
    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View view,
            final ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        final int position = info.position;
        // Row position plus listOffset gives the playlist index; an invalid index or a missing
        // playlist adds no items at all.
        int index = position + this.listOffset;
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            final AudioItem listItem = this.playlist.getItem(index);
            if (listItem != null) {
                menu.setHeaderTitle(listItem.getTitle());
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Without a bound cache service only share and track info are offered.
            if (audioCacheService != null) {
                // This branch covers items that can be downloaded, are not local and are not
                // cached yet; every other item takes the branch below.
                if (listItem != null && listItem.isDownloadable() && !listItem.isLocal()
                        && !audioCacheService.isCached(listItem.getUri())) {
                    // Item is currently not cached and can be downloaded; show
                    // the download menu items only if downloads are enabled
                    if (downloadOptionsEnabled) {
                        if (audioCacheService != null) {
                            final CacheStatus status = audioCacheService
                                    .getStatus(listItem.getUri());
                            // Download items are offered only when the item is not queued,
                            // downloading, downloaded or playing; download-and-play is also hidden
                            // while it streams.
                            final boolean addIt = status != CacheStatus.QUEUED
                                    && status != CacheStatus.DOWNLOADING
                                    && status != CacheStatus.DOWNLOADED
                                    && status != CacheStatus.PLAYING;

                            if (addIt) {
                                if (audioCacheService.getStatus(listItem.getUri()) != CacheStatus.STREAMING) {
                                    menu.add(11, info.position, 0,
                                            R.string.audio_context_menu_download_and_play);
                                }
                                menu.add(12, info.position, 0,
                                        R.string.audio_context_menu_download);
                            }
                        }
                    }
                    if (audioCacheService != null) {
                        final CacheStatus status = audioCacheService.getStatus(listItem.getUri());
                        // Cancel download appears only while a download runs.
                        if (status == CacheStatus.DOWNLOADING) {
                            menu.add(13, info.position, 0,
                                    R.string.audio_context_menu_cancel_download);
                        }
                    }
                    if (audioCacheService != null) {
                        final CacheStatus status = audioCacheService.getStatus(listItem.getUri());
                        // Stream is offered unless the item is already streaming, downloading,
                        // downloaded or playing.
                        final boolean addMenu = status != CacheStatus.STREAMING
                                && status != CacheStatus.DOWNLOADING
                                && status != CacheStatus.DOWNLOADED
                                && status != CacheStatus.PLAYING;
                        if (addMenu) {
                            menu.add(14, info.position, 0,
                                    R.string.audio_context_menu_stream);
                        }
                    }
                    boolean canPause = false;
                    boolean canStop = false;
                    if (this.audioService != null) {
                        boolean thisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        // Here pause and stop follow the service's live state; the other branch
                        // follows the playlist's player state instead.
                        boolean russianDoll = thisPlaylist && playlist.isCurrentIndex(index);
                        if (russianDoll) {
                            canPause = this.audioService.isPlaying();
                            canStop = this.audioService.isPlaying() || this.audioService.isPaused();
                        }
                    }
                    if (canPause) {
                        menu.add(16, info.position, 0,
                                R.string.audio_context_menu_pause);
                    }
                    if (canStop) {
                        menu.add(17, info.position, 0,
                                R.string.audio_context_menu_stop);
                        // Rewind needs a playing position above 0 while playing or paused, and
                        // otherwise a saved cache progress above 0.
                        if (this.audioService != null && this.audioService.getPosition() > 0) {
                            menu.add(18, info.position, 0,
                                    R.string.audio_context_menu_rewind);
                        }
                    } else {
                        int progress = audioCacheService.getProgress(listItem.getUri());
                        if (progress > 0) {
                            menu.add(18, info.position, 0,
                                    R.string.audio_context_menu_rewind);
                        }
                    }
                } else {
                    boolean canPlay = true;
                    boolean canPause = false;
                    boolean canStop = false;
                    if (this.audioService != null) {
                        boolean thisPlaylist = playlist
                                .isSamePlaylist(audioService.getPlaylist());
                        boolean russianDoll = thisPlaylist && playlist.isCurrentIndex(index);
                        // Play is hidden only when the row is this playlist's current track and
                        // the state is Playing. Example: Paused shows Play and Stop; Preparing
                        // shows Play, Pause and Stop.
                        canPlay = !russianDoll || playlist.getPlayerState() != PlayerState.Playing;
                        if (russianDoll) {
                            PlayerState playerState = playlist.getPlayerState();
                            canPause = playerState == PlayerState.Playing
                                    || playerState == PlayerState.Preparing;
                            canStop = playerState != PlayerState.Stopped;
                        }
                    }
                    if (canPlay) {
                        menu.add(15, info.position, 0,
                                R.string.audio_context_menu_play);
                    }
                    if (canPause) {
                        menu.add(16, info.position, 0,
                                R.string.audio_context_menu_pause);
                    }
                    if (canStop) {
                        menu.add(17, info.position, 0,
                                R.string.audio_context_menu_stop);
                        if (this.audioService != null && this.audioService.getPosition() > 0) {
                            menu.add(18, info.position, 0,
                                    R.string.audio_context_menu_rewind);
                        }
                    } else {
                        int progress = audioCacheService.getProgress(listItem.getUri());
                        if (progress > 0) {
                            menu.add(18, info.position, 0,
                                    R.string.audio_context_menu_rewind);
                        }
                    }
                    // Delete appears only for files the cache reports as cached.
                    if (listItem != null && audioCacheService.isCached(listItem.getUri())) {
                        menu.add(19, info.position, 0,
                                R.string.audio_context_menu_delete);
                    }
                }
            }
            if (canShare) {
                menu.add(4, info.position, 0,
                        R.string.audio_context_menu_share);
            }
            // Track info is offered for every valid row.
            menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
        }

    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        // Id 0 comes from DialogFactory, 2 is the track info dialog and 3 the progress shown
        // during a lookup; other ids go to the superclass.
        Dialog dialog = null;
        switch (id) {
        case 0:
            dialog = DialogFactory.create(this);
            break;
        case 2: { // track info
            final LayoutInflater inflater = LayoutInflater.from(this);
            // Kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach its
            // children.
            this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.track_info_dialog_title);
            builder.setView(this.trackInfoView);
            builder.setPositiveButton(android.R.string.ok, new TrackInfoOkListener(this));
            builder.setOnCancelListener(new TrackInfoCancelListener(this));
            dialog = builder.create();
        }
            break;
        case 3: { // getting track info
            ProgressDialog progress = new ProgressDialog(this);
            dialog = progress;
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            // Cancelling the progress dialog cancels the running lookup.
            progress.setOnCancelListener(new ProgressCancelListener(this));
            break;
        }
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = getSupportMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
        // The share provider gets a fresh intent each time the menu is built;
        // invalidateOptionsMenu rebuilds it after a playlist change.
        if (hasShareAction) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                ShareActionProvider shareProvider = (ShareActionProvider)shareItem
                        .getActionProvider();
                if (shareProvider != null) {
                    shareProvider.setShareHistoryFileName("share_history.xml");
                    shareProvider.setShareIntent(buildShareIntent());
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        MenuHelper.addCommonItems(menuInflater, menu, true);
        if (needRefreshAction) {
            // The item is kept so the progress methods can swap its action view, and a request
            // recorded before the menu existed is applied now.
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        LifecycleHelper.onDestroy(this);
        super.onDestroy();
        final AudioService service = this.audioService;
        // A running lookup is cancelled and forgotten, and the background image's drawables are
        // released below.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        gettingTrackItem = null;
        this.audioService = null;
        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    /**
     * Opens the episode screen for the clicked item.
     */
    @Override
    protected void onListItemClick(final ListView l, final View v, final int position,
            final long id) {
        // The row maps to a playlist index; the playlist goes through the manager's static slot
        // and the episode screen gets only TRACK_INDEX, with CLEAR_TOP set, started through
        // LifecycleHelper.launch.
        int itemIndex = position + listOffset;
        if (itemIndex >= 0) {
            final Intent intent = new Intent(this, Podcast21889_Episode
                    .class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", itemIndex);
            Podcast21889_PlaylistManager.setPlaylist(playlist);
            LifecycleHelper.launch(this, new EpisodeRunnable(this, intent));
        }
        super.onListItemClick(l, v, position, id);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
        case R.id.stop:
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            handled = true;
            break;
        case R.id.preferences:
            startActivity(new Intent(this, PodcastPreferences.class));
            handled = true;
            break;
        case R.id.refresh:
            // Scroll position and player state are stored before expanding, so the rebuilt list
            // returns to the same row.
            savePlaybackState();
            expandPlaylist();
            handled = true;
            break;
        case R.id.share:
            startActivity(buildShareIntent());
            handled = true;
            break;
        case R.id.shuffle_mode_on: {
            ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;
        }
            break;
        case R.id.shuffle_mode_off: {
            ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        }
            break;
        case R.id.repeat_mode_off:
            // Repeat items act only with a playlist and set the mode without a toast.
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
            // Needs the service to hold this playlist and a current index; otherwise a toast, as
            // in onPrepareOptionsMenu's visibility rule.
            if (playlist != null && audioService != null) {
                boolean thisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                if (thisPlaylist && currentTrack != -1) {
                    final Intent intent = new Intent(this, Podcast21889_Episode
                            .class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", currentTrack);
                    Podcast21889_PlaylistManager.setPlaylist(playlist);
                    startActivity(intent);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            handled = true;
            break;
        }
        if (!handled) {
            // Unhandled items go to MenuHelper's common items first, then to the superclass.
            handled = MenuHelper.handleMenuItem(this, item);
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    protected void onPause() {
        LifecycleHelper.onPause(this);
        super.onPause();
        // The scroll state is written on every pause so bindListAdapter can restore it later.
        this.savePlaybackState();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Dialog 2 shows each field with its heading and divider only when the field has text;
            // fields are hidden with GONE, so hidden rows take no space.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A missing or empty title shows track_has_no_title instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }

                }
                final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                final boolean hasArtist = trackInfoArtist != null && trackInfoArtist.length() > 0;
                if (hasArtist) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                final boolean hasAlbum = trackInfoAlbum != null && trackInfoAlbum.length() > 0;
                if (hasAlbum) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                final boolean hasYear = trackInfoYear != null && trackInfoYear.length() > 0;
                if (hasYear) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView)trackInfoView
                        .findViewById(R.id.shoutcast_text);
                final boolean hasShoutcast = trackInfoShoutcast != null
                        && trackInfoShoutcast.length() > 0;
                if (hasShoutcast) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView)trackInfoView
                        .findViewById(R.id.description_text);
                final boolean hasDescription = trackInfoDescription != null
                        && trackInfoDescription.length() > 0;
                if (hasDescription) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView
                                .findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the stored trackInfoScrollY is applied after the text has
                            // been laid out.
                            scrollView.post(new ScrollRunnable(this, scrollView));
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts the lookup for gettingTrackItem: live streams use MetadataTask
            // unless their URI equals lastBad7Html, assets use AssetInfoTask with an opened file
            // descriptor, other items use FileInfoTask, and no item gives an error toast.
            final AudioItem item = gettingTrackItem;
            if (item != null) {
                if (item.getType().isLiveStream()) {
                    if (isNewHtml(item.getUri())) {
                        this.gettingTrackItem = item;
                        final MetadataCallback stallBack = new MetadataCallback(this, item);
                        final MetadataTask task = new MetadataTask(stallBack);
                        this.trackInfoTask = task;
                        task.execute(new String[] {
                            item.getUri()
                        });
                    } else {
                        // For the URI stored in lastBad7Html the empty metadata is shown at once,
                        // so the dialog shows only the title and the description.
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                } else {
                    this.gettingTrackItem = item;
                    final TrackInfoCallback callback = new TrackInfoCallback(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        this.trackInfoTask = task;
                        try {
                            String trackPath = item.getUri();
                            // Example: folder "f" and URI "a.mp3" give "f/a.mp3"; a null or empty
                            // folder leaves the URI as it is.
                            String folder = (playlist != null) ? playlist.getFolder() : null;
                            if (folder != null && !"".equals(folder)) {
                                trackPath = folder + "/" + trackPath;
                            }
                            final AssetFileDescriptor fd = getAssets().openFd(trackPath);
                            task.execute(new AssetFileDescriptor[] {
                                fd
                            });
                        } catch (IOException e) {
                            e.printStackTrace();
                            // When the asset cannot be opened, the lookup state is cleared and an
                            // error toast replaces dialog 3.
                            this.trackInfoTask = null;
                            this.gettingTrackItem = null;
                            if (handler != null) {
                                handler.post(new AssetErrorRunnable(this, item));
                            }
                        }
                    } else {
                        FileInfoTask task = new FileInfoTask(callback);
                        this.trackInfoTask = task;
                        task.execute(new String[] {
                            item.getUri()
                        });
                    }
                }
            } else {
                if (handler != null) {
                    // Posting defers removing dialog 3 until onPrepareDialog has returned.
                    handler.post(new NoItemRunnable(this));
                }
            }
        }
    }

    /**
     * Sets the visibility of the {@code Go To Playing Track} option.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            if (playlist != null && audioService != null) {
                boolean thisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                // Example: service on this playlist with current index 2 shows the item; index -1
                // or another playlist hides it.
                item.setVisible(thisPlaylist && currentTrack != -1);
            } else {
                item.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Re-expand or reload an expandable playlist depending on its status
        if (playlistIsExpandable) {
            LifecycleHelper.onRestart();
            final PlaylistStatus playlistStatus = Podcast21889_PlaylistManager
                    .getStatus(this);
            // EXPANDED expands again and SAVED reloads with a one-day maximum age; any other
            // status does nothing.
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Kept until onResume, which applies it to the list view and clears it.
        listState = savedInstanceState.getParcelable("listState");
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (this.listState != null) {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }
        LifecycleHelper.onResume(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        final ListView listView = getListView();
        // Also kept in the field, and saved under listState for onRestoreInstanceState.
        listState = listView.onSaveInstanceState();
        outState.putParcelable("listState", listState);
        if (gettingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackItem);
        }
        outState.putString("LastBad7Html", lastBad7Html);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is written only while the dialog shows; otherwise the key is absent
        // and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        LifecycleHelper.onStart(this);
        MenuHelper.updateActionBar(getSupportActionBar(), themeId);
        playbackMode = PodcastPreferences.getDefaultPlayMode(this);
        // Both services are bound on every start and unbound on every stop; the bound and binding
        // flags prevent a second bind.
        startAudioService();
        if (!this.audioCacheBound && !audioCacheBinding) {
            audioCacheBinding = true;
            Intent intent = new Intent("com.talsaza.pirith.AudioCache.action.START", null, this,
                    AudioCacheService.class);
            bindService(intent, audioCacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each filter lists the actions its receiver handles; receivers are live only between
        // onStart and onStop.
        if (audioCacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.talsaza.pirith.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.talsaza.pirith.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.talsaza.pirith.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.talsaza.pirith.AudioCache.broadcast.DELETED");
            filter.addAction("com.talsaza.pirith.AudioCache.broadcast.LOADED");
            filter.addAction("com.talsaza.pirith.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.talsaza.pirith.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new Podcast21889$AudioCacheServiceReceiver(this);
            if (audioCacheReceiver != null) {
                registerReceiver(audioCacheReceiver, filter);
            }
        }
        // Register to receive broadcast notifications in which we're interested
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.talsaza.pirith.broadcast.STATE_CHANGED");
            filter.addAction("com.talsaza.pirith.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.talsaza.pirith.broadcast.POSITION_CHANGED");
            filter.addAction("com.talsaza.pirith.broadcast.TRACK_CHANGED");
            filter.addAction("com.talsaza.pirith.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Podcast21889$AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.talsaza.pirith.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.talsaza.pirith.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new Podcast21889$SetRingtoneReceiver(this);
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.talsaza.pirith.Podcast21889.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.talsaza.pirith.Podcast21889.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.talsaza.pirith.Podcast21889.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.talsaza.pirith.Podcast21889.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.talsaza.pirith.Podcast21889.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Podcast21889$PlaylistManagerReceiver(this);
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved unless the manager is already saving or expanding.
        if (playlistIsExpandable && !Podcast21889_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        // Each unbind happens before its flags are reset, and only when bound or binding, because
        // unbinding an unbound connection throws.
        if (serviceBound || bindingPending) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindingPending = false;
        }
        // The adapter drops its cache reference before the cache service is unbound.
        PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
        if (adapter != null) {
            adapter.setCacheService((PlaybackListener)null);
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
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The cached views are cleared so they are looked up again after the next start, and any
        // refresh progress is hidden.
        trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshProgress();
        LifecycleHelper.onStop(this);
    }

    @Override
    protected void onUserLeaveHint() {
        final AudioService service = this.audioService;
    }

    /**
     * Added to row positions to get playlist indexes; at 0, rows and indexes are equal.
     */
    private int listOffset = 0;

    /**
     * Stores the bound service, pushes the current playlist into it, and binds the list adapter,
     * which may autostart track 0 on the first load.
     */
    static class AudioServiceConnection implements ServiceConnection {
        private final Podcast21889 podcast;

        AudioServiceConnection(Podcast21889 podcast) {
            this.podcast = podcast;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast expects the service to hand back a LocalBinder.
            podcast.audioService = ((LocalBinder<AudioService>)binder).getService();
            podcast.serviceBound = true;
            if (podcast.playlist != null) {
                podcast.updateServicePlaylist(podcast.playlist);
                podcast.bindListAdapter(podcast.getListView());
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // bindingPending stays true, so startAudioService does not bind again until onStop
            // resets it.
            podcast.audioService = null;
            podcast.serviceBound = false;
        }
    }

    /**
     * Stores the bound cache service, asks it to load this screen's cache file and gives it to the
     * adapter.
     */
    static class AudioCacheConnection implements ServiceConnection {
        private final Podcast21889 podcast;

        AudioCacheConnection(Podcast21889 podcast) {
            this.podcast = podcast;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            podcast.audioCacheService = ((LocalBinder<AudioCacheService>)binder).getService();
            podcast.audioCacheBound = true;
            // The LOADED broadcast for this file name makes AudioCacheServiceReceiver start a
            // CacheLoadTask.
            podcast.audioCacheService.requestCache("Podcast21889_cache.dat");
            PlaylistAdapter adapter = (PlaylistAdapter)podcast.getListAdapter();
            if (adapter != null) {
                adapter.setCacheService(podcast.audioCacheService);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            podcast.audioCacheService = null;
            podcast.audioCacheBound = false;
        }
    }

    /**
     * Checks the playlist's cached files on disk once the audio cache is loaded. Entries whose file
     * is gone are marked unavailable, and the rows are redrawn.
     */
    static class CacheLoadTask extends AsyncTask<Void, Void, List<String>> {
        private final Podcast21889 podcast;

        CacheLoadTask(Podcast21889 podcast) {
            this.podcast = podcast;
        }

        @Override
        protected List<String> doInBackground(Void... params) {
            List<String> missing = new ArrayList<String>();
            // Read on the background thread; a null playlist or cache gives an empty list.
            Playlist playlist = podcast.playlist;
            AudioCacheService cache = podcast.audioCacheService;
            if (playlist != null && cache != null) {
                // The loop stops early once the task is cancelled.
                for (int i = 0; i < playlist.size() && !isCancelled(); i++) {
                    String uri = playlist.getUri(i);
                    if (cache.isCached(uri) && !podcast.isInCache(uri)) {
                        missing.add(uri);
                    }
                }
            }
            return missing;
        }

        @Override
        protected void onPostExecute(List<String> missing) {
            AudioCacheService cache = podcast.audioCacheService;
            if (cache != null) {
                for (String uri : missing) {
                    // Runs on the UI thread after the check, marking each missing entry before the
                    // rows are redrawn.
                    cache.setAvailable(uri, false);
                }
            }
            BaseAdapter list = (BaseAdapter)podcast.getListAdapter();
            if (list != null) {
                list.notifyDataSetChanged();
            }
        }
    }

    /**
     * Redraws the list rows when run; postRunnable holds one instance.
     */
    static class PostRunnable implements Runnable {
        private final Podcast21889 podcast;

        PostRunnable(Podcast21889 podcast) {
            this.podcast = podcast;
        }

        @Override
        public void run() {
            BaseAdapter list = (BaseAdapter)podcast.getListAdapter();
            if (list != null) {
                list.notifyDataSetChanged();
            }
        }
    }

    /**
     * Redraws the list rows on each tick of the cacheLoader ticker.
     */
    static class ProgressTickListener implements ProgressTicker.Callback {
        private final Podcast21889 podcast;

        ProgressTickListener(Podcast21889 podcast) {
            this.podcast = podcast;
        }

        @Override
        public void onTick() {
            BaseAdapter list = (BaseAdapter)podcast.getListAdapter();
            if (list != null) {
                list.notifyDataSetChanged();
            }
        }
    }

    /**
     * Holds the episode intent until LifecycleHelper.launch runs it.
     */
    static class EpisodeRunnable implements Runnable {
        private final Podcast21889 podcast;
        private final Intent intent;

        EpisodeRunnable(Podcast21889 podcast, Intent intent) {
            this.podcast = podcast;
            this.intent = intent;
        }

        @Override
        public void run() {
            podcast.startActivity(intent);
        }
    }

    /**
     * Delivers a live stream's metadata. An empty result marks the stream's 7.html as bad, so
     * isNewHtml skips it next time.
     */
    static class MetadataCallback implements StreamMetadataListener {
        private final Podcast21889 podcast;
        private final AudioItem item;

        MetadataCallback(Podcast21889 podcast, AudioItem item) {
            this.podcast = podcast;
            this.item = item;
        }

        @Override
        public void onStreamMetadata(StreamMetadata m) {
            if (m == StreamMetadata.empty()) {
                podcast.lastBad7Html = item.getUri();
            }
            // showTrackInfo posts to the handler, so the dialog changes happen on the UI thread.
            podcast.showTrackInfo(item, m);
        }
    }

    /**
     * Fills the track info fields from a file's or asset's tags and shows the dialog. Without a
     * title tag the item's own title is used.
     */
    static class TrackInfoCallback implements TrackInfoListener {
        private final Podcast21889 podcast;
        private final AudioItem item;

        TrackInfoCallback(Podcast21889 podcast, AudioItem item) {
            this.podcast = podcast;
            this.item = item;
        }

        @Override
        public void onTrackInfo(String title, String artist, String album, String year) {
            // The lookup is finished, so its state is cleared before the fields are filled.
            podcast.trackInfoTask = null;
            podcast.gettingTrackItem = null;
            // Example: an empty title tag gives the item's own title; a non-empty tag is used as
            // read.
            podcast.trackInfoTitle = title.length() > 0 ? title : item.getTitle();
            podcast.trackInfoArtist = artist;
            podcast.trackInfoAlbum = album;
            podcast.trackInfoYear = year;
            podcast.trackInfoShoutcast = "";
            podcast.trackInfoDescription = item.getDescription();
            podcast.showingTrackInfo = true;
            // removeDialog drops the managed progress dialog, so the next showDialog(3) creates a
            // new one.
            podcast.removeDialog(3);
            podcast.showDialog(2);
        }

        @Override
        public void onTrackInfoError(String message) {
            podcast.trackInfoTask = null;
            podcast.gettingTrackItem = null;
            // Errors post the same runnable as a failed asset open, closing dialog 3 with a toast.
            podcast.handler.post(new AssetErrorRunnable(podcast, item));
        }
    }

    /**
     * Run through the handler; fills the fields from the item and metadata, then swaps the
     * progress dialog for the track info dialog.
     */
    static class TrackInfoRunnable implements Runnable {
        private final Podcast21889 podcast;
        private final AudioItem item;
        private final StreamMetadata metadata;

        TrackInfoRunnable(Podcast21889 podcast, AudioItem item, StreamMetadata metadata) {
            this.podcast = podcast;
            this.item = item;
            this.metadata = metadata;
        }

        @Override
        public void run() {
            podcast.setTrackInfo(item, metadata);
            podcast.showingTrackInfo = true;
            podcast.removeDialog(3);
            podcast.showDialog(2);
        }
    }

    /**
     * Closes the progress dialog and shows error_message with the item's URI.
     */
    static class AssetErrorRunnable implements Runnable {
        private final Podcast21889 podcast;
        private final AudioItem item;

        AssetErrorRunnable(Podcast21889 podcast, AudioItem item) {
            this.podcast = podcast;
            this.item = item;
        }

        @Override
        public void run() {
            podcast.removeDialog(3);
            Toast.makeText(podcast, podcast.getString(R.string.error_message, item.getUri()),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Closes the progress dialog and reports that no item could be read.
     */
    static class NoItemRunnable implements Runnable {
        private final Podcast21889 podcast;

        NoItemRunnable(Podcast21889 podcast) {
            this.podcast = podcast;
        }

        @Override
        public void run() {
            podcast.removeDialog(3);
            Toast.makeText(podcast, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Restores the saved scroll offset of the track info text.
     */
    static class ScrollRunnable implements Runnable {
        private final Podcast21889 podcast;
        private final ScrollView scrollView;

        ScrollRunnable(Podcast21889 podcast, ScrollView scrollView) {
            this.podcast = podcast;
            this.scrollView = scrollView;
        }

        @Override
        public void run() {
            scrollView.scrollTo(0, podcast.trackInfoScrollY);
        }
    }

    /**
     * Either way of closing dialog 2 clears showingTrackInfo, so onPrepareDialog stops filling the
     * view and onSaveInstanceState stops saving its scroll offset.
     */
    static class TrackInfoOkListener implements DialogInterface.OnClickListener {
        private final Podcast21889 podcast;

        TrackInfoOkListener(Podcast21889 podcast) {
            this.podcast = podcast;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            podcast.showingTrackInfo = false;
        }
    }

    static class TrackInfoCancelListener implements DialogInterface.OnCancelListener {
        private final Podcast21889 podcast;

        TrackInfoCancelListener(Podcast21889 podcast) {
            this.podcast = podcast;
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            podcast.showingTrackInfo = false;
        }
    }

    /**
     * Cancelling the "getting track info" dialog cancels the lookup, so no result shows later.
     */
    static class ProgressCancelListener implements DialogInterface.OnCancelListener {
        private final Podcast21889 podcast;

        ProgressCancelListener(Podcast21889 podcast) {
            this.podcast = podcast;
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            if (podcast.trackInfoTask != null) {
                podcast.trackInfoTask.cancel(true);
                podcast.trackInfoTask = null;
            }
            // Cleared even when no task is running, so the next showDialog(3) starts no lookup
            // until a new item is set.
            podcast.gettingTrackItem = null;
        }
    }
}
