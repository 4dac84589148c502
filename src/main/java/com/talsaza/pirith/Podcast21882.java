/*
 * An activity showing one podcast's tracks as a list. Playback goes through a bound AudioService
 * and downloads go through a bound AudioCacheService. onCreate builds the playlist from resource
 * arrays, or for an expandable list asks the playlist manager service to load or expand it, with
 * results arriving through PlaylistManagerReceiver. onStart binds both services and registers four
 * receivers, and onStop undoes all of it, so every use of a service field checks it for null.
 * Per-row actions come from a context menu, and track details load behind progress dialog 3 before
 * info dialog 2 shows them.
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
 * Displays audio controls and a list of audio tracks.
 */
public class Podcast21882 extends SherlockListActivity implements View.OnClickListener
{
	// Passed to super.onSaveInstanceState
	private Parcelable listState;
	// The background image view
	private ImageView backgroundView;
	// The status view
	private TextView titleView;
	/**
	 * Saved in onSaveInstanceState and reapplied to the title view in onCreate.
	 */
	private String statusText;
	// The current seek/play position
	SeekBar seekBar;
	/**
	 * The elapsed-time label. AudioServiceReceiver looks it up lazily and caches it here.
	 */
	TextView currentTimeView;
	// The currently playing or paused track
	AudioItem trackInfoItem;
	// The player
	AudioService audioService;
	/**
	 * The one connection object used for every bind and unbind of the audio service, so
	 * unbindService always matches the bind.
	 */
	private ServiceConnection playerConnection;
	// Start playing once the list is first bound
	boolean needsInitialScroll;
	// The playList
	Playlist playlist;
	// The playList observer proxy
	PlaybackListener playlistObserver;
	// The selected index for context menu items
	int selectedIndex = -1;
	// Streaming mode
	private PlayMode streamMode = PlayMode.STREAM;
	// Refresh action menu item
	private MenuItem refreshAction;
	// Need a refresh button (we have a playlist)
	private boolean needRefreshAction;
	// Refresh is pending (it may be called before the refresh action was created)
	private boolean startProgressPending;
	// Set while the activity is retained across a configuration change
	private boolean retainingConfig;
	// Offset added to list positions
	private int listOffset;
	// User notifications
	private Toast statusToast = null;
	// Media metadata helper
	private ProgressTicker metadataLoader;
	// Is the service bound
	boolean serviceBound = false;
	// Is the service being bound
	private boolean serviceBinding = false;
	// Ringtone/Notification/Alarm menu items enabled
	private boolean ringtoneEnabled = false;
	/**
	 * Together with ringtoneEnabled, these flags gate context-menu groups 1, 2 and 3 in
	 * onContextItemSelected.
	 */
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	// Share enabled
	private boolean shareEnabled = true;
	/**
	 * When false, onCreateOptionsMenu removes the share item. The context-menu share entry depends
	 * on shareEnabled instead.
	 */
	private boolean shareMenuEnabled = false;
	// Whether track interaction is enabled
	boolean interactionEnabled = false;
	// Responder to user interface updates from services
	private Podcast21882$AudioServiceReceiver audioServiceReceiver;
	// Set ringtone receiver
	private Podcast21882$SetRingtoneReceiver ringtoneReceiver;
	// AudioCache receiver
	private Podcast21882$AudioCacheServiceReceiver audioCacheReceiver;
	// PlaylistManager receiver
	private Podcast21882$PlaylistManagerReceiver playlistManagerReceiver;
	// The audio cache service
	AudioCacheService audioCacheService;
	/**
	 * audioCacheBound is set by CacheConnection. audioCacheBinding is set when bindService is
	 * called. onStart checks both so it never binds twice, and onStop unbinds when either is set.
	 */
	boolean audioCacheBound;
	private boolean audioCacheBinding;
	private ServiceConnection cacheConnection;
	// Async tasks
	CacheLoadTask trackInfoTask;
	// Manage the title bar and views
	private static ThemeHelper viewHelper = new ThemeHelper();
	// Handler that runs on the UI thread.
	private final Handler handler = new Handler();
	// Periodic refresh callback
	Runnable refreshRunnable;
	// Cache of screen rotation
	private int displayRotation = -1;
	// Save the view for later use
	private View trackInfoView;
	// State
	boolean showingTrackInfo;
	/**
	 * The running metadata, asset or file info task. It is cleared when its result or error
	 * arrives, and cancelled by the progress dialog's cancel or by onDestroy.
	 */
	TrackInfoTask trackInfoLoader;
	/**
	 * Uri of the last live stream whose metadata came back empty. onPrepareDialog skips fetching
	 * that stream again. Saved across recreation under LastBad7Html.
	 */
	volatile String lastBadHtml;
	/**
	 * These fields hold the info dialog contents. setTrackInfo or FetchCallback fills them,
	 * onPrepareDialog reads them, and onSaveInstanceState saves them so an open dialog survives
	 * recreation.
	 */
	String infoTitle;
	String infoAlbum;
	String infoArtist;
	String infoYear;
	String infoShoutcast;
	String infoDescription;
	/**
	 * Scroll offset of the info dialog. It is reset to 0 for each new request, captured in
	 * onSaveInstanceState, and reapplied through ScrollRunnable.
	 */
	int infoScrollY;
	// Expandable playlist support
	private boolean playlistExpandable;
	// Enables the download entries in the context menu
	private static boolean debugMode = false;
	
	/**
	 * Each helper is a static nested class holding this activity. They are created once per
	 * instance, before onCreate runs.
	 */
	public Podcast21882()
	{
		// The connection to the audio service
		playerConnection = new PlayerConnection(this);
		// The connection to the audio cache service
		cacheConnection = new CacheConnection(this);
		// Helper to load media metadata
		metadataLoader = new ProgressTicker(new MetadataCallback(this));

		// Redraws the list rows. MetadataCallback runs it directly on each ticker tick.
		refreshRunnable = new RefreshCallback(this);
	}

	/**
	 * Clears the loading markers first, so onSaveInstanceState stops saving a pending item. It
	 * then posts the dialog switch to the handler. The handler was created with the activity, so
	 * the switch runs on the activity's thread whatever thread delivered the result.
	 */
	private void showTrackInfo(AudioItem item, StreamMetadata metadata)
	{
		// Clear in-progress indicators
		trackInfoLoader = null;
		trackInfoItem = null;
		
		if (handler != null)
		{
			handler.post(new TrackInfoRunnable(this, item, metadata));
		}
	}

	// Fills the track info dialog fields from the item and its stream metadata
	void setTrackInfo(AudioItem item, StreamMetadata metadata)
	{
		// Compared by reference with StreamMetadata.empty(), which DownloadCallback also uses to
		// mark a stream whose fetch gave nothing.
		if (metadata != null && metadata != StreamMetadata.empty())
		{
			String lineSeparator = System.getProperty("line.separator");
			if (metadata.getSongTitle().length() > 0)
			{
				// With a song title, the dialog title is the item title, a blank line, then the
				// song. For example, item "Radio" and song "Tune" give "Radio", two separators,
				// then "Tune".
				infoTitle = item.getTitle() + lineSeparator + lineSeparator + metadata.getSongTitle();
			}
			else
			{
				infoTitle = item.getTitle();
			}
			// A status of 0 reads as offline and any other value as online. The listener counts,
			// peak, maximum and bitrate follow, one per line.
			infoShoutcast = new StringBuilder()
					.append(metadata.getStatus() != 0 ? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners, metadata.getCurrentListeners(),
							metadata.getUniqueListeners())).append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners, metadata.getPeakListeners())).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners, metadata.getMaxListeners())).append(lineSeparator)
					.append(getString(R.string.metadata_bitrate, metadata.getBitrate()))
					.toString();
		}
		else
		{
			infoTitle = item.getTitle();
			infoShoutcast = "";
		}
		// Tags are not read for streams, so onPrepareDialog hides the artist, album and year rows.
		infoArtist = "";
		infoAlbum = "";
		infoYear = "";
		infoDescription = item.getDescription();
	}

	// Whether the cached copy of the given track exists on disk
	boolean isDownloaded(String uri)
	{
		// Short-circuits on a missing cache service or an empty uri, so getLocalPath only sees
		// real uris. Each call checks the file system.
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getLocalPath(uri)).exists();
	}

	/**
	 * Builds the "listening to" text: the title, then album, artist and formatted date in
	 * parentheses (each only if present, comma-separated, in that order), then the uri. For
	 * example, title "Ep 1" with only an artist "X" gives "Ep 1 (X) " followed by the uri.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String trackName = "";
		if (item != null)
		{
			String name = item.getTitle();
			if (name != null && name.length() > 0)
			{
				trackName = name;
				String name2 = item.getAlbum();
				String artist = item.getArtist();
				String releaseYear = item.getDate();
				boolean haveAlbum = (name2 != null && name2.length() > 0);
				boolean haveArtist = (artist != null && artist.length() > 0);
				boolean haveReleaseYear = (releaseYear != null && releaseYear.length() > 0);
				if (haveAlbum || haveArtist || haveReleaseYear)
				{
					trackName += " (";
					if (haveAlbum)
					{
						trackName += name2;
						if (haveArtist)
						{
							trackName += ", " + artist;
						}
						if (haveReleaseYear)
						{
							int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH;
							trackName += ", " + DateUtils.formatDateTime(this, DateParser.parse(releaseYear).getTime(), flags);
						}
					}
					else if (haveArtist)
					{
						trackName += artist;
						if (haveReleaseYear)
						{
							int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH;
							trackName += ", " + DateUtils.formatDateTime(this, DateParser.parse(releaseYear).getTime(), flags);
						}
					}
					else if (haveReleaseYear)
					{
						int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH;
						trackName += DateUtils.formatDateTime(this, DateParser.parse(releaseYear).getTime(), flags);
					}
					trackName += ")";
				}
				// trackName is non-empty here because the title was, so a space always separates
				// it from the uri.
				if (trackName.length() > 0)
				{
					trackName += " ";
				}
				trackName += item.getUri();
			}
			else
			{
				// Without a title, the text is just the uri. With neither, the resource string
				// wraps an empty name.
				name = item.getUri();
				if (name != null && name.length() > 0)
				{
					trackName = item.getUri();
				}
			}
		}

		return getString(R.string.listening_to, trackName);
	}

	/**
	 * Applies the mode to the service and the playlist, when present. It stores the mode name
	 * under REPEAT_MODE in the shared preferences file that the repeat toggle and
	 * PlaylistManagerReceiver read back. A non-empty status goes into one reused toast, so quick
	 * toggles replace its text rather than queueing new toasts.
	 */
	private void setRepeatMode(RepeatMode mode, String status)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		if (playlist != null)
		{
			playlist.setRepeatMode(mode);
		}
		SharedPreferences preferences = getSharedPreferences("com.talsaza.pirith.SoundBoardActivity", MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (status != null && status.length() > 0)
			if (status != null && status.length() > 0)
			{
				if (statusToast == null)
				{
					statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}

				if (statusToast != null)
				{
					statusToast.setText(status);
					statusToast.show();
				}
			}
	}

	/**
	 * False for null and for the stream uri whose metadata last came back empty.
	 */
	private boolean isNewHtml(String html)
	{
		return (html != null && !html.equals(lastBadHtml));
	}

	/**
	 * Plays a list position through the bound service. It sets the playlist index, hands over the
	 * playlist, and sends the service's own play action with the index. When the cache holds a
	 * saved position of 0 or more, that position is sent as SEEK_TO, so a partly heard track
	 * resumes. With no bound service, only the playlist index moves.
	 */
	private void playTrack(int position)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(position);
		}
		// The item comes from the adapter, so the position must be a valid adapter position.
		AudioItem item = (AudioItem) getListAdapter().getItem(position);
		if (item != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.refresh();
				audioService.setManualControl(true);
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.talsaza.pirith.extra.TRACK_INDEX", position);
				if (audioCacheService != null)
				{
					int seekTo = audioCacheService.getProgress(item.getUri());
					if (seekTo >= 0)
					{
						playIntent.putExtra("com.talsaza.pirith.extra.SEEK_TO", seekTo);
					}
				}
				startService(playIntent);
				// Dropping the cached title view makes the next setStatusText look it up again.
				this.titleView = null;
				if (!serviceBound)
				{
					this.serviceBinding = true;
					// Binds with the same intent that started the service, through the shared
					// playerConnection.
					bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
				}
			}
		}
	}

	// Hands the new playlist to the audio service, keeping the current position where possible
	void syncServicePlaylist(Playlist newPlaylist)
	{
		// Hands newPlaylist to the audio service while keeping the playing track selected. If the
		// service's playlist is not identical to the activity's but is the same list as
		// newPlaylist, the current index is re-derived. The service's player state is then copied
		// over. If it is a different list altogether, the method returns without handing anything
		// over.
		if (audioService != null && newPlaylist != null)
		{
			Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null)
			{
				Playlist.syncState();
				if (!oldPlaylist.isIdentical(playlist))
				{
					if (!oldPlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}
					int idx = oldPlaylist.getCurrentIndex();
					// An index of -1, or one whose item is not the service's current item, cannot
					// be trusted. The playing item is then searched for in the new list, first by
					// item and then by uri.
					if (idx == -1 || !oldPlaylist.getItem(idx).isSameItem(audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							idx = newPlaylist.indexOf(currentItem);
							if (idx == -1)
							{
								idx = newPlaylist.indexOfUri(currentItem.getUri());
							}
						}
						else
						{
							idx = -1;
						}
					}
					// When the index fails isValidIndex, the new list keeps its own current index.
					if (newPlaylist.isValidIndex(idx))
					{
						newPlaylist.setCurrentIndex(idx);
					}
				}
				newPlaylist.setPlayerState(audioService.getState());
			}
			audioService.setPlaylist(newPlaylist);
			audioService.refresh();
		}
	}

	/**
	 * Keeps the text in statusText for onSaveInstanceState, then writes it to the title view,
	 * which is looked up once and cached.
	 */
	void setStatusText(String text)
	{
		statusText = text;
		if (titleView == null)
		{
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null)
		{
			titleView.setText(text);
		}
	}

	/**
	 * Only used to word the error toasts. Any type other than ringtone, notification or alarm
	 * throws IllegalArgumentException.
	 */
	private String ringtoneTypeName(int ringtoneType)
	{
		String typeName = null;
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				typeName = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeName = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				typeName = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return typeName;
	}

	/**
	 * Checks, in order, for mounted external storage, a playlist, a valid item, and a track that
	 * is not a live stream. For the ringtone type it also requires a device with telephony. Each
	 * failed check shows a toast. On success, SetRingtoneService is started with the item, the
	 * playlist folder and the type.
	 */
	private void setRingtone(int position, int ringtoneType)
	{
		boolean isMounted = "mounted".equals(Environment.getExternalStorageState());
		if (isMounted)
		{
			if (playlist != null)
			{
				AudioItem item = null;
				if (playlist.isValidIndex(position))
				{
					item = playlist.getItem(position);
				}
				if (item != null)
				{
					if (item.getType().isLiveStream())
					{
						String msg = getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType));
						Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
					}
					else
					{
						TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
						// Without a TelephonyManager, the device is taken to have voice.
						// PHONE_TYPE_NONE blocks only the ringtone type.
						boolean hasVoiceCapability = true;
						if (manager != null)
						{
							hasVoiceCapability = (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
						}
						boolean ok = true;
						if (!hasVoiceCapability)
						{
							if (ringtoneType == RingtoneManager.TYPE_RINGTONE)
							{
								ok = false;
								Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
							}
						}
						if (ok)
						{
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.talsaza.pirith.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.talsaza.pirith.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
							intent.putExtra("com.talsaza.pirith.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			String msg = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType));
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Stores the first visible row and that row's pixel offset, which bindListAdapter passes to
	 * setSelectionFromTop. With a playlist, it also stores the player state name and current
	 * index. getPreferences(0) is private to this activity.
	 */
	private void savePreferences()
	{
		int idx = getListView().getFirstVisiblePosition();
		View v = getListView().getChildAt(0);
		// With no rows on screen, the offset is 0.
		int top = (v == null) ? 0 : v.getTop();
		SharedPreferences preferences = getPreferences(0);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putInt("listIndex", idx);
				editor.putInt("listTop", top);
				if (this.playlist != null)
				{
					editor.putString("playerState", playlist.getPlayerState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * True only when the service is bound and holds the same list as this activity. The receivers,
	 * prev and next use it to choose between driving the service and moving the local index.
	 */
	final boolean isPlayingPlaylist()
	{
		return (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Builds a text/plain send intent. While the service streams, the text is its now-playing text
	 * (unless that is the no-track placeholder) followed by the uri. Otherwise the text describes
	 * the playlist's current item through buildNowPlayingText. If both give nothing, it falls back
	 * to MenuHelper's title for selectedIndex.
	 */
	private Intent buildShareIntent()
	{
		String listeningTo = "";
		
		if (this.audioService != null && this.audioService.isStreaming())
		{
			String streamTitle = this.audioService.getNowPlayingText();
			if (streamTitle != null && streamTitle.length() > 0 && !streamTitle.equals(getString(R.string.no_track)))
			{
				listeningTo = getString(R.string.listening_to, streamTitle);
			}
			AudioItem item = this.audioService.getCurrentItem();
			if (item != null)
			{
				if (listeningTo.length() > 0)
				{
					listeningTo += " ";
				}
				listeningTo += item.getUri();
			}
		}
		else if (this.playlist != null && this.playlist.getCurrentIndex() != -1)
		{
			listeningTo = buildNowPlayingText(this.playlist.getCurrentItem());
		}

		if (listeningTo.length() == 0)
		{
			listeningTo = getString(R.string.listening_to, MenuHelper.getTitle(this, selectedIndex));
		}
		
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
		return shareIntent;
	}

	/**
	 * The refresh item exists only after onCreateOptionsMenu. A request made earlier is remembered
	 * in startProgressPending and replayed there.
	 */
	private void showRefreshProgress()
	{
		if (refreshAction != null)
		{
			refreshAction.setActionView(R.layout.actionbar_indeterminate_progress);
			startProgressPending = false;
		}
		else
		{
			startProgressPending = true;
		}
	}

	/**
	 * Clears the pending flag as well, so a later menu creation does not restart the spinner.
	 */
	final void hideRefreshProgress()
	{
		if (refreshAction != null)
		{
			refreshAction.setActionView(null);
		}
		startProgressPending = false;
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

	/**
	 * Handles the transport and mode buttons. Play hands over the playlist and plays its current
	 * index, or 0 without a playlist; pause and stop send the service's own actions. Prev and next
	 * drive the service only when it plays this list; otherwise they move the local index and
	 * redraw. Shuffle toggles between SEQUENTIAL and SHUFFLE. Repeat cycles OFF, ONE_TRACK,
	 * ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.refresh();
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int playIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
					playIntent.putExtra("com.talsaza.pirith.extra.TRACK_INDEX", playIndex);
					playIntent.putExtra("com.talsaza.pirith.extra.PLAYER_TYPE", 2);
					startService(playIntent);
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			}
			else if (id == R.id.prev)
			{
				if (isPlayingPlaylist())
				{
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(prevIntent);
				}
				else if (this.playlist != null)
				{
					this.playlist.previous();
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingPlaylist())
				{
					Intent playIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(playIntent);
				}
				else if (this.playlist != null)
				{
					this.playlist.next(AdvanceReason.MANUAL);
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle_box)
			{
				String message = null;
				ShuffleMode shuffleMode = currentShuffleMode();
				if (shuffleMode == ShuffleMode.SEQUENTIAL)
				{
					shuffleMode = ShuffleMode.SHUFFLE;
					message = getString(R.string.audio_shuffle_is_on);
				}
				else
				{
					shuffleMode = ShuffleMode.SEQUENTIAL;
					message = getString(R.string.audio_shuffle_is_off);
				}
				// Without a playlist, the new mode is dropped and no toast appears.
				if (playlist != null)
				{
					playlist.setShuffleMode(shuffleMode);
					Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
				}
			}
			else if (id == R.id.indicator_repeat_box)
			{
				// Reads the stored mode rather than the playlist's, so the cycle continues from
				// what setRepeatMode last saved.
				RepeatMode repeatMode = RepeatMode.valueOf(getSharedPreferences("com.talsaza.pirith.SoundBoardActivity", MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name()));
				switch (repeatMode)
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

	/**
	 * Each context item carries its row position as the item id and its action as the group id,
	 * both set in onCreateContextMenu. The groups are: 1 to 3 for the ringtone types, 4 share, 6
	 * track info, 11 download and play, 12 download, 13 cancel, 14 stream, 15 play, 16 pause, 17
	 * stop, 18 rewind, 19 delete. Unknown groups and an id of -1 go to super.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem menuItem)
	{
		boolean handled = false;
		int rawPosition = menuItem.getItemId();
		if (rawPosition != -1)
		{
			int groupId = menuItem.getGroupId();
			// For example, with listOffset 0, a long press on the third row (position 2) acts on
			// playlist index 2.
			int queueIndex = rawPosition + listOffset;
			switch (groupId)
			{
				case 1:
					if (ringtoneEnabled)
					{
						setRingtone(queueIndex, RingtoneManager.TYPE_RINGTONE);
					}
					break;
				case 2:
					if (notificationEnabled)
					{
						setRingtone(queueIndex, RingtoneManager.TYPE_NOTIFICATION);
					}
					break;
				case 3:
					if (alarmEnabled)
					{
						setRingtone(queueIndex, RingtoneManager.TYPE_ALARM);
					}
					break;
				case 4:
					if (shareEnabled)
					{
						Intent shareIntent = null;
						if (playlist != null)
						{
							AudioItem item = playlist.getItem(queueIndex);
							if (item != null)
							{
								String listeningTo = buildNowPlayingText(item);

								if (listeningTo.length() == 0)
								{
									listeningTo = getString(R.string.listening_to, MenuHelper.getTitle(this, selectedIndex));
								}

								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null)
						{
							startActivity(shareIntent);
						}
					}
					break;
				case 6:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(queueIndex);
						if (audioItem != null)
						{
							audioItem.getType().isLiveStream();
							// Stores the item for onPrepareDialog of dialog 3, which starts the
							// info fetch. The scroll offset resets so the new description opens at
							// the top.
							trackInfoItem = audioItem;
							infoScrollY = 0;
							showDialog(3);
						}
					}
					break;
				case 12:
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(queueIndex);
						// Can only be done for a downloadable, non-live track
						if (item != null && item.isDownloadable() && !item.getType().isLiveStream())
						{
							String fileName = item.getUri();
							if (audioCacheService != null)
							{
								// A bound cache service is called directly. When unbound, a
								// DOWNLOAD intent with AUTOPLAY false starts the service instead.
								audioCacheService.download(fileName, false, false);
							}
							else
							{
								Intent cacheIntent = new Intent("com.talsaza.pirith.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.talsaza.pirith.extra.FROM_URI", fileName);
								cacheIntent.putExtra("com.talsaza.pirith.extra.AUTOPLAY", false);
								startService(cacheIntent);
							}
						}
					}
					break;
				case 11:
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(queueIndex);
						// Can only be done for a downloadable, non-live track
						if (item != null && item.isDownloadable() && !item.getType().isLiveStream())
						{
							String fileName = item.getUri();
							if (audioCacheService != null)
							{
								// With autoplay, the DOWNLOADED or ALREADY_IN_CACHE broadcast
								// later makes AudioCacheServiceReceiver start playback.
								audioCacheService.download(fileName, false, true);
							}
							else
							{
								Intent cacheIntent = new Intent("com.talsaza.pirith.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.talsaza.pirith.extra.FROM_URI", fileName);
								cacheIntent.putExtra("com.talsaza.pirith.extra.AUTOPLAY", true);
								startService(cacheIntent);
							}
						}
					}
					break;
				case 13:
					// Cancelling needs a bound cache service. There is no intent fallback.
					if (playlist != null && audioCacheService != null)
					{
						AudioItem item = playlist.getItem(queueIndex);
						if (item != null)
						{
							String fileName = item.getUri();
							audioCacheService.cancelDownload(fileName);
						}
					}
					break;
				case 14:
					// Stream and play both go through playTrack.
					playTrack(queueIndex);
					break;
				case 15:
					playTrack(queueIndex);
					break;
				case 16:
					if (audioService != null && playlist != null)
					{
						if (playlist.isSamePlaylist(audioService.getPlaylist()))
						{
							// Pause and stop act only on the row that is the service's current
							// track in this same list.
							if (playlist.isCurrentIndex(queueIndex))
							{
								audioService.refresh();
								this.audioService.setManualControl(true);
								Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
								startService(pauseIntent);
							}
						}
					}
					break;
				case 17:
					if (audioService != null && playlist != null)
					{
						if (playlist.isSamePlaylist(audioService.getPlaylist()))
						{
							if (playlist.isCurrentIndex(queueIndex))
							{
								this.audioService.refresh();
								this.audioService.setManualControl(true);
								Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
								startService(stopIntent);
							}
						}
					}
					break;
				case 18:
					if (audioService != null && playlist != null)
					{
						boolean rewound = false;

						// If this is the track loaded in the player, rewind the player.
						if (playlist.isSamePlaylist(audioService.getPlaylist()))
						{
							if (playlist.isCurrentIndex(queueIndex))
							{
								audioService.refresh();
								audioService.setManualControl(true);
								audioService.seekTo(0);
								if (audioCacheService != null)
								{
									// Clearing the cached progress too keeps a later playTrack
									// from resuming at the old position.
									audioCacheService.setProgress(playlist.getUri(queueIndex), 0);
								}
								rewound = true;
							}
						}

						// Otherwise reset the saved position of the cached copy.
						if (rewound == false)
						{
							if (audioCacheService != null)
							{
								audioCacheService.setProgress(playlist.getUri(queueIndex), 0);
								rewound = true;
							}
						}

						// If we have rewound something, refresh the list.
						if (rewound)
						{
							BaseAdapter adapter = (BaseAdapter) getListAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19:
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(queueIndex);
						if (item != null)
						{
							String fileName = item.getUri();
							if (audioCacheService != null)
							{
								// A DELETED broadcast for a track in this list later shows a toast
								// through AudioCacheServiceReceiver.
								audioCacheService.deleteFile(fileName);
							}
							else
							{
								Intent cacheIntent = new Intent("com.talsaza.pirith.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.talsaza.pirith.extra.FROM_URI", fileName);
								startService(cacheIntent);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(menuItem);
			}
			// Every matched group counts as handled, even when its guard skipped the action.
			handled = true;
		}
		else
		{
			handled = super.onContextItemSelected(menuItem);
		}
		return handled;
	}

	/**
	 * Sets up the layout, theme, action bar and context menu, restores the info and refresh state
	 * from a saved bundle, then obtains the playlist. If the manager is idle, an expandable list
	 * is loaded from its saved file and a fixed list is built from resource arrays and bound at
	 * once. If the manager is busy, no request is sent and only the spinner is restored while it
	 * expands.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.audio_list);

		// A fresh instance always has -1 here, so selectedIndex takes MenuHelper's theme id, which
		// the action bar and the share fallback use.
		if (this.selectedIndex == -1)
		{
			this.selectedIndex = MenuHelper.getThemeId(this);
		}

		ActionBar bar = getSupportActionBar();
		if (bar != null)
		{
			MenuHelper.setupActionBar(bar, false, viewHelper.getStyle(this, "list"));
			MenuHelper.applyTheme(this, bar, this.selectedIndex);
		}

		ListView list = getListView();
		registerForContextMenu(list);

		boolean trackInfoPending = false;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoPending = showingTrackInfo;
			// The key must match the one written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null)
			{
				trackInfoPending = true;
			}
			infoTitle = savedInstanceState.getString("TrackInfoTitle");
			infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			infoArtist = savedInstanceState.getString("TrackInfoArtist");
			infoYear = savedInstanceState.getString("TrackInfoYear");
			infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			infoDescription = savedInstanceState.getString("TrackInfoDescription");
			infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setStatusText(statusText);
			}
			startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Only a fresh start lets bindListAdapter auto-play the first track.
		needsInitialScroll = (savedInstanceState == null);

		this.backgroundView = (ImageView) findViewById(R.id.background_image);
		if (backgroundView != null)
		{
			ImageLoader.loadImage(this.backgroundView, getResources(), R.drawable.podcast21882_background_image);
		}

		if (Podcast21882_PlaylistManager.isLoadingOrExpanding(this) == false)
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast21882_track_types, R.array.Podcast21882_track_files);
			if (playlistExpandable)
			{
				this.needRefreshAction = true;

				// 24 * 60 * 60 * 1000 is 86,400,000 ms, one day. It becomes 0 when the info dialog
				// was showing or an info fetch was pending.
				long maxCacheAgeInMilliSecs = 24 * 60 * 60 * 1000;
				if (showingTrackInfo)
				{
					maxCacheAgeInMilliSecs = 0;
				}
				if (trackInfoPending)
				{
					maxCacheAgeInMilliSecs = 0;
				}
				loadPlaylist(maxCacheAgeInMilliSecs);
			}
			else
			{
				PlaylistBuilder builder = new PlaylistBuilder(this);
				// A fixed list of type MANUAL, with repeat OFF and the current shuffle mode.
				playlist = builder.setPath("Podcast21882/podcast_playlist_522861_352275_21882").setTracks(this, R.array.Podcast21882_track_files, R.array.Podcast21882_track_titles,
				R.array.Podcast21882_track_descriptions, R.array.Podcast21882_track_types).setType(PlaylistType.MANUAL)
				.setShuffleMode(currentShuffleMode()).setRepeatMode(RepeatMode.OFF).setActivityClassName("com.talsaza.pirith.Podcast21882_Episode").build();
				bindListAdapter(list);
			}
		}
		else
		{
			// Expandability is recomputed only on a fresh start. After recreation, the flags
			// restored from the bundle stand.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Podcast21882_track_types, R.array.Podcast21882_track_files);
				if (playlistExpandable)
				{
					this.needRefreshAction = true;
				}
			}
			if (Podcast21882_PlaylistManager.isExpanding(this))
			{
				showRefreshProgress();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LifecycleHelper.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));

		ThemeHelper2.apply(this);
		// Cache screen rotation
		WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = manager.getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}
	}

	/**
	 * Builds the per-row menu, tagging each item with the row position and an action group. With a
	 * bound cache service, an uncached remote downloadable track gets cancel, stream, pause, stop
	 * and rewind entries based on cache status and the service's live state. Any other track gets
	 * play, pause, stop, rewind and delete entries based on the playlist's stored state. Download
	 * entries appear only in debugMode. Share and track info are added for every valid row.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, view, menuInfo);

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int queueIndex = info.position + listOffset;

		if (playlist != null && playlist.isValidIndex(queueIndex))
		{
			AudioItem item = playlist.getItem(queueIndex);

			if (item != null)
			{
				menu.setHeaderTitle(item.getTitle());
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (audioCacheService != null)
			{
				if (item != null && item.isDownloadable() && !item.isLocal() && !audioCacheService.isCached(item.getUri()))
				{
					if (debugMode)
					{
						String fileName = item.getUri();
						boolean canDownload = false;
						if (audioCacheService != null)
						{
							CacheStatus status = audioCacheService.getStatus(fileName);
							// Download is allowed unless the track is queued, downloading,
							// downloaded or playing. Download-and-play is also hidden while the
							// track streams.
							canDownload = (status != CacheStatus.QUEUED && status != CacheStatus.DOWNLOADING && status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING);
						}
						if (canDownload)
						{
							CacheStatus status = audioCacheService.getStatus(item.getUri());
							if (status != CacheStatus.STREAMING)
							{
								menu.add(11, info.position, 0, R.string.audio_context_menu_download_and_play);
							}
							menu.add(12, info.position, 0, R.string.audio_context_menu_download);
						}
					}

					boolean canCancel = false;
					String fileName = item.getUri();
					if (audioCacheService != null)
					{
						canCancel = (audioCacheService.getStatus(fileName) == CacheStatus.DOWNLOADING);
					}
					if (canCancel)
					{
						menu.add(13, info.position, 0, R.string.audio_context_menu_cancel_download);
					}

					boolean canStream = false;
					fileName = item.getUri();
					if (audioCacheService != null)
					{
						CacheStatus status = audioCacheService.getStatus(fileName);
						canStream = (status != CacheStatus.STREAMING && status != CacheStatus.DOWNLOADING && status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING);
					}
					if (canStream)
					{
						menu.add(14, info.position, 0, R.string.audio_context_menu_stream);
					}

					boolean isCurrentTrack = false;
					if (audioService != null && playlist != null)
					{
						isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(queueIndex);
					}

					// audioService is non-null whenever isCurrentTrack is true, since that flag
					// required a bound service.
					if (isCurrentTrack && this.audioService.isPlaying())
					{
						menu.add(16, info.position, 0, R.string.audio_context_menu_pause);
					}
					if (isCurrentTrack && (this.audioService.isPlaying() || this.audioService.isPaused()))
					{
						menu.add(17, info.position, 0, R.string.audio_context_menu_stop);
						if (this.audioService != null && this.audioService.getPosition() > 0)
						{
							menu.add(18, info.position, 0, R.string.audio_context_menu_rewind);
						}
					}
					else
					{
						// For a row not loaded in the player, rewind is offered only when the
						// cache holds a resume position above 0.
						if (audioCacheService.getProgress(item.getUri()) > 0)
						{
							menu.add(18, info.position, 0, R.string.audio_context_menu_rewind);
						}
					}
				}
				else
				{
					boolean isCurrentTrack = false;
					if (audioService != null && playlist != null)
					{
						isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(queueIndex);
					}

					PlayerState state = playlist.getPlayerState();
					// Play is hidden only for the current track while the playlist's state is
					// Playing.
					if (!isCurrentTrack || state != PlayerState.Playing)
					{
						menu.add(15, info.position, 0, R.string.audio_context_menu_play);
					}
					if (isCurrentTrack)
					{
						if ((state == PlayerState.Playing || state == PlayerState.Preparing))
						{
							menu.add(16, info.position, 0, R.string.audio_context_menu_pause);
						}
						if (state == PlayerState.Stopped)
						{
							// Can't stop if we're already stopped
						}
						else
						{
							menu.add(17, info.position, 0, R.string.audio_context_menu_stop);
						}
						if (this.audioService != null && this.audioService.getPosition() > 0)
						{
							menu.add(18, info.position, 0, R.string.audio_context_menu_rewind);
						}
					}
					else
					{
						if (audioCacheService.getProgress(item.getUri()) > 0)
						{
							menu.add(18, info.position, 0, R.string.audio_context_menu_rewind);
						}
					}

					if (item != null)
					{
						if (audioCacheService.isCached(item.getUri()))
						{
							menu.add(19, info.position, 0, R.string.audio_context_menu_delete);
						}
					}
				}
			}
			if (shareEnabled)
			{
				menu.add(4, info.position, 0, R.string.audio_context_menu_share);
			}
			menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
		}
	}

	/**
	 * Dialog 0 comes from DialogFactory. Dialog 2 is the info dialog, whose view is kept in
	 * trackInfoView for onPrepareDialog and onSaveInstanceState. Dialog 3 is the indeterminate
	 * progress dialog shown while info loads; cancelling it stops the loader.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog ret_dialog;
		switch (id)
		{

			case 0:
				ret_dialog = DialogFactory.create(this);
				break;
			case 2:
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);

				ret_dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
										.setPositiveButton(android.R.string.ok, new InfoOkListener(this)).setOnCancelListener(new InfoCancelListener(this)).create();
				break;
			case 3:
				// Indeterminate progress while the track info loads
				ProgressDialog progress = new ProgressDialog(this);
				ret_dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new ProgressCancelListener(this));
				break;
			default:
				ret_dialog = super.onCreateDialog(id);
		}
		return ret_dialog;
	}

	/**
	 * Removes share unless shareMenuEnabled, and keeps or removes refresh according to
	 * needRefreshAction. A kept refresh item is stored in refreshAction so that
	 * showRefreshProgress can replace it with a spinner. A spinner requested before the menu
	 * existed starts here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		if (this.shareMenuEnabled)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				ShareActionProvider provider = (ShareActionProvider) item.getActionProvider();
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

		MenuHelper.addCommonItems(inflater, menu, true);
		if (needRefreshAction)
		{
			refreshAction = menu.findItem(R.id.refresh);
			if (startProgressPending)
			{
				showRefreshProgress();
			}
		}
		else
		{
			refreshAction = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Cancels any running info task and drops the service reference and the background image's
	 * drawables. Both services were already unbound in onStop.
	 */
	@Override
	protected void onDestroy()
	{
		LifecycleHelper.onDestroy(this);

		super.onDestroy();

		AudioService audio = this.audioService;

		// Cancel any pending track info load
		if (trackInfoLoader != null)
		{
			trackInfoLoader.cancel(true);
			trackInfoLoader = null;
		}

		trackInfoItem = null;

		this.audioService = null;

		if (backgroundView != null)
		{
			backgroundView.setImageDrawable(null);
			backgroundView.setBackgroundDrawable(null);
			backgroundView = null;
		}
	}


	/**
	 * Opens the episode screen for the clicked track. The intent carries only the index, so the
	 * playlist is published as the manager's static current playlist. The start itself is routed
	 * through LifecycleHelper.launch with an EpisodeRunnable.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		int adapterIndex = position + listOffset;
		if (adapterIndex >= 0)
		{
			Intent intent = new Intent(this, Podcast21882_Episode.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("TRACK_INDEX", adapterIndex);
			Podcast21882_PlaylistManager.setCurrentPlaylist(playlist);
			LifecycleHelper.launch(this, new EpisodeRunnable(this, intent));
		}
		super.onListItemClick(l, v, position, id);
	}

	/**
	 * Handles this screen's own items first, then offers the item to MenuHelper and super; if any
	 * of the three claims it, the result is true. Refresh saves the list position and starts an
	 * expansion. The repeat items need a playlist. Go-to-current-track opens the episode screen
	 * only when the service plays this list and it has a current index.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		int itemId = item.getItemId();
		switch (itemId)
		{
			case R.id.preferences:
				Intent intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
			case R.id.refresh:
				savePreferences();
				expandPlaylist();
				handled = true;
				break;
			case R.id.share:
				Intent shareIntent = buildShareIntent();
				startActivity(shareIntent);
				handled = true;
				break;
			case R.id.shuffle_mode_on:
				ShuffleMode shuffleOn = ShuffleMode.SHUFFLE;
				break;
			case R.id.shuffle_mode_off:
				ShuffleMode shuffleOff = ShuffleMode.SEQUENTIAL;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.goto_current_track:
				if (playlist != null && audioService != null)
				{

					boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist());
					int currentTrack = playlist.getCurrentIndex();
					if (isCurrentTrack && currentTrack != -1)
					{
						Intent episodeIntent = new Intent(this, Podcast21882_Episode.class);
						episodeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						episodeIntent.putExtra("TRACK_INDEX", currentTrack);
						Podcast21882_PlaylistManager.setCurrentPlaylist(playlist);
						startActivity(episodeIntent);
					}
					else
					{
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				handled = true;
				break;
		}

		if (handled || MenuHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item))
		{
			handled = true;
		}
		return handled;
	}

	@Override
	protected void onPause()
	{
		LifecycleHelper.onPause(this);

		super.onPause();

		// Saves the scroll position and player state each time the activity leaves the foreground.
		savePreferences();

		retainingConfig = false;
	}

	/**
	 * For id 2, fills the info view from the info fields. The title falls back to a no-title
	 * string. Artist, album, year, stream status and description each show their heading, divider
	 * and text only when non-empty, and hide all three otherwise. For id 3, starts the loader that
	 * fits trackInfoItem: stream metadata, an asset descriptor, or a file reader.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == 2)
		{
			// Only acts while showingTrackInfo is set. The OK and cancel listeners clear it.
			if (this.showingTrackInfo)
			{
				if (this.trackInfoView != null)
				{
					TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
					if (titleText != null)
					{
						if (infoTitle != null && infoTitle.length() > 0)
						{
							titleText.setText(infoTitle);
						}
						else
						{
							titleText.setText(getString(R.string.track_has_no_title));
						}
					}
					View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
					if (infoArtist != null && infoArtist.length() > 0)
					{
						if (artistHeading != null)
						{
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null)
						{
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistText != null)
						{
							artistText.setText(infoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistHeading != null)
						{
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null)
						{
							artistLine.setVisibility(View.GONE);
						}
						if (artistText != null)
						{
							artistText.setVisibility(View.GONE);
						}
					}

					View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
					View albumLine = this.trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
					if (infoAlbum != null && infoAlbum.length() > 0)
					{
						if (albumHeading != null)
						{
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null)
						{
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumText != null)
						{
							albumText.setText(infoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumHeading != null)
						{
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null)
						{
							albumLine.setVisibility(View.GONE);
						}
						if (albumText != null)
						{
							albumText.setVisibility(View.GONE);
						}
					}

					View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
					View yearLine = this.trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
					if (infoYear != null && infoYear.length() > 0)
					{
						if (yearHeading != null)
						{
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null)
						{
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearText != null)
						{
							yearText.setText(infoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearHeading != null)
						{
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null)
						{
							yearLine.setVisibility(View.GONE);
						}
						if (yearText != null)
						{
							yearText.setVisibility(View.GONE);
						}
					}

					View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
					if (infoShoutcast != null && infoShoutcast.length() > 0)
					{
						if (shoutcastHeading != null)
						{
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null)
						{
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null)
						{
							shoutcastText.setText(infoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastHeading != null)
						{
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null)
						{
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastText != null)
						{
							shoutcastText.setVisibility(View.GONE);
						}
					}

					View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
					if (infoDescription != null && infoDescription.length() > 0)
					{
						if (descriptionHeading != null)
						{
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null)
						{
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null)
						{
							descriptionText.setText(infoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// Posted to the scroll view so the saved offset is applied after
								// this method returns.
								scrollView.post(new ScrollRunnable(this, scrollView));
							}
						}
					}
					else
					{
						if (descriptionHeading != null)
						{
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null)
						{
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionText != null)
						{
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
			}
		}
		else if (id == 3)
		{
			AudioItem item = trackInfoItem;
			if (item != null)
			{
				if (item.getType().isLiveStream())
				{
					String fileName = item.getUri();
					boolean isNewHtml = isNewHtml(fileName);
					if (isNewHtml)
					{
						this.trackInfoItem = item;
						DownloadCallback callback = new DownloadCallback(this, item);
						MetadataTask metadataTask = new MetadataTask(callback);
						trackInfoLoader = metadataTask;
						metadataTask.execute(new String[]
									{ fileName });
					}
					else
					{
						// A stream already known to return empty metadata is shown at once,
						// without starting a task.
						showTrackInfo(item, StreamMetadata.empty());
					}
				}
				else
				{
					this.trackInfoItem = item;
					FetchCallback callback = new FetchCallback(this, item);
					if (item.isAsset())
					{
						AssetInfoTask assetTask = new AssetInfoTask(callback);
						trackInfoLoader = assetTask;
						try
						{
							String fileName = item.getUri();
							String audioFolder = this.playlist != null ? this.playlist.getFolder() : null;
							String assetFileName = fileName;
							// A playlist folder is prefixed to the asset path. For example, folder
							// "a" and file "b.mp3" open "a/b.mp3".
							if (audioFolder != null && !"".equals(audioFolder))
							{
								assetFileName = audioFolder + "/" + fileName;
								assetTask.execute(new AssetFileDescriptor[]
											{ getAssets().openFd(assetFileName) });
							}
							else
							{
								assetTask.execute(new AssetFileDescriptor[]
											{ getAssets().openFd(assetFileName) });
							}
						}
						catch (IOException ex)
						{
							// openFd throws when the asset cannot be opened. The loading markers
							// are cleared and an error toast is posted, which also removes the
							// progress dialog.
							ex.printStackTrace();

							trackInfoLoader = null;
							trackInfoItem = null;
							if (handler != null)
							{
								handler.post(new ErrorRunnable(this, item));
							}
						}
					}
					else
					{
						FileInfoTask fileTask = new FileInfoTask(callback);
						trackInfoLoader = fileTask;
						fileTask.execute(new String[]
									{ item.getUri() });
					}
				}
			}
			else
			{
				if (handler != null)
				{
					handler.post(new NoItemRunnable(this));
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null)
		{
			// Uses the same test as the go-to-current-track handler, so the item is visible
			// exactly when selecting it would open a track.
			if (playlist != null && audioService != null)
			{

				boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				if (isCurrentTrack && currentTrack != -1)
				{
					item.setVisible(true);
				}
				else
				{
					item.setVisible(false);
				}
			}
			else
			{
				item.setVisible(false);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * When returning to an expandable list, the manager's stored status decides what happens.
	 * EXPANDED runs the expansion again, SAVED reloads the saved file accepting one day of cache
	 * age, and any other status does nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			LifecycleHelper.onRestart();
			PlaylistStatus status = Podcast21882_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				long maxCacheAgeInMilliSecs = 24 * 60 * 60 * 1000;
				loadPlaylist(maxCacheAgeInMilliSecs);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		// The list state is kept until onResume applies it to the list view and clears it.
		super.onRestoreInstanceState(savedInstanceState);
		// Get the list state so that we can restore it later
		listState = savedInstanceState.getParcelable("listState");
	}

	@Override
	protected void onResume()
	{
		super.onResume();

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
		// onPause clears this flag again.
		retainingConfig = true;
		return super.onRetainNonConfigurationInstance();
	}

	/**
	 * Creates the PlaylistAdapter on the first call; later calls only swap in the current playlist
	 * and, when bound, the cache service. It then restores the saved scroll position. On a fresh
	 * start with both playlist and service present, it plays track 0 if the service is stopped, or
	 * is paused on another list. needsInitialScroll is then cleared, so this happens at most once.
	 */
	void bindListAdapter(ListView list)
	{
		if (list != null)
		{
			if (getListAdapter() == null)
			{
				PlaylistAdapter adapter = new PlaylistAdapter(this, playlist, audioCacheService, R.layout.podcast_list_row_podcast21882);
				setListAdapter(adapter);
			}
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null)
				{
					adapter.setPlaylist(playlist);
					if (audioCacheService != null)
					{
						adapter.setCacheService(audioCacheService);
					}
				}
			}

			SharedPreferences preferences = getPreferences(0);
			if (preferences != null)
			{
				int idx = preferences.getInt("listIndex", 0);
				int top = preferences.getInt("listTop", 0);
				// Uses the keys written by savePreferences. Without saved values, the list starts
				// at row 0, offset 0.
				getListView().setSelectionFromTop(idx, top);
			}
			if (this.needsInitialScroll && this.playlist != null && this.audioService != null)
			{
				boolean isCurrentPlaylist = this.playlist.isSamePlaylist(audioService.getPlaylist());
				if (this.audioService.isStopped() || (this.audioService.isPaused() && !isCurrentPlaylist))
				{
					playTrack(0);
				}
				this.needsInitialScroll = false;
			}
		}
	}

	/**
	 * Saves the list state and every info field under the keys onCreate reads back. The
	 * description's scroll offset is read from the live dialog only while it is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Save the list position so that we can restore it later
		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);
		if (trackInfoItem != null)
		{
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo)
		{
			if (this.trackInfoView != null)
			{
				View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null)
				{
					this.infoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", infoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", infoTitle);
		outState.putString("TrackInfoAlbum", infoAlbum);
		outState.putString("TrackInfoArtist", infoArtist);
		outState.putString("TrackInfoYear", infoYear);
		outState.putString("TrackInfoShoutcast", infoShoutcast);
		outState.putString("TrackInfoDescription", infoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Reloads the default play mode, binds the audio and cache services unless each is bound or
	 * binding, and registers the four receivers. Each receiver field stays non-null while
	 * registered, so a repeated onStart never registers twice. onStop unregisters each receiver
	 * and sets its field back to null.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		LifecycleHelper.onStart(this);

		MenuHelper.updateActionBar(getSupportActionBar(), selectedIndex);

		streamMode = PodcastPreferences.getDefaultPlayMode(this);

		if (!serviceBound && !serviceBinding)
		{
			// Set before bindService so that a second onStart or a playTrack does not bind again
			// before PlayerConnection reports.
			serviceBinding = true;
			Intent playIntent = new Intent("com.talsaza.pirith.audio.action.START", null, this, AudioService.class);
			playIntent.putExtra("com.talsaza.pirith.extra.PLAYER_TYPE", 2);

			bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
		}

		if (!audioCacheBound && !audioCacheBinding)
		{
			audioCacheBinding = true;
			Intent cacheIntent = new Intent("com.talsaza.pirith.AudioCache.action.START", null, this, AudioCacheService.class);

			bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE);
		}

		// Register for download events so we can update the UI
		if (audioCacheReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.talsaza.pirith.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.talsaza.pirith.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.talsaza.pirith.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.talsaza.pirith.AudioCache.broadcast.DELETED");
			filter.addAction("com.talsaza.pirith.AudioCache.broadcast.LOADED");
			filter.addAction("com.talsaza.pirith.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.talsaza.pirith.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioCacheReceiver = new Podcast21882$AudioCacheServiceReceiver(this);
			if (audioCacheReceiver != null)
			{
				registerReceiver(audioCacheReceiver, filter);
			}
		}
		// Register for player events so we can update the UI
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.talsaza.pirith.broadcast.STATE_CHANGED");
			filter.addAction("com.talsaza.pirith.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.talsaza.pirith.broadcast.POSITION_CHANGED");
			filter.addAction("com.talsaza.pirith.broadcast.TRACK_CHANGED");
			filter.addAction("com.talsaza.pirith.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new Podcast21882$AudioServiceReceiver(this);
			if (audioServiceReceiver != null)
			{
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		// Register for ringtone events so we can update the UI
		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.talsaza.pirith.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.talsaza.pirith.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new Podcast21882$SetRingtoneReceiver(this);
			if (ringtoneReceiver != null)
			{
				registerReceiver(ringtoneReceiver, filter);
			}
		}

		// Register for playlist events so we can update the UI
		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.talsaza.pirith.Podcast21882.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.talsaza.pirith.Podcast21882.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.talsaza.pirith.Podcast21882.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.talsaza.pirith.Podcast21882.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.talsaza.pirith.Podcast21882.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new Podcast21882$PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null)
			{
				registerReceiver(playlistManagerReceiver, filter);
			}
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// Save the playlist unless the playlist manager is already saving it
		if (playlistExpandable && !Podcast21882_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		// Unbinds even while a bind is still in progress. The flags are reset here because
		// onServiceDisconnected is not called for an explicit unbind.
		if (serviceBound || serviceBinding)
		{
			unbindService(playerConnection);
			serviceBound = false;
			this.serviceBinding = false;
		}

		PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
		if (adapter != null)
		{
			// The cast to PlaybackListener picks which setCacheService overload receives null.
			adapter.setCacheService((PlaybackListener) null);
		}

		if (audioCacheBound || audioCacheBinding)
		{
			unbindService(cacheConnection);
			audioCacheBound = false;
			audioCacheBinding = false;
		}
		// Forget the download status receiver
		if (audioCacheReceiver != null)
		{
			unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}
		// Forget the player status receiver
		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		// Forget the ringtone status receiver
		if (ringtoneReceiver != null)
		{
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		// Forget the playlist receiver
		if (playlistManagerReceiver != null)
		{
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		this.titleView = null;
		this.seekBar = null;

		hideRefreshProgress();

		LifecycleHelper.onStop(this);
	}

	@Override
	protected void onUserLeaveHint()
	{
		AudioService service = this.audioService;
	}

	/**
	 * Builds a playlist for this podcast without tracks and publishes it as the manager's current
	 * playlist. It then sends an EXPAND request with the resource ids of the track arrays, the
	 * file to save to, and a request to save afterwards; PlaylistManagerReceiver handles the
	 * outcome. If the builder returns null, a toast is shown and the adapter is bound with the
	 * playlist already held.
	 */
	final void expandPlaylist()
	{
		Intent intent = new Intent("com.talsaza.pirith.Podcast21882.PlaylistManager.action.EXPAND", null, getApplicationContext(),
									 Podcast21882_PlaylistManager.class);
		PlaylistBuilder builder = new PlaylistBuilder(this);
		Playlist newPlaylist = builder.setPath("Podcast21882/podcast_playlist_522861_352275_21882").setType(PlaylistType.MANUAL).setShuffleMode(currentShuffleMode()).setRepeatMode(RepeatMode.OFF)
									   .setActivityClassName("com.talsaza.pirith.Podcast21882_Episode").build();
		if (newPlaylist != null)
		{
			Podcast21882_PlaylistManager.setCurrentPlaylist(newPlaylist);
			intent.putExtra("com.talsaza.pirith.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast21882_track_files);
			intent.putExtra("com.talsaza.pirith.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast21882_track_titles);
			intent.putExtra("com.talsaza.pirith.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast21882_track_descriptions);
			intent.putExtra("com.talsaza.pirith.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast21882_track_types);
			intent.putExtra("com.talsaza.pirith.PlaylistManager.extra.FILENAME", "Podcast21882_playlist.json");
			intent.putExtra("com.talsaza.pirith.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);

			this.showRefreshProgress();
		}
		else
		{
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			// Just load the static list.
			ListView list = getListView();
			bindListAdapter(list);
		}
	}

	/**
	 * Prefers the playlist's mode, then the bound service's, else SEQUENTIAL.
	 */
	final ShuffleMode currentShuffleMode()
	{
		ShuffleMode shuffle = null;
		if (shuffle == null)
		{
			if (playlist != null)
			{
				shuffle = playlist.getShuffleMode();
			}
			else if (audioService != null)
			{
				shuffle = audioService.getShuffleMode();
			}
			else
			{
				shuffle = ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffle;
	}

	/**
	 * Asks the manager to load the saved JSON list, accepting a cache no older than the given age.
	 * PlaylistManagerReceiver handles the loaded and not-loaded broadcasts.
	 */
	private void loadPlaylist(long maxCacheAgeInMilliSecs)
	{
		Intent intent = new Intent("com.talsaza.pirith.Podcast21882.PlaylistManager.action.LOAD", null, this, Podcast21882_PlaylistManager.class);
		intent.putExtra("com.talsaza.pirith.PlaylistManager.extra.FILENAME", "Podcast21882_playlist.json");
		intent.putExtra("com.talsaza.pirith.PlaylistManager.extra.MAX_AGE_MILLISECS", maxCacheAgeInMilliSecs);
		startService(intent);
	}

	/**
	 * The playlist travels through the manager's static current playlist, which is set before the
	 * SAVE request is sent.
	 */
	final void savePlaylist()
	{
		Intent intent = new Intent("com.talsaza.pirith.Podcast21882.PlaylistManager.action.SAVE", null, this, Podcast21882_PlaylistManager.class);
		intent.putExtra("com.talsaza.pirith.PlaylistManager.extra.FILENAME", "Podcast21882_playlist.json");
		Podcast21882_PlaylistManager.setCurrentPlaylist(playlist);
		this.startService(intent);
	}

	final void bindAudioService()
	{
		// Binds with the same START intent as onStart. It does nothing while a bind is done or in
		// progress.
		if (!this.serviceBound)
		{
			if (!this.serviceBinding)
			{
				this.serviceBinding = true;
				Intent playIntent = new Intent("com.talsaza.pirith.audio.action.START", null, this, AudioService.class);
				playIntent.putExtra("com.talsaza.pirith.extra.PLAYER_TYPE", 2);
				bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Keeps the bound audio service, then hands it this list's playlist and rebinds the list,
	 * which may start the first track on a fresh start.
	 */
	static class PlayerConnection implements ServiceConnection
	{
		private final Podcast21882 activity;

		PlayerConnection(Podcast21882 activity)
		{
			this.activity = activity;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The binder is cast to LocalBinder to reach the service object. serviceBound is set
			// before syncing, so bind checks made from here on skip.
			activity.audioService = ((LocalBinder<AudioService>) binder).getService();
			activity.serviceBound = true;
			// Without a playlist yet, PlaylistManagerReceiver syncs the service when a playlist
			// arrives.
			if (activity.playlist != null)
			{
				activity.syncServicePlaylist(activity.playlist);
				activity.bindListAdapter(activity.getListView());
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Android calls this only when the connection is lost, not on unbindService.
			activity.audioService = null;
			activity.serviceBound = false;
		}
	}

	/**
	 * Stores the bound cache service and asks it for this list's cache file, whose LOADED
	 * broadcast starts CacheLoadTask. It also gives an existing adapter the service for its row
	 * status.
	 */
	static class CacheConnection implements ServiceConnection
	{
		private final Podcast21882 activity;

		CacheConnection(Podcast21882 activity)
		{
			this.activity = activity;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			activity.audioCacheService = ((LocalBinder<AudioCacheService>) binder).getService();
			activity.audioCacheBound = true;
			activity.audioCacheService.requestCache("Podcast21882_cache.dat");
			PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
			if (adapter != null)
			{
				adapter.setCacheService(activity.audioCacheService);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			activity.audioCacheService = null;
			activity.audioCacheBound = false;
		}
	}

	/**
	 * Runs once this list's cache file is loaded: cached tracks whose file is gone from disk are
	 * marked unavailable, then the rows are redrawn.
	 */
	static class CacheLoadTask extends AsyncTask<Void, Void, Void>
	{
		private final Podcast21882 activity;

		CacheLoadTask(Podcast21882 activity)
		{
			this.activity = activity;
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			Playlist playlist = activity.playlist;
			AudioCacheService cache = activity.audioCacheService;
			if (playlist != null && cache != null)
			{
				// Checks isCancelled on each step, so onStop's cancel(true) ends the loop early.
				for (int i = 0; i < playlist.size() && !isCancelled(); i++)
				{
					String uri = playlist.getUri(i);
					// An entry the cache reports but whose file is missing on disk is marked
					// unavailable.
					if (cache.isCached(uri) && !activity.isDownloaded(uri))
					{
						cache.setAvailable(uri, false);
					}
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
			if (adapter != null)
			{
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Runs refreshRunnable directly on each ticker tick rather than posting it.
	 */
	static class MetadataCallback implements ProgressTicker.Callback
	{
		private final Podcast21882 activity;

		MetadataCallback(Podcast21882 activity)
		{
			this.activity = activity;
		}

		@Override
		public void onTick()
		{
			activity.refreshRunnable.run();
		}
	}

	/**
	 * Redraws the rows when an adapter exists.
	 */
	static class RefreshCallback implements Runnable
	{
		private final Podcast21882 activity;

		RefreshCallback(Podcast21882 activity)
		{
			this.activity = activity;
		}

		@Override
		public void run()
		{
			BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
			if (adapter != null)
			{
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Wraps startActivity so LifecycleHelper.launch can run the start.
	 */
	static class EpisodeRunnable implements Runnable
	{
		private final Podcast21882 activity;
		private final Intent intent;

		EpisodeRunnable(Podcast21882 activity, Intent intent)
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
	 * Receives the live stream's metadata. An empty result marks the stream's uri in lastBadHtml,
	 * so it is not fetched again.
	 */
	static class DownloadCallback implements StreamMetadataListener
	{
		private final Podcast21882 activity;
		private final AudioItem item;

		DownloadCallback(Podcast21882 activity, AudioItem item)
		{
			this.activity = activity;
			this.item = item;
		}

		@Override
		public void onStreamMetadata(StreamMetadata m)
		{
			if (m == StreamMetadata.empty())
			{
				activity.lastBadHtml = item.getUri();
			}
			// showTrackInfo posts the dialog switch, so it is safe to reach from this callback.
			activity.showTrackInfo(item, m);
		}
	}

	/**
	 * Receives the tags of an asset or file and shows them in the track info dialog. A missing
	 * title falls back to the item's title.
	 */
	static class FetchCallback implements TrackInfoListener
	{
		private final Podcast21882 activity;
		private final AudioItem item;

		FetchCallback(Podcast21882 activity, AudioItem item)
		{
			this.activity = activity;
			this.item = item;
		}

		@Override
		public void onTrackInfo(String title, String artist, String album, String year)
		{
			activity.trackInfoLoader = null;
			activity.trackInfoItem = null;
			// The title must be non-null. An empty title falls back to the item's title.
			activity.infoTitle = title.length() > 0 ? title : item.getTitle();
			activity.infoArtist = artist;
			activity.infoAlbum = album;
			activity.infoYear = year;
			activity.infoShoutcast = "";
			activity.infoDescription = item.getDescription();
			activity.showingTrackInfo = true;
			// removeDialog drops the progress dialog rather than hiding it. showDialog(2) then
			// runs onPrepareDialog to fill the info view.
			activity.removeDialog(3);
			activity.showDialog(2);
		}

		@Override
		public void onTrackInfoError(String message)
		{
			activity.trackInfoLoader = null;
			activity.trackInfoItem = null;
			// The error toast is posted through the handler, like the success path.
			activity.handler.post(new ErrorRunnable(activity, item));
		}
	}

	/**
	 * Runs on the handler. It fills the info fields for a stream, then replaces the progress
	 * dialog with the info dialog.
	 */
	static class TrackInfoRunnable implements Runnable
	{
		private final Podcast21882 activity;
		private final AudioItem item;
		private final StreamMetadata metadata;

		TrackInfoRunnable(Podcast21882 activity, AudioItem item, StreamMetadata metadata)
		{
			this.activity = activity;
			this.item = item;
			this.metadata = metadata;
		}

		@Override
		public void run()
		{
			activity.setTrackInfo(item, metadata);
			activity.showingTrackInfo = true;
			activity.removeDialog(3);
			activity.showDialog(2);
		}
	}

	/**
	 * Removes the progress dialog and names the failing uri in a toast.
	 */
	static class ErrorRunnable implements Runnable
	{
		private final Podcast21882 activity;
		private final AudioItem item;

		ErrorRunnable(Podcast21882 activity, AudioItem item)
		{
			this.activity = activity;
			this.item = item;
		}

		@Override
		public void run()
		{
			activity.removeDialog(3);
			Toast.makeText(activity, activity.getString(R.string.error_message, item.getUri()), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Removes the progress dialog when there was no item to look up.
	 */
	static class NoItemRunnable implements Runnable
	{
		private final Podcast21882 activity;

		NoItemRunnable(Podcast21882 activity)
		{
			this.activity = activity;
		}

		@Override
		public void run()
		{
			activity.removeDialog(3);
			Toast.makeText(activity, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Cancelling the progress dialog stops the running loader and forgets the pending item, so
	 * onSaveInstanceState no longer saves it.
	 */
	static class ProgressCancelListener implements DialogInterface.OnCancelListener
	{
		private final Podcast21882 activity;

		ProgressCancelListener(Podcast21882 activity)
		{
			this.activity = activity;
		}

		@Override
		public void onCancel(DialogInterface dialog)
		{
			if (activity.trackInfoLoader != null)
			{
				activity.trackInfoLoader.cancel(true);
				activity.trackInfoLoader = null;
			}
			activity.trackInfoItem = null;
		}
	}

	/**
	 * Clearing the flag stops onPrepareDialog and onSaveInstanceState from treating the dialog as
	 * open.
	 */
	static class InfoOkListener implements DialogInterface.OnClickListener
	{
		private final Podcast21882 activity;

		InfoOkListener(Podcast21882 activity)
		{
			this.activity = activity;
		}

		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			activity.showingTrackInfo = false;
		}
	}

	/**
	 * Same as the OK button: the dialog is no longer treated as open.
	 */
	static class InfoCancelListener implements DialogInterface.OnCancelListener
	{
		private final Podcast21882 activity;

		InfoCancelListener(Podcast21882 activity)
		{
			this.activity = activity;
		}

		@Override
		public void onCancel(DialogInterface dialog)
		{
			activity.showingTrackInfo = false;
		}
	}

	// Restores the track info dialog's scroll offset
	static class ScrollRunnable implements Runnable
	{
		private final Podcast21882 activity;
		private final ScrollView scrollView;

		ScrollRunnable(Podcast21882 activity, ScrollView scrollView)
		{
			this.activity = activity;
			this.scrollView = scrollView;
		}

		@Override
		public void run()
		{
			scrollView.scrollTo(0, activity.infoScrollY);
		}
	}
}
