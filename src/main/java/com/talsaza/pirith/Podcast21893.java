/*
 * Shows this podcast's episodes as a list and drives playback through two bound services: the
 * audio service plays tracks, and the audio cache service downloads them, remembers play positions
 * and reports which files are cached. The playlist is either built directly from resource arrays
 * or, when expandable, loaded from or expanded into PLAYLIST_FILENAME by the playlist manager
 * service; the results come back through its broadcasts and its static current playlist. onStart
 * binds both services and registers four receivers, and onStop saves the playlist, unbinds and
 * unregisters, so the service fields may be null at any time. Track info is fetched by background
 * tasks whose callbacks fill the trackInfo fields and replace the loading dialog with the info
 * dialog.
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

/**
 * Lists the episodes of this podcast. Playback itself is done by the
 * {@link AudioService} class; this activity mostly sends commands
 * to that service, and updates the UI with information fed back
 * by the service.
 */
public class Podcast21893 extends SherlockListActivity implements View.OnClickListener
{
	/**
	 * Sent as the FILENAME extra with every LOAD, SAVE and EXPAND request to the playlist manager.
	 */
	public static final String PLAYLIST_FILENAME = "Podcast21893_playlist.json";
	/**
	 * Cache index that AudioCacheConnection asks the cache to load; a LOADED broadcast carrying
	 * this name starts the metadata check.
	 */
	public static final String CACHE_FILENAME = "Podcast21893_cache.dat";

	/** Maximum age of a saved playlist that is loaded without refreshing it. */
	private static final long ONE_DAY_IN_MILLISECS = 86400000L;

	/**
	 * Dialog IDs used with showDialog, onCreateDialog and onPrepareDialog. Preparing
	 * DIALOG_TRACK_INFO_LOADING starts the lookup, whose result later replaces it with
	 * DIALOG_TRACK_INFO.
	 */
	static final int DIALOG_ABOUT = 0;
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_TRACK_INFO_LOADING = 3;

	/**
	 * The resource ID of an image file to display in an {@link ImageView} behind this
	 * activity's content.
	 */
	private static final int BACKGROUND_IMAGE_ID = R.drawable.podcast21893_background_image;

	/** If true, debug features will be made visible in the UI. */
	private static boolean debugFlag = false;

	/**
	 * Static, so it is shared by all instances; onCreate uses it to pick the action bar style for
	 * "list".
	 */
	private static ThemeHelper trackInfoHelper = new ThemeHelper();

	/** The task that loads the metadata once the cache index is loaded. */
	MetadataLoadTask metadataTask;

	/** The view that holds info about the current track. */
	private View trackInfoView;

	/** The scroll position of the scrollable text view in the Track Info dialog. */
	int trackInfoScrollY;

	/** Title of current track (or station). */
	String trackInfoTitle;

	/** Album name for current track. */
	String trackInfoAlbum;

	/** Artist(s) for current track. */
	String trackInfoArtist;

	/** Year for current track. */
	String trackInfoYear;

	/** Shoutcast status text for current stream. */
	String trackInfoShoutcast;

	/** Description or comment for current track or stream. */
	String trackInfoDescription;

	/** The track whose info is being fetched. */
	AudioItem trackItem;

	/** If non-null, the task we launched to get info about the current track. */
	TrackInfoTask infoTask;

	/**
	 * The last stream URI for which no new metadata should be requested.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the playlist comes from the playlist manager rather than straight from resources.
	 * It is kept across recreation, and onRestart and onStop check it before reloading or saving.
	 */
	private boolean playlistExpandable;

	/** Set to true until the list has been filled for the first time after creation. */
	boolean firstLoad;

	private boolean retainingConfig;

	/**
	 * Read in onRestoreInstanceState, then applied and cleared in onResume, once the list view can
	 * take it.
	 */
	private Parcelable listState;

	/**
	 * The menu item that will contain an indeterminate progress indicator
	 * when the current playlist is being refreshed.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * Set to true if our UI has been asked to show an indeterminate-progress spinner,
	 * but it wasn't able to do so because the menu wasn't ready yet.
	 */
	private boolean progressPending;

	/**
	 * Set to true if we should show a "refresh" option in the options menu.
	 */
	private boolean needRefreshAction;

	/** Set to true if we are currently showing the track info dialog. */
	boolean showingTrackInfo;

	/**
	 * Added to adapter positions and to context-menu item IDs to turn them into playlist indexes.
	 */
	private int listOffset;

	/** A {@link Playlist} that lists the tracks in this audio list. */
	Playlist playlist;

	PlaybackListener playbackListener;

	/** The view that shows the playback position within the current track. */
	SeekBar seekBar;

	/** The view that shows the current playback time. */
	TextView timeCurrentView;

	/**
	 * Looked up lazily by setStatusText. It is nulled in onStop and after starting a track, so the
	 * next call finds the view again.
	 */
	private TextView trackTitleView;

	/**
	 * onDestroy clears its drawables and drops this reference.
	 */
	private ImageView backgroundImage;

	/** The text being shown in the audio list window's "track status bar." */
	private String statusText;

	/** The audio streaming service. */
	AudioService audioService;

	/** The receiver used to get broadcasts from the audio streaming service. */
	private Podcast21893$AudioServiceReceiver audioServiceReceiver;

	/** Set to true if we currently have a bound connection with the audio cache service. */
	boolean audioCacheBound;

	/** Set to true if we are currently in the process of binding with the audio cache service. */
	private boolean audioCacheBinding;

	/**
	 * The audio cache service. This is used by the list adapter so it can
	 * find out which tracks have already been downloaded to the cache.
	 */
	AudioCacheService audioCache;

	/** The receiver used to get broadcasts from the audio cache service. */
	private Podcast21893$AudioCacheServiceReceiver audioCacheServiceReceiver;

	/** The receiver used to get broadcasts from the SetRingtoneService. */
	private Podcast21893$SetRingtoneReceiver setRingtoneReceiver;

	/** The receiver used to get broadcasts from the PlaylistManager. */
	private Podcast21893$PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Theme ID from MenuHelper; stays -1 until onCreate fills it. It is also passed to MenuHelper
	 * for the action bar and for the fallback share title.
	 */
	int audioStreamType = -1;

	/**
	 * Re-read from the podcast preferences in every onStart.
	 */
	private PlayMode playMode = PlayMode.STREAM;

	/** UI element for toast text that gets shown on top of everything. */
	private Toast toast = null;

	/** Set to true if we currently have a bound connection with the audio service. */
	boolean audioServiceBound = false;

	/** Set to true if we are currently in the process of binding with the audio service. */
	private boolean audioServiceBinding = false;

	/**
	 * Set to true if we allow the user to set ringtones from the context menu.
	 */
	private boolean ringtoneEnabled = false;

	/**
	 * Set to true if we allow the user to set notification sounds from the context menu.
	 */
	private boolean notificationEnabled = false;

	/**
	 * Set to true if we allow the user to set alarm sounds from the context menu.
	 */
	private boolean alarmEnabled = false;

	/**
	 * Set to true if we allow the user to share a track from the context menu.
	 */
	private boolean shareEnabled = true;

	/**
	 * Set to true if we allow the user to share a track, via the share menu.
	 */
	private boolean shareMenuEnabled = false;

	boolean resumeFlag = false;

	/**
	 * A Handler that allows us to post Runnables to the UI thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Display rotation recorded at the end of onCreate; remains -1 when no display is returned.
	 */
	private int rotation = -1;

	/**
	 * The same object is passed to bindService and to unbindService, which is what lets onStop
	 * undo the binding.
	 */
	private ServiceConnection audioServiceConnection = new AudioServiceConnection(this);

	/**
	 * Paired with audioCacheBound and audioCacheBinding in the same way as the audio service
	 * connection.
	 */
	private ServiceConnection audioCacheConnection = new AudioCacheConnection(this);

	/** The object used to tick the progress bar. */
	private ProgressTicker progressTicker = new ProgressTicker(new ProgressTickListener(this));

	/**
	 * Redraws the list rows when run.
	 */
	Runnable updateRunnable = new UpdateRunnable(this);

/**
 * Builds the text that is shared for the given item.
 */
private String describeItem(AudioItem item)
{
	// Result is listening_to wrapped around "title (details) uri". For example, title T with no
	// artist, album A and date D gives "T (A, formatted D) uri". Without a title only the URI is
	// used, and a null item, or one with neither title nor URI, passes "" as the argument.
	String text;
	if (item != null)
	{
		String title = item.getTitle();
		if ((title != null) && (title.length() > 0))
		{
			String artist = item.getArtist();
			String album = item.getAlbum();
			String date = item.getDate();
			boolean hasArtist = (artist != null) && (artist.length() > 0);
			boolean hasAlbum = (album != null) && (album.length() > 0);
			boolean hasDate = (date != null) && (date.length() > 0);
			// Parentheses are added only when at least one of artist, album or date is present.
			// The date always comes last, after a comma when something precedes it.
			if (hasArtist || hasAlbum || hasDate)
			{
				String details = title + " (";
				if (hasArtist)
				{
					details = details + artist;
					if (hasAlbum)
						details = details + ", " + album;
					// The date string is parsed to a time in milliseconds and then formatted as an
					// abbreviated date.
					if (hasDate)
						details = details + ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(),
							DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				}
				else if (hasAlbum)
				{
					details = details + album;
					if (hasDate)
						details = details + ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(),
							DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				}
				else if (hasDate)
				{
					details = details + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(),
						DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				}
				title = details + ")";
			}
			// The URI follows the built title, separated by a single space.
			text = ((title.length() > 0) ? title + " " : title) + item.getUri();
		}
		else
		{
			String uri = item.getUri();
			if ((uri != null) && (uri.length() > 0))
				text = item.getUri();
			else
				text = "";
		}
	}
	else
	{
		text = "";
	}
	return getString(R.string.listening_to, text);
}

@Override
public void onClick(View view)
{
	if (view != null)
	{
		int id = view.getId();

		// Play sends this playlist to the service again and asks it to play the playlist's current
		// index, or 0 when there is no playlist. Nothing happens while the service is unbound.
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				// Set the playlist, just to make sure it's up-to-date.
				audioService.setPlaylist(playlist);
				audioService.refresh();
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.talsaza.pirith.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.talsaza.pirith.extra.PLAYER_TYPE", 2);
				startService(intent);
			}
		}
		else if (id == R.id.pause)
		{
			// Pause and stop are sent as start commands to the service's own class, and only while
			// it is bound.
			if (audioService != null)
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
		}
		else if (id == R.id.prev)
		{
			// Previous and next go to the service only when it is playing this playlist. Otherwise
			// they just move this playlist's current index and redraw, so the highlighted row
			// changes without any playback.
			if (isPlayingThisPlaylist())
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			else if (playlist != null)
			{
				playlist.previous();
				BaseAdapter baseAdapter = (BaseAdapter)getListAdapter();
				if (baseAdapter != null)
					baseAdapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.next)
		{
			if (isPlayingThisPlaylist())
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			else if (playlist != null)
			{
				playlist.next(AdvanceReason.MANUAL);
				BaseAdapter baseAdapter = (BaseAdapter)getListAdapter();
				if (baseAdapter != null)
					baseAdapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.indicator_shuffle_box)
		{
			// Toggles between SEQUENTIAL and SHUFFLE, starting from the mode getShuffleMode
			// reports. Without a playlist, the new mode is computed but neither stored nor
			// announced.
			ShuffleMode newShuffleMode;
			String message;
			if (getShuffleMode() == ShuffleMode.SEQUENTIAL)
			{
				newShuffleMode = ShuffleMode.SHUFFLE;
				message = getString(R.string.audio_shuffle_is_on);
			}
			else
			{
				newShuffleMode = ShuffleMode.SEQUENTIAL;
				message = getString(R.string.audio_shuffle_is_off);
			}
			if (playlist != null)
			{
				playlist.setShuffleMode(newShuffleMode);
				Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
			}
		}
		else if (id == R.id.indicator_repeat_box)
		{
			// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, reading the current
			// mode from the shared preference that setRepeatMode writes. A stored name that is not
			// a RepeatMode constant makes valueOf throw IllegalArgumentException.
			RepeatMode mode = RepeatMode.valueOf(getSharedPreferences("com.talsaza.pirith.SoundBoardActivity", MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name()));
			switch (mode)
			{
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

@Override
public boolean onContextItemSelected(android.view.MenuItem item)
{
	boolean consumed = false;

	// onCreateContextMenu adds each entry with the adapter position as item ID and the action as
	// group ID. Adding listOffset turns the ID back into a playlist index.
	int position = item.getItemId();
	if (position != -1)
	{
		position += listOffset;
		int group = item.getGroupId();
		switch (group)
		{
			// Groups 1 to 3 set a ringtone, notification or alarm sound. They count as consumed
			// even when the matching flag is off, so the click goes no further.
			case 1:
				if (ringtoneEnabled)
					setRingtoneFromItem(position, RingtoneManager.TYPE_RINGTONE);
				consumed = true;
				break;
			case 2:
				if (notificationEnabled)
					setRingtoneFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
				consumed = true;
				break;
			case 3:
				if (alarmEnabled)
					setRingtoneFromItem(position, RingtoneManager.TYPE_ALARM);
				consumed = true;
				break;
			case 4:
				if (shareEnabled)
				{
					// Sharing builds the same kind of text as the share menu, but for the chosen
					// item rather than the current one.
					Intent intent = null;
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							String text = describeItem(audioItem);
							if (text.length() == 0)
								text = getString(R.string.listening_to, MenuHelper.getTitle(this, audioStreamType));
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						}
						else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					if (intent != null)
					{
						startActivity(intent);
					}
				}
				consumed = true;
				break;
			// Remembers the item and resets the saved scroll position, then shows the loading
			// dialog. Preparing that dialog is what starts the lookup.
			case 6:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						audioItem.getType().isLiveStream();
						trackItem = audioItem;
						trackInfoScrollY = 0;
						showDialog(DIALOG_TRACK_INFO_LOADING);
					}
				}
				consumed = true;
				break;
			// Group 11 downloads and plays, group 12 only downloads; both skip live streams and
			// non-downloadable items. With the cache bound the call is made directly, with the
			// third argument matching the AUTOPLAY extra used on the intent path.
			case 11:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.getType().isLiveStream())
					{
						if (audioCache != null)
							audioCache.download(audioItem.getUri(), false, true);
						else
						{
							// Without a bound cache, a DOWNLOAD intent starts the cache service.
							// Its DOWNLOADED or ALREADY_IN_CACHE broadcast can then autoplay
							// through the cache receiver.
							Intent intent = new Intent(
								"com.talsaza.pirith.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.talsaza.pirith.extra.FROM_URI", audioItem.getUri());
							intent.putExtra("com.talsaza.pirith.extra.AUTOPLAY", true);
							startService(intent);
						}
					}
				}
				consumed = true;
				break;
			case 12:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.getType().isLiveStream())
					{
						if (audioCache != null)
							audioCache.download(audioItem.getUri(), false, false);
						else
						{
							Intent intent = new Intent(
								"com.talsaza.pirith.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.talsaza.pirith.extra.FROM_URI", audioItem.getUri());
							intent.putExtra("com.talsaza.pirith.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				consumed = true;
				break;
			// Cancelling needs the bound cache; without it, nothing happens.
			case 13:
				if ((playlist != null) && (audioCache != null))
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null)
						audioCache.cancelDownload(audioItem.getUri());
				}
				consumed = true;
				break;
			// Groups 14 (stream) and 15 (play) both go through playTrack, which also resumes from
			// any remembered position.
			case 14:
				playTrack(position);
				consumed = true;
				break;
			case 15:
				playTrack(position);
				consumed = true;
				break;
			// Pause (16) and stop (17) act only when the service holds this playlist and the
			// chosen row is its current track, so they never affect a different track.
			case 16:
				if ((audioService != null) && (playlist != null))
				{
					boolean ok = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()))
					{
						if (playlist.isCurrentIndex(position))
							ok = true;
					}
					if (ok)
					{
						audioService.refresh();
						audioService.setManualControl(true);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
				}
				consumed = true;
				break;
			case 17:
				if ((audioService != null) && (playlist != null))
				{
					boolean ok = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()))
					{
						if (playlist.isCurrentIndex(position))
							ok = true;
					}
					if (ok)
					{
						audioService.refresh();
						audioService.setManualControl(true);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
				}
				consumed = true;
				break;
			// Rewind on the current track seeks the service to 0 and clears the remembered
			// position. On any other track only the remembered position is cleared, and only if
			// the cache is bound. Either way the rows are redrawn.
			case 18:
				if ((audioService != null) && (playlist != null))
				{
					boolean repopulateList = false;

					boolean ok = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()))
					{
						if (playlist.isCurrentIndex(position))
							ok = true;
					}
					if (ok)
					{
						audioService.refresh();
						audioService.setManualControl(true);
						audioService.seekTo(0); // rewind to start
						if (audioCache != null)
							audioCache.setProgress(playlist.getUri(position), 0); // delete remembered play position
						repopulateList = true;
					}

					// Clear last-played position.
					else if (audioCache != null)
					{
						audioCache.setProgress(playlist.getUri(position), 0); // delete remembered play position
						repopulateList = true;
					}

					if (repopulateList)
					{
						BaseAdapter baseAdapter = (BaseAdapter)getListAdapter();
						if (baseAdapter != null)
							baseAdapter.notifyDataSetChanged();
					}
				}
				consumed = true;
				break;
			// Deletes the cached file directly, or through a DELETE intent when the cache is not
			// bound; the resulting DELETED broadcast shows a toast.
			case 19:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						if (audioCache != null)
							audioCache.deleteFile(audioItem.getUri());
						else
						{
							Intent intent = new Intent(
								"com.talsaza.pirith.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.talsaza.pirith.extra.FROM_URI", audioItem.getUri());
							startService(intent);
						}
					}
				}
				consumed = true;
				break;
		}
	}
	// An item ID of -1, and any group not listed above, fall through to the default handling.
	if (!consumed)
		consumed = super.onContextItemSelected(item);
	return consumed;
}

@Override
protected void onActivityResult(int requestCode, int resultCode, Intent data)
{
	super.onActivityResult(requestCode, resultCode, data);
}

@Override
public void onBackPressed()
{
	LifecycleHelper.onBackPressed(this);
	super.onBackPressed();
}

@Override
public void onCreate(Bundle state)
{
	super.onCreate(state);
	setContentView(R.layout.audio_list);

	// The theme ID is fetched only once per instance.
	if (audioStreamType == -1)
		audioStreamType = MenuHelper.getThemeId((Context)this);
	ActionBar actionBar = getSupportActionBar();
	if (actionBar != null)
	{
		MenuHelper.setupActionBar(actionBar, false,
			trackInfoHelper.getStyle(this, "list"));
		MenuHelper.applyTheme(this, actionBar, audioStreamType);
	}

	ListView listView = getListView();
	registerForContextMenu(listView);

	backgroundImage = (ImageView)findViewById(R.id.background_image);
	if (backgroundImage != null)
		ImageLoader.loadImage(backgroundImage, getResources(), BACKGROUND_IMAGE_ID);

	// Restore the state from before we destroyed this activity.
	boolean restoringTrackInfo;
	// Restores the track info, status text and refresh flags written by onSaveInstanceState. The
	// list position is restored separately, through onRestoreInstanceState and onResume.
	if (state != null)
	{
		showingTrackInfo = state.getBoolean("ShowingTrackInfo");
		lastBadHtml = state.getString("LastBad7Html");
		String message = "got mLastBad7Html: "+lastBadHtml;
		trackItem = (AudioItem)state.getParcelable("GettingTrackInfo");
		// True if a lookup was pending (trackItem was saved) or the info dialog was open.
		restoringTrackInfo = (trackItem != null) ? true : showingTrackInfo;
		trackInfoTitle = state.getString("TrackInfoTitle");
		trackInfoAlbum = state.getString("TrackInfoAlbum");
		trackInfoArtist = state.getString("TrackInfoArtist");
		trackInfoYear = state.getString("TrackInfoYear");
		trackInfoShoutcast = state.getString("TrackInfoShoutcast");
		trackInfoDescription = state.getString("TrackInfoDescription");
		trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);

		statusText = state.getString("StatusText");
		if (statusText != null)
			setStatusText(statusText);

		progressPending = state.getBoolean("StartProgressWhenActionReady");
		needRefreshAction = state.getBoolean("NeedRefreshAction");
		playlistExpandable = state.getBoolean("PlaylistIsExpandable");
	}
	else
		restoringTrackInfo = false;

	// Lets updateListAdapter autoplay only on a fresh start, not when the activity is recreated.
	firstLoad = (state == null);

	// If the playlist is already being loaded or expanded in a service, don't do anything.
	if (!Podcast21893_PlaylistManager.isLoadingOrExpanding(this))
	{
		// Whether the list is expandable depends on the track type and file arrays. An expandable
		// list is loaded from the saved file. If the manager answers PLAYLIST_NOT_LOADED, the
		// receiver expands it instead.
		playlistExpandable = Playlist.isExpandable(this,
			R.array.Podcast21893_track_types,
			R.array.Podcast21893_track_files);
		if (playlistExpandable)
		{
			// Keeps the refresh menu item, which re-expands the playlist.
			needRefreshAction = true;
			// While track info is being shown or fetched, any saved playlist is accepted.
			loadPlaylist((!showingTrackInfo && !restoringTrackInfo) ? ONE_DAY_IN_MILLISECS : 0L);
		}
		else
		{
			// Build the playlist from the resources.
			playlist = new PlaylistBuilder(this)
				.setPath("Podcast21893/podcast_playlist_522861_352275_21893")
				.setTracks(this,
					R.array.Podcast21893_track_files,
					R.array.Podcast21893_track_titles,
					R.array.Podcast21893_track_descriptions,
					R.array.Podcast21893_track_types)
				.setType(PlaylistType.MANUAL)
				.setShuffleMode(getShuffleMode())
				.setRepeatMode(RepeatMode.OFF)
				.setActivityClassName("com.talsaza.pirith.Podcast21893_Episode")
				.build();
			// A list built from resources is complete right away, so the adapter is set now. An
			// expandable list gets its adapter when the manager's broadcast arrives.
			updateListAdapter(listView);
		}
	}
	else
	{
		// The PlaylistManager will broadcast when it is done.
		if (state == null)
		{
			// On a fresh start while a load or expand is already running, no saved state supplies
			// these flags, so they are computed here.
			needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
				R.array.Podcast21893_track_types,
				R.array.Podcast21893_track_files);
		}

		// If we're currently expanding the playlist, show the indeterminate
		// progress view as an action item.
		if (Podcast21893_PlaylistManager.isExpanding(this))
			showRefreshProgress();
	}

	// Makes the volume keys adjust the music stream while this screen is shown.
	setVolumeControlStream(AudioManager.STREAM_MUSIC);

	LifecycleHelper.onCreate(this, (LinearLayout)findViewById(R.id.contentLayout));

	ThemeHelper2.apply(this);

	// Records the rotation the activity was created in.
	Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
	if (display != null)
		rotation = display.getRotation();
}

@Override
public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
{
	super.onCreateContextMenu(menu, view, menuInfo);
	// Only the list view is registered for context menus, so menuInfo is always an
	// AdapterContextMenuInfo.
	AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo)menuInfo;

	// Entries are added with the raw adapter position, not listIndex, and onContextItemSelected
	// adds listOffset back.
	int listIndex = listOffset + adapterMenuInfo.position;

	if ((playlist != null) && playlist.isValidIndex(listIndex))
	{
		AudioItem audioItem = playlist.getItem(listIndex);
		if (audioItem != null)
			menu.setHeaderTitle(audioItem.getTitle());
		else
			menu.setHeaderTitle(R.string.audio_context_menu_title);

		// The download and playback entries need the cache service; without it only share and
		// track info are offered.
		if (audioCache != null)
		{
			// Downloadable track that is neither local nor cached yet.
			if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.isLocalFile()
				&& !audioCache.isCached(audioItem.getUri()))
			{
				// Download entries appear only with debugFlag set, and only when the track is not
				// queued, downloading, downloaded or playing. Download-and-play is also hidden
				// while the track is streaming.
				if (debugFlag)
				{
					CacheStatus status = audioCache.getStatus(audioItem.getUri());
					boolean allowDownload = (status != CacheStatus.QUEUED) && (status != CacheStatus.DOWNLOADING)
						&& (status != CacheStatus.DOWNLOADED) && (status != CacheStatus.PLAYING);
					if (allowDownload)
					{
						if (audioCache.getStatus(audioItem.getUri()) != CacheStatus.STREAMING)
							menu.add(11, adapterMenuInfo.position, 0, R.string.audio_context_menu_download_and_play);
						menu.add(12, adapterMenuInfo.position, 0, R.string.audio_context_menu_download);
					}
				}

				// If the track is already being downloaded, show the cancel-download option.
				if (audioCache.getStatus(audioItem.getUri()) == CacheStatus.DOWNLOADING)
					menu.add(13, adapterMenuInfo.position, 0, R.string.audio_context_menu_cancel_download);

				// Stream is offered unless the file is already streaming, downloading, downloaded
				// or playing.
				CacheStatus fileStatus = audioCache.getStatus(audioItem.getUri());
				if ((fileStatus != CacheStatus.STREAMING) && (fileStatus != CacheStatus.DOWNLOADING)
					&& (fileStatus != CacheStatus.DOWNLOADED) && (fileStatus != CacheStatus.PLAYING))
				{
					menu.add(14, adapterMenuInfo.position, 0, R.string.audio_context_menu_stream);
				}

				// The row counts as current only when the service holds this playlist and this row
				// is its current index.
				boolean thisTrackIsCurrent = (audioService != null)
					&& playlist.isSamePlaylist(audioService.getPlaylist())
					&& playlist.isCurrentIndex(listIndex);
				// For tracks that are not cached, pause and stop follow the service's own playing
				// and paused state.
				if (thisTrackIsCurrent && audioService.isPlaying())
					menu.add(16, adapterMenuInfo.position, 0, R.string.audio_context_menu_pause);
				// Stop and rewind need a current track that is playing or paused, and rewind also
				// needs a position above 0. For any other track, rewind appears when the cache
				// remembers a position above 0.
				if (thisTrackIsCurrent && (audioService.isPlaying() || audioService.isPaused()))
				{
					menu.add(17, adapterMenuInfo.position, 0, R.string.audio_context_menu_stop);
					if ((audioService != null) && (audioService.getPosition() > 0))
						menu.add(18, adapterMenuInfo.position, 0, R.string.audio_context_menu_rewind);
				}
				else if (audioCache.getProgress(audioItem.getUri()) > 0)
					menu.add(18, adapterMenuInfo.position, 0, R.string.audio_context_menu_rewind);
			}
			else
			{
				// Allow the user to control the playback of this track.
				boolean thisTrackIsCurrent = (audioService != null)
					&& playlist.isSamePlaylist(audioService.getPlaylist())
					&& playlist.isCurrentIndex(listIndex);
				// Cached or local tracks use the playlist's player state instead. Play shows
				// unless this row is current and already Playing; pause shows while Playing or
				// Preparing; stop shows unless Stopped.
				PlayerState playerState = playlist.getPlayerState();
				if (!thisTrackIsCurrent || (playerState != PlayerState.Playing))
					menu.add(15, adapterMenuInfo.position, 0, R.string.audio_context_menu_play);
				if (thisTrackIsCurrent)
				{
					if ((playerState == PlayerState.Playing) || (playerState == PlayerState.Preparing))
						menu.add(16, adapterMenuInfo.position, 0, R.string.audio_context_menu_pause);
					if (playerState != PlayerState.Stopped)
						menu.add(17, adapterMenuInfo.position, 0, R.string.audio_context_menu_stop);
					if ((audioService != null) && (audioService.getPosition() > 0))
						menu.add(18, adapterMenuInfo.position, 0, R.string.audio_context_menu_rewind);
				}
				else if (audioCache.getProgress(audioItem.getUri()) > 0)
					menu.add(18, adapterMenuInfo.position, 0, R.string.audio_context_menu_rewind);

				// Delete is offered only for files that are in the cache.
				if ((audioItem != null) && audioCache.isCached(audioItem.getUri()))
					menu.add(19, adapterMenuInfo.position, 0, R.string.audio_context_menu_delete);
			}
		}

		// If sharing is enabled for this app, show the option to share.
		if (shareEnabled)
			menu.add(4, adapterMenuInfo.position, 0, R.string.audio_context_menu_share);
		// Track info is offered for every valid row, whether or not the cache is bound.
		menu.add(6, adapterMenuInfo.position, 0, R.string.audio_context_menu_track_info);
	}
}

@SuppressWarnings("deprecation")
@Override
protected Dialog onCreateDialog(int id)
{
	Dialog dialog;
	switch (id)
	{
		case DIALOG_ABOUT:
			dialog = DialogFactory.create(this);
			break;
		case DIALOG_TRACK_INFO:
			// Kept in trackInfoView so that onPrepareDialog can fill it and onSaveInstanceState
			// can read its scroll position.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new TrackInfoOkListener(this))
				.setOnCancelListener(new TrackInfoCancelListener(this))
				.create();
			break;
		case DIALOG_TRACK_INFO_LOADING:
			// The loading dialog has no buttons; cancelling it with back goes through
			// TrackInfoLoadingCancelListener, which stops the lookup.
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new TrackInfoLoadingCancelListener(this));
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
	}
	return dialog;
}

@Override
public boolean onCreateOptionsMenu(Menu menu)
{
	MenuInflater inflater = getSupportMenuInflater();
	inflater.inflate(R.menu.podcast_list_options_menu, menu);

	// The provider's share intent is built once, when the menu is created, so it reflects whatever
	// was playing at that moment.
	if (shareMenuEnabled)
	{
		MenuItem shareItem = menu.findItem(R.id.share);
		if (shareItem != null)
		{
			ShareActionProvider provider = (ShareActionProvider)shareItem.getActionProvider();
			if (provider != null)
			{
				provider.setShareHistoryFileName("share_history.xml");
				provider.setShareIntent(buildShareIntent());
			}
		}
	}
	else
	{
		menu.removeItem(R.id.share);
	}
	// MenuHelper adds its shared items after the share item has been set up or removed.
	MenuHelper.addCommonItems(inflater, menu, true);

	// If we are refreshing the playlist, put a spinner in our action bar.
	if (needRefreshAction)
	{
		// refreshMenuItem is the only handle that showRefreshProgress and hideRefreshProgress use.
		// If a spinner was requested before the menu existed, progressPending is set and the
		// spinner is shown now.
		refreshMenuItem = menu.findItem(R.id.refresh);
		if (progressPending)
			showRefreshProgress();
	}
	else
	{
		// Without a refresh action the handle is nulled, so a later showRefreshProgress only sets
		// progressPending.
		refreshMenuItem = null;
		menu.removeItem(R.id.refresh);
	}

	return super.onCreateOptionsMenu(menu);
}

@Override
protected void onDestroy()
{
	LifecycleHelper.onDestroy(this);
	super.onDestroy();

	AudioService deadAudioService = audioService;

	// A pending track-info lookup is cancelled and forgotten together with its item.
	if (infoTask != null)
	{
		infoTask.cancel(true);
		infoTask = null;
	}
	trackItem = null;
	// Only the reference is dropped here; the binding itself was released in onStop.
	audioService = null;

	// Clearing both drawables lets the background bitmap be released along with the activity.
	if (backgroundImage != null)
	{
		backgroundImage.setImageDrawable(null);
		backgroundImage.setBackgroundDrawable(null);
		backgroundImage = null;
	}
}

@Override
protected void onListItemClick(ListView listView, View view, int position, long id)
{
	// Opens the episode screen for the tapped row. The playlist is handed over through the
	// manager's static current playlist rather than in the intent, and CLEAR_TOP removes any
	// activities above an existing episode screen.
	int index = listOffset + position;

	// Start the episode screen for the selected podcast.
	if (index >= 0)
	{
		Intent intent = new Intent(this, Podcast21893_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", index);
		Podcast21893_PlaylistManager.setCurrentPlaylist(playlist);
		// The start is wrapped in a Runnable so that LifecycleHelper.launch decides when to run
		// it.
		LifecycleHelper.launch(this, new EpisodeRunnable(this, intent));
	}
	super.onListItemClick(listView, view, position, id);
}

@Override
public boolean onOptionsItemSelected(MenuItem item)
{
	boolean consumed = true;
	int itemId = item.getItemId();
	switch (itemId)
	{
		case R.id.stop:
			if (audioService != null)
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			break;
		case R.id.preferences:
			startActivity(new Intent(this, PodcastPreferences.class));
			break;
		// Saves the list position, then re-expands; the spinner stays until PLAYLIST_EXPANDED
		// arrives or an ERROR_EXPANDING status is reported.
		case R.id.refresh:
			savePlaybackState();
			expandPlaylist();
			break;
		case R.id.share:
			startActivity(buildShareIntent());
			break;
		// The shuffle items are left unconsumed, so MenuHelper or the superclass handles them.
		case R.id.shuffle_mode_on:
			consumed = false;
			break;
		case R.id.shuffle_mode_off:
			consumed = false;
			break;
		// Without a playlist the repeat items are left unconsumed and passed on.
		case R.id.repeat_mode_off:
			if (playlist != null)
				setRepeatMode(RepeatMode.OFF, null);
			else
				consumed = false;
			break;
		case R.id.repeat_mode_single:
			if (playlist != null)
				setRepeatMode(RepeatMode.ONE_TRACK, null);
			else
				consumed = false;
			break;
		case R.id.repeat_mode_all:
			if (playlist != null)
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
			else
				consumed = false;
			break;
		case R.id.goto_current_track:
			// Uses the same test as onPrepareOptionsMenu: the service must hold this playlist, and
			// it must have a current index other than -1.
			boolean ok = false;
			if ((playlist != null) && (audioService != null))
			{
				ok = playlist.isSamePlaylist(audioService.getPlaylist());
				int index = playlist.getCurrentIndex();
				if (!ok || (index == -1))
					ok = false;
				else
				{
					Intent intent = new Intent(this, Podcast21893_Episode.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("TRACK_INDEX", index);
					Podcast21893_PlaylistManager.setCurrentPlaylist(playlist);
					startActivity(intent);
				}
			}
			if (!ok)
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		default:
			consumed = false;
			break;
	}
	// Items not handled here go to MenuHelper first, then to the superclass.
	if (!consumed)
		consumed = MenuHelper.handleMenuItem(this, item);
	if (!consumed)
		consumed = super.onOptionsItemSelected(item);
	return consumed;
}

@Override
protected void onPause()
{
	LifecycleHelper.onPause(this);
	super.onPause();
	// Every pause stores the list position and, when a playlist exists, its player state and
	// current track.
	savePlaybackState();
	retainingConfig = false;
}

@SuppressWarnings("deprecation")
@Override
protected void onPrepareDialog(int id, Dialog dialog)
{
	super.onPrepareDialog(id, dialog);
	// Track info dialog.
	if (id == DIALOG_TRACK_INFO)
	{
		// The dialog is filled only while showingTrackInfo is set.
		if (showingTrackInfo && (trackInfoView != null))
		{
			// An empty title shows the "no title" string instead of a blank line.
			TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
			if (titleText != null)
			{
				if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
					titleText.setText(trackInfoTitle);
				else
					titleText.setText(getString(R.string.track_has_no_title));
			}

			View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = trackInfoView.findViewById(R.id.artist_line);
			TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
			// Each field shows its heading, divider line and text only when it is non-empty;
			// otherwise all three are GONE, so an empty artist leaves no empty section behind.
			if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
			{
				if (artistHeading != null)
					artistHeading.setVisibility(View.VISIBLE);
				if (artistLine != null)
					artistLine.setVisibility(View.VISIBLE);
				if (artistText != null)
				{
					artistText.setText(trackInfoArtist);
					artistText.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (artistHeading != null)
					artistHeading.setVisibility(View.GONE);
				if (artistLine != null)
					artistLine.setVisibility(View.GONE);
				if (artistText != null)
					artistText.setVisibility(View.GONE);
			}

			View albumHeading = trackInfoView.findViewById(R.id.album_heading);
			View albumLine = trackInfoView.findViewById(R.id.album_line);
			TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
			// Same visible-or-GONE pattern for the album.
			if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
			{
				if (albumHeading != null)
					albumHeading.setVisibility(View.VISIBLE);
				if (albumLine != null)
					albumLine.setVisibility(View.VISIBLE);
				if (albumText != null)
				{
					albumText.setText(trackInfoAlbum);
					albumText.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (albumHeading != null)
					albumHeading.setVisibility(View.GONE);
				if (albumLine != null)
					albumLine.setVisibility(View.GONE);
				if (albumText != null)
					albumText.setVisibility(View.GONE);
			}

			View yearHeading = trackInfoView.findViewById(R.id.year_heading);
			View yearLine = trackInfoView.findViewById(R.id.year_line);
			TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
			// Same pattern for the year.
			if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
			{
				if (yearHeading != null)
					yearHeading.setVisibility(View.VISIBLE);
				if (yearLine != null)
					yearLine.setVisibility(View.VISIBLE);
				if (yearText != null)
				{
					yearText.setText(trackInfoYear);
					yearText.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (yearHeading != null)
					yearHeading.setVisibility(View.GONE);
				if (yearLine != null)
					yearLine.setVisibility(View.GONE);
				if (yearText != null)
					yearText.setVisibility(View.GONE);
			}

			View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
			// Same pattern for the multi-line stream status block that setTrackInfo builds.
			if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
			{
				if (shoutcastHeading != null)
					shoutcastHeading.setVisibility(View.VISIBLE);
				if (shoutcastLine != null)
					shoutcastLine.setVisibility(View.VISIBLE);
				if (shoutcastText != null)
				{
					shoutcastText.setText(trackInfoShoutcast);
					shoutcastText.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (shoutcastHeading != null)
					shoutcastHeading.setVisibility(View.GONE);
				if (shoutcastLine != null)
					shoutcastLine.setVisibility(View.GONE);
				if (shoutcastText != null)
					shoutcastText.setVisibility(View.GONE);
			}

			View descHeading = trackInfoView.findViewById(R.id.description_heading);
			View descLine = trackInfoView.findViewById(R.id.description_line);
			TextView descText = (TextView)trackInfoView.findViewById(R.id.description_text);
			// The description is the only field that restores trackInfoScrollY, because it is the
			// one that can overflow the scroll view.
			if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
			{
				if (descHeading != null)
					descHeading.setVisibility(View.VISIBLE);
				if (descLine != null)
					descLine.setVisibility(View.VISIBLE);
				if (descText != null)
				{
					descText.setText(trackInfoDescription);
					descText.setVisibility(View.VISIBLE);
					ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null)
					{
						// Restore the scroll position once the scroll view is laid out.
						scrollView.post(new TrackInfoScrollRunnable(this, scrollView));
					}
				}
			}
			else
			{
				if (descHeading != null)
					descHeading.setVisibility(View.GONE);
				if (descLine != null)
					descLine.setVisibility(View.GONE);
				if (descText != null)
					descText.setVisibility(View.GONE);
			}
		}
	}

	// Get-track-info progress dialog: start fetching the info.
	else if (id == DIALOG_TRACK_INFO_LOADING)
	{
		// The lookup depends on the kind of item. Live streams are queried only if their URI
		// differs from lastBadHtml, and otherwise shown at once with empty metadata. Assets are
		// opened from the playlist's folder, and everything else is read by its URI.
		AudioItem audioItem = trackItem;
		if (audioItem != null)
		{
			if (audioItem.getType().isLiveStream())
			{
				if (hasNewHtml(audioItem.getUri()))
				{
					trackItem = audioItem;
					StreamMetadataCallback callback = new StreamMetadataCallback(this, audioItem);
					MetadataTask task = new MetadataTask(callback);
					infoTask = task;
					task.execute(new String[] { audioItem.getUri() });
				}
				else
					applyStreamInfo(audioItem, StreamMetadata.empty());
			}
			else
			{
				trackItem = audioItem;
				TrackInfoCallback callback = new TrackInfoCallback(this, audioItem);
				if (audioItem.isAsset())
				{
					AssetInfoTask task = new AssetInfoTask(callback);
					infoTask = task;
					try
					{
						String uri = audioItem.getUri();
						String folder = (playlist != null) ? playlist.getFolder() : null;
						// For example, folder "audio" and URI "a.mp3" give "audio/a.mp3"; a null
						// or empty folder leaves "a.mp3".
						String assetPath = ((folder != null) && !"".equals(folder)) ? folder + "/" + uri : uri;
						task.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
					}
					catch (IOException e)
					{
						// If the asset cannot be opened, the lookup state is cleared and the error
						// is posted. Posting delays removing the dialog until this preparation has
						// returned.
						e.printStackTrace();
						infoTask = null;
						trackItem = null;
						if (handler != null)
							handler.post(new TrackFileErrorRunnable(this, audioItem));
					}
				}
				else
				{
					FileInfoTask task = new FileInfoTask(callback);
					infoTask = task;
					task.execute(new String[] { audioItem.getUri() });
				}
			}
		}
		else if (handler != null)
			handler.post(new MissingTrackRunnable(this));
	}
}

@Override
public boolean onPrepareOptionsMenu(Menu menu)
{
	// Make the Goto Current Track option only show up if it is usable.
	MenuItem currentTrackItem = menu.findItem(R.id.goto_current_track);
	if (currentTrackItem != null)
	{
		// Visible only when the service holds this playlist and the playlist has a current index;
		// this matches what the goto handler checks.
		boolean ok = false;
		if ((playlist != null) && (audioService != null))
		{
			ok = playlist.isSamePlaylist(audioService.getPlaylist());
			int index = playlist.getCurrentIndex();
			if (!ok || (index == -1))
				ok = false;
		}
		currentTrackItem.setVisible(ok);
	}
	return super.onPrepareOptionsMenu(menu);
}

@Override
protected void onRestart()
{
	super.onRestart();

	// When the activity comes back, an expandable list is re-expanded if the manager's status is
	// EXPANDED, or reloaded under the one-day limit if it is SAVED. Any other status leaves it as
	// it is.
	if (playlistExpandable)
	{
		LifecycleHelper.onRestart();

		// Re-expand or reload the playlist, depending on its status.
		PlaylistStatus status = Podcast21893_PlaylistManager.readStatus(this);
		if (status == PlaylistStatus.EXPANDED)
			expandPlaylist();
		else if (status == PlaylistStatus.SAVED)
			loadPlaylist(ONE_DAY_IN_MILLISECS);
	}
}

@Override
protected void onRestoreInstanceState(Bundle bundle)
{
	super.onRestoreInstanceState(bundle);

	// The list position is applied in onResume().
	listState = bundle.getParcelable("listState");
}

@Override
protected void onResume()
{
	super.onResume();

	// Actually set the ListView's scroll position.
	if (listState != null)
	{
		getListView().onRestoreInstanceState(listState);
		listState = null;
	}

	LifecycleHelper.onResume(this);
}

@Override
public Object onRetainNonConfigurationInstance()
{
	// Marks that a configuration change is keeping this instance; onPause resets the flag.
	retainingConfig = true;
	return super.onRetainNonConfigurationInstance();
}

@Override
public void onSaveInstanceState(Bundle bundle)
{
	super.onSaveInstanceState(bundle);

	// Save the current scroll position of the ListView.
	listState = getListView().onSaveInstanceState();
	bundle.putParcelable("listState", listState);

	// trackItem is saved only while a lookup is pending, and onCreate takes its presence as a sign
	// that track info is being restored.
	if (trackItem != null)
		bundle.putParcelable("GettingTrackInfo", trackItem);
	bundle.putString("LastBad7Html", lastBadHtml);
	bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
	// The scroll offset is read only while the info dialog is showing; otherwise the last stored
	// value is not written.
	if (showingTrackInfo && (trackInfoView != null))
	{
		View scrollView = trackInfoView.findViewById(R.id.scrollview);
		if (scrollView != null)
		{
			trackInfoScrollY = scrollView.getScrollY();
			bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
		}
	}
	bundle.putString("TrackInfoTitle", trackInfoTitle);
	bundle.putString("TrackInfoAlbum", trackInfoAlbum);
	bundle.putString("TrackInfoArtist", trackInfoArtist);
	bundle.putString("TrackInfoYear", trackInfoYear);

	bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
	bundle.putString("TrackInfoDescription", trackInfoDescription);

	// The refresh flags go with the state, so that a recreated activity can rebuild its menu and
	// spinner before the manager answers.
	bundle.putBoolean("StartProgressWhenActionReady", progressPending);
	bundle.putBoolean("NeedRefreshAction", needRefreshAction);
	bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
	bundle.putString("StatusText", statusText);
}

@Override
protected void onStart()
{
	super.onStart();

	LifecycleHelper.onStart(this);

	MenuHelper.updateActionBar(getSupportActionBar(), audioStreamType);

	playMode = PodcastPreferences.getDefaultPlayMode(this);

	// Both bindings are guarded by their bound and binding flags, so repeated onStart calls never
	// bind twice. BIND_AUTO_CREATE creates the service when it is not running.
	bindAudioService();
	if (!audioCacheBound && !audioCacheBinding)
	{
		audioCacheBinding = true;
		Intent intent = new Intent("com.talsaza.pirith.AudioCache.action.START", null,
			this, AudioCacheService.class);
		bindService(intent, audioCacheConnection, BIND_AUTO_CREATE);
	}

	// Each receiver is created and registered only when its field is null. onStop unregisters it
	// and nulls the field, so registrations stay paired.
	if (audioCacheServiceReceiver == null)
	{
		// Set up a BroadcastReceiver so we can update ourselves
		// when the cache status changes for one of our tracks.
		IntentFilter audioCacheServiceFilter = new IntentFilter("com.talsaza.pirith.AudioCache.broadcast.DOWNLOADED");
		audioCacheServiceFilter.addAction("com.talsaza.pirith.AudioCache.broadcast.STATUS_CHANGE");
		audioCacheServiceFilter.addAction("com.talsaza.pirith.AudioCache.broadcast.ALREADY_IN_CACHE");
		audioCacheServiceFilter.addAction("com.talsaza.pirith.AudioCache.broadcast.DELETED");
		audioCacheServiceFilter.addAction("com.talsaza.pirith.AudioCache.broadcast.LOADED");
		audioCacheServiceFilter.addAction("com.talsaza.pirith.AudioCache.broadcast.CANCELLED");
		audioCacheServiceFilter.addAction("com.talsaza.pirith.AudioCache.broadcast.ERROR");
		// Broadcasts that carry no category, or only the default one, match these filters.
		audioCacheServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
		audioCacheServiceReceiver = new Podcast21893$AudioCacheServiceReceiver(this);
		if (audioCacheServiceReceiver != null)
			registerReceiver(audioCacheServiceReceiver, audioCacheServiceFilter);
	}

	if (audioServiceReceiver == null)
	{
		// Set up another BroadcastReceiver so we can update ourselves
		// when the state of the audio service changes.
		IntentFilter audioServiceFilter = new IntentFilter("com.talsaza.pirith.broadcast.STATE_CHANGED");
		audioServiceFilter.addAction("com.talsaza.pirith.broadcast.NOW_PLAYING_TEXT_CHANGED");
		audioServiceFilter.addAction("com.talsaza.pirith.broadcast.POSITION_CHANGED");
		audioServiceFilter.addAction("com.talsaza.pirith.broadcast.TRACK_CHANGED");
		audioServiceFilter.addAction("com.talsaza.pirith.broadcast.ERROR");
		audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
		audioServiceReceiver = new Podcast21893$AudioServiceReceiver(this);
		if (audioServiceReceiver != null)
			registerReceiver(audioServiceReceiver, audioServiceFilter);
	}

	if (setRingtoneReceiver == null)
	{
		// Set up another BroadcastReceiver for the SetRingtoneService.
		IntentFilter setRingtoneFilter = new IntentFilter("com.talsaza.pirith.SetRingtoneService.RINGTONE_SET");
		setRingtoneFilter.addAction("com.talsaza.pirith.SetRingtoneService.ERROR");
		setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
		setRingtoneReceiver = new Podcast21893$SetRingtoneReceiver(this);
		if (setRingtoneReceiver != null)
			registerReceiver(setRingtoneReceiver, setRingtoneFilter);
	}

	if (playlistManagerReceiver == null)
	{
		// Set up another BroadcastReceiver so the playlist manager service can notify
		// us of changes in its status.
		IntentFilter playlistManagerFilter = new IntentFilter("com.talsaza.pirith.Podcast21893.PlaylistManager.broadcast.PLAYLIST_LOADED");
		playlistManagerFilter.addAction("com.talsaza.pirith.Podcast21893.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		playlistManagerFilter.addAction("com.talsaza.pirith.Podcast21893.PlaylistManager.broadcast.PLAYLIST_SAVED");
		playlistManagerFilter.addAction("com.talsaza.pirith.Podcast21893.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		playlistManagerFilter.addAction("com.talsaza.pirith.Podcast21893.PlaylistManager.broadcast.ERROR");
		playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
		playlistManagerReceiver = new Podcast21893$PlaylistManagerReceiver(this);
		if (playlistManagerReceiver != null)
			registerReceiver(playlistManagerReceiver, playlistManagerFilter);
	}
}

@Override
protected void onStop()
{
	super.onStop();
	// The playlist is saved unless the manager is already saving or expanding; expandPlaylist asks
	// for a save after expanding.
	if (playlistExpandable && !Podcast21893_PlaylistManager.isSavingOrExpanding(this))
		savePlaylist();
	if (metadataTask != null)
	{
		// Cancelling makes the background loop stop at its next isCancelled check and skips its
		// redraw.
		metadataTask.cancel(true);
		metadataTask = null;
	}

	if (audioServiceBound || audioServiceBinding)
	{
		// Unbinds even when binding is still pending, because bindService has already been called.
		unbindService(audioServiceConnection);
		audioServiceBound = false;
		audioServiceBinding = false;
	}

	// The adapter drops its cache reference before the cache is unbound.
	PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
	if (adapter != null)
		adapter.setCacheService(null);

	if (audioCacheBound || audioCacheBinding)
	{
		unbindService(audioCacheConnection);
		audioCacheBound = false;
		audioCacheBinding = false;
	}

	// Unregister our broadcast receivers.
	if (audioCacheServiceReceiver != null)
	{
		unregisterReceiver(audioCacheServiceReceiver);
		audioCacheServiceReceiver = null;
	}
	if (audioServiceReceiver != null)
	{
		unregisterReceiver(audioServiceReceiver);
		audioServiceReceiver = null;
	}
	if (setRingtoneReceiver != null)
	{
		unregisterReceiver(setRingtoneReceiver);
		setRingtoneReceiver = null;
	}
	if (playlistManagerReceiver != null)
	{
		unregisterReceiver(playlistManagerReceiver);
		playlistManagerReceiver = null;
	}

	// Nulling seekBar turns later position broadcasts and progress ticks into no-ops until the
	// views are looked up again.
	trackTitleView = null;
	seekBar = null;

	// Remove the refresh progress spinner.
	hideRefreshProgress();

	LifecycleHelper.onStop(this);
}

@Override
protected void onUserLeaveHint()
{
	AudioService currentService = audioService;
}

/**
 * Hands the playlist to the list adapter, restores the list position and,
 * the first time through, starts playback if the service is idle.
 */
void updateListAdapter(ListView listView)
{
	if (listView != null)
	{
		// The first call creates the adapter with whatever cache is bound, possibly none. Later
		// calls swap in the current playlist and attach the cache once it is bound.
		if (getListAdapter() == null)
		{
			setListAdapter(new PlaylistAdapter(this, playlist, audioCache,
				R.layout.podcast_list_row_podcast21893));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
				if (audioCache != null)
					adapter.setCacheService(audioCache);
			}
		}

		// Jump to the saved list position.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			// Restores the row index and its top offset in pixels, as stored by savePlaybackState;
			// both default to 0.
			int index = prefs.getInt("listIndex", 0);
			int top = prefs.getInt("listTop", 0);
			getListView().setSelectionFromTop(index, top);
		}

		// Autoplay needs the first fill after a fresh start and a bound service. Track 0 plays if
		// the service is stopped, or paused on another playlist. firstLoad stays set while the
		// service is unbound, so the connection callback's later call can still autoplay.
		if (firstLoad && (playlist != null) && (audioService != null))
		{
			boolean alreadyPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !alreadyPlaying))
			{
				playTrack(0);
			}
			firstLoad = false;
		}
	}
}

void setStatusText(String text)
{
	// The field keeps the text across recreation even when the view cannot be found.
	statusText = text;
	if (trackTitleView == null)
		trackTitleView = (TextView)findViewById(R.id.track_title);
	if (trackTitleView != null)
		trackTitleView.setText(text);
}

void setTimeCurrentText(String text)
{
	if (timeCurrentView == null)
		timeCurrentView = (TextView)findViewById(R.id.time_current);
	if (timeCurrentView != null)
		timeCurrentView.setText(text);
}

private void showRefreshProgress()
{
	// Put the progress spinner in the action bar.
	if (refreshMenuItem != null)
	{
		// Setting the action view replaces the refresh icon with the indeterminate spinner layout.
		refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
		progressPending = false;
	}

	// If we have no menu yet, flag that we
	// have progress waiting to be shown.
	else
		progressPending = true;
}

final void hideRefreshProgress()
{
	if (refreshMenuItem != null)
		refreshMenuItem.setActionView(null);
	// Always cleared, so a spinner requested earlier is not shown later by onCreateOptionsMenu.
	progressPending = false;
}

/**
 * Asks the playlist manager service to expand the playlist from the resources,
 * and shows a progress indicator meanwhile.
 */
final void expandPlaylist()
{
	Intent intent = new Intent(
		"com.talsaza.pirith.Podcast21893.PlaylistManager.action.EXPAND", null,
		getApplicationContext(), Podcast21893_PlaylistManager.class);

	// A playlist with no tracks, holding only the path, type, modes and episode class, is
	// published as the manager's current playlist before EXPAND is sent. The intent carries the
	// resource arrays for the tracks.
	Playlist playlist = new PlaylistBuilder(this)
		.setPath("Podcast21893/podcast_playlist_522861_352275_21893")
		.setType(PlaylistType.MANUAL)
		.setShuffleMode(getShuffleMode())
		.setRepeatMode(RepeatMode.OFF)
		.setActivityClassName("com.talsaza.pirith.Podcast21893_Episode")
		.build();
	if (playlist != null)
	{
		Podcast21893_PlaylistManager.setCurrentPlaylist(playlist);

		intent.putExtra("com.talsaza.pirith.PlaylistManager.extra.FILES_RES_ID",
			R.array.Podcast21893_track_files);
		intent.putExtra("com.talsaza.pirith.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Podcast21893_track_titles);
		intent.putExtra("com.talsaza.pirith.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Podcast21893_track_descriptions);
		intent.putExtra("com.talsaza.pirith.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Podcast21893_track_types);

		intent.putExtra("com.talsaza.pirith.PlaylistManager.extra.FILENAME",
			PLAYLIST_FILENAME);

		// Save the playlist after building it.
		intent.putExtra("com.talsaza.pirith.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
			true);

		// The result comes back as PLAYLIST_EXPANDED, or as an ERROR with an ERROR_EXPANDING
		// status; both hide the spinner shown next.
		startService(intent);

		// Put up the indeterminate progress indicator in our action bar.
		showRefreshProgress();
	}
	else
	{
		Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();

		// When no playlist could be built, the list is refilled with whatever playlist it already
		// had.
		updateListAdapter(getListView());
	}
}

/**
 * Asks the playlist manager service to load the saved playlist,
 * if it is not older than the given age.
 */
private void loadPlaylist(long maxAgeMilliseconds)
{
	// The manager replies with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the playlist receiver
	// handles both. onCreate passes an age of 0 while track info is shown or being restored.
	Intent intent = new Intent(
		"com.talsaza.pirith.Podcast21893.PlaylistManager.action.LOAD", null,
		this, Podcast21893_PlaylistManager.class);

	intent.putExtra("com.talsaza.pirith.PlaylistManager.extra.FILENAME",
		PLAYLIST_FILENAME);

	intent.putExtra("com.talsaza.pirith.PlaylistManager.extra.MAX_AGE_MILLISECS",
		maxAgeMilliseconds);

	startService(intent);
}

/**
 * Save the playlist to internal storage.
 */
final void savePlaylist()
{
	Intent intent = new Intent(
		"com.talsaza.pirith.Podcast21893.PlaylistManager.action.SAVE", null,
		this, Podcast21893_PlaylistManager.class);

	intent.putExtra("com.talsaza.pirith.PlaylistManager.extra.FILENAME",
		PLAYLIST_FILENAME);

	// The playlist to save travels through the manager's static current playlist, not through the
	// intent, so it is set before the request starts.
	Podcast21893_PlaylistManager.setCurrentPlaylist(playlist);

	startService(intent);
}

private void savePlaybackState()
{
	// Records the first visible row and its top offset; with no rows on screen the offset is 0.
	int listIndex = getListView().getFirstVisiblePosition();
	View visibleChild = getListView().getChildAt(0);
	int listTop = (visibleChild == null) ? 0 : visibleChild.getTop();
	SharedPreferences prefs = getPreferences(MODE_PRIVATE);
	if (prefs != null)
	{
		SharedPreferences.Editor editor = prefs.edit();
		if (editor != null)
		{
			editor.putInt("listIndex", listIndex);
			editor.putInt("listTop", listTop);
			if (playlist != null)
			{
				// The player state is stored by its enum name.
				editor.putString("playerState", playlist.getPlayerState().name());
				editor.putInt("currentTrack", playlist.getCurrentIndex());
			}
			// commit writes synchronously, so the values are on disk before onPause returns.
			editor.commit();
		}
	}
}

private void setRepeatMode(RepeatMode repeatMode, String message)
{
	// The mode is applied to the service, to the playlist and to the shared preference that
	// onClick and the playlist receiver read back.
	if (audioService != null)
		audioService.setRepeatMode(repeatMode);
	if (playlist != null)
		playlist.setRepeatMode(repeatMode);

	SharedPreferences preferences = getSharedPreferences("com.talsaza.pirith.SoundBoardActivity", MODE_PRIVATE);
	if (preferences != null)
	{
		SharedPreferences.Editor editor = preferences.edit();
		if (editor != null)
		{
			editor.putString("REPEAT_MODE", repeatMode.name());
			editor.commit();
		}
	}

	// Put up a quick toast telling the user the status of repeat mode.
	if ((message != null) && (message.length() > 0))
	{
		// A single toast is reused, so rapid taps replace its text instead of queuing up several
		// toasts.
		if (toast == null)
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		if (toast != null)
		{
			toast.setText(message);
			toast.show();
		}
	}
}

/**
 * Starts playing the track at the given index of this playlist.
 */
private void playTrack(int index)
{
	if (playlist != null)
		playlist.setCurrentIndex(index);
	// Both callers run after the list adapter is set; getItem is asked for the same index that was
	// just made current.
	AudioItem item = (AudioItem)getListAdapter().getItem(index);
	if ((item != null) && (audioService != null))
	{
		audioService.setPlaylist(playlist);
		audioService.refresh();
		audioService.setManualControl(true);
		Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		intent.putExtra("com.talsaza.pirith.extra.TRACK_INDEX", index);
		if (audioCache != null)
		{
			// Resume from the remembered position, if there is one.
			int seekTo = audioCache.getProgress(item.getUri());
			// Only a remembered position of 0 or more is sent as SEEK_TO.
			if (seekTo >= 0)
				intent.putExtra("com.talsaza.pirith.extra.SEEK_TO", seekTo);
		}
		startService(intent);
		// Nulled so that the next setStatusText looks the title view up again.
		trackTitleView = null;
		if (!audioServiceBound)
		{
			audioServiceBinding = true;
			// Binds with the same intent, so that the connection callback attaches the playlist
			// once the service connects.
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		}
	}
}

/**
 * Bind to an audio streaming service, starting it if necessary.
 */
final void bindAudioService()
{
	if (!audioServiceBound && !audioServiceBinding)
	{
		// Marked before bindService, so another call made before the connection arrives does not
		// bind again.
		audioServiceBinding = true;
		Intent intent = new Intent("com.talsaza.pirith.audio.action.START", null, this, AudioService.class);
		intent.putExtra("com.talsaza.pirith.extra.PLAYER_TYPE", 2);
		bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
	}
}

final ShuffleMode getShuffleMode()
{
	// The playlist's mode comes first, then the service's, then SEQUENTIAL when neither exists.
	ShuffleMode shuffleMode = null;
	if (shuffleMode == null)
	{
		if (playlist != null)
			shuffleMode = playlist.getShuffleMode();
		else if (audioService != null)
			shuffleMode = audioService.getShuffleMode();
		else
			shuffleMode = ShuffleMode.SEQUENTIAL;
	}
	return shuffleMode;
}

/** Returns true if the audio service is playing this activity's playlist. */
final boolean isPlayingThisPlaylist()
{
	return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
}

private String getRingtoneLabel(int ringtoneType)
{
	String ringtoneTitle;
	// Only the three RingtoneManager types are accepted; any other type throws
	// IllegalArgumentException.
	switch (ringtoneType)
	{
		case RingtoneManager.TYPE_RINGTONE:
			ringtoneTitle = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			ringtoneTitle = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			ringtoneTitle = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: "+ringtoneType);
	}
	return ringtoneTitle;
}

private void setRingtoneFromItem(int index, int ringtoneType)
{
	// Check if external storage is available.
	if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
	{
		// Make sure we have a playlist to work with.
		if (playlist != null)
		{
			// Make sure it has the requested item!
			AudioItem item = null;
			if (playlist.isValidIndex(index))
				item = playlist.getItem(index);
			if (item != null)
			{
				// A live stream can't be set as a ringtone.
				if (item.getType().isLiveStream())
				{
					String errorMessage = getString(R.string.unable_to_set_live_stream, getRingtoneLabel(ringtoneType));
					Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
				}
				else
				{
					TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
					// A missing TelephonyManager counts as having a phone, so only a reported
					// PHONE_TYPE_NONE blocks ringtones.
					boolean hasPhone = ((telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
					if (!hasPhone && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
					{
						// Without a phone, only notification sounds and alarms can be set.
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						// Hand the item to the SetRingtone service, and let it do the rest.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.talsaza.pirith.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.talsaza.pirith.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
						intent.putExtra("com.talsaza.pirith.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				}
			}
			else
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		}
		else
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	}
	else
	{
		String errorMessage = getString(R.string.unable_to_set_no_external_storage, getRingtoneLabel(ringtoneType));
		Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
	}
}

private Intent buildShareIntent()
{
	String text = "";
	// Prefers the service's now-playing text plus the URI of its current item, ignoring text equal
	// to the no_track string. For example, title X and URI U give "listening_to(X) U". Next comes
	// the playlist's current item, and last the app title.
	if ((audioService != null) && audioService.isActive())
	{
		// Share the title and URI of the track the service is playing.
		String title = audioService.getNowPlayingText();
		if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track)))
			text = getString(R.string.listening_to, title);
		AudioItem item = audioService.getCurrentItem();
		if (item != null)
		{
			if (text.length() > 0)
				text += " ";
			text += item.getUri();
		}
	}
	else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
	{
		text = describeItem(playlist.getCurrentItem());
	}
	if (text.length() == 0)
		text = getString(R.string.listening_to, MenuHelper.getTitle(this, audioStreamType));

	Intent intent = new Intent(Intent.ACTION_SEND);
	intent.setType("text/plain");
	intent.putExtra(Intent.EXTRA_TEXT, text);
	return intent;
}

boolean hasNewHtml(String url)
{
	// True for any non-null URL except the last stream whose metadata came back empty, so that
	// stream is not queried again.
	return (url != null) && !url.equals(lastBadHtml);
}

void applyStreamInfo(AudioItem audioItem, StreamMetadata metadata)
{
	// Clears the pending lookup, then posts the UI update to the handler created with this
	// activity, so it runs on the UI thread.
	infoTask = null;
	trackItem = null;
	if (handler != null)
		handler.post(new StreamInfoRunnable(this, audioItem, metadata));
}

/**
 * Fills the track info fields from the given item and its stream metadata.
 */
void setTrackInfo(AudioItem audioItem, StreamMetadata metadata)
{
	// metadata is compared by identity with the shared empty instance.
	if ((metadata != null) && (metadata != StreamMetadata.empty()))
	{
		String lineSeparator = System.getProperty("line.separator");
		// A non-empty song title is added after a blank line; for example, "Radio" and "Song" give
		// "Radio", an empty line, then "Song".
		if (metadata.getSongTitle().length() > 0)
			trackInfoTitle = audioItem.getTitle() + lineSeparator + lineSeparator + metadata.getSongTitle();
		else
			trackInfoTitle = audioItem.getTitle();
		// Builds five lines: online or offline (any non-zero status counts as online), current and
		// unique listeners, peak, maximum, and bitrate.
		trackInfoShoutcast = new StringBuilder()
			.append((metadata.getStatus() != 0) ? getString(R.string.metadata_status_online)
				: getString(R.string.metadata_status_offline)).append(lineSeparator)
			.append(getString(R.string.metadata_current_listeners,
				Integer.valueOf(metadata.getCurrentListeners()), Integer.valueOf(metadata.getUniqueListeners()))).append(lineSeparator)
			.append(getString(R.string.metadata_peak_listeners,
				Integer.valueOf(metadata.getPeakListeners()))).append(lineSeparator)
			.append(getString(R.string.metadata_max_listeners,
				Integer.valueOf(metadata.getMaxListeners()))).append(lineSeparator)
			.append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.getBitrate())))
			.toString();
	}
	else
	{
		trackInfoTitle = audioItem.getTitle();
		trackInfoShoutcast = "";
	}
	// Streams have no tag data, so artist, album and year are always cleared and the description
	// comes from the item.
	trackInfoArtist = "";
	trackInfoAlbum = "";
	trackInfoYear = "";
	trackInfoDescription = audioItem.getDescription();
}

/** Returns true if the file for the given URI exists in the audio cache. */
boolean isFileCached(String uri)
{
	// The file's actual presence on disk is checked, so an entry the cache still lists but whose
	// file is gone gives false.
	return (audioCache != null) && (uri != null) && (uri.length() > 0)
		&& new File(audioCache.getLocalPath(uri)).exists();
}

/** Starts loading the metadata for the list. */
void startMetadataTask()
{
	// The task runs in the background; onStop cancels it through this field.
	metadataTask = new MetadataLoadTask(this);
	if (metadataTask != null)
		metadataTask.execute(new Void[0]);
}

/**
 * Hands the given playlist to the audio service, keeping the service
 * on the track it is currently playing where possible.
 */
void attachPlaylist(Playlist playlist)
{
	if ((audioService != null) && (playlist != null))
	{
		// When the service holds no playlist, the given one is attached unchanged.
		Playlist currentPlaylist = audioService.getPlaylist();
		if (currentPlaylist != null)
		{
			Playlist.syncState();
			// When the service's list is identical to this activity's, no index remapping is done.
			// A list that is not even the same playlist makes the method return without attaching,
			// which leaves the service on its own list.
			if (!currentPlaylist.isIdentical(this.playlist))
			{
				if (!currentPlaylist.isSamePlaylist(playlist))
					return;
				// The service's current index carries over unless the item at that index is no
				// longer the service's current item. In that case the item is searched for in the
				// new list, first as an item and then by URI. For example, an item that was at 3
				// and is now at 5 gives index 5.
				int currentTrack = currentPlaylist.getCurrentIndex();
				if ((currentTrack == -1) || !currentPlaylist.getItem(currentTrack).isSameItem(audioService.getCurrentItem()))
				{
					// Find the service's current item in the new playlist.
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null)
					{
						currentTrack = playlist.indexOf(currentItem);
						if (currentTrack == -1)
							currentTrack = playlist.indexOfUri(currentItem.getUri());
					}
					else
						currentTrack = -1;
				}

				// A result of -1 or out of range leaves the new playlist's index unchanged.
				if (playlist.isValidIndex(currentTrack))
					playlist.setCurrentIndex(currentTrack);
			}

			// The repeat mode follows the service's setting rather than the preference.
			playlist.setRepeatMode(audioService.getRepeatMode());
		}

		// Attach the given playlist to the audio service.
		audioService.setPlaylist(playlist);
		audioService.refresh();
	}
}

/**
 * On connect, stores the service and marks the binding. If a playlist already exists, it attaches
 * it and refills the list, which can trigger first-load autoplay.
 */
static class AudioServiceConnection implements ServiceConnection
{
	private final Podcast21893 activity;

	AudioServiceConnection(Podcast21893 activity)
	{
		this.activity = activity;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder)
	{
		activity.audioService = ((LocalBinder<AudioService>)binder).getService();
		activity.audioServiceBound = true;
		if (activity.playlist != null)
		{
			activity.attachPlaylist(activity.playlist);
			activity.updateListAdapter(activity.getListView());
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name)
	{
		// A disconnect only clears the reference and the bound flag.
		activity.audioService = null;
		activity.audioServiceBound = false;
	}
}

static class AudioCacheConnection implements ServiceConnection
{
	private final Podcast21893 activity;

	AudioCacheConnection(Podcast21893 activity)
	{
		this.activity = activity;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder)
	{
		// Loading CACHE_FILENAME produces the LOADED broadcast that starts the metadata check; the
		// adapter receives the cache for its cache lookups.
		activity.audioCache = ((LocalBinder<AudioCacheService>)binder).getService();
		activity.audioCacheBound = true;
		activity.audioCache.requestCache(CACHE_FILENAME);
		PlaylistAdapter adapter = (PlaylistAdapter)activity.getListAdapter();
		if (adapter != null)
			adapter.setCacheService(activity.audioCache);
	}

	@Override
	public void onServiceDisconnected(ComponentName name)
	{
		// Clears only the activity's reference and bound flag.
		activity.audioCache = null;
		activity.audioCacheBound = false;
	}
}

/**
 * Checks the playlist's cached files on storage once the cache is loaded. An entry whose file
 * is gone is marked unavailable, and the rows are redrawn.
 */
static class MetadataLoadTask extends AsyncTask<Void, Void, Void>
{
	private final Podcast21893 activity;

	MetadataLoadTask(Podcast21893 activity)
	{
		this.activity = activity;
	}

	@Override
	protected Void doInBackground(Void... params)
	{
		Playlist playlist = activity.playlist;
		AudioCacheService cache = activity.audioCache;
		if ((playlist != null) && (cache != null))
		{
			// Runs off the UI thread, reading the activity's playlist and cache fields, and stops
			// early once the task is cancelled.
			for (int i = 0; (i < playlist.size()) && !isCancelled(); i++)
			{
				String uri = playlist.getUri(i);
				if (cache.isCached(uri) && !activity.isFileCached(uri))
					cache.setAvailable(uri, false);
			}
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result)
	{
		// Runs on the UI thread, and only when the task was not cancelled.
		BaseAdapter baseAdapter = (BaseAdapter)activity.getListAdapter();
		if (baseAdapter != null)
			baseAdapter.notifyDataSetChanged();
	}
}

/** Moves the seek bar and the time text to the service's position. */
static class ProgressTickListener implements ProgressTicker.Callback
{
	private final Podcast21893 activity;

	ProgressTickListener(Podcast21893 activity)
	{
		this.activity = activity;
	}

	@Override
	public void onTick()
	{
		if ((activity.audioService != null) && (activity.seekBar != null))
		{
			// Polls the service's position directly instead of waiting for a POSITION_CHANGED
			// broadcast, using the same units for progress and time text.
			int position = activity.audioService.getPosition();
			activity.seekBar.setProgress(position);
			activity.setTimeCurrentText(TimeFormatter.formatMillis(position));
		}
	}
}

/**
 * Posting it redraws the list on the UI thread.
 */
static class UpdateRunnable implements Runnable
{
	private final Podcast21893 activity;

	UpdateRunnable(Podcast21893 activity)
	{
		this.activity = activity;
	}

	@Override
	public void run()
	{
		BaseAdapter baseAdapter = (BaseAdapter)activity.getListAdapter();
		if (baseAdapter != null)
			baseAdapter.notifyDataSetChanged();
	}
}

/**
 * Wraps the start of the episode screen, so that it can be handed to LifecycleHelper.launch.
 */
static class EpisodeRunnable implements Runnable
{
	private final Podcast21893 activity;
	private final Intent intent;

	EpisodeRunnable(Podcast21893 activity, Intent intent)
	{
		this.activity = activity;
		this.intent = intent;
	}

	@Override
	public void run()
	{
		activity.startActivity(intent);
	}
}

/**
 * Delivers a live stream's metadata. An empty result marks the stream's URI as a bad status
 * page, so hasNewHtml skips it next time.
 */
static class StreamMetadataCallback implements StreamMetadataListener
{
	private final Podcast21893 activity;
	private final AudioItem audioItem;

	StreamMetadataCallback(Podcast21893 activity, AudioItem audioItem)
	{
		this.activity = activity;
		this.audioItem = audioItem;
	}

	@Override
	public void onStreamMetadata(StreamMetadata metadata)
	{
		// The empty result is detected by identity with the shared empty instance.
		if (metadata == StreamMetadata.empty())
			activity.lastBadHtml = audioItem.getUri();
		activity.applyStreamInfo(audioItem, metadata);
	}
}

/**
 * Fills the track info fields from a file's or asset's tags and shows the dialog. Without a
 * title tag the item's own title is used.
 */
static class TrackInfoCallback implements TrackInfoListener
{
	private final Podcast21893 activity;
	private final AudioItem audioItem;

	TrackInfoCallback(Podcast21893 activity, AudioItem audioItem)
	{
		this.activity = activity;
		this.audioItem = audioItem;
	}

	@Override
	public void onTrackInfo(String title, String artist, String album, String year)
	{
		activity.infoTask = null;
		activity.trackItem = null;
		// An empty title tag falls back to the item's title; artist, album and year are stored as
		// they come.
		activity.trackInfoTitle = (title.length() > 0) ? title : audioItem.getTitle();
		activity.trackInfoArtist = artist;
		activity.trackInfoAlbum = album;
		activity.trackInfoYear = year;
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = audioItem.getDescription();
		activity.showingTrackInfo = true;
		// removeDialog drops the loading dialog from the managed dialogs, so it is not restored
		// when the activity is recreated.
		activity.removeDialog(DIALOG_TRACK_INFO_LOADING);
		activity.showDialog(DIALOG_TRACK_INFO);
	}

	@Override
	public void onTrackInfoError(String message)
	{
		activity.infoTask = null;
		activity.trackItem = null;
		// The failure is posted, so the dialog is removed and the toast shown on the UI thread.
		activity.handler.post(new TrackFileErrorRunnable(activity, audioItem));
	}
}

static class StreamInfoRunnable implements Runnable
{
	private final Podcast21893 activity;
	private final AudioItem audioItem;
	private final StreamMetadata metadata;

	StreamInfoRunnable(Podcast21893 activity, AudioItem audioItem, StreamMetadata metadata)
	{
		this.activity = activity;
		this.audioItem = audioItem;
		this.metadata = metadata;
	}

	@Override
	public void run()
	{
		// Fills the fields, sets the flag read by onPrepareDialog, and replaces the loading dialog
		// with the info dialog.
		activity.setTrackInfo(audioItem, metadata);
		activity.showingTrackInfo = true;
		activity.removeDialog(DIALOG_TRACK_INFO_LOADING);
		activity.showDialog(DIALOG_TRACK_INFO);
	}
}

static class TrackFileErrorRunnable implements Runnable
{
	private final Podcast21893 activity;
	private final AudioItem audioItem;

	TrackFileErrorRunnable(Podcast21893 activity, AudioItem audioItem)
	{
		this.activity = activity;
		this.audioItem = audioItem;
	}

	@Override
	public void run()
	{
		// Removes the loading dialog and names the URI that could not be read.
		activity.removeDialog(DIALOG_TRACK_INFO_LOADING);
		Toast.makeText(activity, activity.getString(R.string.error_message, audioItem.getUri()), Toast.LENGTH_LONG).show();
	}
}

static class MissingTrackRunnable implements Runnable
{
	private final Podcast21893 activity;

	MissingTrackRunnable(Podcast21893 activity)
	{
		this.activity = activity;
	}

	@Override
	public void run()
	{
		// Used when the loading dialog is prepared with no item to look up.
		activity.removeDialog(DIALOG_TRACK_INFO_LOADING);
		Toast.makeText(activity, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	}
}

/** Restores the saved scroll offset of the track info text. */
static class TrackInfoScrollRunnable implements Runnable
{
	private final Podcast21893 activity;
	private final ScrollView scrollView;

	TrackInfoScrollRunnable(Podcast21893 activity, ScrollView scrollView)
	{
		this.activity = activity;
		this.scrollView = scrollView;
	}

	@Override
	public void run()
	{
		// Scrolls to the offset saved by onSaveInstanceState, or to 0 for a new lookup.
		scrollView.scrollTo(0, activity.trackInfoScrollY);
	}
}

static class TrackInfoOkListener implements DialogInterface.OnClickListener
{
	private final Podcast21893 activity;

	TrackInfoOkListener(Podcast21893 activity)
	{
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		// Clearing the flag keeps onSaveInstanceState and onCreate from treating the dialog as
		// still open.
		activity.showingTrackInfo = false;
	}
}

static class TrackInfoCancelListener implements DialogInterface.OnCancelListener
{
	private final Podcast21893 activity;

	TrackInfoCancelListener(Podcast21893 activity)
	{
		this.activity = activity;
	}

	@Override
	public void onCancel(DialogInterface dialog)
	{
		// Back-cancelling the dialog clears the flag in the same way as OK.
		activity.showingTrackInfo = false;
	}
}

/** Cancelling the "getting track info" dialog cancels the lookup, so no result shows later. */
static class TrackInfoLoadingCancelListener implements DialogInterface.OnCancelListener
{
	private final Podcast21893 activity;

	TrackInfoLoadingCancelListener(Podcast21893 activity)
	{
		this.activity = activity;
	}

	@Override
	public void onCancel(DialogInterface dialog)
	{
		if (activity.infoTask != null)
		{
			activity.infoTask.cancel(true);
			activity.infoTask = null;
		}
		// trackItem is cleared too, so a later recreation does not restart the lookup.
		activity.trackItem = null;
	}
}
}
