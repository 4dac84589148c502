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

/**
 * List screen for one podcast playlist. While started it binds the audio player and audio cache
 * services and registers four broadcast receivers. The per-track context menu is built from the
 * cache status and the playback state.
 */
@SuppressWarnings("unused")
public class Podcast21885 extends SherlockListActivity implements View.OnClickListener {
	/** Dialog ID of the error dialog. */
	private static final int DIALOG_ERROR = 0;
	/** Dialog ID of the track info dialog. */
	private static final int DIALOG_TRACK_INFO = 2;
	/** Dialog ID of the progress dialog shown while the track info is retrieved. */
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	/** Context menu group: set as ringtone. */
	private static final int MENU_GROUP_SET_RINGTONE = 1;
	/** Context menu group: set as notification sound. */
	private static final int MENU_GROUP_SET_NOTIFICATION = 2;
	/** Context menu group: set as alarm sound. */
	private static final int MENU_GROUP_SET_ALARM = 3;
	/** Context menu group: share. */
	private static final int MENU_GROUP_SHARE = 4;
	/** Context menu group: track info. */
	private static final int MENU_GROUP_TRACK_INFO = 6;
	/** Context menu group: download and play. */
	private static final int MENU_GROUP_DOWNLOAD = 11;
	/** Context menu group: download only. */
	private static final int MENU_GROUP_DOWNLOAD_ONLY = 12;
	/** Context menu group: cancel download. */
	private static final int MENU_GROUP_STOP_DOWNLOAD = 13;
	/** Context menu group: stream. */
	private static final int MENU_GROUP_STREAM = 14;
	/** Context menu group: play. */
	private static final int MENU_GROUP_PLAY = 15;
	/** Context menu group: pause. */
	private static final int MENU_GROUP_PAUSE = 16;
	/** Context menu group: stop. */
	private static final int MENU_GROUP_STOP = 17;
	/** Context menu group: rewind. */
	private static final int MENU_GROUP_REWIND = 18;
	/** Context menu group: delete the downloaded file. */
	private static final int MENU_GROUP_DELETE = 19;
	/** If the download options are shown in the context menu. */
	private static boolean debugEnabled = false;
	/** Supplies the action bar setup for this screen. */
	private static ThemeHelper viewHelper = new ThemeHelper();
	/** The task that loads the audio cache data. */
	CacheLoadTask trackInfoTask;
	/** The content view of the track info dialog. */
	private View trackInfoView;
    /** Saved title of the track shown in the track info dialog. */
    String trackInfoTitle;
    /** Saved album of the track shown in the track info dialog. */
    String trackInfoAlbum;
    /** Saved artist of the track shown in the track info dialog. */
    String trackInfoArtist;
    /** Saved release year of the track shown in the track info dialog. */
    String trackInfoYear;
	/** Saved Shoutcast info. */
	String trackInfoShoutcast;
    /** Saved description of the track shown in the track info dialog. */
    String trackInfoDescription;
    /** Saved scroll position of the description text. */
    int trackInfoScrollY;
    /** Keeps the audio item whose track info is being retrieved. */
    AudioItem pendingItem;
    /** Keeps the currently loading track info task to be used in the track info dialog. */
    TrackInfoTask pendingTask;
    /** Used to decide whether the stream metadata has to be requested again. */
    volatile String lastBad7Html;
	/** If the playlist is expandable. */
	private boolean playlistExpandable;
	/** {@code true} on a fresh start until the list adapter is first set up. */
	boolean firstLoad;
	/** {@code true} if in the middle of onRetainNonConfigurationInstance(). */
	private boolean retainingConfig;
	/** Saved list view scroll position. */
	private Parcelable savedListState;
	/** Stores a reference to the refresh MenuItem. */
	private MenuItem refreshMenuItem;
	/**
	 * Set this to {@code true} if the menu is not ready for the progress bar, and it should be started
	 * as soon as it's ready.
	 */
	private boolean startProgressWhenReady;
	/** If this screen needs a refresh action on the action bar. */
	private boolean needRefreshAction;
    /** {@code true} if showing the track info dialog. */
    boolean showingTrackInfo;
	/** The item number of the first item in the list view. */
	private int listOffset;
	/** The playlist shown by this activity. */
	Playlist playlist;
	/** Listener for playback events. */
	PlaybackListener playlistListener;
	/** The playback progress bar. */
	SeekBar progressBar;
	/** TextView showing current play time. */
	TextView currentTimeView;
    /** The title of the currently playing audio track. */
    private TextView trackTitleView;
    /** The background image. */
    private ImageView backgroundImage;
	/** The status text shown in the track title view. */
	private String statusText;
	/** The service capable of playing audio from a URL, file, or other source. */
	AudioService audioService;
    /** Handles messages from the {@code AudioService}. */
    private Podcast21885$AudioServiceReceiver audioServiceReceiver;
	/** Whether {@code audioCacheService} is currently bound to this activity. */
	boolean audioCacheBound;
	/** Whether {@code audioCacheService} is currently being bound to this activity. */
	private boolean audioCacheBinding;
	/** The service capable of caching audio files. */
	AudioCacheService audioCacheService;
	/** Handles messages from the {@code AudioCache}. */
	private Podcast21885$AudioCacheServiceReceiver audioCacheReceiver;
	/** Handles messages from the {@code SetRingtoneService}. */
	private Podcast21885$SetRingtoneReceiver setRingtoneReceiver;
	/** Handles messages from the {@code PlaylistManager}. */
	private Podcast21885$PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * -1 marks the value as unset. onCreate fills it once from MenuHelper.getAppId. The same value
	 * is then passed to the action bar style and to the app-name lookups.
	 */
	int lastRotation = -1;
    /** The default play mode from the preferences. */
    private PlayMode playerType = PlayMode.STREAM;
	/** A toast instance to display messages to the user, instead of creating them all the time. */
	private Toast toast = null;
	/** Whether {@code audioService} is currently bound to this activity. */
	boolean audioServiceBound = false;
	/** Whether {@code audioService} is currently being bound to this activity. */
	private boolean bindingInProgress = false;
	/** If the "Set ringtone" option should be shown. */
	private boolean showLocalItems = false;
	/** If the "Set notification sound" option should be shown. */
	private boolean showSavedItems = false;
	/** If the "Set alarm sound" option should be shown. */
	private boolean showRingtoneItems = false;
	/** If the "Share" item should be shown. */
	private boolean shareEnabled = true;
    /** If the ShareActionProvider is currently enabled. */
    private boolean shareProviderEnabled = false;
    boolean dialogShown = false;
	/** Use this to send things back to the GUI thread. */
	private final Handler handler = new Handler();
	/** The display rotation when the activity was created. */
	private int displayRotation = -1;
	/** This is the audio player service connection that is passed to bindService() and unbindService(). */
	private ServiceConnection audioServiceConnection = new AudioServiceConnection(this);
	/**
	 * This is the audio cache service connection that is passed to bindService() and
	 * unbindService().
	 */
	private ServiceConnection audioCacheConnection = new AudioCacheConnection(this);
	/** Reports progress to this activity. */
	private ProgressTicker cacheHelper = new ProgressTicker(new ProgressListener(this));
	/** Runnable used to refresh the screen. */
	Runnable refreshRunnable = new RefreshRunnable(this);

	/**
	 * Builds the "listening to" text for the given item.
	 *
	 * @param item the audio item
	 * @return the text
	 */
	private String buildTrackLabel(final AudioItem item) {
		// Worked example: title "Talk", album "Vol 1", artist "Monk", no date gives "Talk (Vol 1,
		// Monk) <uri>". With an empty title the label is the URI alone. With an empty URI as well
		// the label stays "".
		String label = "";
		String trackName = "";
		if (item != null) {
			trackName = item.getTitle();
			if (trackName != null && trackName.length() > 0) {
				final String album = item.getAlbum();
				final String artist = item.getArtist();
				final String postedDate = item.getDate();
				final boolean haveAlbum = album != null && album.length() > 0;
				final boolean haveArtist = artist != null && artist.length() > 0;
				final boolean havePostedDate = postedDate != null && postedDate.length() > 0;
				if (haveAlbum || haveArtist || havePostedDate) {
					final StringBuilder builder = new StringBuilder();
					builder.append(trackName);
					builder.append(" (");
					if (haveAlbum) {
						builder.append(album);
						if (haveArtist) {
							builder.append(", ");
							builder.append(artist);
						}
						if (havePostedDate) {
							builder.append(", ");
							// The posted date is parsed and then reformatted as a short,
							// abbreviated locale date.
							final long date = DateParser.parse(postedDate).getTime();
							builder.append(DateUtils.formatDateTime(this, date, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
						}
					} else {
						if (haveArtist) {
							builder.append(artist);
							if (havePostedDate) {
								builder.append(", ");
								final long date =  DateParser.parse(postedDate).getTime();
								builder.append(DateUtils.formatDateTime(this, date, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
							}
						} else if (havePostedDate) {
							final long date =  DateParser.parse(postedDate).getTime();
							builder.append(DateUtils.formatDateTime(this, date, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
						}
					}
					builder.append(")");
					trackName = builder.toString();
				}
				// The URI always follows the title part, separated by one space.
				final StringBuilder builder2 = new StringBuilder();
				if (trackName.length() > 0) {
					builder2.append(trackName);
					builder2.append(" ");
				}
				builder2.append(item.getUri());
				label = builder2.toString();
			} else {
				trackName = item.getUri();
				if (trackName != null && trackName.length() > 0) {
					label = item.getUri();
				}
			}
		}
		// The label, even when empty, is still passed through the listening_to format.
		String listener = getString(R.string.listening_to, label);
		return listener;
	}

	/**
	 * Turn off the progress indicator.
	 */
	final void hideRefreshProgress() {
		// Clearing startProgressWhenReady too stops the next onCreateOptionsMenu from restarting
		// the spinner.
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Returns true if something from the playlist is being played.
	 *
	 * @return true if something from the playlist is being played
	 */
	final boolean isPlayingPlaylist() {
		// False whenever the service is unbound or no playlist is loaded. The receivers use this
		// to ignore broadcasts about other playlists.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	@Override
	/**
	 * Called when the {@code Activity} is first created.
	 *
	 * @param savedInstanceState the saved instance state to restore from
	 */
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);
		// Set only once per instance. A value other than -1 is kept.
		if (lastRotation == -1) {
			lastRotation = MenuHelper.getThemeId(this);
		}
		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			MenuHelper.setupActionBar(actionBar, false, viewHelper.getStyle(this, "list"));
			MenuHelper.applyTheme(this, actionBar, lastRotation);
		}
		final ListView lv = getListView();
		registerForContextMenu(lv);
		backgroundImage = (ImageView)findViewById(R.id.background_image);
		if (backgroundImage != null) {
			ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.podcast21885_background_image);
		}
		// This local shadows the field. The field gets only the saved flag. The local is also set
		// when a track info fetch was in progress, which is the case when pendingItem was
		// restored.
		boolean showingTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBad7Html = savedInstanceState.getString("LastBad7Html");
			final String message = "got mLastBad7Html: " + lastBad7Html;
			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				showingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		// True only on a fresh start. updateListAdapter uses it to autoplay track 0 at most once.
		firstLoad = savedInstanceState == null;
		// Try loading the last saved playlist.
		if (!Podcast21885_PlaylistManager.isLoadingOrExpanding(this)) {
			// An expandable playlist arrives later from the playlist manager, and the refresh
			// action is shown for it. Otherwise the playlist is built at once from the resource
			// arrays. The max age 86400000 ms is 24 × 60 × 60 × 1000, one day. A max age of 0 is
			// passed while track info is shown.
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast21885_track_types, R.array.Podcast21885_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// A cached playlist less than a day old is used, unless track info is being shown.
				loadPlaylist(!this.showingTrackInfo && !showingTrackInfo ? 86400000L : 0L);
			} else {
				// No expandable playlist, just build the playlist using resources.
				playlist = new PlaylistBuilder(this)
				.setPath("Podcast21885/podcast_playlist_522861_352275_21885")
				.setTracks(this, R.array.Podcast21885_track_files, R.array.Podcast21885_track_titles, R.array.Podcast21885_track_descriptions, R.array.Podcast21885_track_types)
				.setType(PlaylistType.MANUAL)
				.setShuffleMode(getShuffleMode())
				.setRepeatMode(RepeatMode.OFF)
				.setActivityClassName("com.talsaza.pirith.Podcast21885_Episode")
				.build();
				// The playlist is built synchronously here, so the adapter can be attached now.
				// The expandable path attaches it from PlaylistManagerReceiver.
				updateListAdapter(lv);
			}
		} else {
			// A playlist is already being loaded or expanded.
			if (savedInstanceState == null) {
				// Only on a fresh start. After a restore, both flags came from the Bundle.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast21885_track_types, R.array.Podcast21885_track_files);
			}
			if (Podcast21885_PlaylistManager.isExpanding(this)) {
				// Resume the spinner if an expansion is still running. When the menu does not
				// exist yet, showRefreshProgress defers it.
				showRefreshProgress();
			}
		}
		// The volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LifecycleHelper.onCreate(this, (LinearLayout)findViewById(R.id.contentLayout));
		ThemeHelper2.apply(this);
		final WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		final Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}

	@Override
	/**
	 * Called at the start of the visible lifetime.
	 */
	protected void onStart() {
		super.onStart();
		LifecycleHelper.onStart(this);
		MenuHelper.updateActionBar(getSupportActionBar(), lastRotation);
		// The default play mode is re-read on every start, so preference changes take effect after
		// returning.
		playerType = PodcastPreferences.getDefaultPlayMode(this);
		// Bind to the audio player service.
		startAndBindAudioService();
		// Bind to the audio cache service.
		if (!audioCacheBound && !audioCacheBinding) {
			// Set before bindService, so another onStart before the connection callback does not
			// bind twice. onStop resets it after unbinding.
			audioCacheBinding = true;
			final Intent service = new Intent("com.talsaza.pirith.AudioCache.action.START", null, this, AudioCacheService.class);
			bindService(service, audioCacheConnection, Context.BIND_AUTO_CREATE);
		}
		// Register a receiver for broadcasts from the audio cache service.
		if (audioCacheReceiver == null) {
			// Each receiver is registered only while its field is null. onStop unregisters it and
			// clears the field, so every start/stop cycle pairs one register with one unregister.
			final IntentFilter filter = new IntentFilter("com.talsaza.pirith.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.talsaza.pirith.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.talsaza.pirith.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.talsaza.pirith.AudioCache.broadcast.DELETED");
			filter.addAction("com.talsaza.pirith.AudioCache.broadcast.LOADED");
			filter.addAction("com.talsaza.pirith.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.talsaza.pirith.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new Podcast21885$AudioCacheServiceReceiver(this);
			if (audioCacheReceiver != null) {
				registerReceiver(audioCacheReceiver, filter);
			}
		}
		// Register a receiver for broadcasts from the audio player service.
		if (audioServiceReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.talsaza.pirith.broadcast.STATE_CHANGED");
			filter.addAction("com.talsaza.pirith.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.talsaza.pirith.broadcast.POSITION_CHANGED");
			filter.addAction("com.talsaza.pirith.broadcast.TRACK_CHANGED");
			filter.addAction("com.talsaza.pirith.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Podcast21885$AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}
		// Register a receiver for broadcasts from the SetRingtoneService.
		if (setRingtoneReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.talsaza.pirith.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.talsaza.pirith.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new Podcast21885$SetRingtoneReceiver(this);
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}
		// Register a receiver for broadcasts from the PlaylistManager.
		if (playlistManagerReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.talsaza.pirith.Podcast21885.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.talsaza.pirith.Podcast21885.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.talsaza.pirith.Podcast21885.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.talsaza.pirith.Podcast21885.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.talsaza.pirith.Podcast21885.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Podcast21885$PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}
	}

	/**
	 * Creates the optionsMenu.
	 *
	 * @param menu the menu to use
	 * @return the boolean result of the call to the superclass' onCreateOptionsMenu().
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		if (shareProviderEnabled) {
			// Set up the Share provider with its history file and share intent.
			final MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				final ShareActionProvider sap = (ShareActionProvider)shareItem.getActionProvider();
				if (sap != null) {
					sap.setShareHistoryFileName("share_history.xml");
					sap.setShareIntent(buildShareIntent());
				}
			}
		} else {
			// Remove the Share provider item since it's not used.
			menu.removeItem(R.id.share);
		}
		MenuHelper.addCommonItems(inflater, menu, true);
		// The refresh item is kept so its progress indicator can be shown.
		if (needRefreshAction) {
			// The item is kept so showRefreshProgress can swap in the progress view. A spinner
			// requested before the menu existed is started here.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshProgress();
			}
		} else {
			// With no reference, showRefreshProgress and hideRefreshProgress leave the action view
			// alone.
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Handle option menu selections.
	 *
	 * @param item the selected item in the menu
	 * @return true if the item was handled
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Return true if the menu slection was handled here.
		boolean handled = false;
		int itemId = item.getItemId();
		// Handle selections for all menu items here.
		switch (itemId) {
			// Stop
			case R.id.stop:
				if (audioService != null) {
					// Stop is sent as a command intent to the service's own class, not as a direct
					// call.
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			// Settings
			case R.id.preferences:
				startActivity(new Intent(this, PodcastPreferences.class));
				handled = true;
				break;
			// Refresh
			case R.id.refresh:
				// Store the list position and the current track before the playlist is rebuilt.
				savePlaybackState();
				expandPlaylist();
				handled = true;
				break;
			// Share
			case R.id.share:
				startActivity(buildShareIntent());
				handled = true;
				break;
			// Shuffle is ON
			case R.id.shuffle_mode_on: {
				final ShuffleMode mode = ShuffleMode.SHUFFLE;
				break;
			}
			// Shuffle is OFF
			case R.id.shuffle_mode_off: {
				final ShuffleMode mode = ShuffleMode.SEQUENTIAL;
				break;
			}
			// Repeat is OFF
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
				break;
			// Repeat is ON for single track
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			// Repeat is ON for all tracks
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			// Go to the current track
			case R.id.goto_current_track:
				// Requires that the service holds this playlist and that the playlist has a
				// current index. -1 means there is none.
				if (playlist != null && audioService != null) {
					final boolean isPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					final int currentTrack = playlist.getCurrentIndex();
					if (isPlaylist && currentTrack != -1) {
						final Intent intent = new Intent(this, Podcast21885_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", currentTrack);
						// The intent carries only the index. The playlist is handed over through
						// the manager's static current playlist.
						Podcast21885_PlaylistManager.setCurrentPlaylist(playlist);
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
		// Check the common menu selections.
		if (!handled) {
			// Lookup order: this screen's items, then the common items, then the superclass.
			if (MenuHelper.handleMenuItem(this, item)) {
				handled = true;
			}
		}
		// Check with the superclass.
		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				handled = true;
			}
		}
		return handled;
	}

	/**
	 * Called before the options menu is shown.
	 *
	 * @param menu the menu that will be displayed
	 * @return the result from onPrepareOptionsMenu of the superclass
	 */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		// If there is no current track, then hide the "Go to current track" option.
		final MenuItem currentItem = menu.findItem(R.id.goto_current_track);
		if (currentItem != null) {
			// The same rule as "Go to current track": visible only for this playlist's current
			// index.
			if (playlist != null && audioService != null) {
				final boolean isPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				final int currentTrack = playlist.getCurrentIndex();
				final boolean currentValid = isPlaylist && currentTrack != -1;
				currentItem.setVisible(currentValid);
			} else {
				currentItem.setVisible(false);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Called when the {@code Activity} is ending.
	 */
	@Override
	protected void onDestroy() {
		LifecycleHelper.onDestroy(this);
		super.onDestroy();
		final AudioService service = audioService;
		// Cancel any pending track info task.
		if (pendingTask != null) {
			// Cancel the track info fetch so it does not outlive the activity. pendingItem is
			// cleared with it.
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		// Drop the drawables so the background image is not held by this view after destroy.
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	@Override
	/**
	 * Called when the {@code Activity} is no longer visible to the user.
	 */
	protected void onStop() {
		super.onStop();
		// Only an expandable playlist is saved. A resource-built playlist is rebuilt in every
		// onCreate.
		if (playlistExpandable && !Podcast21885_PlaylistManager.isSavingOrExpanding(this)) {
			// Save the playlist, unless the playlist manager is already saving or expanding it.
			savePlaylist();
		}
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		// Both flags are reset, so the next onStart binds again.
		if (audioServiceBound || bindingInProgress) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			bindingInProgress = false;
		}
		// Clear the adapter's player listener.
		final PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
		if (adapter != null) {
			// The adapter stops reporting to a listener while the service is unbound.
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
		// Allow these to be cleared by the garbage collector.
		trackTitleView = null;
		// Looked up again lazily by the receivers and setTrackTitle after the next start.
		progressBar = null;
		// Just in case it was left running.
		hideRefreshProgress();
		LifecycleHelper.onStop(this);
	}

	@Override
	protected void onUserLeaveHint() {
		final AudioService service = audioService;
	}

	@Override
	/**
	 * Called when the {@code Activity} is restarted later.
	 */
	protected void onRestart() {
		super.onRestart();
		// An expanded playlist is expanded again. A saved one is reloaded if it is under one day
		// old (86400000 ms). Other statuses do nothing.
		if (playlistExpandable) {
			LifecycleHelper.onRestart();
			final PlaylistStatus state = Podcast21885_PlaylistManager.getStoredStatus(this);
			if (state == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (state == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}
	@Override
	/**
	 * Save the ListView state (scroll position) since it's reloaded later.
	 *
	 * @param state the saved state Bundle
	 */
	protected void onRestoreInstanceState(final Bundle state) {
		super.onRestoreInstanceState(state);
		// Held until onResume, where it is applied once.
		savedListState = state.getParcelable("listState");
	}
	@Override
	/**
	 * Marks that the configuration is being retained.
	 *
	 * @return the result of the superclass
	 */
	public Object onRetainNonConfigurationInstance() {
		// Cleared again in onPause.
		retainingConfig = true;
		return super.onRetainNonConfigurationInstance();
	}
	@Override
	/**
	 * Save the ListView state (scroll position) since it's reloaded later.
	 *
	 * @param outState the Bundle to save the state to
	 */
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		// Kept in the field and also written to the Bundle.
		savedListState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", savedListState);
		// Written only while a fetch is in progress. onCreate treats its presence as "track info
		// showing".
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBad7Html);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is captured only while the dialog view exists. Otherwise the key is
		// absent and onCreate falls back to 0.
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
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Called when the {@code Activity} is ready to start interacting
	 * with the user.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// Applied once, then cleared, so later resumes keep the user's own scroll position.
		if (savedListState != null) {
			getListView().onRestoreInstanceState(savedListState);
			savedListState = null;
		}
		LifecycleHelper.onResume(this);
	}

	/**
	 * Called when the {@code Activity} loses focus, but is still visible
	 * behind a transparent activity or a dialog.
	 */
	@Override
	protected void onPause() {
		LifecycleHelper.onPause(this);
		super.onPause();
		// Saved on every pause. updateListAdapter restores the list position from these
		// preferences.
		savePlaybackState();
		retainingConfig = false;
	}

	/**
	 * Set up the ContextMenu for the list view.
	 *
	 * @param menu the ContextMenu
	 * @param v the view
	 * @param menuInfo the ContextMenuInfo
	 */
	@Override
	public void onCreateContextMenu(final ContextMenu menu, final View v,
			final ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		final int position = info.position;
    	// Adapter positions plus listOffset give playlist indices. Menu item IDs still carry the
    	// raw adapter position, and onContextItemSelected adds the offset again.
    	final int viewPosition = position + listOffset;
		if (playlist != null && playlist.isValidIndex(viewPosition)) {
			final AudioItem item = playlist.getItem(viewPosition);
			if (item != null) {
				menu.setHeaderTitle(item.getTitle());
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (audioCacheService != null) {
				// Remote, not a local file and not cached: offer the download, cancel and stream
				// actions. Otherwise the item plays from a local or cached file.
				if (item != null && item.isRemote() && !item.isLocalFile() && !audioCacheService.isCached(item.getUri())) {
					// The item is not downloaded yet.
					if (debugEnabled) {
						final CacheStatus downloadStatus = audioCacheService.getStatus(item.getUri());
						final boolean canDownload = downloadStatus != CacheStatus.QUEUED && downloadStatus != CacheStatus.DOWNLOADING
								&& downloadStatus != CacheStatus.DOWNLOADED && downloadStatus != CacheStatus.PLAYING;
						if (canDownload) {
							// "Download and play" is also hidden while the item is streaming.
							if (audioCacheService.getStatus(item.getUri()) != CacheStatus.STREAMING) {
								menu.add(MENU_GROUP_DOWNLOAD, info.position, 0, R.string.audio_context_menu_download_and_play);
							}
							menu.add(MENU_GROUP_DOWNLOAD_ONLY, info.position, 0, R.string.audio_context_menu_download);
						}
					}
					// Add the cancel download menu item.
					if (audioCacheService.getStatus(item.getUri()) == CacheStatus.DOWNLOADING) {
						menu.add(MENU_GROUP_STOP_DOWNLOAD, info.position, 0, R.string.audio_context_menu_cancel_download);
					}
					final CacheStatus streamStatus = audioCacheService.getStatus(item.getUri());
					if (streamStatus != CacheStatus.STREAMING && streamStatus != CacheStatus.DOWNLOADING
							&& streamStatus != CacheStatus.DOWNLOADED && streamStatus != CacheStatus.PLAYING) {
						menu.add(MENU_GROUP_STREAM, info.position, 0, R.string.audio_context_menu_stream);
					}
    				// Pause, stop and rewind refer to the service's current item, and only when
    				// the service holds this playlist.
    				final boolean isAudioPlaylist = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
    				final boolean currentItem = isAudioPlaylist && playlist.isCurrentIndex(viewPosition);
    				if (currentItem && audioService.isPlaying()) {
    	    			menu.add(MENU_GROUP_PAUSE, info.position, 0, R.string.audio_context_menu_pause);
    				}
					if (currentItem && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(MENU_GROUP_STOP, info.position, 0, R.string.audio_context_menu_stop);
						// Rewind is offered for the current item when the service position is past
						// 0. For other items it is offered when the saved cache progress is past
						// 0.
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(MENU_GROUP_REWIND, info.position, 0, R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getProgress(item.getUri()) > 0) {
						menu.add(MENU_GROUP_REWIND, info.position, 0, R.string.audio_context_menu_rewind);
					}
				} else {
    				final boolean isAudioPlaylist = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
    				final boolean isCurrentItem = isAudioPlaylist && playlist.isCurrentIndex(viewPosition);
					// In this branch the state comes from the playlist, not from the service.
					final PlayerState status = playlist.getPlayerState();
	    			// Play is offered unless this item is the one currently playing.
	    			if (!isCurrentItem || status != PlayerState.Playing) {
						menu.add(MENU_GROUP_PLAY, info.position, 0, R.string.audio_context_menu_play);
					}
	    			if (isCurrentItem) {
	    				if (status == PlayerState.Playing || status == PlayerState.Preparing) {
							menu.add(MENU_GROUP_PAUSE, info.position, 0, R.string.audio_context_menu_pause);
	    				}
	    				if (status != PlayerState.Stopped) {
							menu.add(MENU_GROUP_STOP, info.position, 0, R.string.audio_context_menu_stop);
	    				}
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(MENU_GROUP_REWIND, info.position, 0, R.string.audio_context_menu_rewind);
						}
	    			} else if (audioCacheService.getProgress(item.getUri()) > 0) {
						menu.add(MENU_GROUP_REWIND, info.position, 0, R.string.audio_context_menu_rewind);
					}
					// Delete is offered only for an item that is in the cache.
					if (item != null && audioCacheService.isCached(item.getUri())) {
			    		menu.add(MENU_GROUP_DELETE, info.position, 0, R.string.audio_context_menu_delete);
					}
				}
			}
			if (shareEnabled) {
				menu.add(MENU_GROUP_SHARE, info.position, 0, R.string.audio_context_menu_share);
			}
			menu.add(MENU_GROUP_TRACK_INFO, info.position, 0, R.string.audio_context_menu_track_info);
		}
	}

	/**
	 * Handle ContextMenu selections.
	 *
	 * @param item the selected item in the menu
	 * @return true if the item was handled, or else false
	 */
	@Override
	public boolean onContextItemSelected(final android.view.MenuItem item) {
		// Return true if the menu item selection was handled here, or else false.
		boolean handled = false;
		final int itemId = item.getItemId();
		// Selecting the menu option does not also call onListItemClick().
		if (itemId != -1) {
	    	// Converts the adapter position stored as the item ID into a playlist index.
	    	final int position = itemId + listOffset;
			switch (item.getGroupId()) {
				case MENU_GROUP_SET_RINGTONE:
					// Each set-sound action is gated by its own flag, and all three flags start
					// false.
					if (showLocalItems) {
						setRingtone(position, RingtoneManager.TYPE_RINGTONE);
					}
					break;
				case MENU_GROUP_SET_NOTIFICATION:
					if (showSavedItems) {
						setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					}
					break;
				case MENU_GROUP_SET_ALARM:
					if (showRingtoneItems) {
						setRingtone(position, RingtoneManager.TYPE_ALARM);
					}
					break;
				case MENU_GROUP_SHARE:
					if (shareEnabled) {
						Intent intent = null;
						if (playlist != null) {
							final AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null) {
								String label = buildTrackLabel(audioItem);
								if (label.length() == 0) {
									label = getString(R.string.listening_to, MenuHelper.getTitle(this, lastRotation));
								}
								intent = new Intent(android.content.Intent.ACTION_SEND);
			    				intent.setType("text/plain");
			    				intent.putExtra(android.content.Intent.EXTRA_TEXT, label);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
			    			startActivity(intent);
						}
					}
					break;
				case MENU_GROUP_TRACK_INFO:
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							audioItem.getType().isLiveStream();
							// Showing the progress dialog starts the fetch: onPrepareDialog reads
							// pendingItem.
							pendingItem = audioItem;
							trackInfoScrollY = 0;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;
				case MENU_GROUP_DOWNLOAD:
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(position);
						// Streams and local items are never downloaded.
						if (audioItem != null && audioItem.isRemote() && !audioItem.getType().isLiveStream()) {
							if (audioCacheService != null) {
								// Both branches ask for autoplay in this group. The intent is used
								// only while the cache service is unbound.
								audioCacheService.download(audioItem.getUri(), false, true);
							} else {
								// Request the download.
								final Intent intent = new Intent("com.talsaza.pirith.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.talsaza.pirith.extra.FROM_URI", audioItem.getUri());
								intent.putExtra("com.talsaza.pirith.extra.AUTOPLAY", true);
								startService(intent);
							}
						}
					}
					break;
				case MENU_GROUP_DOWNLOAD_ONLY:
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isRemote() && !audioItem.getType().isLiveStream()) {
							if (audioCacheService != null) {
								// Both branches ask for no autoplay in this group.
								audioCacheService.download(audioItem.getUri(), false, false);
							} else {
								// Request the download.
								final Intent intent = new Intent("com.talsaza.pirith.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.talsaza.pirith.extra.FROM_URI", audioItem.getUri());
								intent.putExtra("com.talsaza.pirith.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				case MENU_GROUP_STOP_DOWNLOAD:
					if (playlist != null && audioCacheService != null) {
						final AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.getUri());
						}
					}
					break;
				case MENU_GROUP_STREAM:
					// Stream and Play both go through playTrack.
					playTrack(position);
					break;
				case MENU_GROUP_PLAY:
					playTrack(position);
					break;
				case MENU_GROUP_PAUSE:
					if (this.audioService != null && playlist != null) {
	    				final boolean isAudioPlaylist = playlist.isSamePlaylist(this.audioService.getPlaylist());
	    				final boolean currentItem = isAudioPlaylist && playlist.isCurrentIndex(position);
	    				if (currentItem) {
	    					this.audioService.refresh();
	    					this.audioService.setManualControl(true);
							startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
						}
					}
					break;
				case MENU_GROUP_STOP:
					if (this.audioService != null && playlist != null) {
	    				final boolean isAudioPlaylist = playlist.isSamePlaylist(this.audioService.getPlaylist());
	    				final boolean currentItem = isAudioPlaylist && playlist.isCurrentIndex(position);
	    				if (currentItem) {
	    					this.audioService.refresh();
							this.audioService.setManualControl(true);
							startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
						}
					}
					break;
				case MENU_GROUP_REWIND:
					if (this.audioService != null && playlist != null) {
						boolean rewound = false;
	    				final boolean isAudioPlaylist = playlist.isSamePlaylist(this.audioService.getPlaylist());
	    				final boolean currentItem = isAudioPlaylist && playlist.isCurrentIndex(position);
	    				if (currentItem) {
	    					this.audioService.refresh();
							this.audioService.setManualControl(true);
							// The current item seeks to 0 and its saved progress is cleared. For
							// other items only the saved progress is cleared, and playTrack later
							// sends it as SEEK_TO.
							this.audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(position), 0);
							}
							rewound = true;
	    				} else if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(position), 0);
							rewound = true;
	    				}
						// Redraw only if something was rewound.
						if (rewound) {
		    				final BaseAdapter adapter = (BaseAdapter)getListAdapter();
		    				if (adapter != null) {
								adapter.notifyDataSetChanged();
		    				}
						}
					}
					break;
				case MENU_GROUP_DELETE:
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteFile(audioItem.getUri());
							} else {
								// Request the deletion.
								final Intent intent = new Intent("com.talsaza.pirith.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.talsaza.pirith.extra.FROM_URI", audioItem.getUri());
								startService(intent);
							}
						}
					}
					break;
				default:
					// Unknown groups go to the superclass, and its result is returned as is.
					return super.onContextItemSelected(item);
			}
			handled = true;
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	/**
	 * Handle list item selections.
	 *
	 * @param listView the ListView that contains the selection
	 * @param view the View of the selection
	 * @param position the position of the selection as a zero-based index
	 * @param id the row ID
	 */
	@Override
	protected void onListItemClick(final ListView listView, final View view, final int position,
			final long id) {
    	final int viewPosition = position + listOffset;
		// The episode screen opens through LifecycleHelper.launch, which receives the intent
		// wrapped in an EpisodeRunnable.
		if (viewPosition >= 0) {
			final Intent intent = new Intent(this, Podcast21885_Episode.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("TRACK_INDEX", viewPosition);
			// The playlist is handed over through the manager's static slot. The intent carries
			// only the index.
			Podcast21885_PlaylistManager.setCurrentPlaylist(playlist);
			LifecycleHelper.launch(this, new EpisodeRunnable(this, intent));
		}
		super.onListItemClick(listView, view, position, id);
	}

    /**
     * Manages the contents of the various dialogs.
     *
     * @param dialogId the dialog ID constant
     * @param dialog the dialog
     */
    @Override
    protected void onPrepareDialog(final int dialogId, final Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        switch (dialogId) {
        	// This dialog displays the saved details of a track.
			case DIALOG_TRACK_INFO:
				// The fields come from setTrackInfo or from the restored Bundle. An empty or null
				// field hides its heading, its divider line and its text.
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleView != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							titleView.setText(trackInfoTitle);
						} else {
							titleView.setText(getString(R.string.track_has_no_title));
						}
					}
					// If there is an artist, then populate that field or hide it.
					View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
					View artistLineView = trackInfoView.findViewById(R.id.artist_line);
					TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeadingView != null) artistHeadingView.setVisibility(View.VISIBLE);
						if (artistLineView != null) artistLineView.setVisibility(View.VISIBLE);
						if (artistTextView != null) {
							artistTextView.setText(trackInfoArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeadingView != null) artistHeadingView.setVisibility(View.GONE);
						if (artistLineView != null) artistLineView.setVisibility(View.GONE);
						if (artistTextView != null) artistTextView.setVisibility(View.GONE);
					}
					// If there is an album, then populate that field or hide it.
					View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
					View albumLineView = trackInfoView.findViewById(R.id.album_line);
					TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeadingView != null) albumHeadingView.setVisibility(View.VISIBLE);
						if (albumLineView != null) albumLineView.setVisibility(View.VISIBLE);
						if (albumTextView != null) {
							albumTextView.setText(trackInfoAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeadingView != null) albumHeadingView.setVisibility(View.GONE);
						if (albumLineView != null) albumLineView.setVisibility(View.GONE);
						if (albumTextView != null) albumTextView.setVisibility(View.GONE);
					}
					// If there is a year, then populate that field or hide it.
					View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
					View yearLineView = trackInfoView.findViewById(R.id.year_line);
					TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeadingView != null) yearHeadingView.setVisibility(View.VISIBLE);
						if (yearLineView != null) yearLineView.setVisibility(View.VISIBLE);
						if (yearTextView != null) {
							yearTextView.setText(trackInfoYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeadingView != null) yearHeadingView.setVisibility(View.GONE);
						if (yearLineView != null) yearLineView.setVisibility(View.GONE);
						if (yearTextView != null) yearTextView.setVisibility(View.GONE);
					}
					// If there is Shoutcast info, then populate that field or hide it.
					View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeadingView != null) shoutcastHeadingView.setVisibility(View.VISIBLE);
						if (shoutcastLineView != null) shoutcastLineView.setVisibility(View.VISIBLE);
						if (shoutcastTextView != null) {
							shoutcastTextView.setText(trackInfoShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeadingView != null) shoutcastHeadingView.setVisibility(View.GONE);
						if (shoutcastLineView != null) shoutcastLineView.setVisibility(View.GONE);
						if (shoutcastTextView != null) shoutcastTextView.setVisibility(View.GONE);
					}
					// If there is a description, then populate that field or hide it.
					View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeadingView != null) descriptionHeadingView.setVisibility(View.VISIBLE);
						if (descriptionLineView != null) descriptionLineView.setVisibility(View.VISIBLE);
						if (descriptionTextView != null) {
							descriptionTextView.setText(trackInfoDescription);
							descriptionTextView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted to the scroll view, so it runs from the view's queue
								// after the new text is set.
								scrollView.post(new ScrollRunnable(this, scrollView));
							}
						}
					} else {
						if (descriptionHeadingView != null) descriptionHeadingView.setVisibility(View.GONE);
						if (descriptionLineView != null) descriptionLineView.setVisibility(View.GONE);
						if (descriptionTextView != null) descriptionTextView.setVisibility(View.GONE);
					}
				}
				break;
			// Start retrieving the track info in the background.
			case DIALOG_GETTING_TRACK_INFO:
				// Preparing this dialog is what starts the fetch. Each task reports through its
				// callback, and showTrackInfo then clears pendingTask and pendingItem.
				final AudioItem audioItem = pendingItem;
				if (audioItem != null) {
					if (audioItem.getType().isLiveStream()) {
						// Read the stream metadata, unless it is known to be unavailable.
						final String requestedUri = audioItem.getUri();
						// True only for a non-null URI different from lastBad7Html. An equal URI
						// skips the request and shows empty metadata.
						if (isNewBad7Html(requestedUri)) {
							pendingItem = audioItem;
							final MetadataCallback callback = new MetadataCallback(this, audioItem);
							final MetadataTask metadataTask = new MetadataTask(callback);
							pendingTask = metadataTask;
							metadataTask.execute(new String[] { audioItem.getUri() });
						} else {
							final StreamMetadata metadata = StreamMetadata.empty();
							showTrackInfo(audioItem, metadata);
						}
					} else {
						pendingItem = audioItem;
						final TrackInfoCallback callback = new TrackInfoCallback(this, audioItem);
						if (audioItem.isAsset()) {
							// Read the track info from the APK asset.
							final AssetInfoTask assetTask = new AssetInfoTask(callback);
							pendingTask = assetTask;
							try {
								String sourceUri = audioItem.getUri();
								String folder = playlist != null ? playlist.getFolder() : null;
								// Asset paths are relative to the playlist folder when it is set.
								// For example, folder "audio" and URI "a.mp3" open "audio/a.mp3".
								// A null or empty folder leaves the URI as is.
								if (folder != null && !"".equals(folder)) {
									sourceUri = folder + "/" + sourceUri;
								}
								final AssetFileDescriptor fd = getAssets().openFd(sourceUri);
								assetTask.execute(new AssetFileDescriptor[] { fd });
							} catch (IOException e) {
								// On failure both pending fields are cleared. The error is
								// reported from a posted runnable, after this dialog has been
								// prepared.
								e.printStackTrace();
								pendingTask = null;
								pendingItem = null;
								if (handler != null) {
									handler.post(new IoErrorRunnable(this, audioItem));
								}
							}
						} else {
							// Read the track info from the file.
							final FileInfoTask fileTask = new FileInfoTask(callback);
							pendingTask = fileTask;
							fileTask.execute(new String[] { audioItem.getUri() });
						}
					}
				} else {
					if (handler != null) {
						// No item to look up. This is reported from a posted runnable.
						handler.post(new NoItemRunnable(this));
					}
				}
				break;
        }

    }

    @Override
    protected Dialog onCreateDialog(final int dialogId) {
    	Dialog dialog = null;
        switch (dialogId) {
		case DIALOG_ERROR:
			dialog = DialogFactory.create(this);
			break;
		case DIALOG_TRACK_INFO:
			final LayoutInflater inflater = LayoutInflater.from(this);
			// Kept in a field so onPrepareDialog and onSaveInstanceState can reach the dialog's
			// views.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new OkClickListener(this))
				.setOnCancelListener(new DismissListener(this))
				.create();
			break;
		case DIALOG_GETTING_TRACK_INFO:
			final ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new ProgressCancelListener(this));
			break;
		default:
			dialog = super.onCreateDialog(dialogId);
			break;
        }
        return dialog;
    }

    @Override
    /**
     * Handle onClick() events for the buttons.
     *
     * @param view the View that was clicked
     */
    public void onClick(final View view) {
    	if (view != null) {
	    	int id = view.getId();
	    	if (id == R.id.play) {
				if (audioService != null) {
		    		// The service gets this playlist before play. TRACK_INDEX falls back to 0 when
		    		// there is no playlist.
		    		audioService.setPlaylist(playlist);
		    		audioService.refresh();
					final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.talsaza.pirith.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					// PLAYER_TYPE 2 is the same value that startAndBindAudioService and the cache
					// receiver send.
					intent.putExtra("com.talsaza.pirith.extra.PLAYER_TYPE", 2);
					startService(intent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// When the service plays another playlist or none, prev only moves this playlist's
				// cursor and redraws.
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.previous();
						final BaseAdapter adapter = (BaseAdapter)getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				// The same rule as prev: with the service on another playlist, only the local
				// cursor advances.
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.next(AdvanceReason.MANUAL);
						final BaseAdapter adapter = (BaseAdapter)getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle_box) {
		      	final ShuffleMode mode = getShuffleMode();
		      	final ShuffleMode newMode;
		      	final String message;
				if (mode == ShuffleMode.SEQUENTIAL) {
					newMode = ShuffleMode.SHUFFLE;
					message = getString(R.string.audio_shuffle_is_on);
				} else {
					newMode = ShuffleMode.SEQUENTIAL;
					message = getString(R.string.audio_shuffle_is_off);
				}
				if (playlist != null) {
					playlist.setShuffleMode(newMode);
					Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
				}
			}else if(id == R.id.indicator_repeat_box){
				RepeatMode mode = RepeatMode.valueOf(getSharedPreferences("com.talsaza.pirith.SoundBoardActivity", MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name()));
				switch (mode) {
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK: {
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS: {
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					}
				}
			}
    	}
    }

	@Override
	public void onBackPressed() {
		LifecycleHelper.onBackPressed(this);
		super.onBackPressed();
	}

	@Override
	protected void onActivityResult(final int request, final int result, final Intent data) {
		super.onActivityResult(request, result, data);
	}

	/**
	 * Determine if the string passed in {@code metadata} is different from {@code lastBad7Html}.
	 *
	 * @param metadata the string to check
	 * @return {@code true} if the string is different, or else {@code false}.
	 */
	boolean isNewBad7Html(final String metadata) {
		// Null never counts as new. With lastBad7Html null, any non-null URI counts as new.
		boolean result = false;
		if (metadata != null && !metadata.equals(lastBad7Html)) {
			result = true;
		}
		return result;
	}

	/**
	 * Check if the file for the given URI is in the audio cache.
	 *
	 * @param uri the URI of the audio item
	 * @return {@code true} if the cached file exists
	 */
	boolean isDownloaded(final String uri) {
		// False when the cache service is unbound or the URI is null or empty. Otherwise the
		// cached file is checked on disk.
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getLocalPath(uri)).exists();
	}

    /**
     * Returns the shuffle mode to use for the playlist.
     *
     * @return the ShuffleMode
     */
    final ShuffleMode getShuffleMode() {
    	ShuffleMode mode = null;
    	// Default to what the player has.
    	if (mode == null) {
			if (playlist != null) {
				mode = playlist.getShuffleMode();
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = ShuffleMode.SEQUENTIAL;
			}
    	}
    	return mode;
    }
    /**
     * Set the repeat mode, and store the setting for later.
     *
     * @param mode the new RepeatMode constant
     * @param message the user message to display, or null for none
     */
    private void setRepeatMode(final RepeatMode mode,
    		final String message) {
		// Applied to both the service and the playlist, then stored as the enum name under
		// REPEAT_MODE.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}
		final SharedPreferences settings = getSharedPreferences("com.talsaza.pirith.SoundBoardActivity", MODE_PRIVATE);
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				// commit() writes synchronously on this thread.
				editor.commit();
			}
		}
        if (message != null && message.length() > 0) {
        	if (message != null && message.length() > 0) {
        		// One Toast is reused, so quick repeated changes replace its text instead of
        		// queueing new toasts.
        		if (toast == null) {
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
     * A list item to be played was selected, so do what's necessary to play it.
     *
     * @param index the item number that was selected
     */
    void playTrack(final int index) {
		if (playlist != null) {
			// index serves both as the playlist index and as the adapter position.
			playlist.setCurrentIndex(index);
		}
		final AudioItem audioItem = (AudioItem)getListAdapter().getItem(index);
		if (audioItem != null) {
			if (audioService != null) {
	    		audioService.setPlaylist(playlist);
	    		audioService.refresh();
	    		audioService.setManualControl(true);
				final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.talsaza.pirith.extra.TRACK_INDEX", index);
				// Use the saved play position, if any.
		    	if (audioCacheService != null) {
		    		final String fileName = audioItem.getUri();
		    		final int playbackPosition = audioCacheService.getProgress(fileName);
		    		// A saved progress of 0 or more is sent as SEEK_TO. Negative values are not
		    		// sent.
		    		if (playbackPosition >= 0) {
		    			intent.putExtra("com.talsaza.pirith.extra.SEEK_TO", playbackPosition);
		    		}
		    	}
				startService(intent);
				// Reset so the text view is looked up again.
				trackTitleView = null;
				// If not yet bound, bind with the same intent. bindingInProgress stops
				// startAndBindAudioService from binding again.
				if (!audioServiceBound) {
					bindingInProgress = true;
					bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				}
			}
		}
    }

    /**
     * Store the new track title and update the TextView if it is available.
     *
     * @param title the new title
     */
    void setTrackTitle(final String title) {
        // statusText is saved in onSaveInstanceState and replayed in onCreate. The view is looked
        // up lazily because onStop and playTrack clear it.
        statusText = title;
        if (trackTitleView == null) {
        	trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
	        trackTitleView.setText(title);
        }
    }

    /**
     * Save the list position and the playlist state to the preferences.
     */
    private void savePlaybackState() {
    	// Save the ListView position so that it can be restored later.
    	final ListView listView = getListView();
    	final int listIndex = listView.getFirstVisiblePosition();
    	// listTop is the pixel offset of the first visible row. It stays 0 when the list has no
    	// children.
    	int listTop = 0;
    	final View view = listView.getChildAt(0);
    	if (view != null) {
    		listTop = view.getTop();
    	}
		final SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putInt("listIndex", listIndex);
				editor.putInt("listTop", listTop);
				// Save the current track.
				if (playlist != null) {
					// The player state is stored by enum name, and the current index may be -1.
					editor.putString("playerState", playlist.getPlayerState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
    }

	/**
	 * Bind to the audio player service, if it is not bound or being bound.
	 */
	final void startAndBindAudioService() {
		// The two flags keep this to one outstanding bind. onStop resets both after unbinding.
		if (!audioServiceBound && !bindingInProgress) {
			// The service is not already bound, so bind it.
			bindingInProgress = true;
			final Intent service = new Intent("com.talsaza.pirith.audio.action.START", null, this, AudioService.class);
			service.putExtra("com.talsaza.pirith.extra.PLAYER_TYPE", 2);
			bindService(service, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
	}

    /**
     * Request the {@code PlaylistManager} to load the saved playlist.
     *
     * @param maxAgeMillis the maximum age of the saved playlist in milliseconds
     */
    private void loadPlaylist(final long maxAgeMillis) {
		// The same file name is used by savePlaylist and expandPlaylist. PlaylistManagerReceiver
		// handles the LOADED and NOT_LOADED replies.
		final Intent serviceIntent = new Intent("com.talsaza.pirith.Podcast21885.PlaylistManager.action.LOAD", null, this, Podcast21885_PlaylistManager.class);
		serviceIntent.putExtra("com.talsaza.pirith.PlaylistManager.extra.FILENAME", "Podcast21885_playlist.json");
		serviceIntent.putExtra("com.talsaza.pirith.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(serviceIntent);
    }

    /**
     * Request the {@code PlaylistManager} to save the current playlist.
     */
    final void savePlaylist() {
		final Intent serviceIntent = new Intent("com.talsaza.pirith.Podcast21885.PlaylistManager.action.SAVE", null, this, Podcast21885_PlaylistManager.class);
		serviceIntent.putExtra("com.talsaza.pirith.PlaylistManager.extra.FILENAME", "Podcast21885_playlist.json");
		// Pass the Playlist by using a static variable.
		Podcast21885_PlaylistManager.setCurrentPlaylist(playlist);
		startService(serviceIntent);
    }

    /**
     * Request the {@code PlaylistManager} to expand the playlist.
     */
    final void expandPlaylist() {
		final Intent serviceIntent = new Intent("com.talsaza.pirith.Podcast21885.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast21885_PlaylistManager.class);
		// A new playlist with the same name and settings is handed to the manager along with the
		// resource array IDs.
		final Playlist playlist = new PlaylistBuilder(this)
		.setPath("Podcast21885/podcast_playlist_522861_352275_21885")
		.setType(PlaylistType.MANUAL)
		.setShuffleMode(getShuffleMode())
		.setRepeatMode(RepeatMode.OFF)
		.setActivityClassName("com.talsaza.pirith.Podcast21885_Episode")
		.build();
		if (playlist != null) {
			Podcast21885_PlaylistManager.setCurrentPlaylist(playlist);
			serviceIntent.putExtra("com.talsaza.pirith.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast21885_track_files);
			serviceIntent.putExtra("com.talsaza.pirith.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast21885_track_titles);
			serviceIntent.putExtra("com.talsaza.pirith.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast21885_track_descriptions);
			serviceIntent.putExtra("com.talsaza.pirith.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast21885_track_types);
			serviceIntent.putExtra("com.talsaza.pirith.PlaylistManager.extra.FILENAME", "Podcast21885_playlist.json");
			serviceIntent.putExtra("com.talsaza.pirith.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(serviceIntent);
			// The spinner runs until PlaylistManagerReceiver sees PLAYLIST_EXPANDED or an
			// ERROR_EXPANDING status.
			showRefreshProgress();
		} else {
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			final ListView listView = getListView();
			updateListAdapter(listView);
		}
    }

	/**
	 * Set up the list adapter and restore the saved list position.
	 *
	 * @param listView the ListView which holds the current playlist
	 */
	void updateListAdapter(final ListView listView) {
		if (listView != null) {
		 	// The adapter is created once. Later calls swap its playlist and attach the cache
		 	// service if it is bound.
		 	if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist, audioCacheService,
						R.layout.podcast_list_row_podcast21885));
			} else {
				final PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
					if (audioCacheService != null) {
						adapter.setCacheService(audioCacheService);
					}
				}
			}
			// Use the saved list position, if it can be found.
			final SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
				// With nothing saved, both default to 0, the top of the list.
				final int listIndex = settings.getInt("listIndex", 0);
				final int listTop = settings.getInt("listTop", 0);
				final ListView list = getListView();
				list.setSelectionFromTop(listIndex, listTop);
			}
			// On the first load, play the first track if the player is stopped or paused on another playlist.
	    	if (firstLoad && playlist != null && audioService != null) {
				final boolean isAudioPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// && binds tighter than ||. Play runs when the service is stopped, or when it is
				// paused on another playlist.
				if (audioService.isStopped() || audioService.isPaused() && !isAudioPlaylist) {
					playTrack(0);
				}
				// Cleared only after the check ran. Without a service or a playlist, the next call
				// tries again.
				firstLoad = false;
	    	}
		}
	}

	/**
	 * Hand a new playlist to the audio service, keeping its current track when the
	 * service was playing the same playlist.
	 *
	 * @param newPlaylist the new playlist
	 */
	void syncServicePlaylist(final Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			final Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.syncState();
				// When the service already holds this activity's playlist object, only the player
				// state is copied. A service playlist that is a different playlist is left alone.
				if (!servicePlaylist.isIdentical(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// Find the current track in the new playlist.
					int trackIndex = servicePlaylist.getCurrentIndex();
					// The stored index is trusted only if it still points at the service's current
					// item. Otherwise the item is searched by identity, then by URI.
					if (trackIndex == -1 || !servicePlaylist.getItem(trackIndex).isSameItem(audioService.getCurrentItem())) {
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
					// When the item is not found (-1), the new playlist's current index is left
					// unchanged.
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				newPlaylist.setPlayerState(audioService.getState());
			}
			audioService.setPlaylist(newPlaylist);
			audioService.refresh();
		}
	}

	/**
	 * Show the track info dialog.
	 *
	 * @param audioItem the item selected by the user for viewing info
	 * @param metadata the info retrieved
	 */
	void showTrackInfo(final AudioItem audioItem, final StreamMetadata metadata) {
		// Cleared before posting, so onSaveInstanceState no longer records a fetch in progress.
		pendingTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new TrackInfoRunnable(this, audioItem, metadata));
		}
	}

	/**
	 * Fill in the track info fields from the item and its stream metadata.
	 *
	 * @param audioItem the item whose info is shown
	 * @param metadata the stream metadata, or {@code null}
	 */
	void setTrackInfo(final AudioItem audioItem, final StreamMetadata metadata) {
		// Empty metadata is recognized by identity with the shared empty instance, not by
		// contents.
		if (metadata != null && metadata != StreamMetadata.empty()) {
			final String separator = System.getProperty("line.separator");
			if (metadata.getSongTitle().length() > 0) {
				// For example, title "Radio" and song "Song" give "Radio", a blank line, then
				// "Song".
				trackInfoTitle = audioItem.getTitle() + separator + separator + metadata.getSongTitle();
			} else {
				trackInfoTitle = audioItem.getTitle();
			}
			// A non-zero stream status counts as online. The listener counts and the bitrate
			// follow on their own lines.
			trackInfoShoutcast = new StringBuilder()
					.append(metadata.getStatus() != 0 ? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline)).append(separator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(metadata.getCurrentListeners()), Integer.valueOf(metadata.getUniqueListeners()))).append(separator)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(metadata.getPeakListeners()))).append(separator)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(metadata.getMaxListeners()))).append(separator)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.getBitrate())))
					.toString();
		} else {
			trackInfoTitle = audioItem.getTitle();
			trackInfoShoutcast = "";
		}
		// These three are always cleared. Only the title, the stream block and the description are
		// filled.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.getDescription();
	}

	private Intent buildShareIntent() {
		String label = "";
		// An active service wins: its now-playing text, unless it equals no_track, plus its
		// current URI. Otherwise the playlist's current track is used.
		if (audioService != null && audioService.isActive()) {
			final String metadata = audioService.getNowPlayingText();
			if (metadata != null && metadata.length() > 0 && !metadata.equals(getString(R.string.no_track))) {
				label = getString(R.string.listening_to, metadata);
			}
			final AudioItem currentItem = audioService.getCurrentItem();
			if (currentItem != null) {
				if (label.length() > 0) {
					label = label + " ";
				}
				label = label + currentItem.getUri();
			}
		} else if (playlist != null) {
			int currentIndex = playlist.getCurrentIndex();
			if (currentIndex != -1) {
				final AudioItem audioItem = playlist.getCurrentItem();
				label = buildTrackLabel(audioItem);
			}
		}
		// Falls back to "listening to" plus the app name.
		if (label.length() == 0) {
			label = getString(R.string.listening_to, MenuHelper.getTitle(this, lastRotation));
		}
        final Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, label);
        return sendIntent;
	}

	/**
	 * Change the refresh icon in the menu to show it is animating.
	 */
	private void showRefreshProgress() {
		// With no menu yet, the request is remembered and onCreateOptionsMenu starts the spinner.
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			startProgressWhenReady = false;
		} else {
			// If the menu is not ready, wait until it is to show the animation.
			startProgressWhenReady = true;
		}
	}

	/**
	 * Set a ringtone to the one currently selected in the list.
	 *
	 * @param position the position of the item to be set as the ringtone
	 * @param ringtoneType the type of ringtone to be set
	 */
	private void setRingtone(final int position, final int ringtoneType) {
    	final String state = Environment.getExternalStorageState();
    	// External storage must be mounted for any of the three sound types.
    	if (!Environment.MEDIA_MOUNTED.equals(state)) {
    		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    	} else if (playlist != null) {
    		AudioItem audioItem = null;
    		if (playlist.isValidIndex(position)) {
    			audioItem = playlist.getItem(position);
    		}
    		if (audioItem != null) {
    			if (audioItem.getType().isLiveStream()) {
    				Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    			} else {
					boolean cellularConnected = true;
					// A ringtone is only set on a device with a phone.
					final TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
					if (telephonyManager != null) {
						final int type = telephonyManager.getPhoneType();
						// A device reporting PHONE_TYPE_NONE cannot set a ringtone, but
						// notification and alarm sounds are still allowed.
						cellularConnected = (type == TelephonyManager.PHONE_TYPE_NONE) ? false : true;
					}
					if (!cellularConnected && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
			    		Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
    					// set ringtone in the background
						final Intent intent = new Intent(this, SetRingtoneService.class);
						// The work runs in SetRingtoneService. It receives the item, the playlist
						// folder and the sound type.
						intent.putExtra("com.talsaza.pirith.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.talsaza.pirith.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
						intent.putExtra("com.talsaza.pirith.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				}
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
    	} else {
    		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    	}
	}

	/**
	 * Get the name of the given ringtone or alarm type.
	 * @param ringtoneType the ringtone or alarm type constant from <code>android.media.RingtoneManager</code>
	 * @return the name as a String
	 */
	private String getRingtoneTypeName(final int ringtoneType) {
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
     		// Only the three RingtoneManager types are accepted. Any other value throws.
     		throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    	}
    	return name;
	}

	static class AudioServiceConnection implements ServiceConnection {
		private final Podcast21885 activity;

		AudioServiceConnection(final Podcast21885 activity) {
			this.activity = activity;
		}

		@Override
		public void onServiceConnected(final ComponentName name, final IBinder binder) {
			activity.audioService = ((LocalBinder<AudioService>)binder).getService();
			activity.audioServiceBound = true;
			if (activity.playlist != null) {
				activity.syncServicePlaylist(activity.playlist);
				activity.updateListAdapter(activity.getListView());
			}
		}

		@Override
		public void onServiceDisconnected(final ComponentName name) {
			activity.audioService = null;
			activity.audioServiceBound = false;
		}
	}

	static class AudioCacheConnection implements ServiceConnection {
		private final Podcast21885 activity;

		AudioCacheConnection(final Podcast21885 activity) {
			this.activity = activity;
		}

		@Override
		public void onServiceConnected(final ComponentName name, final IBinder binder) {
			activity.audioCacheService = ((LocalBinder<AudioCacheService>)binder).getService();
			activity.audioCacheBound = true;
			activity.audioCacheService.requestCache("Podcast21885_cache.dat");
			final PlaylistAdapter adapter = (PlaylistAdapter)activity.getListAdapter();
			if (adapter != null) {
				adapter.setCacheService(activity.audioCacheService);
			}
		}

		@Override
		public void onServiceDisconnected(final ComponentName name) {
			activity.audioCacheService = null;
			activity.audioCacheBound = false;
		}
	}

	/**
	 * Checks the playlist's cached files on storage once the cache is loaded. An entry whose file
	 * is gone is marked unavailable, and the rows are redrawn.
	 */
	static class CacheLoadTask extends AsyncTask<Void, Void, Void> {
		private final Podcast21885 activity;

		CacheLoadTask(final Podcast21885 activity) {
			this.activity = activity;
		}

		@Override
		protected Void doInBackground(final Void... params) {
			final Playlist playlist = activity.playlist;
			final AudioCacheService cache = activity.audioCacheService;
			if (playlist != null && cache != null) {
				for (int i = 0; i < playlist.size() && !isCancelled(); i++) {
					final String uri = playlist.getUri(i);
					if (cache.isCached(uri) && !activity.isDownloaded(uri)) {
						cache.setAvailable(uri, false);
					}
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(final Void result) {
			final BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	static class ProgressListener implements ProgressTicker.Callback {
		private final Podcast21885 activity;

		ProgressListener(final Podcast21885 activity) {
			this.activity = activity;
		}

		@Override
		public void onTick() {
			activity.refreshRunnable.run();
		}
	}

	static class RefreshRunnable implements Runnable {
		private final Podcast21885 activity;

		RefreshRunnable(final Podcast21885 activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			final BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	static class EpisodeRunnable implements Runnable {
		private final Podcast21885 activity;
		private final Intent intent;

		EpisodeRunnable(final Podcast21885 activity, final Intent intent) {
			this.activity = activity;
			this.intent = intent;
		}

		@Override
		public void run() {
			activity.startActivity(intent);
		}
	}

	/**
	 * Delivers a live stream's metadata. An empty result marks the stream's URI as a bad status
	 * page, so isNewBad7Html skips it next time.
	 */
	static class MetadataCallback implements StreamMetadataListener {
		private final Podcast21885 activity;
		private final AudioItem audioItem;

		MetadataCallback(final Podcast21885 activity, final AudioItem audioItem) {
			this.activity = activity;
			this.audioItem = audioItem;
		}

		@Override
		public void onStreamMetadata(final StreamMetadata metadata) {
			if (metadata == StreamMetadata.empty()) {
				activity.lastBad7Html = audioItem.getUri();
			}
			activity.showTrackInfo(audioItem, metadata);
		}
	}

	/**
	 * Fills the track info fields from a file's or asset's tags and shows the dialog. Without a
	 * title tag the item's own title is used.
	 */
	static class TrackInfoCallback implements TrackInfoListener {
		private final Podcast21885 activity;
		private final AudioItem audioItem;

		TrackInfoCallback(final Podcast21885 activity, final AudioItem audioItem) {
			this.activity = activity;
			this.audioItem = audioItem;
		}

		@Override
		public void onTrackInfo(final String title, final String artist, final String album, final String year) {
			activity.pendingTask = null;
			activity.pendingItem = null;
			activity.trackInfoTitle = title.length() > 0 ? title : audioItem.getTitle();
			activity.trackInfoArtist = artist;
			activity.trackInfoAlbum = album;
			activity.trackInfoYear = year;
			activity.trackInfoShoutcast = "";
			activity.trackInfoDescription = audioItem.getDescription();
			activity.showingTrackInfo = true;
			activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
			activity.showDialog(DIALOG_TRACK_INFO);
		}

		@Override
		public void onTrackInfoError(final String message) {
			activity.pendingTask = null;
			activity.pendingItem = null;
			activity.handler.post(new IoErrorRunnable(activity, audioItem));
		}
	}

	static class TrackInfoRunnable implements Runnable {
		private final Podcast21885 activity;
		private final AudioItem audioItem;
		private final StreamMetadata metadata;

		TrackInfoRunnable(final Podcast21885 activity, final AudioItem audioItem, final StreamMetadata metadata) {
			this.activity = activity;
			this.audioItem = audioItem;
			this.metadata = metadata;
		}

		@Override
		public void run() {
			activity.setTrackInfo(audioItem, metadata);
			activity.showingTrackInfo = true;
			activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
			activity.showDialog(DIALOG_TRACK_INFO);
		}
	}

	static class IoErrorRunnable implements Runnable {
		private final Podcast21885 activity;
		private final AudioItem audioItem;

		IoErrorRunnable(final Podcast21885 activity, final AudioItem audioItem) {
			this.activity = activity;
			this.audioItem = audioItem;
		}

		@Override
		public void run() {
			activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
			Toast.makeText(activity, activity.getString(R.string.error_message, audioItem.getUri()), Toast.LENGTH_LONG).show();
		}
	}

	static class NoItemRunnable implements Runnable {
		private final Podcast21885 activity;

		NoItemRunnable(final Podcast21885 activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
			Toast.makeText(activity, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Restores the saved scroll offset of the description text.
	 */
	static class ScrollRunnable implements Runnable {
		private final Podcast21885 activity;
		private final ScrollView scrollView;

		ScrollRunnable(final Podcast21885 activity, final ScrollView scrollView) {
			this.activity = activity;
			this.scrollView = scrollView;
		}

		@Override
		public void run() {
			scrollView.scrollTo(0, activity.trackInfoScrollY);
		}
	}

	static class OkClickListener implements DialogInterface.OnClickListener {
		private final Podcast21885 activity;

		OkClickListener(final Podcast21885 activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(final DialogInterface dialog, final int which) {
			activity.showingTrackInfo = false;
		}
	}

	static class DismissListener implements DialogInterface.OnCancelListener {
		private final Podcast21885 activity;

		DismissListener(final Podcast21885 activity) {
			this.activity = activity;
		}

		@Override
		public void onCancel(final DialogInterface dialog) {
			activity.showingTrackInfo = false;
		}
	}

	/**
	 * Cancelling the "getting track info" dialog cancels the lookup, so no result shows later.
	 */
	static class ProgressCancelListener implements DialogInterface.OnCancelListener {
		private final Podcast21885 activity;

		ProgressCancelListener(final Podcast21885 activity) {
			this.activity = activity;
		}

		@Override
		public void onCancel(final DialogInterface dialog) {
			if (activity.pendingTask != null) {
				activity.pendingTask.cancel(true);
				activity.pendingTask = null;
			}
			activity.pendingItem = null;
		}
	}

}
