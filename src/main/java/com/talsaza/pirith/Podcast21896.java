/*
 * Runs the list screen for one podcast playlist. When the resource tracks can be expanded, the
 * playlist comes through the Podcast21896_PlaylistManager service, reusing a saved copy up to a
 * day old; otherwise it is built directly from resource arrays. It is shown through a
 * PlaylistAdapter, and playback is controlled by action intents sent to AudioService. onStart
 * binds AudioService and AudioCacheService and registers four receivers that write back into this
 * activity's package-level fields; onStop undoes each of these. Track info is fetched in the
 * background behind progress dialog 3 and shown in dialog 2, and its fields are saved across
 * recreation.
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
import android.widget.ListAdapter;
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
import java.util.Date;

public class Podcast21896 extends SherlockListActivity implements View.OnClickListener {
    PlaybackListener playerListener;
    /**
     * Set by AudioServiceConnection when it connects, and cleared on disconnect and in onDestroy.
     * Callers check it for null, because it is absent until binding completes.
     */
    AudioService audioService;
    /**
     * The playlist shown in the list. onCreate builds it directly, or PlaylistManagerReceiver
     * replaces it after a load or expansion.
     */
    Playlist playlist;
    /**
     * Static, so it is shared by all instances; it decides whether the context menu offers the two
     * download entries.
     */
    private static boolean pendingDownloadOptions = false;
    /**
     * Found lazily by showTrackTitle, and reset to null in playTrack and onStop so the view is
     * looked up again.
     */
    private TextView trackTitleView;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    SeekBar progressSeekBar;
    TextView currentTimeView;
    AudioCacheService audioCacheService;
    /**
     * cacheServiceBound is set when the connection arrives. onStop unbinds if it or
     * cacheServiceBinding is set, so a bind that is still pending is undone as well.
     */
    boolean cacheServiceBound;
    private boolean cacheServiceBinding;
    /**
     * Starts at -1 so that onCreate fills it once from MenuHelper.getThemeId; afterwards it is the
     * argument given to MenuHelper's theme, action bar and title calls.
     */
    int lastContextPosition = -1;
    /**
     * The running track info lookup. It is cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    TrackInfoTask trackInfoLoader;
    /**
     * The item whose info is being fetched. It is saved in onSaveInstanceState, so a recreated
     * activity knows a lookup was in progress.
     */
    AudioItem trackInfoItem;
    /**
     * True when the resource track arrays can be expanded by the manager. It decides whether
     * onStop saves the playlist and whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    private View trackInfoView;

    /**
     * Cache file check started by AudioCacheServiceReceiver on LOADED and cancelled in onStop.
     */
    TrackInfoLoadTask trackInfoTask;

    /**
     * Texts shown in dialog 2. A null or empty field hides its heading, divider line and text
     * there.
     */
    String trackInfoShoutcast,
            trackInfoTitle,
            trackInfoAlbum,
            trackInfoArtist,
            trackInfoYear,
            trackInfoDescription;
    /**
     * Scroll offset of the track info text. It is saved and restored across recreation and reset
     * to 0 for each new lookup from the context menu.
     */
    int trackInfoScrollY;

    private boolean retainingConfig;

    /**
     * True while dialog 2 should show its data; onPrepareDialog fills that dialog only when this
     * is set.
     */
    boolean showingTrackInfo;

    /**
     * The refresh action item, or null while the menu is not built or has no refresh entry.
     */
    private MenuItem refreshMenuItem;
    private static ThemeHelper themeHelper = new ThemeHelper();
    /**
     * Remembers a spinner request made before the refresh item existed, so onCreateOptionsMenu can
     * show the spinner once the menu is built.
     */
    private boolean refreshInProgress;
    private PlayMode repeatMode = PlayMode.STREAM;
    /**
     * A single Toast reused by setRepeatMode: each tap replaces its text and shows it again.
     */
    private Toast statusToast = null;
    /**
     * Whether the options menu keeps its refresh item; it is set for an expandable playlist.
     */
    private boolean needRefreshAction;
    /**
     * True only after a fresh start. updateListAdapter uses it once to start playback and then
     * clears it.
     */
    boolean restoringPosition;
    /**
     * List scroll state carried from onRestoreInstanceState to onResume.
     */
    private Parcelable savedListState;
    private ImageView backgroundImage;
    /**
     * audioBound is set once the connection arrives; audioBindPending covers the time between
     * bindService and that moment. If either is set, startAudioService and playTrack do not bind
     * again, and onStop unbinds.
     */
    boolean audioBound = false;
    private boolean audioBindPending = false;
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    private boolean canShare = true;
    private boolean hasShareProvider = false;
    /**
     * With its default of 0, a list position equals the playlist index.
     */
    private int listOffset;
    boolean requestPending = false;
    /**
     * Each connection writes its bound service back into this activity's fields.
     */
    private ServiceConnection audioConnection = new AudioServiceConnection(this);
    private ServiceConnection cacheConnection = new CacheServiceConnection(this);
    /**
     * URI of the last stream whose metadata came back empty. isNewHtml skips a lookup for that
     * same URI, and the value is saved across recreation.
     */
    volatile String lastBadHtml;
    /**
     * Bound to the looper of the thread that creates the activity, so the lookup results posted to
     * it run on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Each tick of the ticker redraws the list rows through ProgressTickHandler.
     */
    private ProgressTicker progressTicker = new ProgressTicker(new ProgressTickHandler(this));
    Runnable metadataRunnable = new MetadataRunnable(this);
    private int lastRotation = -1;
    /**
     * Last text given to showTrackTitle, saved so the title line is restored after recreation.
     */
    private String statusText;


    /**
     * Builds the "listening to" text for an item. With a title it is "Title (album, artist, date)
     * uri", with only the parts that are present inside the brackets and no brackets at all when
     * none are; without a title it is the URI alone. For example, title "Talk" and artist "Ann",
     * with no album or date, gives "Talk (Ann) uri". The result is always formatted through the
     * listening_to string; a null item or an empty URI passes an empty argument.
     */
    private String getListeningText(AudioItem item) {
        String text = "";

        if (item != null) {
            String title = item.getTitle();

            if (title != null && title.length() > 0) {
                String album = item.getAlbum();
                String artist = item.getArtist();
                String date = item.getDate();

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasDate = date != null && date.length() > 0;

                if (hasAlbum || hasArtist || hasDate) {
                    // The first part present follows the bracket directly; each later part is
                    // preceded by a comma.
                    title = title + " (";

                    if (hasAlbum) {
                        title = title + album;
                        if (hasArtist) {
                            title = title + ", " + artist;
                        }
                        if (hasDate) {
                            // The parsed Date is used without a null check, so the date string
                            // must be one DateParser can parse. The date is shown with an
                            // abbreviated month.
                            Date d = DateParser.parse(date);
                            date = DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE
                                    | DateUtils.FORMAT_ABBREV_MONTH);
                            title = title + ", " + date;
                        }
                    } else if (hasArtist) {
                        title = title + artist;
                        if (hasDate) {
                            Date d = DateParser.parse(date);
                            date = DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE
                                    | DateUtils.FORMAT_ABBREV_MONTH);
                            title = title + ", " + date;
                        }
                    } else if (hasDate) {
                        Date d = DateParser.parse(date);
                        date = DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE
                                | DateUtils.FORMAT_ABBREV_MONTH);
                        title = title + date;
                    }

                    title = title + ")";
                }

                // title is non-empty at this point, so a space always separates it from the URI.
                if (title.length() > 0) {
                    title = title + " ";
                }

                title = title + item.getUri();
                text = title;
            } else {
                // Without a title only the URI is used; a null or empty URI leaves the text empty.
                String album = item.getUri();
                if (album != null && album.length() > 0) {
                    album = item.getUri();
                    text = album;
                }
            }
        }
        text = getString(R.string.listening_to, text);
        return text;
    }


    /**
     * Sends a track to SetRingtoneService as ringtone, notification or alarm sound. Each failed
     * check ends in a toast: external storage must be mounted, a playlist must exist, the index
     * must be valid, and the track must not be a live stream.
     */
    private void setAsRingtone(int index, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts. Read-only or absent storage ends in the no-storage toast.
        boolean canWriteExternal = Environment.MEDIA_MOUNTED.equals(state);

        if (canWriteExternal) {
            AudioItem selectedItem = null;

            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    selectedItem = playlist.getItem(index);
                }

                if (selectedItem != null) {
                    boolean isStream = selectedItem.getType().isLiveStream();
                    String toastText;

                    if (isStream) {
                        toastText = getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
                    } else {
                        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                        // Only a device known to have no phone cannot take a ringtone.
                        boolean noPhone = tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE;

                        // Example: a device with no phone type asking for TYPE_NOTIFICATION
                        // passes, while the same device asking for TYPE_RINGTONE gets the
                        // unable_to_set_ringtone_on_wifi toast.
                        if (!noPhone || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.talsaza.pirith.SetRingtoneService.AUDIO_ITEM", selectedItem);
                            intent.putExtra("com.talsaza.pirith.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.getFolder());
                            intent.putExtra("com.talsaza.pirith.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            toastText = getString(R.string.unable_to_set_ringtone_on_wifi);
                            Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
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
            String toastText = getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Asks the manager to load the saved Podcast21896_playlist.json, passing maxAgeMillisecs as
     * the age limit for the saved copy. The outcome comes back as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED in PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.talsaza.pirith.Podcast21896.PlaylistManager.action.LOAD", null, this,
                Podcast21896_PlaylistManager.class);

        intent.putExtra("com.talsaza.pirith.PlaylistManager.extra.FILENAME", "Podcast21896_playlist.json");
        intent.putExtra("com.talsaza.pirith.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }


    /**
     * Shows the current playlist. The first call creates a PlaylistAdapter with the cache service,
     * which may still be null; later calls swap in the playlist and attach the cache service once
     * it is bound. Then the list scrolls to the position savePlaybackPosition stored. A null lv
     * does nothing.
     */
    void updateListAdapter(ListView lv) {
        if (lv != null) {
            if (getListAdapter() == null) {
                int listAdapterResId = R.layout.podcast_list_row_podcast21896;
                PlaylistAdapter listAdapter = new PlaylistAdapter(this, playlist, audioCacheService,
                        listAdapterResId);
                setListAdapter(listAdapter);
            } else {
                PlaylistAdapter listAdapter = (PlaylistAdapter) getListAdapter();

                if (listAdapter != null) {
                    listAdapter.setPlaylist(playlist);

                    if (audioCacheService != null) {
                        listAdapter.setCacheService(audioCacheService);
                    }
                }
            }

            // Restores the first visible row and its pixel offset written by savePlaybackPosition;
            // both default to 0 on first use.
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                int top = prefs.getInt("listTop", 0);
                getListView().setSelectionFromTop(index, top);
            }

            // Runs the automatic start at most once after a fresh start, and only when the
            // playlist and the service are both there.
            if (restoringPosition && playlist != null && audioService != null) {
                // True when the service is on this same playlist. A pause on it is kept, while a
                // pause on another playlist gives way to starting track 0 here.
                boolean stopped = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean needStart = audioService.isStopped() || (audioService.isPaused() && !stopped);

                if (needStart) {
                    playTrack(0);
                }
                // Cleared only when both the playlist and the service were present. A call made
                // before binding therefore leaves the start to a later call, such as the one in
                // AudioServiceConnection.
                restoringPosition = false;
            }
        }
    }


    /**
     * Ends a lookup by clearing the loader and item, so a later save does not record it as
     * pending. The dialog switch is posted to the handler rather than run in place, so it happens
     * after the caller returns.
     */
    void fetchTrackInfo(AudioItem item, StreamMetadata metadata) {
        trackInfoLoader = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new ShowTrackInfoRunnable(this, item, metadata));
        }
    }


    // Fills the track info dialog fields from the item and optional stream metadata.
    void setTrackInfo(AudioItem item, StreamMetadata metadata) {
        // StreamMetadata.empty() is compared by identity, so only that shared instance counts as
        // "no metadata"; without metadata the title is the item's own and the stream section is
        // empty.
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String newline = System.getProperty("line.separator");

            if (metadata.getSongTitle().length() > 0) {
                // Example: item title "Radio" and song title "Song" give "Radio", a blank line,
                // then "Song".
                trackInfoTitle = item.getTitle() + newline + newline + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.getTitle();
            }

            // Five lines: online or offline by a non-zero status, current and unique listeners,
            // peak listeners, maximum listeners, and bitrate.
            trackInfoShoutcast = new StringBuilder()
                    .append(metadata.getStatus() != 0 ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline)).append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                            metadata.getCurrentListeners(), metadata.getUniqueListeners())).append(newline)
                    .append(getString(R.string.metadata_peak_listeners,
                            metadata.getPeakListeners())).append(newline)
                    .append(getString(R.string.metadata_max_listeners,
                            metadata.getMaxListeners())).append(newline)
                    .append(getString(R.string.metadata_bitrate, metadata.getBitrate()))
                    .toString();
        } else {
            trackInfoTitle = item.getTitle();
            trackInfoShoutcast = "";
        }

        // Artist, album and year are blanked for this path, so dialog 2 hides those rows; only the
        // description comes from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.getDescription();
    }


    /**
     * Applies a repeat mode to the service and the playlist, whichever exist. It stores the mode's
     * name under REPEAT_MODE, where the repeat button and PlaylistManagerReceiver read it back.
     * Unless text is null or empty it shows text in the reused status toast; the options menu
     * entries pass null and so show nothing.
     */
    private void setRepeatMode(RepeatMode rm, String text) {
        if (audioService != null) {
            audioService.setRepeatMode(rm);
        }

        if (playlist != null) {
            playlist.setRepeatMode(rm);
        }

        SharedPreferences prefs = getSharedPreferences("com.talsaza.pirith.SoundBoardActivity",
                Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", rm.name());
                // commit writes synchronously, so a read of REPEAT_MODE straight after sees the
                // new name.
                editor.commit();
            }
        }

        if (text != null && text.length() > 0) {
            if (text != null && text.length() > 0) {
                if (statusToast == null) {
                    statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }

                if (statusToast != null) {
                    statusToast.setText(text);
                    statusToast.show();
                }
            }
        }
    }


    /**
     * True only when the cache service is bound, uri is non-empty, and the file at the service's
     * local path for it exists. TrackInfoLoadTask calls this from its background thread.
     */
    boolean isCachedFile(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getLocalPath(uri)).exists();
    }


    /**
     * False for null and for the URI recorded in lastBadHtml after an empty metadata result, so
     * that stream is not queried again and gets empty metadata at once.
     */
    boolean isNewHtml(String html) {
        boolean isNew = html != null
                && !html.equals(lastBadHtml);

        return isNew;
    }


    /**
     * Starts a track: marks it current in the playlist, hands the playlist to the bound service,
     * and sends the play action with the index. If no binding exists, it then binds. The list
     * adapter must already be set, since it is read without a null check; with no bound service
     * nothing is sent, but the playlist's current index still moves.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        ListAdapter listAdapter = getListAdapter();
        AudioItem playItem = (AudioItem) listAdapter.getItem(index);
        if (playItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.refresh();
            audioService.setManualControl(true);

            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());

            intent.putExtra("com.talsaza.pirith.extra.TRACK_INDEX", index);

            // Resume from the position saved in the cache, if any.
            if (audioCacheService != null) {
                int position = audioCacheService.getProgress(playItem.getUri());
                // Only a position of 0 or more is sent as SEEK_TO; a negative result adds nothing,
                // and the track starts without a seek.
                if (position >= 0) {
                    intent.putExtra("com.talsaza.pirith.extra.SEEK_TO", position);
                }
            }

            startService(intent);

            // Forces showTrackTitle to look up the title view again.
            trackTitleView = null;
            if (!audioBound) {
                audioBindPending = true;
                // The bind reuses the play intent's component; the play action itself was already
                // delivered by startService.
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }


    // Hands the newly loaded playlist to the audio service, keeping its current track.
    void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing while the service is unbound or newPlaylist is null. Otherwise it carries
        // the service's current track and player state over into newPlaylist before the service
        // takes the list.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.syncState();

                // If the service already holds this screen's playlist object, the indexes are kept
                // as they are. Otherwise the service's list must describe the same playlist as
                // newPlaylist; if it does not, the method returns and the service keeps its own
                // list.
                if (!servicePlaylist.isIdentical(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service's index is trusted only when it points at the item being played.
                    // Otherwise the playing item is looked up in newPlaylist, first as an item and
                    // then by URI. Example: service index 3, but the playing item now sits at 5 in
                    // the new list, gives 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !servicePlaylist.getItem(index).isSameItem(
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.getUri());
                            }
                        } else {
                            // -1 is not a valid index, so newPlaylist keeps its own current index.
                            index = -1;
                        }
                    }

                    // An index not found in newPlaylist leaves its current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Copies the service's player state, so rows and menus built from the playlist
                // match the service.
                newPlaylist.setPlayerState(audioService.getState());
            }

            // Also reached when the service had no playlist, which simply gives it this one.
            audioService.setPlaylist(newPlaylist);
            audioService.refresh();
        }
    }


    /**
     * Stores title as statusText, which is saved across recreation, and shows it in the
     * track_title view when the layout has one.
     */
    void showTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }


    /**
     * Turns a RingtoneManager type into its display name. Any value other than the three types
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String name;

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


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onBackPressed () {
        // LifecycleHelper is told before the default handling runs.
        LifecycleHelper.onBackPressed(this);
        super.onBackPressed();
    }


    /**
     * Handles the playback bar buttons and the shuffle and repeat indicators; a null view is
     * ignored.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            // Play sends the playlist's current index, or 0 without a playlist, using the
            // service's own action names. Nothing happens before the service is bound.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.refresh();

                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());

                    int index = 0;
                    if (playlist != null) {
                        index = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.talsaza.pirith.extra.TRACK_INDEX", index);
                    intent.putExtra("com.talsaza.pirith.extra.PLAYER_TYPE", 2);

                    startService(intent);
                }

            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());

                    startService(intent);
                }

            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());

                    startService(intent);
                }

            } else if (id == R.id.prev) {
                // While the service plays this playlist, prev and next go to the service.
                // Otherwise they only move this playlist's current index and redraw the rows, so
                // the next play starts from there.
                boolean isCurrent = isPlayingThisPlaylist();

                if (isCurrent) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());

                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
                        if (listAdapter != null) {
                            listAdapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }

            } else if (id == R.id.next) {
                boolean isCurrent = isPlayingThisPlaylist();

                if (isCurrent) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());

                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(AdvanceReason.MANUAL);
                        BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
                        if (listAdapter != null) {
                            listAdapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }

            } else if (id == R.id.indicator_shuffle_box) {
                // Toggles between SEQUENTIAL and SHUFFLE. The change is applied to the playlist
                // only, and only when one exists; without a playlist no toast is shown either.
                ShuffleMode mode = getShuffleMode();
                String statusText;

                if (mode == ShuffleMode.SEQUENTIAL) {
                    mode = ShuffleMode.SHUFFLE;
                    statusText = getString(R.string.audio_shuffle_is_on);
                } else {
                    mode = ShuffleMode.SEQUENTIAL;
                    statusText = getString(R.string.audio_shuffle_is_off);
                }
                if (playlist != null) {
                    playlist.setShuffleMode(mode);
                    Toast.makeText(this, statusText, Toast.LENGTH_SHORT).show();
                }

            } else if (id == R.id.indicator_repeat_box) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from the stored
                // preference rather than from the playlist; each step also shows its toast.
                RepeatMode mode = RepeatMode.valueOf(getSharedPreferences(
                        "com.talsaza.pirith.SoundBoardActivity", Context.MODE_PRIVATE)
                        .getString("REPEAT_MODE", RepeatMode.OFF.name()));
                String statusText = null;

                switch (mode) {
                    case OFF:
                        mode = RepeatMode.ONE_TRACK;
                        statusText = getString(R.string.repeating_current_song);
                        setRepeatMode(mode, statusText);
                        break;

                    case ONE_TRACK:
                        mode = RepeatMode.ALL_TRACKS;
                        statusText = getString(R.string.repeating_all_songs);
                        setRepeatMode(mode, statusText);
                        break;

                    case ALL_TRACKS:
                        mode = RepeatMode.OFF;
                        statusText = getString(R.string.repeat_is_off);
                        setRepeatMode(mode, statusText);
                        break;

                    default:
                        break;
                }
            }
        }
    }


    /**
     * Runs the chosen context entry for a row. The group id picks the action and the item id is
     * the row's list position, both as set in onCreateContextMenu. The known groups return true
     * even when their checks fail and nothing happens.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();

        if (itemId != -1) {
            // Adding listOffset turns the list position carried in the item id into a playlist
            // index.
            int playlistIndex = itemId + listOffset;

            switch (item.getGroupId()) {
                case 1: // Set as ringtone
                    if (canSetRingtone) {
                        setAsRingtone(playlistIndex, RingtoneManager.TYPE_RINGTONE);
                    }
                    handled = true;
                    break;

                case 2: // Set as notification sound
                    if (canSetNotification) {
                        setAsRingtone(playlistIndex, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    handled = true;
                    break;

                case 3: // Set as alarm sound
                    if (canSetAlarm) {
                        setAsRingtone(playlistIndex, RingtoneManager.TYPE_ALARM);
                    }
                    handled = true;
                    break;

                case 4: // Share
                    // Sharing sends plain text built by getListeningText for the row's item.
                    if (canShare) {
                        Intent intent = null;

                        if (playlist != null) {
                            AudioItem item2 = playlist.getItem(playlistIndex);
                            if (item2 != null) {
                                String shareText = getListeningText(item2);

                                // If the text is empty, it falls back to listening_to with
                                // MenuHelper's title for lastContextPosition.
                                if (shareText.length() == 0) {
                                    String label =
                                            MenuHelper.getTitle(this, lastContextPosition);
                                    shareText = getString(R.string.listening_to, label);
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    handled = true;
                    break;

                case 6: // Track info
                    if (playlist != null) {
                        AudioItem playItem = playlist.getItem(playlistIndex);
                        if (playItem != null) {
                            playItem.getType().isLiveStream();
                            trackInfoItem = playItem;
                            trackInfoScrollY = 0;
                            // Dialog 3 is the progress dialog; its onPrepareDialog starts the
                            // lookup for trackInfoItem.
                            showDialog(3);
                        }
                    }
                    handled = true;
                    break;

                case 11: // Download and play
                    if (playlist != null) {
                        AudioItem playItem = playlist.getItem(playlistIndex);

                        // Only remote items that are not live streams can be downloaded.
                        if (playItem != null && playItem.isRemote()) {

                            boolean isStream =
                                    playItem.getType().isLiveStream();

                            if (!isStream) {
                                // A bound cache service is called directly. Otherwise a DOWNLOAD
                                // intent starts the service, and AUTOPLAY true makes
                                // AudioCacheServiceReceiver start playback when DOWNLOADED or
                                // ALREADY_IN_CACHE arrives.
                                if (audioCacheService != null) {
                                    audioCacheService.download(playItem.getUri(), false, true);
                                } else {
                                    Intent intent = new Intent("com.talsaza.pirith.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.talsaza.pirith.extra.FROM_URI", playItem.getUri());
                                    intent.putExtra("com.talsaza.pirith.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    handled = true;
                    break;

                case 12: // Download
                    if (playlist != null) {
                        AudioItem playItem = playlist.getItem(playlistIndex);

                        if (playItem != null && playItem.isRemote()) {

                            boolean isStream =
                                    playItem.getType().isLiveStream();

                            if (!isStream) {
                                if (audioCacheService != null) {
                                    // Same as "download and play", but with autoplay off, so the
                                    // file is only fetched.
                                    audioCacheService.download(playItem.getUri(), false, false);
                                } else {
                                    Intent intent = new Intent("com.talsaza.pirith.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.talsaza.pirith.extra.FROM_URI", playItem.getUri());
                                    intent.putExtra("com.talsaza.pirith.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    handled = true;
                    break;

                case 13: // Cancel download
                    // Cancelling needs the bound service, since no intent path exists for it here.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem playItem = playlist.getItem(playlistIndex);

                        if (playItem != null) {
                            audioCacheService.cancelDownload(playItem.getUri());
                        }
                    }
                    handled = true;
                    break;

                case 14: // Stream
                    // Stream and Play both run playTrack; they differ only in when
                    // onCreateContextMenu offers them.
                    playTrack(playlistIndex);
                    handled = true;
                    break;

                case 15: // Play
                    playTrack(playlistIndex);
                    handled = true;
                    break;

                case 16: // Pause
                    if (audioService != null && playlist != null) {
                        boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                        // Pause, stop and rewind act only when the row is the current track of the
                        // playlist the service is playing.
                        boolean isPlaying = isCurrent && playlist.isCurrentIndex(playlistIndex);

                        if (isPlaying) {
                            audioService.refresh();
                            audioService.setManualControl(true);

                            Intent intent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    handled = true;
                    break;

                case 17: // Stop
                    if (audioService != null && playlist != null) {
                        boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isPlaying = isCurrent && playlist.isCurrentIndex(playlistIndex);

                        if (isPlaying) {
                            audioService.refresh();
                            audioService.setManualControl(true);

                            Intent intent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    handled = true;
                    break;

                case 18: // Rewind
                    if (audioService != null && playlist != null) {
                        boolean rewound = false;
                        boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isPlaying = isCurrent && playlist.isCurrentIndex(playlistIndex);

                        if (isPlaying) {
                            audioService.refresh();
                            audioService.setManualControl(true);

                            // A playing track is sought to 0 and its saved cache position reset.
                            // Any other track only has its saved position set to 0, so its next
                            // play starts from the beginning.
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                String fileName = playlist.getUri(playlistIndex);
                                audioCacheService.setProgress(fileName, 0);
                            }
                            rewound = true;

                        } else if (audioCacheService != null) {
                            String fileName = playlist.getUri(playlistIndex);
                            audioCacheService.setProgress(fileName, 0);
                            rewound = true;
                        }

                        if (rewound) {
                            // The rows are redrawn so the reset progress shows.
                            BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
                            if (listAdapter != null) {
                                listAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;

                case 19: // Delete downloaded file
                    if (playlist != null) {
                        AudioItem playItem = playlist.getItem(playlistIndex);

                        if (playItem != null) {
                            // A bound cache service is called directly; otherwise a DELETE intent
                            // starts the service with the item's URI.
                            if (audioCacheService != null) {
                                audioCacheService.deleteFile(playItem.getUri());
                            } else {
                                Intent intent = new Intent("com.talsaza.pirith.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.talsaza.pirith.extra.FROM_URI", playItem.getUri());
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;

                default:
                    // Groups not handled here go to the superclass.
                    handled = super.onContextItemSelected(item);
            }
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }


    /**
     * Sets up the screen and obtains the playlist. If the manager is idle, an expandable playlist
     * is loaded through it and PlaylistManagerReceiver finishes the job, while a fixed playlist is
     * built from resource arrays and shown at once. If the manager is already busy, its result is
     * awaited and only the spinner is shown. Saved state brings back the track info fields, the
     * status text and the refresh flags.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);

        // Filled once per instance; -1 only marks that it has not been set yet.
        if (lastContextPosition == -1) {
            lastContextPosition = MenuHelper.getThemeId(this);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            MenuHelper.setupActionBar(actionBar, false,
                    themeHelper.getStyle(this, "list"));
            MenuHelper.applyTheme(this, actionBar, lastContextPosition);
        }

        // Rows get a context menu, built in onCreateContextMenu.
        ListView lv = getListView();
        registerForContextMenu(lv);

        // Background image.
        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null) {
            int backgroundId =
                    R.drawable.podcast21896_background_image;

            // The background image is loaded through ImageLoader; onDestroy clears its drawables.
            ImageLoader.loadImage(backgroundImage, getResources(), backgroundId);
        }

        boolean showRefresh;

        // The keys read here must match those written in onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            String str = "got mLastBad7Html: " + lastBadHtml;

            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending lookup or an open info dialog counts as a reason to refresh, which sets
            // the load age to 0 below.
            showRefresh = trackInfoItem != null ? true : showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Puts the restored status text back in the title line.
                showTrackTitle(statusText);
            }
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            showRefresh = false;
        }

        // Playback is only resumed on a fresh start.
        restoringPosition = savedInstanceState == null;

        // When a load or expansion is already running, for example one started before recreation,
        // no new one starts; its broadcast is awaited instead.
        if (!Podcast21896_PlaylistManager.isLoadingOrExpanding(this)) {
            int trackTypesResId = R.array.Podcast21896_track_types;
            int trackFilesResId = R.array.Podcast21896_track_files;
            playlistExpandable =
                    Playlist.isExpandable(this, trackTypesResId, trackFilesResId);

            // The load age is 0 when track info was pending or shown, otherwise 24 * 60 * 60 *
            // 1000 = 86,400,000 ms.
            if (playlistExpandable) {
                needRefreshAction = true;

                // A saved playlist is reused if it is less than a day old.
                loadPlaylist(showingTrackInfo || showRefresh ? 0 : 24 * 60 * 60 * 1000);
            } else {
                // A fixed playlist is built synchronously with repeat OFF and the shuffle mode
                // from getShuffleMode, which falls back to the service or SEQUENTIAL since no
                // playlist exists yet.
                playlist = new PlaylistBuilder(this).setPath("Podcast21896/podcast_playlist_522861_352275_21896").
                        setTracks(this, R.array.Podcast21896_track_files, R.array.Podcast21896_track_titles,
                                R.array.Podcast21896_track_descriptions,
                                R.array.Podcast21896_track_types).
                        setType(PlaylistType.MANUAL).setShuffleMode(getShuffleMode()).setRepeatMode(RepeatMode.OFF).
                        setActivityClassName("com.talsaza.pirith.Podcast21896_Episode").build();
                updateListAdapter(lv);
            }
        } else {
            // Only a fresh start recomputes the flags; after recreation the restored values stay.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable =
                        Playlist.isExpandable(this, R.array.Podcast21896_track_types,
                                R.array.Podcast21896_track_files);
            }

            // A running expansion shows the spinner, or defers it until the menu is built.
            if (Podcast21896_PlaylistManager.
                    isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Makes the volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout mainLayout = (LinearLayout) findViewById(R.id.contentLayout);
        LifecycleHelper.onCreate(this, mainLayout);

        ThemeHelper2.apply(this);

        // The display rotation is recorded when the screen is created.
        Display d = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (d != null) {
            lastRotation = d.getRotation();
        }
    }


    /**
     * Builds a row's context menu from its item and the cache and player state. Each entry's group
     * id is the action matched in onContextItemSelected, and its item id is the list position.
     * Cache and player entries are added only while the cache service is bound; share, if allowed,
     * and track info are added for every valid row.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int position = info.position;
        position += listOffset;

        // A position outside the playlist, or a missing playlist, gives an empty menu.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem playListItem = playlist.getItem(position);

            if (playListItem != null) {
                menu.setHeaderTitle(playListItem.getTitle());
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (audioCacheService != null) {
                // A remote item that is not local and not cached gets the download, cancel,
                // stream, pause, stop and rewind entries. Anything else gets play, pause, stop,
                // rewind and delete.
                if (playListItem != null && playListItem.isRemote() && !playListItem.isLocal()
                        && !audioCacheService.isCached(playListItem.getUri())) {
                    if (pendingDownloadOptions) {
                        boolean enabled = false;

                        if (audioCacheService != null) {
                            CacheStatus status = audioCacheService.getStatus(playListItem.getUri());
                            // Example: an item that is QUEUED gets neither download entry, while
                            // one that is STREAMING gets "download" but not "download and play".
                            enabled = status != CacheStatus.QUEUED
                                    && status != CacheStatus.DOWNLOADING
                                    && status != CacheStatus.DOWNLOADED
                                    && status != CacheStatus.PLAYING;
                        }

                        if (enabled) {
                            if (audioCacheService.getStatus(playListItem.getUri()) != CacheStatus.STREAMING) {
                                menu.add(11, info.position, 0,
                                        R.string.audio_context_menu_download_and_play);
                            }

                            menu.add(12, info.position, 0,
                                    R.string.audio_context_menu_download);
                        }
                    }

                    // Cancel is offered only while the item is DOWNLOADING.
                    boolean enabled = audioCacheService != null
                            && audioCacheService.getStatus(playListItem.getUri()) == CacheStatus.DOWNLOADING;

                    if (enabled) {
                        menu.add(13, info.position, 0,
                                R.string.audio_context_menu_cancel_download);
                    }

                    enabled = false;
                    if (audioCacheService != null) {
                        CacheStatus status = audioCacheService.getStatus(playListItem.getUri());
                        // Stream is hidden while the item is streaming, downloading, downloaded or
                        // playing.
                        enabled = status != CacheStatus.STREAMING
                                && status != CacheStatus.DOWNLOADING
                                && status != CacheStatus.DOWNLOADED
                                && status != CacheStatus.PLAYING;
                    }

                    if (enabled) {
                        menu.add(14, info.position, 0,
                                R.string.audio_context_menu_stream);
                    }

                    // The row is current only when the service plays this playlist and the row is
                    // its current index.
                    boolean isCurrent = audioService != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position);

                    if (isCurrent && audioService.isPlaying()) {
                        menu.add(16, info.position, 0,
                                R.string.audio_context_menu_pause);
                    }

                    // Stop is offered while playing or paused, and rewind only once the service
                    // position is past 0.
                    if (isCurrent && (audioService.isPlaying()
                            || audioService.isPaused())) {
                        menu.add(17, info.position, 0,
                                R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, info.position, 0,
                                    R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(playListItem.getUri()) > 0) {
                        // A saved resume position can be reset to zero.
                        menu.add(18, info.position, 0,
                                R.string.audio_context_menu_rewind);
                    }
                } else {
                    boolean isCurrent = audioService != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position);

                    // This branch uses the player state copied into the playlist. For example,
                    // Preparing still offers pause, and any state other than Stopped offers stop.
                    PlayerState state = playlist.getPlayerState();

                    // Play is offered unless this row is the current track and Playing.
                    if (!isCurrent || state != PlayerState.Playing) {
                        menu.add(15, info.position, 0,
                                R.string.audio_context_menu_play);
                    }

                    if (isCurrent) {
                        if (state == PlayerState.Playing || state == PlayerState.Preparing) {
                            menu.add(16, info.position, 0,
                                    R.string.audio_context_menu_pause);
                        }

                        if (state != PlayerState.Stopped) {
                            menu.add(17, info.position, 0,
                                    R.string.audio_context_menu_stop);
                        }

                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, info.position, 0,
                                    R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(playListItem.getUri()) > 0) {
                        // A saved resume position can be reset to zero.
                        menu.add(18, info.position, 0,
                                R.string.audio_context_menu_rewind);
                    }

                    // Delete appears only for an item whose file is in the cache.
                    if (playListItem != null
                            && audioCacheService.isCached(playListItem.getUri())) {
                        menu.add(19, info.position, 0,
                                R.string.audio_context_menu_delete);
                    }
                }
            }

            if (canShare) {
                menu.add(4, info.position, 0,
                        R.string.audio_context_menu_share);
            }
            // Track info is offered for every valid row, including live streams.
            menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
        }
    }


    /**
     * Creates a dialog by id: 0 comes from DialogFactory, 2 is the track info view, and 3 is an
     * indeterminate progress dialog. Cancelling dialog 3 stops the lookup, while OK or cancel on
     * dialog 2 clears showingTrackInfo. The contents are filled in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 0:
                dialog = DialogFactory.create(this);
                break;

            case 2: // Track info
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach its child
                // views.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new TrackInfoOkListener(this))
                        .setOnCancelListener(new TrackInfoCancelListener(this)).create();
                break;

            case 3: // Progress while track info is fetched
                ProgressDialog d = new ProgressDialog(this);
                dialog = d;

                d.setMessage(getString(R.string.getting_track_info));
                d.setIndeterminate(true);
                d.setOnCancelListener(new ProgressCancelListener(this));
                break;

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }


    /**
     * Inflates the options menu. Share is kept only when hasShareProvider is set and refresh only
     * when needRefreshAction is set; a spinner requested before the menu existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getSupportMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (hasShareProvider) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                ShareActionProvider provider = (ShareActionProvider) item.getActionProvider();
                if (provider != null) {
                    provider.setShareHistoryFileName("share_history.xml");
                    provider.setShareIntent(buildShareIntent());
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        MenuHelper.addCommonItems(menuInflater, menu, true);

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // With refreshMenuItem now set, showRefreshProgress shows the spinner and clears
            // refreshInProgress.
            if (refreshInProgress) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }


    /**
     * Cancels any track info lookup and drops the service and background image references.
     * Unbinding and unregistering the receivers happen in onStop.
     */
    @Override
    protected void onDestroy() {
        LifecycleHelper.onDestroy(this);

        super.onDestroy();

        AudioService tempAudioService = audioService;

        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        trackInfoItem = null;

        audioService = null;

        if (backgroundImage != null) {
            // Both drawables are removed from the view before the reference is dropped.
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }


    @Override
    protected void onListItemClick(ListView listView, View view,
            int position, long id) {
        int playlistIndex = position + listOffset;

        if (playlistIndex >= 0) {
            // FLAG_ACTIVITY_CLEAR_TOP reuses an episode screen already in the task and closes what
            // sits above it.
            final Intent intent = new Intent(this, Podcast21896_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", playlistIndex);

            // The playlist is passed through the manager's static slot before Episode starts; the
            // launch waits for LifecycleHelper.launch.
            Podcast21896_PlaylistManager.setPlaylist(playlist);
            LifecycleHelper.launch(this, new Runnable() {
                @Override
                public void run() {
                    startActivity(intent);
                }
            });
        }

        super.onListItemClick(listView, view, position, id);
    }


    /**
     * Handles this screen's menu items. Anything not handled goes to MenuHelper, then to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();

        switch (itemId) {
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());

                    startService(intent);
                }
                handled = true;
                break;

            case R.id.preferences:
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                handled = true;
                break;

            case R.id.refresh:
                // Refresh saves the scroll position, then rebuilds the playlist through the
                // manager. The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
                // arrives.
                savePlaybackPosition();
                expandPlaylist();
                handled = true;
                break;

            case R.id.share:
                startActivity(buildShareIntent());
                handled = true;
                break;

            case R.id.shuffle_mode_on: {
                // The mode is not applied.
                ShuffleMode mode = ShuffleMode.SHUFFLE;
                break;
            }

            case R.id.shuffle_mode_off: {
                // The mode is not applied.
                ShuffleMode mode = ShuffleMode.SEQUENTIAL;
                break;
            }

            // The repeat entries act only with a playlist, and pass null text, so no toast is
            // shown.
            case R.id.repeat_mode_off:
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
                // Opens the episode screen of the current track only while the service plays this
                // playlist and it has a current index; otherwise a toast says there is none.
                if (playlist != null && audioService != null) {
                    boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                    int index = playlist.getCurrentIndex();

                    if (isCurrent && index != -1) {
                        intent = new Intent(this, Podcast21896_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", index);

                        // The playlist goes into the manager's static slot before the episode
                        // screen starts.
                        Podcast21896_PlaylistManager.setPlaylist(playlist);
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

        // If we didn't handle it, let the menu helper try
        if (!handled) {
            // And if it didn't, let the system
            handled = MenuHelper.handleMenuItem(this, item);

            if (!handled) {
                handled = super.onOptionsItemSelected(item);
            }
        }
        return handled;
    }


    /**
     * Saves the list scroll position, player state and current track on every pause, so
     * updateListAdapter can restore the scroll position later.
     */
    @Override
    protected void onPause() {
        LifecycleHelper.onPause(this);
        super.onPause();
        savePlaybackPosition();
        retainingConfig = false;
    }


    /**
     * Dialog 2 is filled from the trackInfo fields, hiding the heading, divider line and text of
     * each one that is null or empty. Dialog 3 starts the lookup that will replace it: a stream's
     * metadata is read from its URI unless that URI last gave empty metadata, and assets and files
     * go to tag readers. With no item, an error toast is posted instead.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        tv.setText(trackInfoTitle);
                    } else {
                        // An empty title shows the track_has_no_title text rather than a blank
                        // line.
                        tv.setText(getString(R.string.track_has_no_title));
                    }
                }

                View v1 = trackInfoView.findViewById(R.id.artist_heading);
                View v2 = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (v1 != null) {
                        v1.setVisibility(View.VISIBLE);
                    }
                    if (v2 != null) {
                        v2.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v1 != null) {
                        v1.setVisibility(View.GONE);
                    }
                    if (v2 != null) {
                        v2.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                v1 = trackInfoView.findViewById(R.id.album_heading);
                v2 = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (v1 != null) {
                        v1.setVisibility(View.VISIBLE);
                    }
                    if (v2 != null) {
                        v2.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v1 != null) {
                        v1.setVisibility(View.GONE);
                    }
                    if (v2 != null) {
                        v2.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                v1 = trackInfoView.findViewById(R.id.year_heading);
                v2 = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (v1 != null) {
                        v1.setVisibility(View.VISIBLE);
                    }
                    if (v2 != null) {
                        v2.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v1 != null) {
                        v1.setVisibility(View.GONE);
                    }
                    if (v2 != null) {
                        v2.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                v1 = trackInfoView.findViewById(R.id.shoutcast_heading);
                v2 = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (v1 != null) {
                        v1.setVisibility(View.VISIBLE);
                    }
                    if (v2 != null) {
                        v2.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v1 != null) {
                        v1.setVisibility(View.GONE);
                    }
                    if (v2 != null) {
                        v2.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                v1 = trackInfoView.findViewById(R.id.description_heading);
                v2 = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (v1 != null) {
                        v1.setVisibility(View.VISIBLE);
                    }
                    if (v2 != null) {
                        v2.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);

                        final ScrollView sv =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (sv != null) {
                            // Posted so the saved scroll offset is applied after the text has been
                            // laid out.
                            sv.post(new ScrollToBottomRunnable(this, sv));
                        }
                    }
                } else {
                    if (v1 != null) {
                        v1.setVisibility(View.GONE);
                    }
                    if (v2 != null) {
                        v2.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {

            final AudioItem item = trackInfoItem;
            if (item != null) {
                boolean isStream = item.getType().isLiveStream();

                if (isStream) {
                    String html = item.getUri();

                    // A URI that last returned empty metadata goes straight to the dialog with
                    // empty metadata and no network lookup.
                    if (isNewHtml(html)) {
                        trackInfoItem = item;

                        StreamMetadataCallback callback = new StreamMetadataCallback(this, item);
                        MetadataTask loader =
                                new MetadataTask(callback);
                        trackInfoLoader = loader;
                        loader.execute(item.getUri());
                    } else {
                        StreamMetadata metadata = StreamMetadata.empty();
                        fetchTrackInfo(item, metadata);
                    }
                } else {
                    trackInfoItem = item;

                    TrackInfoCallback callback = new TrackInfoCallback(this, item);
                    boolean isAsset = item.isAsset();

                    if (isAsset) {
                        AssetInfoTask loader = new AssetInfoTask(callback);
                        trackInfoLoader = loader;
                        try {
                            String assetFileName = item.getUri();
                            // With a folder the asset path is "folder/file"; no playlist or a
                            // null or empty folder uses the file name alone.
                            String folderName = playlist != null ? playlist.getFolder() : null;

                            // Example: folder "f" and file "a.mp3" open "f/a.mp3"; with no
                            // playlist or an empty folder only "a.mp3" is opened.
                            if (folderName != null && !"".equals(folderName)) {
                                assetFileName = folderName + "/" + assetFileName;
                            }

                            // openFd throws IOException for an asset it cannot open; the catch
                            // then clears the lookup and posts the error toast.
                            loader.execute(getAssets().openFd(assetFileName));
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoLoader = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new OpenFileErrorRunnable(this, item));
                            }
                        }
                    } else {
                        FileInfoTask loader = new FileInfoTask(callback);
                        trackInfoLoader = loader;
                        loader.execute(item.getUri());
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new NoTrackInfoRunnable(this));
                }
            }
        }
    }


    /**
     * Shows "go to current track" only while the service plays this playlist and it has a current
     * index. invalidateOptionsMenu in PlaylistManagerReceiver runs this check again.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);

        if (item != null) {
            if (playlist != null && audioService != null) {
                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                int index = playlist.getCurrentIndex();
                boolean visible = isCurrent && index != -1;

                item.setVisible(visible);
            } else {
                item.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }


    /**
     * When the screen comes back from being stopped, an expandable playlist is read again: an
     * EXPANDED status expands it again, and SAVED reloads a copy under a day old (86,400,000 ms).
     * Any other status changes nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            LifecycleHelper.onRestart();

            // Now check for expanded or saved playlist.
            PlaylistStatus status = Podcast21896_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // A saved playlist is reused if it is less than a day old.
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Applied to the list view and cleared in onResume.
        savedListState = savedInstanceState.getParcelable("listState");
    }


    @Override
    protected void onResume() {
        super.onResume();

        if (savedListState != null) {
            getListView().onRestoreInstanceState(savedListState);
            savedListState = null;
        }

        LifecycleHelper.onResume(this);
    }


    @Override
    public Object onRetainNonConfigurationInstance() {
        retainingConfig = true;

        return super.onRetainNonConfigurationInstance();
    }


    /**
     * Saves the list state and everything the track info flow needs, under the same keys onCreate
     * reads.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Store list state.
        savedListState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", savedListState);

        // Save any track info related data.
        if (trackInfoItem != null) {
            // Written only while a lookup is pending. onCreate otherwise reads null and does not
            // count it as a reason to refresh.
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            // The scroll offset is read from the live dialog only while it is showing; otherwise
            // no offset is written.
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }


    /**
     * Binds both services and registers four receivers. Each step is guarded by a null check or a
     * flag, so a repeated onStart without onStop adds nothing twice; onStop undoes every step.
     */
    @Override
    protected void onStart() {
        super.onStart();
        LifecycleHelper.onStart(this);
        MenuHelper.updateActionBar(getSupportActionBar(), lastContextPosition);
        // The default play mode is read from preferences on each start.
        repeatMode = PodcastPreferences.getDefaultPlayMode(this);

        startAudioService();

        // Bind to the cache service so the list can show download states.
        if (!cacheServiceBound && !cacheServiceBinding) {
            // Marked before bindService, so a second onStart or an onStop before the connection
            // arrives sees the bind. CacheServiceConnection then requests Podcast21896_cache.dat,
            // and the LOADED broadcast for that file starts the file check.
            cacheServiceBinding = true;
            Context context = this;
            Intent intent = new Intent("com.talsaza.pirith.AudioCache.action.START", null,
                    context, AudioCacheService.class);

            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register for broadcasts from the audio cache service so user sees status changes
        // of media files they have requested downloads for.
        if (audioCacheServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.talsaza.pirith.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.talsaza.pirith.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.talsaza.pirith.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.talsaza.pirith.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.talsaza.pirith.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.talsaza.pirith.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.talsaza.pirith.AudioCache.broadcast.ERROR");
            // The filter also accepts broadcasts that carry CATEGORY_DEFAULT.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheServiceReceiver = new AudioCacheServiceReceiver(this);

            if (audioCacheServiceReceiver != null) {
                registerReceiver(audioCacheServiceReceiver, intentFilter);
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.talsaza.pirith.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.talsaza.pirith.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.talsaza.pirith.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.talsaza.pirith.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.talsaza.pirith.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver(this);

            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.talsaza.pirith.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.talsaza.pirith.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver(this);

            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.talsaza.pirith.Podcast21896.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.talsaza.pirith.Podcast21896.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.talsaza.pirith.Podcast21896.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.talsaza.pirith.Podcast21896.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.talsaza.pirith.Podcast21896.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver(this);

            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
    }


    /**
     * Reverses onStart. It saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the file check, and unbinds both services, a bind still pending included.
     * It also detaches the cache service from the adapter, unregisters the four receivers, and
     * clears the cached views and the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Podcast21896_PlaylistManager.isSavingOrExpanding(this)) {
            // Save playlist.
            savePlaylist();
        }

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        if (audioBound || audioBindPending) {
            unbindService(audioConnection);
            audioBound = false;
            audioBindPending = false;
        }

        PlaylistAdapter listAdapter = (PlaylistAdapter) getListAdapter();
        if (listAdapter != null) {
            // The cast picks which setCacheService overload receives the null.
            listAdapter.setCacheService((PlaybackListener) null);
        }

        if (cacheServiceBound || cacheServiceBinding) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheServiceBinding = false;
        }

        if (audioCacheServiceReceiver != null) {
            unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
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

        // Both views are looked up or set again after the next start.
        trackTitleView = null;
        progressSeekBar = null;
        hideRefreshProgress();

        LifecycleHelper.onStop(this);
    }


    @Override
    protected void onUserLeaveHint() {
        AudioService audioService2 = audioService;
    }


    /**
     * Builds the plain-text share intent. While the service is active, it uses the now-playing
     * text (unless that equals the no_track string) followed by the current item's URI. Otherwise
     * it uses getListeningText for the playlist's current item. If the text is still empty, it
     * falls back to listening_to with MenuHelper's title. Example: now playing "Song" with URI "u"
     * gives the listening_to text for "Song", a space, then "u".
     */
    private Intent buildShareIntent() {
        String shareText = "";

        if (audioService != null && audioService.isActive()) {
            String songTitle = audioService.getNowPlayingText();

            if (songTitle != null && songTitle.length() > 0
                    && !songTitle.equals(getString(R.string.no_track))) {
                shareText = getString(R.string.listening_to, songTitle);
            }

            AudioItem item = audioService.getCurrentItem();
            if (item != null) {
                if (shareText.length() > 0) {
                    shareText = shareText + " ";
                }
                shareText = shareText + item.getUri();
            }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            shareText = getListeningText(playlist.getCurrentItem());
        }

        if (shareText.length() == 0) {
            String label = MenuHelper.getTitle(this, lastContextPosition);
            shareText =
                    getString(R.string.listening_to, label);
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, shareText);

        return intent;
    }


    /**
     * Shows the spinner in the refresh item. If the menu is not built yet, it sets
     * refreshInProgress instead, so onCreateOptionsMenu shows the spinner later.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            refreshInProgress = false;
        } else {
            refreshInProgress = true;
        }
    }


    /**
     * Removes the spinner and clears any deferred request, so a later menu build shows none.
     */
    final void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        refreshInProgress = false;
    }


    /**
     * The playlist goes into the manager's static slot before the service is started to write
     * Podcast21896_playlist.json; the order of these two steps matters.
     */
    final void savePlaylist() {
        Intent intent = new Intent("com.talsaza.pirith.Podcast21896.PlaylistManager.action.SAVE", null, this,
                Podcast21896_PlaylistManager.class);
        intent.putExtra("com.talsaza.pirith.PlaylistManager.extra.FILENAME", "Podcast21896_playlist.json");
        Podcast21896_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }


    /**
     * Binds AudioService unless a binding exists or is pending. BIND_AUTO_CREATE creates the
     * service if it is not running, and AudioServiceConnection finishes the setup.
     */
    final void startAudioService() {
        if (!audioBound && !audioBindPending) {
            audioBindPending = true;
            Context context = this;

            Intent intent = new Intent("com.talsaza.pirith.audio.action.START", null, context, AudioService.class);
            intent.putExtra("com.talsaza.pirith.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
    }


    /**
     * Builds a playlist shell with path, type MANUAL, the current shuffle mode and repeat OFF. It
     * passes the shell and the track resource array ids to the manager, which is asked to expand
     * it and then save it to the JSON file; the spinner runs meanwhile. If the builder returns
     * null, a toast is shown and the list is refreshed with the old playlist.
     */
    final void expandPlaylist() {
        Intent intent = new Intent("com.talsaza.pirith.Podcast21896.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast21896_PlaylistManager.class);
        String path = "Podcast21896/podcast_playlist_522861_352275_21896";
        String typePrefix = "com.talsaza.pirith.Podcast21896_Episode";

        // Repeat is OFF here; PlaylistManagerReceiver applies the stored mode when
        // PLAYLIST_EXPANDED arrives.
        RepeatMode rm = RepeatMode.OFF;
        ShuffleMode sm = getShuffleMode();

        Playlist p =
                new PlaylistBuilder(this).setPath(path).setType(PlaylistType.MANUAL).
                        setShuffleMode(sm).setRepeatMode(rm).setActivityClassName(typePrefix).build();

        if (p != null) {
            Podcast21896_PlaylistManager.setPlaylist(p);
            intent.putExtra("com.talsaza.pirith.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Podcast21896_track_files);
            intent.putExtra("com.talsaza.pirith.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Podcast21896_track_titles);
            intent.putExtra("com.talsaza.pirith.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Podcast21896_track_descriptions);
            intent.putExtra("com.talsaza.pirith.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Podcast21896_track_types);
            intent.putExtra("com.talsaza.pirith.PlaylistManager.extra.FILENAME", "Podcast21896_playlist.json");
            intent.putExtra("com.talsaza.pirith.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);
            showRefreshProgress();
        } else {
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            updateListAdapter(getListView());
        }
    }


    /**
     * Returns the playlist's shuffle mode, else the service's, else SEQUENTIAL; the playlist wins
     * even while the service plays another list.
     */
    final ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = null;

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.getShuffleMode();
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }


    /**
     * Stores the first visible row and its pixel offset, which updateListAdapter reads back,
     * together with the playlist's player state and current index. Example: row 7 scrolled 20 px
     * up gives listIndex 7 and listTop -20. An empty list stores offset 0.
     */
    private void savePlaybackPosition() {
        int index = getListView().getFirstVisiblePosition();
        View v = getListView().getChildAt(0);
        int offset = v == null ? 0 : v.getTop();

        SharedPreferences.Editor editor = null;
        SharedPreferences prefs = getPreferences(0);

        if (prefs != null) {
            editor = prefs.edit();

            if (editor != null) {
                editor.putInt("listIndex", index);
                editor.putInt("listTop", offset);

                if (playlist != null) {
                    editor.putString("playerState", playlist.getPlayerState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }


    /**
     * True when the service and the playlist both exist and isSamePlaylist matches them, whatever
     * the player state.
     */
    final boolean isPlayingThisPlaylist() {
        boolean isPlaying = audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
        return isPlaying;
    }


    /**
     * Writes the bound AudioService into the activity and clears the pending flag. If a playlist
     * is already present, it syncs that playlist into the service and runs updateListAdapter,
     * which may start track 0 after a fresh start.
     */
    static class AudioServiceConnection implements ServiceConnection {
        private final Podcast21896 activity;

        AudioServiceConnection(Podcast21896 activity) {
            this.activity = activity;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is expected to be the service's LocalBinder; the unchecked cast relies on
            // that.
            activity.audioService = ((LocalBinder<AudioService>) binder).getService();
            activity.audioBound = true;
            activity.audioBindPending = false;
            if (activity.playlist != null) {
                activity.syncServicePlaylist(activity.playlist);
                activity.updateListAdapter(activity.getListView());
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            activity.audioService = null;
            activity.audioBound = false;
        }
    }


    /**
     * On connect, stores the cache service, asks it to load this screen's cache file, and attaches
     * it to an adapter if one exists. cacheServiceBinding stays set until onStop clears it.
     */
    static class CacheServiceConnection implements ServiceConnection {
        private final Podcast21896 activity;

        CacheServiceConnection(Podcast21896 activity) {
            this.activity = activity;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            activity.audioCacheService = ((LocalBinder<AudioCacheService>) binder).getService();
            activity.cacheServiceBound = true;
            // Requesting the file leads to the LOADED broadcast that AudioCacheServiceReceiver
            // turns into a TrackInfoLoadTask.
            activity.audioCacheService.requestCache("Podcast21896_cache.dat");
            PlaylistAdapter listAdapter = (PlaylistAdapter) activity.getListAdapter();
            if (listAdapter != null) {
                listAdapter.setCacheService(activity.audioCacheService);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            activity.audioCacheService = null;
            activity.cacheServiceBound = false;
        }
    }


    /**
     * Checks the playlist's cached files on storage once the cache is loaded. An entry whose file
     * is gone is marked unavailable, and the rows are redrawn.
     */
    static class TrackInfoLoadTask extends AsyncTask<Void, Void, Void> {
        private final Podcast21896 activity;

        TrackInfoLoadTask(Podcast21896 activity) {
            this.activity = activity;
        }

        @Override
        protected Void doInBackground(Void... params) {
            Playlist playlist = activity.playlist;
            AudioCacheService cache = activity.audioCacheService;
            if (playlist != null && cache != null) {
                // isCancelled is checked on each pass, so onStop's cancel stops the scan between
                // items.
                for (int i = 0; i < playlist.size() && !isCancelled(); i++) {
                    String uri = playlist.getUri(i);
                    // Only entries the cache counts as present are checked against storage.
                    if (cache.isCached(uri) && !activity.isCachedFile(uri)) {
                        cache.setAvailable(uri, false);
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the main thread after the scan, so the rows show the updated availability.
            BaseAdapter listAdapter = (BaseAdapter) activity.getListAdapter();
            if (listAdapter != null) {
                listAdapter.notifyDataSetChanged();
            }
        }
    }


    /**
     * Redraws the list rows on each ProgressTicker tick.
     */
    static class ProgressTickHandler implements ProgressTicker.Callback {
        private final Podcast21896 activity;

        ProgressTickHandler(Podcast21896 activity) {
            this.activity = activity;
        }

        @Override
        public void onTick() {
            BaseAdapter listAdapter = (BaseAdapter) activity.getListAdapter();
            if (listAdapter != null) {
                listAdapter.notifyDataSetChanged();
            }
        }
    }


    /**
     * Redraws the list rows when run; the activity keeps it in metadataRunnable.
     */
    static class MetadataRunnable implements Runnable {
        private final Podcast21896 activity;

        MetadataRunnable(Podcast21896 activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            BaseAdapter listAdapter = (BaseAdapter) activity.getListAdapter();
            if (listAdapter != null) {
                listAdapter.notifyDataSetChanged();
            }
        }
    }


    /**
     * Delivers a live stream's metadata. An empty result marks the stream's URI as a bad status
     * page, so isNewHtml skips it next time.
     */
    static class StreamMetadataCallback implements StreamMetadataListener {
        private final Podcast21896 activity;
        private final AudioItem item;

        StreamMetadataCallback(Podcast21896 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onStreamMetadata(StreamMetadata metadata) {
            // Identity comparison, as in setTrackInfo: only the shared empty instance marks the
            // URI as bad.
            if (metadata == StreamMetadata.empty()) {
                activity.lastBadHtml = item.getUri();
            }
            activity.fetchTrackInfo(item, metadata);
        }
    }


    /**
     * Fills the track info fields from a file's or asset's tags and shows the dialog. Without a
     * title tag the item's own title is used.
     */
    static class TrackInfoCallback implements TrackInfoListener {
        private final Podcast21896 activity;
        private final AudioItem item;

        TrackInfoCallback(Podcast21896 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onTrackInfo(String title, String artist, String album, String year) {
            activity.trackInfoLoader = null;
            activity.trackInfoItem = null;
            // title must be non-null; an empty tag falls back to the item's own title.
            activity.trackInfoTitle = title.length() > 0 ? title : item.getTitle();
            activity.trackInfoArtist = artist;
            activity.trackInfoAlbum = album;
            activity.trackInfoYear = year;
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.getDescription();
            activity.showingTrackInfo = true;
            // The progress dialog is removed, not just dismissed, before dialog 2 is shown.
            activity.removeDialog(3);
            activity.showDialog(2);
        }

        @Override
        public void onTrackInfoError(String message) {
            activity.trackInfoLoader = null;
            activity.trackInfoItem = null;
            // The error toast is posted to the handler, as the other lookup results are.
            activity.handler.post(new OpenFileErrorRunnable(activity, item));
        }
    }


    /**
     * Runs on the handler: fills the fields from the item and metadata, marks the info dialog as
     * showing, and swaps the progress dialog for dialog 2.
     */
    static class ShowTrackInfoRunnable implements Runnable {
        private final Podcast21896 activity;
        private final AudioItem item;
        private final StreamMetadata metadata;

        ShowTrackInfoRunnable(Podcast21896 activity, AudioItem item, StreamMetadata metadata) {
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


    /**
     * Closes the progress dialog and shows the error_message text with the item's URI.
     */
    static class OpenFileErrorRunnable implements Runnable {
        private final Podcast21896 activity;
        private final AudioItem item;

        OpenFileErrorRunnable(Podcast21896 activity, AudioItem item) {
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


    /**
     * Closes the progress dialog when there was no item to look up.
     */
    static class NoTrackInfoRunnable implements Runnable {
        private final Podcast21896 activity;

        NoTrackInfoRunnable(Podcast21896 activity) {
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
    static class ScrollToBottomRunnable implements Runnable {
        private final Podcast21896 activity;
        private final ScrollView scrollView;

        ScrollToBottomRunnable(Podcast21896 activity, ScrollView scrollView) {
            this.activity = activity;
            this.scrollView = scrollView;
        }

        @Override
        public void run() {
            scrollView.scrollTo(0, activity.trackInfoScrollY);
        }
    }


    /**
     * Clearing showingTrackInfo means onSaveInstanceState stores no scroll offset and onCreate
     * does not count the dialog as open.
     */
    static class TrackInfoOkListener implements DialogInterface.OnClickListener {
        private final Podcast21896 activity;

        TrackInfoOkListener(Podcast21896 activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            activity.showingTrackInfo = false;
        }
    }


    /**
     * Cancel has the same effect as OK on the saved state.
     */
    static class TrackInfoCancelListener implements DialogInterface.OnCancelListener {
        private final Podcast21896 activity;

        TrackInfoCancelListener(Podcast21896 activity) {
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
        private final Podcast21896 activity;

        ProgressCancelListener(Podcast21896 activity) {
            this.activity = activity;
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            if (activity.trackInfoLoader != null) {
                activity.trackInfoLoader.cancel(true);
                activity.trackInfoLoader = null;
            }
            // Clearing the item keeps onSaveInstanceState from saving a lookup that no longer
            // runs.
            activity.trackInfoItem = null;
        }
    }
}
