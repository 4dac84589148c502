/*
 * Shows one podcast's episode list and lets the user play, download, rewind, delete, share and
 * inspect each track. It binds to AudioService for playback and to AudioCacheService for
 * downloaded files. It exchanges intents and broadcasts with Podcast21891_PlaylistManager, which
 * loads, expands and saves the playlist. Each playlist the manager delivers replaces the shared
 * playlist field and is passed on to the player through updateServicePlaylist and to the rows
 * through updateListAdapter. Services are bound and the four receivers registered in onStart, then
 * released in onStop, so every handler that uses audioService or audioCacheService has to cope
 * with them being null. Track info is fetched while a progress dialog shows; a background task's
 * callback fills the trackInfo fields and swaps in the info dialog.
 */
package com.talsaza.pirith;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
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

/**
 * Implements View.OnClickListener so the transport buttons and the shuffle and repeat indicators
 * are all handled in onClick, told apart by view id.
 */
public class Podcast21891 extends SherlockListActivity implements View.OnClickListener {

	// preference keys for the list scroll position and the playlist state
	static final String PREF_LIST_INDEX = "listIndex";
	/**
	 * Stored with getPreferences(0), so these keys are private to this activity; index and top
	 * together let updateListAdapter call setSelectionFromTop and put the first visible row back
	 * at the same pixel offset.
	 */
	static final String PREF_LIST_TOP = "listTop";
	/**
	 * saveListState writes the player state as an enum name and the track as the playlist's
	 * current index, where -1 means there is no current track.
	 */
	static final String PREF_SAVED_PLAYER_STATE = "playerState";
	static final String PREF_SAVED_TRACK_INDEX = "currentTrack";

	/**
	 * The cache service is asked for this file when it connects; a LOADED broadcast that carries
	 * exactly this name is what starts CacheLoadTask.
	 */
	static final String SAVED_STREAM_METADATA_FILENAME = "Podcast21891_cache.dat";
	/**
	 * The load, expand and save requests all pass this same file name to the playlist manager, so
	 * they read and write one stored playlist.
	 */
	static final String SAVED_PLAYLIST_FILENAME = "Podcast21891_playlist.json";

	// checks if download options should be shown in the context menu
	private static boolean showDownloadOptions = false;

	// Dialog IDs
	private static final int DIALOG_ABOUT_ID = 0;
	/**
	 * These ids are passed to showDialog and removeDialog and switched on in onCreateDialog and
	 * onPrepareDialog; showing the progress dialog starts a lookup, and the info dialog replaces
	 * it when the lookup finishes.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	// context menu options
	private static final int CONTEXT_MENU_SET_RINGTONE = 1;
	/**
	 * Each context-menu entry uses one of these as its group id, and the list position as its item
	 * id; onContextItemSelected switches on the group and adds positionOffset to the item id.
	 */
	private static final int CONTEXT_MENU_SET_NOTIFICATION_SOUND = 2;
	private static final int CONTEXT_MENU_SET_ALARM_SOUND = 3;
	private static final int CONTEXT_MENU_SHARE = 4;
	private static final int CONTEXT_MENU_VIEW_TRACK_INFO = 6;
	private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_MENU_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_STREAM = 14;
	private static final int CONTEXT_MENU_PLAY = 15;
	private static final int CONTEXT_MENU_PAUSE = 16;
	private static final int CONTEXT_MENU_STOP = 17;
	private static final int CONTEXT_MENU_REWIND = 18;
	private static final int CONTEXT_MENU_DELETE = 19;

	/**
	 * Static, so one instance is shared by every activity instance; onCreate asks it for the
	 * action bar style named list.
	 */
	private static ThemeHelper helper = new ThemeHelper();

	// the currently used theme
	int themeId = -1;

	// tracks which player we're using
	private PlayMode playerType = PlayMode.STREAM;

	/**
	 * Created on first use in setRepeatMode and then reused, so repeated taps on the repeat
	 * indicator change the text of one toast instead of queuing a new toast each time.
	 */
	private Toast toast = null;

	// the view of the track info dialog
	private View trackInfoView;

	// true if the track info dialog is showing
	boolean showingTrackInfo;
	// scroll position of the track info ScrollView
	int trackInfoScrollY;

	// the running task that gets the track info
	TrackInfoTask metadataTask;

	// track info shown in the track info dialog
	String trackInfoTitle;
	/**
	 * Kept as fields and written to the bundle in onSaveInstanceState, so onPrepareDialog can fill
	 * the info dialog again after the activity is recreated.
	 */
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	/**
	 * Holds the multi-line stream status text built in setTrackInfo; it is set to the empty string
	 * for files and assets, which hides its rows in the dialog.
	 */
	String trackInfoShoutcast;
	String trackInfoDescription;

	// the item whose track info is being loaded
	AudioItem pendingItem;

	// the last stream URI the metadata was requested for
	volatile String lastHtml;

	// true if we need to start the refresh progress when we're ready
	private boolean startProgressWhenActionReady;

	// true if the refresh action item is needed
	private boolean needRefreshAction;

	// if true then the playlist may be refreshed
	private boolean playlistIsExpandable;

	/**
	 * onDestroy clears both its image and its background drawable and then drops the reference, so
	 * the loaded picture is not kept by this view.
	 */
	private ImageView backgroundImage;
	/**
	 * Holds the last text passed to setStatusText; it is saved across recreation and applied again
	 * in onCreate.
	 */
	private String statusText;

	/**
	 * setStatusText looks this view up the first time it needs it and keeps it; onStop and
	 * playTrack set it back to null so that the next call finds the view again.
	 */
	private TextView trackTitleView;

	/**
	 * POSITION_CHANGED broadcasts update this only while it is non-null; onStop sets it to null.
	 */
	SeekBar seekBar;
	TextView currentTimeView;

	// the playlist shown in the list
	Playlist playlist;
	/**
	 * Added to every list position before it is used as a playlist index, in onCreateContextMenu,
	 * onContextItemSelected and onListItemClick; at 0, list positions and playlist indexes are the
	 * same.
	 */
	private int positionOffset;
	/**
	 * Taken from the inflated menu only when needRefreshAction is true; while it is null, the
	 * progress spinner has nowhere to go and the request is only remembered.
	 */
	private MenuItem refreshItem;
	/**
	 * Carries the list view state from onRestoreInstanceState to onResume, which applies it once
	 * and then clears it.
	 */
	private Parcelable listState;
	/**
	 * These flags guard the handling in onContextItemSelected. With ringtone, notification and
	 * alarm set to false, those groups do nothing. Share is true, and it also decides whether the
	 * share entry is added to the menu.
	 */
	private boolean allowRingtone = false;
	private boolean allowNotificationSound = false;
	private boolean allowAlarmSound = false;
	private boolean allowShare = true;
	/**
	 * True only when onCreate ran without a saved bundle; updateListAdapter uses it once to start
	 * track 0 automatically and then clears it.
	 */
	boolean firstLoad;
	/**
	 * Set to true in onRetainNonConfigurationInstance and set back to false in every onPause.
	 */
	private boolean retainingInstance;

	// true if the menu should have the share option
	private boolean showShareAction = false;

	PlaybackListener playlistListener;

	// broadcast receivers
	private AudioCacheServiceReceiver audioCacheReceiver;
	/**
	 * onStart creates and registers each receiver only while its field is null, and onStop
	 * unregisters it and sets the field to null, so starting a second time never registers a
	 * receiver twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	// flags for formatting track dates when describing tracks for share
	private static final int dateFormatterFlags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH;

	boolean dirty = false;

	/**
	 * Created while the activity is being built on the main thread, so runnables posted from
	 * background callbacks run their dialog and toast work on that thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Holds the default display's rotation, captured at the end of onCreate; it stays -1 if no
	 * display is returned.
	 */
	private int displayRotation = -1;

	// AudioPlayer service
	AudioService audioService;
	// Audio cache service
	AudioCacheService audioCacheService;
	// true if we're bound to the service
	boolean audioServiceBound = false;
	// true if we're binding to the Service
	private boolean audioServiceBinding = false;
	// true if the audio cache service is bound
	boolean audioCacheBound;
	// true if the audio cache is binding
	private boolean audioCacheBinding;

	/**
	 * The connection classes hold the activity and write its service fields directly; the same
	 * instances must be used for binding and unbinding, so they are created once per activity.
	 */
	private ServiceConnection playerConnection = new PlayerConnection(this);

	private ServiceConnection cacheConnection = new CacheConnection(this);

	/**
	 * The ticker's callback runs pendingRunnable, which only calls notifyDataSetChanged on the
	 * list adapter.
	 */
	private ProgressTicker cacheCallbacks = new ProgressTicker(new ProgressCallback(this));

	Runnable pendingRunnable = new PendingRefresh(this);

	// loads the cached data once the cache service is ready
	CacheLoadTask cacheLoadTask;

	/**
	 * Updates the cache status in the ListAdapter based on the broadcast
	 * received.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		/**
		 * Dispatches on the action string; each branch checks for a missing adapter or playlist,
		 * because a broadcast can arrive before the manager has delivered a playlist.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.talsaza.pirith.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {

				// A status change for any URI only needs the visible rows drawn again.
				BaseAdapter adapter = (BaseAdapter) getListAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();

			} else if ("com.talsaza.pirith.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.talsaza.pirith.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				// The URI is matched against the current playlist; a download that belongs to
				// another playlist gives -1 and is ignored.
				String audioUriString = intent.getStringExtra("com.talsaza.pirith.extra.FROM_URI");
				if (audioUriString != null && audioUriString.length() > 0) {
					int lastPlaylistIndex = -1;
					if (playlist != null)
						lastPlaylistIndex = playlist.indexOfUri(audioUriString);

					// Only downloads started with AUTOPLAY true are played; the plain download
					// action sends false, so those only finish quietly.
					if (lastPlaylistIndex != -1
							&& intent.getBooleanExtra("com.talsaza.pirith.extra.AUTOPLAY", false)) {
						// The service is given this playlist before the PLAY intent is sent, so
						// that TRACK_INDEX refers to the same list.
						if (audioService != null) {
							audioService.setPlaylist(playlist);
							audioService.refresh();
							audioService.setManualControl(true);
						}

						// PLAY is sent with startService, so the service runs even if it is not
						// bound yet; bindPlayerService then attaches to it, and does nothing when
						// already bound or binding.
						Intent playerIntent = new Intent("com.talsaza.pirith.audio.action.PLAY", null,
								Podcast21891.this, AudioService.class);
						playerIntent.putExtra("com.talsaza.pirith.extra.TRACK_INDEX", lastPlaylistIndex);
						playerIntent.putExtra("com.talsaza.pirith.extra.PLAYER_TYPE", 2);
						startService(playerIntent);

						bindPlayerService();
					}
				}

			} else if ("com.talsaza.pirith.AudioCache.broadcast.DELETED".equals(action)) {

				// The toast is shown only when the deleted file belongs to a track of this
				// playlist.
				String audioUriString = intent.getStringExtra("com.talsaza.pirith.extra.FROM_URI");
				if (audioUriString != null && audioUriString.length() > 0 && playlist != null
						&& playlist.indexOfUri(audioUriString) != -1) {
					Toast.makeText(Podcast21891.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
				}

			} else if ("com.talsaza.pirith.AudioCache.broadcast.LOADED".equals(action)) {
				// LOADED is broadcast for any file the cache was asked for; only the file
				// requested in CacheConnection starts the availability check.
				String filename = intent.getStringExtra("com.talsaza.pirith.extra.FILENAME");
				if (filename != null && filename.equals(SAVED_STREAM_METADATA_FILENAME)) {
					// A new task is created on each matching broadcast; onStop cancels only the
					// one whose reference is held in cacheLoadTask.
					cacheLoadTask = new CacheLoadTask(Podcast21891.this);
					if (cacheLoadTask != null)
						cacheLoadTask.execute();

					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}

			} else if ("com.talsaza.pirith.AudioCache.broadcast.CANCELLED".equals(action)) {

			} else if ("com.talsaza.pirith.AudioCache.broadcast.ERROR".equals(action)) {
				// A missing or empty message is ignored, so no blank toast appears.
				String errorText = intent.getStringExtra("com.talsaza.pirith.extra.ERROR_MESSAGE");
				if (errorText != null && errorText.length() > 0)
					Toast.makeText(Podcast21891.this, errorText, Toast.LENGTH_LONG).show();
			}
		}

	}

	/**
	 * Responds to changes in the player state while this playlist is being
	 * played.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		/**
		 * Every action is ignored unless the service's playlist is the one on this screen, so
		 * playback of another playlist does not move this seek bar or change the status.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if (isPlayingThisPlaylist()) {

				if ("com.talsaza.pirith.broadcast.STATE_CHANGED".equals(action)) {
					intent.getStringExtra("com.talsaza.pirith.extra.STATE");
					intent.getIntExtra("com.talsaza.pirith.extra.PLAYER_TYPE", 0);

					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();

				} else if ("com.talsaza.pirith.broadcast.POSITION_CHANGED".equals(action)) {

					if (seekBar != null) {
						// The position goes unchanged into the seek bar's progress and is
						// formatted by TimeFormatter.formatMillis for the time label.
						int position = intent.getIntExtra("com.talsaza.pirith.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						String time = TimeFormatter.formatMillis(position);
						// The time label is looked up the first time it is needed and then kept in
						// currentTimeView.
						if (currentTimeView == null)
							currentTimeView = (TextView) findViewById(R.id.time_current);
						if (currentTimeView != null)
							currentTimeView.setText(time);
					}

				} else if ("com.talsaza.pirith.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

				} else if ("com.talsaza.pirith.broadcast.TRACK_CHANGED".equals(action)) {

				} else if ("com.talsaza.pirith.broadcast.ERROR".equals(action)) {

					// A player error replaces the now-playing status text, which setStatusText
					// also stores for recreation.
					String errorMessage = intent.getStringExtra("com.talsaza.pirith.extra.ERROR_MESSAGE");
					if (errorMessage != null)
						setStatusText(errorMessage);
				}
			}
		}

	}

	/**
	 * Receives the results of setting a ringtone; no handling is needed.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.talsaza.pirith.SetRingtoneService.RINGTONE_SET".equals(action)) {

			} else if ("com.talsaza.pirith.SetRingtoneService.ERROR".equals(action)) {

			}
		}
	}

	/**
	 * Responds to changes in the playlist manager state.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Sent after a saved playlist was read from SAVED_PLAYLIST_FILENAME.
			if ("com.talsaza.pirith.Podcast21891.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before the playlist field is replaced: it is true when the service
				// has no playlist yet or holds the playlist about to be replaced, so the service
				// is switched only when it belonged to this podcast.
				boolean playingThisPlaylist = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				// Every playlist arriving from the manager gets the stored repeat mode and the
				// current shuffle mode.
				RepeatMode repeatMode = RepeatMode.valueOf(context.getSharedPreferences("com.talsaza.pirith.SoundBoardActivity", Context.MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name()));
				// getShuffleMode still sees the old playlist here, so a reload keeps the shuffle
				// mode the user had chosen; repeat comes from the shared preference.
				ShuffleMode shuffleMode = getShuffleMode();
				// The manager passes the playlist through a static getter; when that gives null,
				// the screen and the service are left as they were.
				Playlist newPlaylist = Podcast21891_PlaylistManager.getPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.setRepeatMode(repeatMode);
					playlist.setShuffleMode(shuffleMode);

					// Carries the service's current track over into the new playlist before the
					// rows are refreshed with it.
					updateServicePlaylist(playlist);

					updateListAdapter(getListView());

					// save the playlist since we've just loaded a new one
					savePlaylist();

					// playingThisPlaylist was checked against the old playlist, so a service that
					// held it is now pointed at the replacement.
					if (playingThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.refresh();
					}

					// Rebuilds the options menu so that share and go-to-current-track reflect the
					// new playlist.
					invalidateOptionsMenu();
				}

			} else if ("com.talsaza.pirith.Podcast21891.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {

				// the saved playlist is either missing or too old, so we
				// refresh
				expandPlaylist();

			} else if ("com.talsaza.pirith.Podcast21891.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// This follows the same steps as PLAYLIST_LOADED, except that it does not save,
				// because expandPlaylist already asked the manager to save after expanding. The
				// spinner is hidden whether or not a playlist came back.
				boolean playingThisPlaylist = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				RepeatMode repeatMode = RepeatMode.valueOf(context.getSharedPreferences("com.talsaza.pirith.SoundBoardActivity", Context.MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name()));
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Podcast21891_PlaylistManager.getPlaylist();

				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.setRepeatMode(repeatMode);
					playlist.setShuffleMode(shuffleMode);

					updateServicePlaylist(playlist);

					updateListAdapter(getListView());

					if (playingThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.refresh();
					}

					invalidateOptionsMenu();
				}

				hideRefreshProgress();

			} else if ("com.talsaza.pirith.Podcast21891.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.talsaza.pirith.Podcast21891.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR_EXPANDING is acted on, by stopping the spinner that expandPlaylist
				// started. valueOf throws for a string that is not a PlaylistStatus name.
				String statusString = intent.getStringExtra("com.talsaza.pirith.PlaylistManager.extra.STATUS");

				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
					case ERROR_EXPANDING:
						hideRefreshProgress();
						break;
					default:
						break;
					}
				}
			}
		}

	}

	/**
	 * Hands the given playlist to the audio service, keeping the service's
	 * current track selected in it.
	 */
	void updateServicePlaylist(Playlist newPlaylist) {
		// Nothing is done unless a service is bound and a playlist was given.
		if (audioService != null && newPlaylist != null) {
			Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null) {
				Playlist.syncState();
				// isIdentical is compared with the activity's playlist field, not with the
				// argument; when they are identical the index is not copied, and only the repeat
				// mode is carried over.
				if (!oldPlaylist.isIdentical(playlist)) {
					// If the service holds some other podcast's playlist, the method returns here
					// without calling setPlaylist, so that playback is left alone.
					if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The old playlist's current index is used only when its item is the one the
					// service is actually playing. Otherwise the playing item is looked up in the
					// new list, first as the same item and then by its URI.
					int index = oldPlaylist.getCurrentIndex();
					if (index == -1
							|| !oldPlaylist.getItem(index).isSameItem(audioService.getCurrentItem())) {
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							index = newPlaylist.indexOf(audioItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(audioItem.getUri());
							}
						} else {
							// When nothing is playing the index is -1; it is copied only if
							// isValidIndex accepts it, so otherwise the new playlist keeps its own
							// current index.
							index = -1;
						}
					}

					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The service's repeat mode replaces the mode the new playlist was built with.
				newPlaylist.setRepeatMode(audioService.getRepeatMode());
			}

			// Here and in every other place this class gives the service a playlist, refresh is
			// called right after setPlaylist.
			audioService.setPlaylist(newPlaylist);
			audioService.refresh();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.audio_list);

		// themeId starts at -1, so the theme is read only once per instance.
		if (themeId == -1)
			themeId = MenuHelper.getThemeId(this);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			MenuHelper.setupActionBar(actionBar, false, helper.getStyle(this, "list"));
			MenuHelper.applyTheme(this, actionBar, themeId);
		}

		ListView listView = getListView();
		// Long presses on rows open the menu that onCreateContextMenu builds.
		registerForContextMenu(listView);

		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null)
			ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.podcast21891_background_image);

		// true if track info was showing or being loaded
		boolean startProgress;

		// Restores the track-info state. The activity's managed dialogs are shown again after
		// recreation, which runs onPrepareDialog with these fields.
		if (savedInstanceState != null) {
			boolean wasShowingTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

			lastHtml = savedInstanceState.getString("LastBad7Html");

			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved pendingItem means a lookup was running. Either that or a showing info dialog
			// sets startProgress, which removes the age limit on the playlist load below.
			startProgress = pendingItem != null ? true : wasShowingTrackInfo;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// setStatusText also stores the text, so it survives a further recreation.
			if (statusText != null)
				setStatusText(statusText);

			startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			startProgress = false;
		}

		// The automatic start of track 0 applies only to a fresh launch, not to recreation.
		firstLoad = savedInstanceState == null;

		// When the manager is not busy, this chooses between a refreshable playlist, loaded from
		// the saved file, and a fixed one built here from the resource arrays.
		if (!Podcast21891_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistIsExpandable = Playlist.isExpandable(this, R.array.Podcast21891_track_types,
					R.array.Podcast21891_track_files);
			if (playlistIsExpandable) {
				needRefreshAction = true;
				// The maximum age is normally 86400000 ms, which is one day. It is 0, meaning any
				// age, when track info was showing or loading, so an older saved playlist is still
				// accepted.
				loadPlaylist(!showingTrackInfo && !startProgress ? 86400000L : 0L);
			} else {
				// For a playlist that cannot be expanded, the list is built right here from the
				// four track arrays, with repeat off and the current shuffle mode, and shown
				// without waiting for the manager.
				playlist = new PlaylistBuilder(this).setPath("Podcast21891/podcast_playlist_522861_352275_21891")
						.setTracks(this, R.array.Podcast21891_track_files, R.array.Podcast21891_track_titles,
								R.array.Podcast21891_track_descriptions, R.array.Podcast21891_track_types)
						.setType(PlaylistType.MANUAL).setShuffleMode(getShuffleMode())
						.setRepeatMode(RepeatMode.OFF)
						.setActivityClassName("com.talsaza.pirith.Podcast21891_Episode").build();

				updateListAdapter(listView);
			}
		} else {
			// While the manager is already loading or expanding, a fresh start still has to work
			// out whether the refresh action applies; a recreated activity read these flags from
			// the bundle.
			if (savedInstanceState == null) {
				needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this,
						R.array.Podcast21891_track_types, R.array.Podcast21891_track_files);
			}
			// Shows the spinner again for an expansion that is already running; PLAYLIST_EXPANDED
			// or ERROR_EXPANDING hides it.
			if (Podcast21891_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}

		}

		// The volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LifecycleHelper.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));

		ThemeHelper2.apply(this);

		// stash the current display rotation
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		// The value is one of the Surface.ROTATION_ constants.
		if (display != null)
			displayRotation = display.getRotation();
	}

	/**
	 * Loads the playlist.
	 * 
	 * @param maxAge
	 *            the maximum age of the playlist in milliseconds or 0 if any
	 *            can be used
	 */
	private void loadPlaylist(long maxAge) {
		// The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, which
		// PlaylistManagerReceiver handles.
		Intent loadPlaylist = new Intent("com.talsaza.pirith.Podcast21891.PlaylistManager.action.LOAD", null, this,
				Podcast21891_PlaylistManager.class);
		loadPlaylist.putExtra("com.talsaza.pirith.PlaylistManager.extra.FILENAME", SAVED_PLAYLIST_FILENAME);
		loadPlaylist.putExtra("com.talsaza.pirith.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadPlaylist);
	}

	/**
	 * Updates the list adapter with the current playlist and restores the list
	 * scroll position, and on the first load starts the first track if the
	 * player isn't playing this playlist.
	 */
	private void updateListAdapter(ListView listView) {

		// With no list view nothing is updated, not even the automatic start on first load.
		if (listView != null) {
			// The adapter is created only once; later calls give it the new playlist and, once
			// bound, the cache service, so the list keeps the same adapter.
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist, audioCacheService,
						R.layout.podcast_list_row_podcast21891));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
					if (audioCacheService != null)
						adapter.setCacheService(audioCacheService);
				}
			}

			// restore the list state
			SharedPreferences prefs = getPreferences(0);
			if (prefs != null) {
				// Restores the position saved by saveListState; for example, index 5 with top -20
				// puts row 5 first, with 20 pixels of it scrolled off the top.
				int index = prefs.getInt(PREF_LIST_INDEX, 0);
				int top = prefs.getInt(PREF_LIST_TOP, 0);
				getListView().setSelectionFromTop(index, top);
			}
			// Runs only after the service is bound. If the playlist arrives before the connection
			// does, PlayerConnection calls this method again and the check runs then.
			if (firstLoad && playlist != null && audioService != null) {
				boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				// Track 0 starts when the player is stopped, or when it is paused on a different
				// playlist; a paused track from this playlist is left for the user to resume.
				if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
					playTrack(0);
				}
				// Cleared only once the service was available, so the automatic start is tried at
				// most once per fresh launch.
				firstLoad = false;
			}

		}

	}

	/**
	 * showDialog calls this once for each id and then reuses the dialog, so content for each
	 * showing is set in onPrepareDialog, and removeDialog is called when a fresh dialog is wanted.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
		case DIALOG_ABOUT_ID:
			dialog = DialogFactory.create(this);
			break;
		case DIALOG_TRACK_INFO: {
			LayoutInflater inflater = LayoutInflater.from(this);
			// The inflated view is kept in trackInfoView so that onPrepareDialog and
			// onSaveInstanceState can reach its fields and its scroll position.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.track_info_dialog_title);
			builder.setView(trackInfoView);
			// Both OK and cancel clear showingTrackInfo, so a later recreation does not open the
			// dialog again.
			builder.setPositiveButton(android.R.string.ok, new PositiveListener(this));
			builder.setOnCancelListener(new CancelListener(this));
			dialog = builder.create();
			break;
		}
		case DIALOG_GETTING_TRACK_INFO: {
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling the progress dialog stops the running lookup through
			// CancelDialogListener.
			progressDialog.setOnCancelListener(new CancelDialogListener(this));
			break;
		}
		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	/**
	 * Sets the ringtone of the given type based on the item at the given
	 * position, or shows an error message if that is not possible.
	 * 
	 * @param adapterPosition
	 *            the position of the list item to set the ringtone of
	 * @param ringtoneType
	 *            the type of ringtone to set, as a value from RingtoneManager
	 */
	private void setRingtone(int adapterPosition, int ringtoneType) {
		// The external storage state must be exactly mounted; any other state, read-only included,
		// gives the no-storage message with the ringtone type in it.
		if ("mounted".equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item;
				// A position outside the playlist gives null instead of an exception, which ends
				// in the could-not-get-item toast.
				if (playlist.isValidIndex(adapterPosition))
					item = playlist.getItem(adapterPosition);
				else
					item = null;
				if (item != null) {
					// Live streams are refused before the telephony check.
					if (item.getType().isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
					} else {
						TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
						// A device with no phone radio reports PHONE_TYPE_NONE. On such a device
						// only the ringtone type is refused; notification and alarm sounds still
						// go ahead.
						boolean hasTelephony = manager != null
								&& manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
						if (!hasTelephony && ringtoneType == RingtoneManager.TYPE_RINGTONE)
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						else {
							// SetRingtoneService does the work; it is given the item, the playlist
							// folder and the type, and its result comes back to
							// SetRingtoneReceiver.
							Intent setRingtone = new Intent(this, SetRingtoneService.class);
							setRingtone.putExtra("com.talsaza.pirith.SetRingtoneService.AUDIO_ITEM", item);
							setRingtone.putExtra("com.talsaza.pirith.SetRingtoneService.AUDIO_FOLDER",
									playlist.getFolder());
							setRingtone.putExtra("com.talsaza.pirith.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(setRingtone);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}

		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Returns the display name of the given ringtone type.
	 */
	private String getRingtoneTypeName(final int ringtoneType) {
		// Only the three RingtoneManager types that setRingtone uses are accepted; any other value
		// throws IllegalArgumentException.
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean handled;

		// The item id is the list position set in onCreateContextMenu; an id of -1 goes to the
		// superclass.
		int original = item.getItemId();
		if (original != -1) {
			// positionOffset turns a list row into a playlist index; for example, row 3 with
			// offset 0 is index 3.
			int adapterPosition = original + positionOffset;

			// The group id says which action was chosen; groups not listed here go to the
			// superclass.
			switch (item.getGroupId()) {
			case CONTEXT_MENU_SET_RINGTONE:
				if (allowRingtone)
					setRingtone(adapterPosition, RingtoneManager.TYPE_RINGTONE);
				break;

			case CONTEXT_MENU_SET_NOTIFICATION_SOUND:
				if (allowNotificationSound)
					setRingtone(adapterPosition, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case CONTEXT_MENU_SET_ALARM_SOUND:
				if (allowAlarmSound)
					setRingtone(adapterPosition, RingtoneManager.TYPE_ALARM);
				break;

			case CONTEXT_MENU_SHARE:
				if (allowShare) {
					Intent sendIntent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(adapterPosition);

						if (audioItem != null) {
							// The share text is the listening-to line from describeItem; the app
							// title is used only when that line comes back empty.
							String description = describeItem(audioItem);

							if (description.length() == 0)
								description = getString(R.string.listening_to, MenuHelper.getTitle(this, themeId));

							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, description);
						} else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
									.show();
					} else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

					if (sendIntent != null)
						startActivity(sendIntent);
				}
				break;

			case CONTEXT_MENU_VIEW_TRACK_INFO:
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(adapterPosition);
					if (trackItem != null) {
						trackItem.getType().isLiveStream();
						// This only records the item and resets the scroll; the lookup itself
						// starts in onPrepareDialog when the progress dialog is shown.
						pendingItem = trackItem;
						trackInfoScrollY = 0;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;

			case CONTEXT_MENU_DOWNLOAD_AND_PLAY: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(adapterPosition);
					// Downloading is done only for items that are downloadable and not live
					// streams; plain download uses the same check.
					if ((audioItem != null) && audioItem.isDownloadable()
							&& !audioItem.getType().isLiveStream()) {

						// With the cache service bound, download is called directly, with its
						// third argument set the same way as the AUTOPLAY extra of the intent
						// path. Without it, an intent starts the service with AUTOPLAY true, and
						// the DOWNLOADED broadcast then starts playback.
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.getUri(), false, true);
						} else {
							Intent downloadIntent = new Intent("com.talsaza.pirith.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.talsaza.pirith.extra.FROM_URI", audioItem.getUri());
							downloadIntent.putExtra("com.talsaza.pirith.extra.AUTOPLAY", true);
							startService(downloadIntent);
						}
					}
				}
				break;
			}

			case CONTEXT_MENU_DOWNLOAD: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(adapterPosition);
					if ((audioItem != null) && audioItem.isDownloadable()
							&& !audioItem.getType().isLiveStream()) {

						if (audioCacheService != null) {
							audioCacheService.download(audioItem.getUri(), false, false);
						} else {
							Intent downloadIntent = new Intent("com.talsaza.pirith.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.talsaza.pirith.extra.FROM_URI", audioItem.getUri());
							downloadIntent.putExtra("com.talsaza.pirith.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
				break;
			}

			// Cancelling needs a bound cache service; there is no intent to fall back on.
			case CONTEXT_MENU_CANCEL_DOWNLOAD: {
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(adapterPosition);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.getUri());
					}
				}
				break;
			}

			// Stream and play both go through playTrack, which also seeks to any cached progress.
			case CONTEXT_MENU_STREAM: {
				playTrack(adapterPosition);
				break;
			}

			case CONTEXT_MENU_PLAY: {
				playTrack(adapterPosition);
				break;
			}

			case CONTEXT_MENU_PAUSE: {
				// Pause and stop act only when this row is the current track of the playlist the
				// service holds; otherwise the choice is taken but nothing happens.
				boolean matchesService = audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(adapterPosition);
				if (matchesService) {
					audioService.refresh();
					audioService.setManualControl(true);
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
				break;
			}

			case CONTEXT_MENU_STOP: {
				boolean matchesService = audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(adapterPosition);
				if (matchesService) {
					audioService.refresh();
					audioService.setManualControl(true);
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;
			}

			// Rewind resets the live position when this row is the one playing, and the cached
			// progress in both cases, so the next playTrack seeks to 0; for example, a stored
			// progress of 90000 becomes 0.
			case CONTEXT_MENU_REWIND: {
				if (audioService != null && playlist != null) {
					boolean updateList;
					boolean matchesService = playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(adapterPosition);
					if (matchesService) {
						audioService.refresh();
						audioService.setManualControl(true);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(adapterPosition), 0);
						}
						updateList = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(adapterPosition), 0);
						updateList = true;
					} else {
						updateList = false;
					}

					// The rows are drawn again only when some progress was reset.
					if (updateList) {
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			}

			// With the cache service bound the file is deleted directly; without it, a DELETE
			// intent starts the service for the same URI.
			case CONTEXT_MENU_DELETE: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(adapterPosition);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteFile(audioItem.getUri());
						} else {
							Intent deleteIntent = new Intent("com.talsaza.pirith.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.talsaza.pirith.extra.FROM_URI", audioItem.getUri());
							startService(deleteIntent);
						}
					}
				}
				break;
			}

			default:
				return super.onContextItemSelected(item);
			}
			// Every group listed above reports handled, even when its checks stopped it from doing
			// anything.
			handled = true;

		} else
			handled = super.onContextItemSelected(item);

		return handled;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		// menuInfo is cast to AdapterContextMenuInfo, which is what the registered ListView
		// supplies.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int adapterPosition = positionOffset + info.position;

		// A row outside the playlist gets no entries at all.
		if (playlist != null && playlist.isValidIndex(adapterPosition)) {
			AudioItem audioItem = playlist.getItem(adapterPosition);
			if (audioItem != null)
				menu.setHeaderTitle(audioItem.getTitle());
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			// Without a bound cache service only share and track info are offered, since every
			// other entry depends on the cache state.
			if (audioCacheService != null) {
				// Items that are downloadable, not local and not cached get the download and
				// stream set; all other items get the play set in the else branch.
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.isLocal()
						&& !audioCacheService.isCached(audioItem.getUri())) {

					if (showDownloadOptions) {
						boolean cachable = false;
						if (audioCacheService != null) {
							CacheStatus status = audioCacheService.getStatus(audioItem.getUri());
							// Download is offered only when the URI is not queued, downloading,
							// downloaded or playing; download-and-play is also left out while the
							// URI is streaming.
							cachable = status != CacheStatus.QUEUED && status != CacheStatus.DOWNLOADING
									&& status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING;
						}
						if (cachable) {
							if (audioCacheService.getStatus(audioItem.getUri()) != CacheStatus.STREAMING) {
								menu.add(CONTEXT_MENU_DOWNLOAD_AND_PLAY, info.position, 0,
										R.string.audio_context_menu_download_and_play);
							}
							menu.add(CONTEXT_MENU_DOWNLOAD, info.position, 0, R.string.audio_context_menu_download);
						}
					}

					boolean isLoading = false;
					String audioUri = audioItem.getUri();
					if (audioCacheService != null) {
						CacheStatus status = audioCacheService.getStatus(audioUri);
						// Cancel download appears only while the status is DOWNLOADING.
						isLoading = status == CacheStatus.DOWNLOADING;
					}

					if (isLoading)
						menu.add(CONTEXT_MENU_CANCEL_DOWNLOAD, info.position, 0,
								R.string.audio_context_menu_cancel_download);

					boolean streamable = false;

					if (audioCacheService != null) {
						CacheStatus status = audioCacheService.getStatus(audioItem.getUri());
						// Stream is offered when the URI is not already streaming, downloading,
						// downloaded or playing.
						streamable = status != CacheStatus.STREAMING && status != CacheStatus.DOWNLOADING
								&& status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING;
					}

					if (streamable)
						menu.add(CONTEXT_MENU_STREAM, info.position, 0, R.string.audio_context_menu_stream);

					// matchesService is true when this row is the current track of the playlist
					// the service holds.
					boolean matchesService = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(adapterPosition);

					if (matchesService && audioService.isPlaying()) {
						menu.add(CONTEXT_MENU_PAUSE, info.position, 0, R.string.audio_context_menu_pause);
					}

					// Stop needs the service to be playing or paused, and rewind then needs a
					// position past 0. For any other row, rewind is offered when its cached
					// progress is above 0.
					if (matchesService && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(CONTEXT_MENU_STOP, info.position, 0, R.string.audio_context_menu_stop);

						if (audioService != null && audioService.getPosition() > 0)
							menu.add(CONTEXT_MENU_REWIND, info.position, 0, R.string.audio_context_menu_rewind);
					} else if (audioCacheService.getProgress(audioItem.getUri()) > 0) {
						menu.add(CONTEXT_MENU_REWIND, info.position, 0, R.string.audio_context_menu_rewind);
					}

				} else {
					boolean matchesService = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(adapterPosition);

					// The play set reads the playlist's own player state instead of asking the
					// service.
					PlayerState playerState = playlist.getPlayerState();

					// Play is shown unless this exact row is the one playing.
					if (!matchesService || playerState != PlayerState.Playing)
						menu.add(CONTEXT_MENU_PLAY, info.position, 0, R.string.audio_context_menu_play);

					if (matchesService) {
						// Pause also covers Preparing, so a track that is still loading can be
						// paused.
						if (playerState == PlayerState.Playing || playerState == PlayerState.Preparing)
							menu.add(CONTEXT_MENU_PAUSE, info.position, 0, R.string.audio_context_menu_pause);

						if (playerState != PlayerState.Stopped)
							menu.add(CONTEXT_MENU_STOP, info.position, 0, R.string.audio_context_menu_stop);

						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(CONTEXT_MENU_REWIND, info.position, 0, R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getProgress(audioItem.getUri()) > 0) {
						menu.add(CONTEXT_MENU_REWIND, info.position, 0, R.string.audio_context_menu_rewind);
					}

					// Delete is offered only for items whose file is in the cache.
					if (audioItem != null && audioCacheService.isCached(audioItem.getUri()))
						menu.add(CONTEXT_MENU_DELETE, info.position, 0, R.string.audio_context_menu_delete);
				}
			}

			// Share with other apps
			if (allowShare)
				menu.add(CONTEXT_MENU_SHARE, info.position, 0, R.string.audio_context_menu_share);
			// Track info is offered for every valid row, whether or not the services are bound.
			menu.add(CONTEXT_MENU_VIEW_TRACK_INFO, info.position, 0, R.string.audio_context_menu_track_info);
		}

	}

	/**
	 * Builds the "listening to" text for the given item.
	 */
	private String describeItem(AudioItem audioItem) {
		String description;
		// Builds the title, then the non-empty parts among artist, album and date in parentheses,
		// then the URI; with no such part the parentheses are left out. For example, title T,
		// artist A and album B give T (A, B) followed by a space and the URI.
		if (audioItem != null) {
			String songName = audioItem.getTitle();
			if (songName != null && songName.length() > 0) {
				String artist = audioItem.getArtist();
				String album = audioItem.getAlbum();
				String isoDate = audioItem.getDate();

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasIsoDate = isoDate != null && isoDate.length() > 0;

				if (hasArtist || hasAlbum || hasIsoDate) {
					String details = songName + " (";

					if (hasArtist) {
						details += artist;
						if (hasAlbum)
							details += ", " + album;
						// The ISO date string is parsed by DateParser and formatted with
						// FORMAT_SHOW_DATE and FORMAT_ABBREV_MONTH, so the month is shown in short
						// form.
						if (hasIsoDate)
							details += ", " + DateUtils.formatDateTime(Podcast21891.this,
									DateParser.parse(isoDate).getTime(), dateFormatterFlags);
					} else if (hasAlbum) {
						details += album;
						if (hasIsoDate)
							details += ", " + DateUtils.formatDateTime(Podcast21891.this,
									DateParser.parse(isoDate).getTime(), dateFormatterFlags);
					} else if (hasIsoDate)
						details += DateUtils.formatDateTime(Podcast21891.this, DateParser.parse(isoDate).getTime(),
								dateFormatterFlags);

					songName = details + ")";
				}
				// A space separates the title part from the URI.
				description = (songName.length() > 0 ? songName + " " : songName) + audioItem.getUri();
			} else {
				// With no title, the URI alone is used; with neither a title nor a URI, the format
				// string is given an empty string.
				String uri = audioItem.getUri();
				if (uri != null && uri.length() > 0)
					description = audioItem.getUri();
				else
					description = "";
			}

		} else
			description = "";
		// Every path ends in the listening_to format string.
		return getString(R.string.listening_to, description);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		int adapterPosition = positionOffset + position;

		// Open an activity showing the item's attributes
		if (adapterPosition >= 0) {
			Intent trackIntent = new Intent(this, Podcast21891_Episode.class);
			// CLEAR_TOP brings an existing episode screen forward and closes anything above it,
			// instead of stacking another one.
			trackIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			trackIntent.putExtra("TRACK_INDEX", adapterPosition);
			// The playlist is passed through the manager's static setter; the intent carries only
			// TRACK_INDEX.
			Podcast21891_PlaylistManager.setPlaylist(playlist);
			// LifecycleHelper.launch is given a Runnable that does the startActivity.
			LifecycleHelper.launch(this, new EpisodeRunnable(this, trackIntent));
		}

		super.onListItemClick(l, v, position, id);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();

		// Inflate the currently selected menu XML resource.
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		// The share action provider is set up only when showShareAction is true; otherwise the
		// share item is removed from the menu.
		if (showShareAction) {
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				ShareActionProvider shareItem = (ShareActionProvider) menuItem.getActionProvider();
				if (shareItem != null) {
					shareItem.setShareHistoryFileName("share_history.xml");
					shareItem.setShareIntent(createShareIntent());
				}
			}
		} else
			menu.removeItem(R.id.share);

		MenuHelper.addCommonItems(inflater, menu, true);

		// refreshItem is taken from this menu so showRefreshProgress can attach the spinner; a
		// spinner requested earlier starts now through startProgressWhenActionReady.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenActionReady)
				showRefreshProgress();
		} else {
			// Setting refreshItem to null keeps showRefreshProgress from using an item that has
			// been removed.
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Creates the intent for sharing what is being listened to.
	 */
	private Intent createShareIntent() {

		String listeningTo = "";
		// An active service describes what is actually playing: its now-playing text, unless that
		// is the no_track placeholder, followed by the item's URI. Otherwise the playlist's
		// current item is described, and the app title is the last fallback.
		if (audioService != null && audioService.isActive()) {
			String songName = audioService.getNowPlayingText();
			if (songName != null && songName.length() > 0 && !songName.equals(getString(R.string.no_track))) {
				listeningTo = getString(R.string.listening_to, songName);
			}

			AudioItem audioItem = audioService.getCurrentItem();
			if (audioItem != null) {
				if (listeningTo.length() > 0)
					listeningTo += " ";
				// For example, text S and URI U give the listening_to line for S, then a space,
				// then U; with no usable text, U alone.
				listeningTo += audioItem.getUri();
			}
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			listeningTo = describeItem(playlist.getCurrentItem());
		}

		if (listeningTo.length() == 0) {
			listeningTo = getString(R.string.listening_to, MenuHelper.getTitle(this, themeId));
		}

		// Configure the intent
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		sendIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
		return sendIntent;
	}

	/**
	 * Shows the "go to current track" item only when this playlist has a
	 * current track in the player.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem gotoCurrentItem = menu.findItem(R.id.goto_current_track);
		if (gotoCurrentItem != null) {
			if (playlist != null && audioService != null) {
				boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentId = playlist.getCurrentIndex();
				// Visible only when the service holds this playlist and the playlist has a current
				// index.
				gotoCurrentItem.setVisible(isPlaying && currentId != -1);
			} else {
				gotoCurrentItem.setVisible(false);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		// Items not handled in this switch go to MenuHelper and then to the superclass.
		switch (item.getItemId()) {
		case com.talsaza.pirith.R.id.stop:
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			handled = true;
			break;

		case com.talsaza.pirith.R.id.preferences: {
			Intent prefIntent = new Intent(this, PodcastPreferences.class);
			startActivity(prefIntent);
			handled = true;
			break;
		}

		case com.talsaza.pirith.R.id.refresh:
			// Refresh the playlist
			saveListState();
			// The scroll position is saved first, so updateListAdapter restores it after the
			// expanded playlist arrives.
			expandPlaylist();
			handled = true;
			break;

		case com.talsaza.pirith.R.id.share:
			startActivity(createShareIntent());
			handled = true;
			break;

		// The shuffle items are not marked handled here, so MenuHelper and then the superclass
		// receive them.
		case com.talsaza.pirith.R.id.shuffle_mode_on:
			break;

		case com.talsaza.pirith.R.id.shuffle_mode_off:
			break;

		// The repeat items need a playlist; without one they are passed on like any unhandled
		// item.
		case com.talsaza.pirith.R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			break;

		case com.talsaza.pirith.R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;

		case com.talsaza.pirith.R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;

		case com.talsaza.pirith.R.id.goto_current_track:
			if (playlist != null && audioService != null) {
				boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentId = playlist.getCurrentIndex();
				if (isPlaying && currentId != -1) {
					Intent trackIntent = new Intent(this, Podcast21891_Episode.class);
					trackIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					trackIntent.putExtra("TRACK_INDEX", currentId);
					Podcast21891_PlaylistManager.setPlaylist(playlist);
					startActivity(trackIntent);
				} else
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			} else
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

			handled = true;
			break;

		}
		if (!handled)
			handled = MenuHelper.handleMenuItem(this, item);

		if (!handled)
			handled = super.onOptionsItemSelected(item);

		return handled;
	}

	/**
	 * Sets the repeat mode to the given value and shows the given message, if
	 * any.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message) {
		// repeat mode is remembered by the Player service
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);

		if (playlist != null)
			playlist.setRepeatMode(repeatMode);

		// Stored under REPEAT_MODE in the same preferences file that PlaylistManagerReceiver and
		// the repeat indicator read, so the choice applies to every playlist loaded later.
		SharedPreferences prefs = getSharedPreferences("com.talsaza.pirith.SoundBoardActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				// commit writes synchronously, so the stored mode is up to date before the next
				// tap reads it in onClick.
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			if (message != null && message.length() > 0) {
				// One Toast is reused, so rapid taps update its text instead of queuing new
				// toasts.
				if (toast == null)
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

				if (toast != null) {
					toast.setText(message);
					toast.show();
				}
			}
		}
	}

	/**
	 * Uses the playlist's mode first, then the service's, and falls back to SEQUENTIAL when there
	 * is neither.
	 */
	final ShuffleMode getShuffleMode() {
		ShuffleMode shuffleMode = null;
		if (shuffleMode == null) {
			if (playlist != null)
				shuffleMode = playlist.getShuffleMode();
			else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else
				shuffleMode = ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The list state is also kept in the field, and onResume applies whatever value
		// onRestoreInstanceState put there.
		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);

		// Saved only while a lookup is running; onCreate takes its presence as a reason to load
		// the playlist with no age limit.
		if (pendingItem != null)
			outState.putParcelable("GettingTrackInfo", pendingItem);

		outState.putString("LastBad7Html", lastHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the view only while the info dialog is showing; otherwise
		// nothing is saved, and onCreate reads the default of 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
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

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);

		outState.putString("StatusText", statusText);

	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Marks that the instance is being kept across a configuration change; onPause sets it
		// back to false.
		retainingInstance = true;
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		listState = savedInstanceState.getParcelable("listState");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Applied once and then cleared, so later resumes keep whatever scroll the user has since
		// made.
		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		LifecycleHelper.onResume(this);

	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// On return to a stopped activity, an expandable playlist is brought up to date from the
		// manager's status: EXPANDED runs the expansion again, SAVED reloads with a one-day limit,
		// and any other status does nothing.
		if (playlistIsExpandable) {
			LifecycleHelper.onRestart();
			PlaylistStatus status = Podcast21891_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		LifecycleHelper.onStart(this);
		MenuHelper.updateActionBar(getSupportActionBar(), themeId);
		// The default play mode preference is read on every start, so changes made in
		// PodcastPreferences apply on return.
		playerType = PodcastPreferences.getDefaultPlayMode(this);
		// Binding here and unbinding in onStop ties both service connections to the time the
		// activity is started.
		bindPlayerService();

		// The bound and binding flags prevent a second bind while one is still pending.
		if (!audioCacheBound && !audioCacheBinding) {
			audioCacheBinding = true;
			// BIND_AUTO_CREATE creates the cache service if it is not running.
			bindService(new Intent("com.talsaza.pirith.AudioCache.action.START", null, this,
					AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}

		if (audioCacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.talsaza.pirith.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.talsaza.pirith.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.talsaza.pirith.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.talsaza.pirith.AudioCache.broadcast.DELETED");
			filter.addAction("com.talsaza.pirith.AudioCache.broadcast.LOADED");
			filter.addAction("com.talsaza.pirith.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.talsaza.pirith.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null)
				registerReceiver(audioCacheReceiver, filter);
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.talsaza.pirith.broadcast.STATE_CHANGED");
			filter.addAction("com.talsaza.pirith.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.talsaza.pirith.broadcast.POSITION_CHANGED");
			filter.addAction("com.talsaza.pirith.broadcast.TRACK_CHANGED");
			filter.addAction("com.talsaza.pirith.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver, filter);
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.talsaza.pirith.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.talsaza.pirith.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				registerReceiver(ringtoneReceiver, filter);
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.talsaza.pirith.Podcast21891.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.talsaza.pirith.Podcast21891.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.talsaza.pirith.Podcast21891.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.talsaza.pirith.Podcast21891.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.talsaza.pirith.Podcast21891.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				registerReceiver(playlistReceiver, filter);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The playlist is saved only when the manager is not already saving or expanding; an
		// expansion saves afterwards because of SAVE_AFTER_EXPANDING.
		if (playlistIsExpandable && !Podcast21891_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// Cancelling ends the availability check at its next isCancelled test.
		if (cacheLoadTask != null) {
			cacheLoadTask.cancel(true);
			cacheLoadTask = null;
		}

		// unbindService is also called for a bind that is still pending, and both flags are
		// cleared so that onStart binds again.
		if (audioServiceBound || audioServiceBinding) {
			unbindService(playerConnection);
			audioServiceBound = false;
			audioServiceBinding = false;
		}

		// The adapter drops its reference to the cache service before the cache is unbound.
		PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
		if (adapter != null) {
			adapter.setCacheService(null);
		}

		if (audioCacheBound || audioCacheBinding) {
			unbindService(cacheConnection);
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
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Views taken from the layout are dropped and looked up again the next time they are used.
		trackTitleView = null;
		seekBar = null;
		// Clears the spinner and any pending request to start it.
		hideRefreshProgress();
		LifecycleHelper.onStop(this);
	}

	@Override
	protected void onDestroy() {
		LifecycleHelper.onDestroy(this);
		super.onDestroy();
		// A running lookup is cancelled and forgotten as the activity goes away.
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingItem = null;
		// audioService is set to null here as well; onStop has already unbound it.
		audioService = null;
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	@Override
	public void onBackPressed() {
		LifecycleHelper.onBackPressed(this);
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onPause() {
		LifecycleHelper.onPause(this);
		super.onPause();

		// save playlist state
		saveListState();

		// Clears the flag that onRetainNonConfigurationInstance set, so it is true only between
		// that call and the next pause.
		retainingInstance = false;
	}

	private void saveListState() {
		// get and remember the list position
		int index = getListView().getFirstVisiblePosition();
		// The first child's top is the pixel offset of the first visible row; it is 0 or negative
		// when the row is partly scrolled off, and 0 when there are no rows.
		View first = getListView().getChildAt(0);
		int top = first == null ? 0 : first.getTop();

		SharedPreferences prefs = getPreferences(0);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt(PREF_LIST_INDEX, index);
				editor.putInt(PREF_LIST_TOP, top);

				if (playlist != null) {
					// The player state is stored by its enum name, and -1 is stored when the
					// playlist has no current track.
					editor.putString(PREF_SAVED_PLAYER_STATE, playlist.getPlayerState().name());
					editor.putInt(PREF_SAVED_TRACK_INDEX, playlist.getCurrentIndex());
				}

				editor.commit();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Fills the track info dialog, or starts loading the track info for the
	 * progress dialog.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// For the info dialog, each field's heading, divider line and text are shown together when
		// the value is non-empty and hidden together when it is not; the title always shows,
		// falling back to track_has_no_title.
		if (id == DIALOG_TRACK_INFO) {
			// When showingTrackInfo is false, the dialog keeps whatever content it had before.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
					} else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}

				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				TextView content = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (content != null) {
						content.setText(trackInfoArtist);
						content.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (content != null)
						content.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				content = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (content != null) {
						content.setText(trackInfoAlbum);
						content.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (content != null)
						content.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				content = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (content != null) {
						content.setText(trackInfoYear);
						content.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (content != null)
						content.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				content = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (content != null) {
						content.setText(trackInfoShoutcast);
						content.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (content != null)
						content.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				content = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (content != null) {
						content.setText(trackInfoDescription);
						content.setVisibility(View.VISIBLE);

						// Posting puts off the scroll until the view has been laid out with the
						// new text, since a ScrollView limits scrollTo to its content's current
						// size.
						ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new ScrollRunnable(this, scrollView));
						}
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (content != null)
						content.setVisibility(View.GONE);
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			// For the progress dialog, this is where the lookup starts, with one kind of task per
			// source: stream metadata, asset tags or file tags.
			AudioItem item = pendingItem;
			if (item != null) {

				if (item.getType().isLiveStream()) {
					// A stream whose URI equals lastHtml skips the fetch and shows its info with
					// empty metadata; any other URI is fetched, and a null URI also takes the
					// empty path.
					if (hasNewHtml(item.getUri())) {
						pendingItem = item;
						MetadataCallback callback = new MetadataCallback(this, item);
						// The callback calls updateTrackInfo, which clears pendingItem and posts
						// the switch of dialogs to the main thread.
						MetadataTask streamTask = new MetadataTask(callback);
						metadataTask = streamTask;
						streamTask.execute(new String[] { item.getUri() });
					} else {
						updateTrackInfo(item, StreamMetadata.empty());
					}

				} else {
					pendingItem = item;
					TrackInfoCallback callback = new TrackInfoCallback(this, item);
					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(callback);
						metadataTask = assetTask;
						try {
							String sourceFilename = item.getUri();
							// the playlist's folder within the assets, if any
							String path = (playlist != null) ? playlist.getFolder() : null;
							// For example, folder f and file a.mp3 give f/a.mp3; with a null or
							// empty folder the file name is used as it is.
							String assetPath = path != null && !"".equals(path) ? path + "/" + sourceFilename
									: sourceFilename;
							// openFd throws IOException for a missing asset or one stored
							// compressed; the catch then clears the request and posts
							// FailureRunnable.
							assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
						} catch (IOException e) {
							e.printStackTrace();
							metadataTask = null;
							pendingItem = null;
							if (handler != null)
								handler.post(new FailureRunnable(this, item));
						}
					} else {
						FileInfoTask fileTask = new FileInfoTask(callback);
						metadataTask = fileTask;
						fileTask.execute(new String[] { item.getUri() });
					}
				}
			} else if (handler != null)
				handler.post(new NullItemRunnable(this));
		}
	}

	boolean isPlayingThisPlaylist() {
		// Decides whether player broadcasts and the previous and next buttons apply to this
		// screen.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean hasNewHtml(String uriString) {
		// A null URI counts as not new.
		return uriString != null && !uriString.equals(lastHtml);
	}

	/**
	 * Returns true if the cached file for the given URI exists.
	 */
	boolean isFileCached(String uriString) {
		// Checks for the file on disk, which can differ from the cache's own records;
		// CacheLoadTask relies on that difference.
		return audioCacheService != null && uriString != null && uriString.length() > 0
				&& new File(audioCacheService.getLocalPath(uriString)).exists();
	}

	/**
	 * Clears the pending track info request and posts the result to the UI
	 * thread.
	 */
	void updateTrackInfo(AudioItem audioItem, StreamMetadata metadata) {
		// Can be called off the main thread: only the two fields are changed here, and the dialog
		// work is posted to handler.
		metadataTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new TrackInfoRunnable(this, audioItem, metadata));
		}
	}

	/**
	 * Fills the track info fields from the given item and stream metadata.
	 */
	void setTrackInfo(AudioItem item, StreamMetadata metadata) {
		// Compared by identity with StreamMetadata.empty(), so only that shared empty instance
		// takes the plain branch.
		if (metadata != null && metadata != StreamMetadata.empty()) {
			String newline = System.getProperty("line.separator");
			if (metadata.getSongTitle().length() > 0) {
				// For example, item title A and song title B give A, a blank line, then B.
				trackInfoTitle = item.getTitle() + newline + newline + metadata.getSongTitle();
			} else {
				trackInfoTitle = item.getTitle();
			}
			// The lines are online or offline, depending on whether getStatus is non-zero, then
			// current and unique listeners, peak, maximum and bitrate.
			trackInfoShoutcast = new StringBuilder()
					.append(metadata.getStatus() != 0 ? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline))
					.append(newline)
					.append(getString(R.string.metadata_current_listeners, metadata.getCurrentListeners(),
							metadata.getUniqueListeners()))
					.append(newline)
					.append(getString(R.string.metadata_peak_listeners, metadata.getPeakListeners()))
					.append(newline)
					.append(getString(R.string.metadata_max_listeners, metadata.getMaxListeners()))
					.append(newline)
					.append(getString(R.string.metadata_bitrate, metadata.getBitrate()))
					.toString();
		} else {
			trackInfoTitle = item.getTitle();
			trackInfoShoutcast = "";
		}
		// Streams have no artist, album or year, so these are cleared, which hides their rows in
		// the dialog.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.getDescription();
	}

	private void playTrack(int position) {
		// The playlist's current index is set even when no service is bound.
		if (playlist != null)
			playlist.setCurrentIndex(position);

		AudioItem item = (AudioItem) getListAdapter().getItem(position);
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.refresh();
			audioService.setManualControl(true);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.talsaza.pirith.extra.TRACK_INDEX", position);

			if (audioCacheService != null) {
				// Any progress of 0 or more is sent as SEEK_TO, so a rewound track seeks to 0; a
				// negative value leaves the extra out.
				int progress = audioCacheService.getProgress(item.getUri());
				if (progress >= 0) {
					playIntent.putExtra("com.talsaza.pirith.extra.SEEK_TO", progress);
				}
			}

			startService(playIntent);

			trackTitleView = null;

			// Binds with the play intent only when not already bound, and sets the binding flag
			// first so bindPlayerService does not bind a second time.
			if (!audioServiceBound) {
				audioServiceBinding = true;
				bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Sets the status text of the "Now Playing" section.
	 * 
	 * @param text
	 *            the text to show
	 */
	private void setStatusText(String text) {
		statusText = text;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(text);
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();

			if (id == R.id.play) {
				if (audioService != null) {
					// The service gets this playlist first, so TRACK_INDEX, which is the current
					// index or 0 without a playlist, refers to it.
					audioService.setPlaylist(playlist);
					audioService.refresh();
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					playIntent.putExtra("com.talsaza.pirith.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.talsaza.pirith.extra.PLAYER_TYPE", 2);
					startService(playIntent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(pauseIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			} else if (id == R.id.prev) {
				// Previous and next go to the service only while it plays this playlist; otherwise
				// only the playlist's current index moves and the rows are drawn again.
				if (isPlayingThisPlaylist()) {
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this,
							audioService.getClass());
					startService(prevIntent);
				} else if (playlist != null) {
					playlist.previous();
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				} else if (playlist != null) {
					playlist.next(AdvanceReason.MANUAL);
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			} else if (id == R.id.indicator_shuffle_box) {
				ShuffleMode newShuffleMode;
				String toastText;
				// Switches between SEQUENTIAL and SHUFFLE on the playlist only; without a playlist
				// nothing changes and no toast shows.
				if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
					newShuffleMode = ShuffleMode.SHUFFLE;
					toastText = getString(R.string.audio_shuffle_is_on);
				} else {
					newShuffleMode = ShuffleMode.SEQUENTIAL;
					toastText = getString(R.string.audio_shuffle_is_off);
				}
				if (playlist != null) {
					playlist.setShuffleMode(newShuffleMode);
					Toast.makeText(this, toastText, Toast.LENGTH_SHORT).show();
				}

			} else if (id == R.id.indicator_repeat_box) {
				// Steps the stored mode through OFF, ONE_TRACK, ALL_TRACKS and back to OFF, and
				// setRepeatMode saves and announces each step; for example, a stored OFF becomes
				// ONE_TRACK.
				RepeatMode repeatMode = RepeatMode.valueOf(getSharedPreferences("com.talsaza.pirith.SoundBoardActivity", MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name()));
				switch (repeatMode) {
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
	 * Binds to the audio service if it isn't bound or binding already.
	 */
	void bindPlayerService() {
		// The same flags that onStop clears keep repeated calls from binding more than once.
		if (!audioServiceBound && !audioServiceBinding) {
			audioServiceBinding = true;
			Intent bindIntent = new Intent("com.talsaza.pirith.audio.action.START", null, this, AudioService.class);
			bindIntent.putExtra("com.talsaza.pirith.extra.PLAYER_TYPE", 2);
			bindService(bindIntent, playerConnection, BIND_AUTO_CREATE);
		}
	}

	/**
	 * Asks the playlist manager to expand the playlist and save it afterwards.
	 */
	void expandPlaylist() {
		Intent intent = new Intent("com.talsaza.pirith.Podcast21891.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Podcast21891_PlaylistManager.class);
		// The playlist built here has the path and settings but no setTracks call; the extras
		// below name the four resource arrays for the manager.
		Playlist playlist = new PlaylistBuilder(this).setPath("Podcast21891/podcast_playlist_522861_352275_21891")
				.setType(PlaylistType.MANUAL).setShuffleMode(getShuffleMode()).setRepeatMode(RepeatMode.OFF)
				.setActivityClassName("com.talsaza.pirith.Podcast21891_Episode").build();
		if (playlist != null) {
			Podcast21891_PlaylistManager.setPlaylist(playlist);

			intent.putExtra("com.talsaza.pirith.PlaylistManager.extra.FILES_RES_ID",
					R.array.Podcast21891_track_files);
			intent.putExtra("com.talsaza.pirith.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Podcast21891_track_titles);
			intent.putExtra("com.talsaza.pirith.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Podcast21891_track_descriptions);
			intent.putExtra("com.talsaza.pirith.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Podcast21891_track_types);
			intent.putExtra("com.talsaza.pirith.PlaylistManager.extra.FILENAME", SAVED_PLAYLIST_FILENAME);
			// Because the manager is asked to save, the PLAYLIST_EXPANDED branch of the receiver
			// does not save.
			intent.putExtra("com.talsaza.pirith.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);

			// The spinner stays until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives, or onStop
			// hides it.
			showRefreshProgress();
		} else {
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			updateListAdapter(getListView());
		}
	}

	/**
	 * Shows the refresh progress in the action bar, or remembers to show it
	 * once the refresh item exists.
	 */
	private void showRefreshProgress() {
		// If the menu is not built yet, the flag makes onCreateOptionsMenu start the spinner; the
		// flag is also saved across recreation.
		if (refreshItem != null) {
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
			startProgressWhenActionReady = false;
		} else
			startProgressWhenActionReady = true;
	}

	void hideRefreshProgress() {
		if (refreshItem != null)
			refreshItem.setActionView(null);
		startProgressWhenActionReady = false;
	}

	/**
	 * Asks the playlist manager to save the current playlist.
	 */
	void savePlaylist() {
		Intent savePlaylist = new Intent("com.talsaza.pirith.Podcast21891.PlaylistManager.action.SAVE", null, this,
				Podcast21891_PlaylistManager.class);
		savePlaylist.putExtra("com.talsaza.pirith.PlaylistManager.extra.FILENAME", SAVED_PLAYLIST_FILENAME);
		// The playlist is handed to the manager's static setter just before the SAVE intent is
		// sent.
		Podcast21891_PlaylistManager.setPlaylist(playlist);
		startService(savePlaylist);
	}

	/**
	 * A static class with an explicit activity reference; it writes the activity's service fields
	 * and bound flag directly.
	 */
	static class PlayerConnection implements ServiceConnection {
		private final Podcast21891 activity;

		PlayerConnection(Podcast21891 activity) {
			this.activity = activity;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The cast expects the service's binder to be a LocalBinder for AudioService.
			activity.audioService = ((LocalBinder<AudioService>) binder).getService();
			activity.audioServiceBound = true;
			// If the playlist is already loaded, it is passed to the service and the rows are
			// updated, which gives updateListAdapter its chance at the first-load start.
			if (activity.playlist != null) {
				activity.updateServicePlaylist(activity.playlist);
				activity.updateListAdapter(activity.getListView());
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Called when the connection is lost, not on a normal unbindService.
			activity.audioService = null;
			activity.audioServiceBound = false;
		}
	}

	static class CacheConnection implements ServiceConnection {
		private final Podcast21891 activity;

		CacheConnection(Podcast21891 activity) {
			this.activity = activity;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			activity.audioCacheService = ((LocalBinder<AudioCacheService>) binder).getService();
			activity.audioCacheBound = true;
			// Asks for the metadata file; a LOADED broadcast carrying this name starts
			// CacheLoadTask.
			activity.audioCacheService.requestCache(SAVED_STREAM_METADATA_FILENAME);
			PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
			if (adapter != null)
				adapter.setCacheService(activity.audioCacheService);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			activity.audioCacheService = null;
			activity.audioCacheBound = false;
		}
	}

	/**
	 * Once the cache is loaded, marks cached entries whose file is gone as unavailable, then
	 * redraws the rows.
	 */
	static class CacheLoadTask extends AsyncTask<Void, Void, Void> {
		private final Podcast21891 activity;

		CacheLoadTask(Podcast21891 activity) {
			this.activity = activity;
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Both fields are read once, so the loop works with one playlist and one cache service
			// throughout.
			Playlist playlist = activity.playlist;
			AudioCacheService cache = activity.audioCacheService;
			if (playlist != null && cache != null) {
				// isCancelled is checked on every pass, so the cancel in onStop ends the loop
				// early.
				for (int i = 0; i < playlist.size() && !isCancelled(); i++) {
					String uri = playlist.getUri(i);
					if (cache.isCached(uri) && !activity.isFileCached(uri))
						cache.setAvailable(uri, false);
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Runs on the main thread once the loop finishes without being cancelled.
			BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
			if (adapter != null)
				adapter.notifyDataSetChanged();
		}
	}

	static class PendingRefresh implements Runnable {
		private final Podcast21891 activity;

		PendingRefresh(Podcast21891 activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
			if (adapter != null)
				adapter.notifyDataSetChanged();
		}
	}

	static class ProgressCallback implements ProgressTicker.Callback {
		private final Podcast21891 activity;

		ProgressCallback(Podcast21891 activity) {
			this.activity = activity;
		}

		@Override
		public void onTick() {
			// Every tick redraws the rows through pendingRunnable.
			activity.pendingRunnable.run();
		}
	}

	static class EpisodeRunnable implements Runnable {
		private final Podcast21891 activity;
		private final Intent intent;

		EpisodeRunnable(Podcast21891 activity, Intent intent) {
			this.activity = activity;
			this.intent = intent;
		}

		@Override
		public void run() {
			activity.startActivity(intent);
		}
	}

	/**
	 * An empty result marks the stream's URI in lastHtml, so hasNewHtml skips its status page
	 * next time.
	 */
	static class MetadataCallback implements StreamMetadataListener {
		private final Podcast21891 activity;
		private final AudioItem item;

		MetadataCallback(Podcast21891 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public void onStreamMetadata(StreamMetadata m) {
			// Compared by identity with the shared empty instance.
			if (m == StreamMetadata.empty())
				activity.lastHtml = item.getUri();
			activity.updateTrackInfo(item, m);
		}
	}

	/**
	 * Fills the track info fields from a file's or asset's tags and shows the dialog. Without a
	 * title tag the item's own title is used.
	 */
	static class TrackInfoCallback implements TrackInfoListener {
		private final Podcast21891 activity;
		private final AudioItem item;

		TrackInfoCallback(Podcast21891 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public void onTrackInfo(String title, String artist, String album, String year) {
			activity.metadataTask = null;
			activity.pendingItem = null;
			// length() is called on title, so the listener must pass a non-null string; an empty
			// artist, album or year hides its rows in the dialog.
			activity.trackInfoTitle = title.length() > 0 ? title : item.getTitle();
			activity.trackInfoArtist = artist;
			activity.trackInfoAlbum = album;
			activity.trackInfoYear = year;
			activity.trackInfoShoutcast = "";
			activity.trackInfoDescription = item.getDescription();
			activity.showingTrackInfo = true;
			// removeDialog, not dismissDialog, so the progress dialog is built fresh the next time
			// it is shown.
			activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
			activity.showDialog(DIALOG_TRACK_INFO);
		}

		@Override
		public void onTrackInfoError(String message) {
			activity.metadataTask = null;
			activity.pendingItem = null;
			// The error is posted to handler so the toast and dialog removal run on the main
			// thread.
			activity.handler.post(new FailureRunnable(activity, item));
		}
	}

	static class TrackInfoRunnable implements Runnable {
		private final Podcast21891 activity;
		private final AudioItem item;
		private final StreamMetadata metadata;

		TrackInfoRunnable(Podcast21891 activity, AudioItem item, StreamMetadata metadata) {
			this.activity = activity;
			this.item = item;
			this.metadata = metadata;
		}

		@Override
		public void run() {
			activity.setTrackInfo(item, metadata);
			activity.showingTrackInfo = true;
			activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
			activity.showDialog(DIALOG_TRACK_INFO);
		}
	}

	static class FailureRunnable implements Runnable {
		private final Podcast21891 activity;
		private final AudioItem item;

		FailureRunnable(Podcast21891 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public void run() {
			// Closes the progress dialog and names the failed URI in the error toast.
			activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
			Toast.makeText(activity, activity.getString(R.string.error_message, item.getUri()), Toast.LENGTH_LONG)
					.show();
		}
	}

	static class NullItemRunnable implements Runnable {
		private final Podcast21891 activity;

		NullItemRunnable(Podcast21891 activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
			Toast.makeText(activity, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Restores the saved scroll offset of the track info text.
	 */
	static class ScrollRunnable implements Runnable {
		private final Podcast21891 activity;
		private final ScrollView scrollView;

		ScrollRunnable(Podcast21891 activity, ScrollView scrollView) {
			this.activity = activity;
			this.scrollView = scrollView;
		}

		@Override
		public void run() {
			scrollView.scrollTo(0, activity.trackInfoScrollY);
		}
	}

	static class PositiveListener implements DialogInterface.OnClickListener {
		private final Podcast21891 activity;

		PositiveListener(Podcast21891 activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Once cleared, onPrepareDialog no longer refills the dialog and a recreation does not
			// open it again.
			activity.showingTrackInfo = false;
		}
	}

	static class CancelListener implements DialogInterface.OnCancelListener {
		private final Podcast21891 activity;

		CancelListener(Podcast21891 activity) {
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
	static class CancelDialogListener implements DialogInterface.OnCancelListener {
		private final Podcast21891 activity;

		CancelDialogListener(Podcast21891 activity) {
			this.activity = activity;
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			// pendingItem is cleared too, so onSaveInstanceState stops saving it and a recreated
			// activity does not show progress for it.
			if (activity.metadataTask != null) {
				activity.metadataTask.cancel(true);
				activity.metadataTask = null;
			}
			activity.pendingItem = null;
		}
	}

}
