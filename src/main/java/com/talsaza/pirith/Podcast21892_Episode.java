/*
 * Shows one episode of a playlist with play and pause controls, a seek bar, a status line and
 * download or delete actions. onStart loads the playlist from Podcast21892_PlaylistManager, shows
 * the track, binds the audio and cache services and registers three broadcast receivers. onStop
 * saves the cache, unbinds both services and unregisters the receivers. The service connections
 * fill audioService and audioCache asynchronously, so most methods check them for null.
 * currentTrackIndex selects the shown item, and its URI from getCurrentFile is the key for cache
 * status, saved progress and broadcast matching.
 */
package com.talsaza.pirith;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.util.Date;

public class Podcast21892_Episode extends SherlockActivity
{
	/**
	 * -1 until onCreate looks it up; a value of 0 or more selects the action bar title.
	 */
	int podcastId;
	/**
	 * -1 means no track shown. showTrack sets it only when the playlist has an item at that index,
	 * and onCreate restores it from the "Track" saved state.
	 */
	int currentTrackIndex;
	private PlayClickListener playClickListener;
	private PauseClickListener pauseClickListener;
	/**
	 * Decides whether onCreateOptionsMenu wires the share provider or removes the share item.
	 */
	private boolean showShareAction;
	Playlist playlist;
	AudioService audioService;
	/**
	 * serviceBinding is set before bindService and serviceBound in the connection callback. onStop
	 * unbinds when either is set and clears both, so a pending bind is undone too.
	 */
	boolean serviceBound;
	private boolean serviceBinding;
	private ServiceConnection audioServiceConnection;
	private Podcast21892_Episode$AudioServiceReceiver audioServiceReceiver;
	private Podcast21892_Episode$FileDownloaderReceiver fileDownloaderReceiver;
	private Podcast21892_Episode$AudioCacheServiceReceiver cacheReceiver;
	/**
	 * Reloaded from preferences on every onStart. It is consulted for the Play button and the
	 * context menu's Play entry.
	 */
	PlayMode playMode;
	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	AudioCacheService audioCache;
	/**
	 * Same pairing as serviceBound and serviceBinding, but for the cache service.
	 */
	boolean cacheServiceBound;
	private boolean cacheServiceBinding;
	boolean cacheLoaded;
	private ServiceConnection cacheServiceConnection;
	/**
	 * Shared with the receivers, which look it up lazily when they first need it.
	 */
	ProgressBar downloadProgress;
	/**
	 * Created in the constructor, so the activity's creating thread owns it; the cache receiver
	 * posts its delayed status clear here.
	 */
	final Handler handler;
	/**
	 * Cached lookup; onStop nulls it so the next lookup uses the current view, and updateSeekBar
	 * always looks it up again.
	 */
	SeekBar seekBar;
	TextView currentTimeText;
	private TextView totalTimeText;
	private TextView statusText;
	private ImageView backgroundImage;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	private ProgressTicker playTicker;
	/**
	 * Posted one second later by updateSeekBar while playing; its run calls updateSeekBar again,
	 * so the seek bar refreshes about once a second until playback stops.
	 */
	Runnable progressUpdater;

	/**
	 * Set only in the static initializer; it gates the download entries in both the context menu
	 * and the options menu.
	 */
	private static boolean s_audioCacheEnabled;
	private static ThemeHelper themeHelper;

	/**
	 * Listeners and connections are created once per activity and kept in fields, so bindService
	 * and unbindService always receive the same connection objects.
	 */
	public Podcast21892_Episode()
	{
		audioCache = null;
		cacheServiceBound = false;
		cacheServiceBinding = false;
		cacheServiceConnection = null;
		downloadProgress = null;
		audioService = null;
		serviceBound = false;
		serviceBinding = false;
		audioServiceConnection = null;
		audioServiceReceiver = null;
		podcastId = -1;
		currentTrackIndex = -1;
		showShareAction = false;
		playMode = PlayMode.STREAM;
		handler = new Handler();
		seekBar = null;
		currentTimeText = null;
		totalTimeText = null;
		backgroundImage = null;
		statusText = null;
		playClickListener = null;
		pauseClickListener = null;
		playButton = null;
		pauseButton = null;
		buttonsView = null;
		playTicker = null;
		progressUpdater = null;
		playClickListener = new PlayClickListener(this);
		pauseClickListener = new PauseClickListener(this);
		audioServiceConnection = new AudioServiceConnection(this);
		cacheServiceConnection = new CacheServiceConnection(this);
		playTicker = new ProgressTicker(new TickListener(this));
		progressUpdater = new ProgressUpdater(this);
	}

	/**
	 * Returns null when the layout has no seek bar; callers check before use.
	 */
	final SeekBar getSeekBar()
	{
		if(seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		return seekBar;
	}

	/**
	 * The cache status wins unless it is NONE. For example, a cache status of DOWNLOADED with
	 * fallback PLAYING gives DOWNLOADED, while NONE gives PLAYING. With no cache bound the
	 * fallback is always returned.
	 */
	final CacheStatus resolveStatus(String audioFile, CacheStatus status)
	{
		CacheStatus resolvedStatus;
		if(audioCache != null)
			resolvedStatus = audioCache.getStatus(audioFile);
		else
			resolvedStatus = CacheStatus.NONE;
		if(resolvedStatus == CacheStatus.NONE)
			resolvedStatus = status;
		return resolvedStatus;
	}

	/**
	 * Does nothing when there is no playlist or no item at the index. Otherwise it sets
	 * currentTrackIndex first, because getCurrentFile and the helpers read it. It then fills the
	 * text views, restores status and saved progress from the cache, sizes the seek bar and
	 * mirrors the audio service's player state.
	 */
	void showTrack(int trackIndex)
	{
		Playlist playlist = this.playlist;
		if(playlist != null)
		{
			AudioItem currentAudioItem = playlist.getItem(trackIndex);
			if(currentAudioItem != null)
			{
				currentTrackIndex = trackIndex;
				String title = currentAudioItem.getTitle();
				String description = currentAudioItem.getDescription();
				String publishDate = "";
				// An empty date leaves publishDate empty, which hides the date view; a date
				// DateParser cannot read is shown as the raw string.
				if(currentAudioItem.getDate() != null && currentAudioItem.getDate().length() > 0)
				{
					Date date = DateParser.parse(currentAudioItem.getDate());
					Date now = new Date();
					if(date != null)
						publishDate = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), 60000L, 327680).toString();
					else
						publishDate = currentAudioItem.getDate();
				}
				String author = "";
				TextView titleText = (TextView)findViewById(R.id.title_text);
				if(titleText != null)
					titleText.setText(title);
				String trackCount;
				TextView trackText = (TextView)findViewById(R.id.track_text);
				if(currentTrackIndex != -1 && playlist != null)
				{
					// The count is 1-based: index 0 in a 12-item playlist passes 1 and 12 to the
					// x_of_y string.
					trackCount = getString(R.string.x_of_y, Integer.valueOf(currentTrackIndex + 1), Integer.valueOf(playlist.size()));
					if(trackText != null)
					{
						trackText.setText(trackCount);
						trackText.setVisibility(View.VISIBLE);
					}
				}
				else if(trackText != null)
				{
					trackText.setVisibility(View.GONE);
				}
				TextView dateText = (TextView)findViewById(R.id.date_text);
				if(publishDate != null && publishDate.length() > 0)
				{
					if(dateText != null)
					{
						dateText.setText(publishDate);
						dateText.setVisibility(View.VISIBLE);
					}
				}
				else if(dateText != null)
				{
					dateText.setVisibility(View.GONE);
				}
				TextView descriptionText = (TextView)findViewById(R.id.description_text);
				if(descriptionText != null)
				{
					if(description != null)
					{
						descriptionText.setText(description);
					}
					else
					{
						String noDescription = getString(R.string.no_description);
						descriptionText.setText(noDescription);
					}
				}

				TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
				View reversedArtistIcon = findViewById(R.id.artist_line);
				TextView artistText = (TextView)findViewById(R.id.artist_text);
				if(author.length() > 0)
				{
					if(artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if(reversedArtistIcon != null)
						reversedArtistIcon.setVisibility(View.VISIBLE);
					if(artistText != null)
					{
						artistText.setText(author);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if(reversedArtistIcon != null)
						reversedArtistIcon.setVisibility(View.GONE);
					if(artistText != null)
						artistText.setVisibility(View.GONE);
				}

				// The item URI is the key the cache uses for both status and saved progress.
				String currentFile = currentAudioItem.getUri();
				refreshStatus(currentFile);
				updateSavedProgress(currentFile);


				// Duration is in seconds and the seek bar works in milliseconds; for example 300 s
				// gives a max of 300000. A duration of 0 or less leaves the previous total text
				// and max in place.
				if(currentAudioItem.getDuration() > 0)
				{
					String totalTime = TimeFormatter.formatSeconds(currentAudioItem.getDuration());
					setTotalTimeText(totalTime);
					if(getSeekBar() != null)
					{
						seekBar.setMax(currentAudioItem.getDuration() * 1000);
					}
				}
				updateGotoTrackItem();
				refreshMenuItems();
				// Applies the same per-state handling as AudioServiceReceiver, but without its
				// player-type and current-item checks.
				if(audioService != null)
				{
					boolean isPlaying = audioService.isPlaying();
					updatePlayPauseButtons(isPlaying);
					PlayerState playerState = audioService.getState();
					if(playerState == PlayerState.Playing)
					{
						updateSeekBar();
						startTicker();
						CacheStatus status = resolveStatus(getCurrentFile(), CacheStatus.PLAYING);
						setStatusText(status);
					}
					else if(playerState == PlayerState.Paused)
					{
						pauseTicker();
						setStatusText(CacheStatus.PAUSED);
					}
					else if(playerState == PlayerState.Stopped)
					{
						resetProgress();
						pauseTicker();
						CacheStatus status = resolveStatus(getCurrentFile(), CacheStatus.STOPPED);
						setStatusText(status);
					}
					else if(playerState == PlayerState.Preparing)
					{
						startTicker();
						Playlist ptemp = this.playlist;
						if(ptemp != null)
						{
							AudioItem currentTempAudioItem = ptemp.getItem(currentTrackIndex);
							if(currentTempAudioItem != null)
							{
								if(currentTempAudioItem.isRemote() && (audioCache == null || !audioCache.isCached(currentTempAudioItem.getUri())))
								{
									setStatusMessage(getString(R.string.buffering));
								}
							}
						}
					}
				}
				String pageTitle = "Podcast (" + MenuHelper.getTitle(this, podcastId) + ")";
			}
		}
	}

	/**
	 * Without a bound cache the status text is left as it is.
	 */
	final void refreshStatus(String currentFile)
	{
		if(audioCache != null)
		{
			CacheStatus status = audioCache.getStatus(currentFile);
			setStatusText(status);
		}
	}

	private void setTotalTimeText(String totalTime)
	{
		if(totalTimeText == null)
			totalTimeText = (TextView)findViewById(R.id.time_total);
		if(totalTimeText != null)
			totalTimeText.setText(totalTime);
	}

	final void setCurrentTimeText(String currentTime)
	{
		if(currentTimeText == null)
			currentTimeText = (TextView)findViewById(R.id.time_current);
		if(currentTimeText != null)
			currentTimeText.setText(currentTime);
	}

	final void resetProgress()
	{
		if(seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		if(seekBar != null)
			seekBar.setProgress(0);
		String totalTime = "0:00";
		setCurrentTimeText(totalTime);
	}

	/**
	 * Exactly one of play or pause is visible. The container's click goes to pause while playing
	 * and to play otherwise, so tapping anywhere in it toggles playback.
	 */
	void updatePlayPauseButtons(boolean playing)
	{
		if(playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if(pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if(buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		if(buttonsView != null)
		{
			View.OnClickListener listener;
			if(playing)
				listener = pauseClickListener;
			else
				listener = playClickListener;
			buttonsView.setOnClickListener(listener);
		}
		if(playButton != null)
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		if(pauseButton != null)
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
	}

	/**
	 * The seek bar is always looked up again here. Nothing happens until an audio service is
	 * bound.
	 */
	final void updateSeekBar()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if(seekBar != null && audioService != null)
		{
			boolean isCurrentTrackActive = false;
			// The shown track counts as active only when the service holds the same playlist and
			// is on the same index.
			if(playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.getTrackIndex() == currentTrackIndex)
				isCurrentTrackActive = true;

			// When prepared and active, the live position and duration are used; otherwise the
			// position saved in the cache is shown.
			if(audioService.isPrepared() && isCurrentTrackActive)
			{
				seekBar.setMax(audioService.getDuration());
				int currentPos = audioService.getPosition();
				// A position of 0 or less is shown as 0:00.
				if(currentPos > 0)
				{
					seekBar.setProgress(currentPos);
					String currentPosText = TimeFormatter.formatMillis(currentPos);
					setCurrentTimeText(currentPosText);
				}
				else
				{
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
				int totalTrackTime = audioService.getDuration();
				if(totalTrackTime > 0)
				{
					String totalTimeText = TimeFormatter.formatMillis(totalTrackTime);
					setTotalTimeText(totalTimeText);
				}
				else
				{
					setTotalTimeText("0:00");
				}
				// Reposts the ProgressUpdater, which calls back into this method, forming a
				// once-a-second loop while the service keeps playing.
				if(audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000L);
			}
			else
			{
				AudioItem currentAudio = null;
				if(playlist != null)
					currentAudio = playlist.getItem(currentTrackIndex);

				if(audioCache != null && currentAudio != null)
				{
					int savedPosition = audioCache.getProgress(currentAudio.getUri());
					if(savedPosition > 0)
					{
						seekBar.setProgress(savedPosition);
						String currentPosText = TimeFormatter.formatMillis(savedPosition);
						setCurrentTimeText(currentPosText);
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
			}
			// A new listener replaces the previous one on every call.
			seekBar.setOnSeekBarChangeListener(new SeekChangeListener(this));
			// Pause is shown only when the service is playing this very track.
			updatePlayPauseButtons(audioService.isPlaying() && isCurrentTrackActive);
		}
	}

	final void pauseTicker()
	{
		if(playTicker != null)
			playTicker.stop();
	}

	/**
	 * Does nothing until currentTimeText has been found by an earlier setCurrentTimeText call.
	 */
	final void startTicker()
	{
		if(playTicker != null && currentTimeText != null)
		{
			playTicker.start();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	public void onBackPressed()
	{
		LifecycleHelper.onBackPressed(this);
		finish();
	}

	/**
	 * Item ids match those given to addMenuItem in onCreateContextMenu.
	 */
	public boolean onContextItemSelected(android.view.MenuItem item)
	{
		boolean result = false;
		switch(item.getItemId())
		{
			case 14:
				// Streams regardless of the preferred play mode, unlike item 15.
				startPlayback(PlayMode.STREAM);
				result = true;
				break;

			case 15:
				startPlayback(playMode);
				result = true;
				break;

			case 16:
				if(isCurrentTrackActive())
					pausePlayback();
				result = true;
				break;

			// isPlaylistItemPlaying checks only that the service holds this playlist, not that it
			// is playing.
			case 17:
				if(isPlaylistItemPlaying())
				{
					Intent intent = new Intent("com.talsaza.pirith.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				result = true;
				break;

			// Rewinds the service, clears the saved progress of the playlist's current item, and
			// zeroes the seek bar only when that item is the shown track.
			case 18:
				if(isPlaylistItemPlaying())
				{
					audioService.seekTo(0);
					if(audioCache != null && playlist != null)
					{
						AudioItem audioItem = playlist.getCurrentItem();
						if(audioItem != null)
						{
							audioCache.setProgress(audioItem.getUri(), 0);
						}
					}
					if(getSeekBar() != null && isCurrentTrackActive())
					{
						seekBar.setProgress(0);
						String currentTime = "0:00";
						setCurrentTimeText(currentTime);
					}
				}
				result = true;
				break;

			case 11:
				if(audioCache != null)
				{
					String currentAudioFile = getCurrentFile();
					// The third argument mirrors the AUTOPLAY extra of the fallback intent below:
					// true here, false in the download-only item.
					audioCache.download(currentAudioFile, false, true);
				}
				else
				{
					Intent intent = new Intent("com.talsaza.pirith.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					String currentAudioFile = getCurrentFile();
					intent.putExtra("com.talsaza.pirith.extra.FROM_URI", currentAudioFile);
					String autoPlayExtra = "com.talsaza.pirith.extra.AUTOPLAY";
					intent.putExtra(autoPlayExtra, true);
					startService(intent);
				}
				result = true;
				break;

			case 12:
				if(audioCache != null)
				{
					String currentAudioFile = getCurrentFile();
					audioCache.download(currentAudioFile, false, false);
				}
				else
				{
					Intent intent = new Intent("com.talsaza.pirith.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					String currentAudioFile = getCurrentFile();
					intent.putExtra("com.talsaza.pirith.extra.FROM_URI", currentAudioFile);
					String autoPlayExtra = "com.talsaza.pirith.extra.AUTOPLAY";
					boolean autoPlay = false;
					intent.putExtra(autoPlayExtra, autoPlay);
					startService(intent);
				}
				result = true;
				break;

			// Cancelling needs the bound cache; there is no intent fallback.
			case 13:
				if(audioCache != null)
				{
					String currentFile = getCurrentFile();
					audioCache.cancelDownload(currentFile);
				}
				result = true;
				break;

			case 19:
				if(audioCache != null)
				{
					String currentFile = getCurrentFile();
					audioCache.deleteFile(currentFile);
				}
				else
				{
					Intent intent = new Intent("com.talsaza.pirith.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					String currentFile = getCurrentFile();
					intent.putExtra("com.talsaza.pirith.extra.FROM_URI", currentFile);
					startService(intent);
				}
				result = true;
				break;

			default:
				result = super.onContextItemSelected(item);
				break;
		}

		return result;
	}

	/**
	 * Sets up the layout, status color, buttons, context menus, action bar and background. It then
	 * tries to show a track from the saved state or from the launching intent's TRACK_INDEX.
	 */
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.podcast_episode_podcast21892);
		TextView statusText = (TextView)findViewById(R.id.status_text);
		if(statusText != null)
			try
			{
				String color = "#bebebe";
				statusText.setTextColor(ColorParser.parseColor(color));
			}
			catch(IllegalArgumentException illegalargumentexception) { }
		if(playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if(playButton != null)
		{
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}
		if(pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if(pauseButton != null)
		{
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		if(buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		if(buttonsView != null)
			registerForContextMenu(buttonsView);
		// The lookup runs only while the id is still -1, so an id already found is kept.
		if(podcastId == -1)
			podcastId = MenuHelper.findTitleIndex(this, "com.talsaza.pirith.Podcast21892");
		ActionBar actionBar = getSupportActionBar();
		if(actionBar != null)
		{
			boolean backEnabled = true;
			MenuHelper.setupActionBar(actionBar, backEnabled, themeHelper.getStyle(this, "list"));
			if(podcastId >= 0)
			{
				String menuTitle = MenuHelper.getTitle(this, podcastId);
				MenuHelper.setTitle(actionBar, menuTitle);
			}
			else
			{
				String appName = getString(R.string.app_name);
				MenuHelper.setTitle(actionBar, appName);
			}
		}
		backgroundImage = (ImageView)findViewById(R.id.background_image);
		if(backgroundImage != null)
			ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.podcast21892_background_image);
		if(savedInstanceState != null)
		{
			// Bundle.getInt returns 0 when the key is absent; onSaveInstanceState always writes
			// it.
			currentTrackIndex = savedInstanceState.getInt("Track");
			if(playlist != null && currentTrackIndex != -1)
				showTrack(currentTrackIndex);
		}
		if(playlist != null && currentTrackIndex == -1)
		{
			Intent intent = getIntent();
			if(intent != null)
			{
				int trackExtra = intent.getIntExtra("TRACK_INDEX", -1);
				Playlist templist = Podcast21892_PlaylistManager.getCurrentPlaylist();
				playlist = templist;
				showTrack(trackExtra);
			}
		}
		LifecycleHelper.onCreate(this);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	/**
	 * The menu is built only when both the cache and the playlist are present. A remote item that
	 * is not cached gets download, cancel, stream, pause and stop entries; any other item gets
	 * play, pause and stop. Rewind and delete are added in both cases.
	 */
	public void onCreateContextMenu(ContextMenu menu, View view, android.view.ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, view, menuInfo);
		if(menu != null)
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
			Playlist temp = playlist;
			if(audioCache != null && temp != null)
			{
				AudioItem audioItem = temp.getItem(currentTrackIndex);
				boolean canDownload = audioItem != null && audioItem.isRemote() && !audioCache.isCached(getCurrentFile());
				if(canDownload)
				{
					if(s_audioCacheEnabled && isDownloadable(getCurrentFile()))
					{
						addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
						addMenuItem(menu, 12, R.string.audio_context_menu_download);
					}
					if(isDownloading(getCurrentFile()))
						addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);

					String fromUri = getCurrentFile();
					boolean streamable = false;
					if(audioCache != null)
					{
						CacheStatus loadedState = audioCache.getStatus(fromUri);
						// Stream is offered only when the file is not already streaming,
						// downloading, downloaded, playing or paused.
						streamable = loadedState != CacheStatus.STREAMING && loadedState != CacheStatus.DOWNLOADING && loadedState != CacheStatus.DOWNLOADED && loadedState != CacheStatus.PLAYING && loadedState != CacheStatus.PAUSED;
					}
					if(streamable)
						addMenuItem(menu, 14, R.string.audio_context_menu_stream);
					// isCurrentTrackActive is false when audioService is null, so the calls after
					// && are only reached with a bound service.
					if(isCurrentTrackActive() && audioService.isPlaying())
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					if(isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused()))
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
				else if(audioService != null)
				{
					if(!isCurrentTrackActive() || !audioService.isPlaying())
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					if(isCurrentTrackActive() && audioService.isPlaying())
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					if(isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused()))
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
				else
				{
					// audioService is null in this branch, so isCurrentTrackActive is false and
					// play is always added without calling isPlaying.
					if(!isCurrentTrackActive() || !audioService.isPlaying())
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
				}
				// Rewind appears only once the bar has moved past 0.
				if(seekBar != null && seekBar.getProgress() > 0)
					addMenuItem(menu, 18, R.string.audio_context_menu_rewind);

				if(audioCache.isCached(getCurrentFile()))
					addMenuItem(menu, 19, R.string.audio_context_menu_delete);
			}
		}
	}

	/**
	 * Skips ids already in the menu, so no entry is added twice.
	 */
	private static void addMenuItem(ContextMenu menu, int itemId, int stringResourceId)
	{
		if(menu.findItem(itemId) == null)
			menu.add(0, itemId, 0, stringResourceId);
	}

	protected Dialog onCreateDialog(int id)
	{
		Dialog result = null;
		switch(id)
		{
		case 0:
			result = DialogFactory.create(this);
			break;

		default:
			result = super.onCreateDialog(id);
			break;
		}
		return result;
	}

	/**
	 * Keeps references to the goto, download, cancel and delete items so later calls can toggle
	 * their visibility. When sharing is on, it builds a text like "Ep (A, B) <uri>" for title Ep,
	 * artist A and album B, wrapped in the listening_to string.
	 */
	public boolean onCreateOptionsMenu(Menu menu)
	{
		boolean result = false;
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		if(showShareAction)
		{
			MenuItem menuItem = menu.findItem(R.id.share);
			if(menuItem != null)
			{
				ShareActionProvider shareActionProvider = (ShareActionProvider)menuItem.getActionProvider();
				if(shareActionProvider != null)
				{
					shareActionProvider.setShareHistoryFileName("share_history.xml");
					String listeningString;
					String title = getTitle().toString();
					if(playlist != null)
					{
						AudioItem audioItem = playlist.getItem(currentTrackIndex);
						if(audioItem != null)
						{
							title = audioItem.getTitle();
							String artist = audioItem.getArtist();
							String album = audioItem.getAlbum();
							String year = audioItem.getDate();
							boolean hasArtist = artist != null && artist.length() > 0;
							boolean hasAlbum = album != null && album.length() > 0;
							boolean hasYear = year != null && year.length() > 0;
							if(hasArtist || hasAlbum || hasYear)
							{
								title += " (";
								if(hasArtist)
								{
									title += artist;
									if(hasAlbum)
										title += ", " + album;
									if(hasYear)
									{
										Date yearDate = DateParser.parse(year);
										if(yearDate != null)
										{
											String formattedDate = DateUtils.formatDateTime(this, yearDate.getTime(), 524304);
											title += ", " + formattedDate;
										}
									}
								}
								else if(hasAlbum)
								{
									title += album;
									if(hasYear)
									{
										Date yearDate = DateParser.parse(year);
										if(yearDate != null)
										{
											String formattedDate = DateUtils.formatDateTime(this, yearDate.getTime(), 524304);
											title += ", " + formattedDate;
										}
									}
								}
								if(hasYear)
								{
									Date yearDate = DateParser.parse(year);
									if(yearDate != null)
									{
										String formattedDate = DateUtils.formatDateTime(this, yearDate.getTime(), 524304);
										title += formattedDate;
									}
								}
								title = title + ")";
							}
							title = title + " ";
							title = title + audioItem.getUri();
							listeningString = title;
						} else
						{
							// An index with no item shares an empty title.
							listeningString = "";
						}
					} else
					{
						listeningString = title;
					}

					Intent shareIntent = new Intent(Intent.ACTION_SEND);
					String contentType = "text/plain";
					shareIntent.setType(contentType);
					String extraText = "android.intent.extra.TEXT";
					String listeningString2 = getString(R.string.listening_to, listeningString);
					shareIntent.putExtra(extraText, listeningString2);
					shareActionProvider.setShareIntent(shareIntent);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		boolean addAudioItems = true;
		// Common items are added after the episode menu is inflated, so both appear.
		MenuHelper.addCommonItems(inflater, menu, addAudioItems);
		result = super.onCreateOptionsMenu(menu);
		return result;
	}

	/**
	 * Drops the background drawables after the framework teardown.
	 */
	protected void onDestroy()
	{
		LifecycleHelper.onDestroy(this);
		super.onDestroy();
		if(backgroundImage != null)
		{
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	/**
	 * The playlist is replaced only when the manager returns one, and a track is shown only when
	 * TRACK_INDEX is present.
	 */
	protected void onNewIntent(Intent intent)
	{
		if(intent != null)
		{
			setIntent(intent);
			Playlist templist = Podcast21892_PlaylistManager.getCurrentPlaylist();
			if(templist != null)
				playlist = templist;
			int trackExtra = intent.getIntExtra("TRACK_INDEX", -1);
			if(trackExtra != -1)
				showTrack(trackExtra);
		}
	}

	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = false;
		switch(item.getItemId())
		{
			case R.id.preferences:
				startActivity(new Intent(this, PodcastPreferences.class));
				result = true;
				break;

			// Jumps to the playlist's current index; -1 means nothing is current, and a toast says
			// so.
			case R.id.goto_current_track:
				Playlist temp = playlist;
				if(temp != null)
				{
					int currentTrack = temp.getCurrentIndex();
					if(currentTrack != -1)
						showTrack(currentTrack);
					else
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				result = true;
				break;

			case R.id.stop:
				if(isPlaylistItemPlaying())
				{
					Intent intent = new Intent("com.talsaza.pirith.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				result = true;
				break;

			case R.id.rewind:
				if(isPlaylistItemPlaying())
				{
					audioService.seekTo(0);
					if(audioCache != null && playlist != null)
					{
						AudioItem audioItem = playlist.getCurrentItem();
						if(audioItem != null)
						{
							audioCache.setProgress(audioItem.getUri(), 0);
						}
					}
					if(getSeekBar() != null && isCurrentTrackActive())
					{
						seekBar.setProgress(0);
						String currentTime = "0:00";
						setCurrentTimeText(currentTime);
					}
				}
				result = true;
				break;

			case R.id.download:
				if(audioCache != null)
				{
					String currentFile = getCurrentFile();
					boolean interactive = false;
					audioCache.download(currentFile, false, interactive);
				}
				else
				{
					Intent intent = new Intent("com.talsaza.pirith.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					String autoPlayExtra = "com.talsaza.pirith.extra.AUTOPLAY";
					String currentFile = getCurrentFile();
					intent.putExtra("com.talsaza.pirith.extra.FROM_URI", currentFile);
					boolean autoPlay = false;
					intent.putExtra(autoPlayExtra, autoPlay);
					startService(intent);
				}
				result = true;
				break;

			case R.id.cancel_download:
				if(audioCache != null)
				{
					String currentFile = getCurrentFile();
					audioCache.cancelDownload(currentFile);
				}
				result = true;
				break;

			case R.id.delete:
				if(audioCache != null)
				{
					String currentFile = getCurrentFile();
					audioCache.deleteFile(currentFile);
				}
				else
				{
					Intent intent = new Intent("com.talsaza.pirith.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					String currentFile = getCurrentFile();
					intent.putExtra("com.talsaza.pirith.extra.FROM_URI", currentFile);
					startService(intent);
				}
				result = true;
				break;

			default:
				// Items this class does not handle go to MenuHelper first, then to the superclass.
				result = MenuHelper.handleMenuItem(this, item);
				if(!result)
					result = super.onOptionsItemSelected(item);
				break;
		}

		return result;
	}

	protected void onPause()
	{
		LifecycleHelper.onPause(this);
		super.onPause();
	}

	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
	}

	/**
	 * Goto is visible when the service holds this playlist and its current index is neither -1 nor
	 * the shown track. Download, cancel and delete follow the cache status of the shown file. All
	 * three are hidden when caching is off or no cache or playlist is available.
	 */
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		if(gotoTrackItem != null)
		{
			boolean gotoVisible = false;
			if(playlist != null && audioService != null)
			{
				boolean currentPlaylistItemPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				int activeTrackIndex = playlist.getCurrentIndex();
				if(currentPlaylistItemPlaying && activeTrackIndex != -1 && activeTrackIndex != currentTrackIndex)
					gotoVisible = true;
			}
			gotoTrackItem.setVisible(gotoVisible);
		}
		if(s_audioCacheEnabled && audioCache != null && playlist != null)
		{
			String currentFile = getCurrentFile();
			boolean downloadVisible = false;
			boolean cancelVisible = false;
			boolean deleteVisible = false;
			AudioItem audioItem = playlist.getItem(currentTrackIndex);
			if(audioItem != null)
			{
				// Download and cancel are considered only for remote files that are not cached
				// yet.
				boolean canDownload = audioItem.isRemote() && !audioCache.isCached(currentFile);
				if(canDownload)
				{
					if(downloadItem != null)
						downloadVisible = isDownloadable(currentFile);
					if(cancelDownloadItem != null)
						cancelVisible = isDownloading(currentFile);
				}
				if(deleteItem != null)
					deleteVisible = audioItem.isRemote() && audioCache.isCached(getCurrentFile());
			}
			if(downloadItem != null)
				downloadItem.setVisible(downloadVisible);
			if(cancelDownloadItem != null)
				cancelDownloadItem.setVisible(cancelVisible);
			if(deleteItem != null)
				deleteItem.setVisible(deleteVisible);
		}
		else
		{
			if(downloadItem != null)
				downloadItem.setVisible(false);
			if(cancelDownloadItem != null)
				cancelDownloadItem.setVisible(false);
			if(deleteItem != null)
				deleteItem.setVisible(false);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	protected void onResume()
	{
		super.onResume();
		LifecycleHelper.onResume(this);
	}

	public Object onRetainNonConfigurationInstance()
	{
		return super.onRetainNonConfigurationInstance();
	}

	/**
	 * Stores the shown index under "Track", which onCreate reads back.
	 */
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putInt("Track", currentTrackIndex);
	}

	/**
	 * Loads the playlist and shows the track before the services are bound. AudioServiceConnection
	 * shows the track again once the service arrives. It then reloads the play mode, binds both
	 * services and registers the receivers.
	 */
	protected void onStart()
	{
		super.onStart();
		LifecycleHelper.onStart(this);
		if(playlist == null)
		{
			Playlist temp = Podcast21892_PlaylistManager.getCurrentPlaylist();
			temp = Podcast21892_PlaylistManager.getCurrentPlaylist();
			playlist = temp;
		}
		if(playlist != null)
		{
			if(currentTrackIndex != -1)
			{
				showTrack(currentTrackIndex);
			}
			else
			{
				Intent intent = getIntent();
				if(intent != null)
				{
					int trackExtra = intent.getIntExtra("TRACK_INDEX", -1);
					if(trackExtra != -1)
						showTrack(trackExtra);
				}
			}
		}
		playMode = PodcastPreferences.getDefaultPlayMode(this);
		// The flags prevent a second bind while one is bound or still pending.
		if(!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			Intent intent = new Intent("com.talsaza.pirith.audio.action.START", null, getApplicationContext(), AudioService.class);
			String playerTypeExtra = "com.talsaza.pirith.extra.PLAYER_TYPE";
			int shoutcast = 2;
			intent.putExtra(playerTypeExtra, shoutcast);
			int serviceFlags = 1;
			bindService(intent, audioServiceConnection, serviceFlags);
		}
		if(!cacheServiceBound && !cacheServiceBinding)
		{
			cacheServiceBinding = true;
			Intent intent = new Intent("com.talsaza.pirith.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			int serviceFlags = 1;
			bindService(intent, cacheServiceConnection, serviceFlags);
		}
		// Each receiver is registered only if onStop has cleared it, so none is registered twice.
		if(audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.talsaza.pirith.broadcast.STATE_CHANGED");
			filter.addAction("com.talsaza.pirith.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.talsaza.pirith.broadcast.POSITION_CHANGED");
			filter.addAction("com.talsaza.pirith.broadcast.TRACK_CHANGED");
			filter.addAction("com.talsaza.pirith.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			Podcast21892_Episode$AudioServiceReceiver receiver = new Podcast21892_Episode$AudioServiceReceiver(this);
			audioServiceReceiver = receiver;
			if(audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver, filter);
		}
		if(fileDownloaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.talsaza.pirith.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.talsaza.pirith.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.talsaza.pirith.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.talsaza.pirith.FileDownloader.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			Podcast21892_Episode$FileDownloaderReceiver receiver = new Podcast21892_Episode$FileDownloaderReceiver(this);
			fileDownloaderReceiver = receiver;
			if(fileDownloaderReceiver != null)
				registerReceiver(fileDownloaderReceiver, filter);
		}
		if(cacheReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.talsaza.pirith.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.talsaza.pirith.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.talsaza.pirith.AudioCache.broadcast.LOADED");
			filter.addAction("com.talsaza.pirith.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("com.talsaza.pirith.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.talsaza.pirith.AudioCache.broadcast.DELETED");
			filter.addAction("com.talsaza.pirith.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.talsaza.pirith.AudioCache.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			Podcast21892_Episode$AudioCacheServiceReceiver receiver = new Podcast21892_Episode$AudioCacheServiceReceiver(this);
			cacheReceiver = receiver;
			if(cacheReceiver != null)
				registerReceiver(cacheReceiver, filter);
		}
		// Has no effect here unless the audio service is already bound; otherwise the connection
		// callback calls it.
		updateSeekBar();
	}

	/**
	 * Saves the cache before unbinding, through the bound service or, if none is bound, a
	 * SAVE_CACHE intent. It then unbinds both services, unregisters the receivers and pauses the
	 * ticker.
	 */
	protected void onStop()
	{
		super.onStop();
		if(audioCache != null)
		{
			audioCache.saveCache("Podcast21892_cache.dat");
		}
		else
		{
			Intent intent = new Intent("com.talsaza.pirith.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
			intent.putExtra("com.talsaza.pirith.extra.FILENAME", "Podcast21892_cache.dat");
			startService(intent);
		}
		if(serviceBound || serviceBinding)
		{
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
			audioService = null;
		}
		if(cacheServiceBound || cacheServiceBinding)
		{
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
			cacheServiceBinding = false;
			audioCache = null;
		}
		if(audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if(fileDownloaderReceiver != null)
		{
			unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		if(cacheReceiver != null)
		{
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		pauseTicker();
		// View references are cleared so they are looked up afresh after the next start.
		statusText = null;
		seekBar = null;
		LifecycleHelper.onStop(this);
	}

	/**
	 * Returns "" when there is no playlist or no item at the shown index. Every URI check in the
	 * receivers requires a non-empty URI, so "" never matches.
	 */
	final String getCurrentFile()
	{
		String currentFile = "";
		if(playlist != null)
		{
			AudioItem audioItem = playlist.getItem(currentTrackIndex);
			if(audioItem != null)
				currentFile = audioItem.getUri();
		}
		return currentFile;
	}

	final boolean isCurrentFile(String filename)
	{
		boolean result = false;
		if(filename != null && filename.length() > 0)
		{
			String currentFile = getCurrentFile();
			if(filename.equals(currentFile))
				result = true;
		}
		return result;
	}

	/**
	 * Only a positive saved position moves the bar; 0 leaves it as it is.
	 */
	final void updateSavedProgress(String currentFile)
	{
		if(audioCache != null)
		{
			int seekTo = audioCache.getProgress(currentFile);
			if(seekTo > 0 && getSeekBar() != null)
			{
				seekBar.setProgress(seekTo);
				String currentTimeText = TimeFormatter.formatMillis(seekTo);
				setCurrentTimeText(currentTimeText);
			}
		}
	}

	/**
	 * STOPPED and READY blank the line; every other status shows its label.
	 */
	final void setStatusText(CacheStatus status)
	{
		if(statusText == null)
			statusText = (TextView)findViewById(R.id.status_text);
		if(statusText != null)
			if(status == CacheStatus.STOPPED || status == CacheStatus.READY)
				statusText.setText("");
			else
				statusText.setText(status.getLabel(this));
	}

	final void setStatusMessage(String message)
	{
		if(statusText == null)
			statusText = (TextView)findViewById(R.id.status_text);
		if(statusText != null)
			statusText.setText(message);
	}

	/**
	 * Uses the same test as isCurrentTrackActive. The file is marked PAUSED in the cache before
	 * the PAUSE intent is sent.
	 */
	final void pausePlayback()
	{
		if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.getTrackIndex() == currentTrackIndex)
		{
			if(audioCache != null)
			{
				String currentFile = getCurrentFile();
				audioCache.setStatus(currentFile, CacheStatus.PAUSED);
			}
			Intent intent = new Intent("com.talsaza.pirith.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(intent);
		}
	}

	private boolean isCurrentTrackActive()
	{
		boolean result = false;
		if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.getTrackIndex() == currentTrackIndex)
			result = true;
		return result;
	}

	/**
	 * True for QUEUED and DOWNLOADING; false when no cache is bound.
	 */
	private boolean isDownloading(String filename)
	{
		boolean result = false;
		if(audioCache != null)
		{
			CacheStatus status = audioCache.getStatus(filename);
			if(status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING)
				result = true;
		}
		return result;
	}

	/**
	 * False when no cache is bound, or when the file is queued, downloading, downloaded or
	 * playing.
	 */
	private boolean isDownloadable(String filename)
	{
		boolean result = false;
		if(audioCache != null)
		{
			CacheStatus status = audioCache.getStatus(filename);
			if(status != CacheStatus.QUEUED && status != CacheStatus.DOWNLOADING && status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING)
				result = true;
		}
		return result;
	}

	/**
	 * Requires a valid shown index. It hands the playlist to the service and flags manual control.
	 * Local and asset items play at once from the seek bar position. Remote items that are not
	 * live either play when cached, stream in STREAM mode, or start a download with the third
	 * argument true, as with the download-and-play item. Live remote streams take neither branch.
	 */
	private void startPlayback(PlayMode forceMode)
	{
		Playlist temp = playlist;
		if(temp != null && temp.isValidIndex(currentTrackIndex))
		{
			if(audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.refresh();
				boolean byUser = true;
				audioService.setManualControl(byUser);
			}
			AudioItem audioItem = temp.getItem(currentTrackIndex);
			if(audioItem != null)
			{
				if(audioItem.isLocal() || audioItem.isAsset())
				{
					Intent intent = new Intent("com.talsaza.pirith.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					intent.putExtra("com.talsaza.pirith.extra.TRACK_INDEX", currentTrackIndex);
					String playerTypeExtra = "com.talsaza.pirith.extra.PLAYER_TYPE";
					int shoutcast = 2;
					intent.putExtra(playerTypeExtra, shoutcast);
					// The seek bar position in milliseconds becomes both the SEEK_TO extra and the
					// saved progress.
					int seekTo = getSeekPosition();
					intent.putExtra("com.talsaza.pirith.extra.SEEK_TO", seekTo);
					if(audioCache != null)
						audioCache.setProgress(audioItem.getUri(), seekTo);
					setStatusText(CacheStatus.PLAYING);
					startPlaybackService(intent);
				}
				else if(!audioItem.isLiveStream() && audioItem.isRemote())
				{
					if(audioCache != null)
					{
						boolean cached = audioCache.isCached(audioItem.getUri());
						if(cached)
						{
							Intent intent = new Intent("com.talsaza.pirith.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							intent.putExtra("com.talsaza.pirith.extra.TRACK_INDEX", currentTrackIndex);
							String playerTypeExtra = "com.talsaza.pirith.extra.PLAYER_TYPE";
							int shoutcast = 2;
							intent.putExtra(playerTypeExtra, shoutcast);
							int seekTo = getSeekPosition();
							intent.putExtra("com.talsaza.pirith.extra.SEEK_TO", seekTo);
							audioCache.setProgress(audioItem.getUri(), seekTo);
							if(audioService != null && isCurrentFile(audioService.getCurrentItem().getUri()))
							{
								if(audioService.isStreaming())
									setStatusText(CacheStatus.STREAMING);
								else
									setStatusText(CacheStatus.PLAYING);
							}
							else
							{
								setStatusText(CacheStatus.PLAYING);
							}
							startPlaybackService(intent);
						}
						else if(forceMode == PlayMode.STREAM)
						{
							Intent intent = new Intent("com.talsaza.pirith.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							intent.putExtra("com.talsaza.pirith.extra.TRACK_INDEX", currentTrackIndex);
							String playerTypeExtra = "com.talsaza.pirith.extra.PLAYER_TYPE";
							int shoutcast = 2;
							intent.putExtra(playerTypeExtra, shoutcast);
							int seekTo = getSeekPosition();
							intent.putExtra("com.talsaza.pirith.extra.SEEK_TO", seekTo);
							audioCache.setProgress(audioItem.getUri(), seekTo);
							if(audioService != null && isCurrentFile(audioService.getCurrentItem().getUri()))
							{
								if(audioService.isPlayingLocal())
									setStatusText(CacheStatus.PLAYING);
								else
									setStatusText(CacheStatus.STREAMING);
							}
							else
							{
								setStatusText(CacheStatus.STREAMING);
							}
							startPlaybackService(intent);
						}
						else if(isDownloadable(audioItem.getUri()))
						{
							String currentAudioFile = audioItem.getUri();
							if(currentAudioFile != null && currentAudioFile.length() > 0)
							{
								// External storage is checked before starting a download; without
								// it a toast is shown instead.
								boolean hasExternalStorage = StorageChecker.isExternalStorageAvailable();
								if(hasExternalStorage)
								{
									int seekTo = getSeekPosition();
									audioCache.setProgress(audioItem.getUri(), seekTo);
									// download returning false means the download did not start,
									// and a toast reports it.
									if(!audioCache.download(currentAudioFile, false, true))
									{
										Toast toast = Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG);
										toast.show();
									}
								}
								else
								{
									Toast toast = Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG);
									toast.show();
								}
							}
						}
					}
					else
					{
						Toast toast = Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG);
						toast.show();
					}
				}
			}
		}
	}

	/**
	 * Visible when the service holds this playlist and the playlist's current index differs from
	 * the shown track. The menu is invalidated only when visibility actually changes.
	 */
	final void updateGotoTrackItem()
	{
		if(gotoTrackItem != null)
		{
			boolean oldVisibility = gotoTrackItem.isVisible();
			boolean newVisibility = false;
			if(audioService != null && currentTrackIndex != -1 && isPlaylistItemPlaying())
			{
				if(playlist != null && playlist.getCurrentIndex() != currentTrackIndex)
					newVisibility = true;
			}
			Playlist ptemp = playlist;
			AudioService astemp = audioService;
			if(oldVisibility != newVisibility)
			{
				gotoTrackItem.setVisible(newVisibility);
				invalidateOptionsMenu();
			}
		}
	}

	private boolean isPlaylistItemPlaying()
	{
		boolean result = false;
		if(audioService != null && playlist != null)
		{
			result = playlist.isSamePlaylist(audioService.getPlaylist());
		}
		return result;
	}

	/**
	 * Recomputes the download, cancel and delete visibility and invalidates the options menu only
	 * if one of them changed, since the receivers call this on every progress broadcast.
	 */
	final void refreshMenuItems()
	{
		boolean resultChanged = false;
		if(audioCache != null && playlist != null)
		{
			String currentFile = getCurrentFile();
			boolean menuPossible = false;
			AudioItem item = playlist.getItem(currentTrackIndex);
			if(item != null)
			{
				boolean canDownload = item.isRemote() && !audioCache.isCached(currentFile);
				menuPossible = canDownload;
			}
			if(downloadItem != null)
			{
				boolean visible = downloadItem.isVisible();
				boolean downloadVisible = false;
				if(menuPossible && isDownloadable(currentFile))
					downloadVisible = true;
				if(visible != downloadVisible)
				{
					downloadItem.setVisible(downloadVisible);
					resultChanged = true;
				}
			}
			if(cancelDownloadItem != null)
			{
				boolean visible = cancelDownloadItem.isVisible();
				boolean cancelVisible = false;
				if(menuPossible)
				{
					boolean isDownloading = false;
					if(audioCache != null)
					{
						CacheStatus loadedState = audioCache.getStatus(currentFile);
						if(loadedState == CacheStatus.DOWNLOADING)
							isDownloading = true;
					}
					if(isDownloading)
						cancelVisible = true;
				}
				if(visible != cancelVisible)
				{
					cancelDownloadItem.setVisible(cancelVisible);
					resultChanged = true;
				}
			}
			if(deleteItem != null)
			{
				boolean visible = deleteItem.isVisible();
				boolean deleteVisible = false;
				if(item != null && item.isRemote() && audioCache.isCached(getCurrentFile()))
					deleteVisible = true;
				if(visible != deleteVisible)
				{
					deleteItem.setVisible(deleteVisible);
					resultChanged = true;
				}
			}
		}
		else
		{
			if(downloadItem != null && downloadItem.isVisible())
			{
				downloadItem.setVisible(false);
				resultChanged = true;
			}
			if(cancelDownloadItem != null && cancelDownloadItem.isVisible())
			{
				cancelDownloadItem.setVisible(false);
				resultChanged = true;
			}
			if(deleteItem != null && deleteItem.isVisible())
			{
				deleteItem.setVisible(false);
				resultChanged = true;
			}
		}
		if(resultChanged)
			invalidateOptionsMenu();
	}

	/**
	 * Milliseconds from the seek bar, or 0 when there is none.
	 */
	private int getSeekPosition()
	{
		int result = 0;
		if(getSeekBar() != null)
			result = seekBar.getProgress();
		return result;
	}

	/**
	 * Starts the service, then binds it if it is not bound. When it is already bound the seek bar
	 * is refreshed now; otherwise AudioServiceConnection refreshes it on connect.
	 */
	final void startPlaybackService(Intent intent)
	{
		startService(intent);
		if(!serviceBound)
		{
			serviceBinding = true;
			int serviceFlags = 1;
			bindService(intent, audioServiceConnection, serviceFlags);
		}
		else
		{
			updateSeekBar();
		}
	}

	static
	{
		s_audioCacheEnabled = false;
		themeHelper = new ThemeHelper();
	}

	/**
	 * On connect it stores the service, marks it bound, shows the track again to sync its state
	 * and updates the seek bar. On disconnect it clears both fields.
	 */
	static class AudioServiceConnection implements ServiceConnection
	{
		private final Podcast21892_Episode episode;

		AudioServiceConnection(Podcast21892_Episode episode)
		{
			this.episode = episode;
		}

		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			episode.audioService = ((LocalBinder<AudioService>)binder).getService();
			episode.serviceBound = true;
			if(episode.currentTrackIndex >= 0)
				episode.showTrack(episode.currentTrackIndex);
			episode.updateSeekBar();
		}

		public void onServiceDisconnected(ComponentName name)
		{
			episode.audioService = null;
			episode.serviceBound = false;
		}
	}

	/**
	 * On connect it stores the service and requests the same cache file that
	 * AudioCacheServiceReceiver checks for LOADED and that onStop saves.
	 */
	static class CacheServiceConnection implements ServiceConnection
	{
		private final Podcast21892_Episode episode;

		CacheServiceConnection(Podcast21892_Episode episode)
		{
			this.episode = episode;
		}

		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			episode.audioCache = ((LocalBinder<AudioCacheService>)binder).getService();
			episode.cacheServiceBound = true;
			episode.audioCache.requestCache("Podcast21892_cache.dat");
		}

		public void onServiceDisconnected(ComponentName name)
		{
			episode.audioCache = null;
			episode.cacheServiceBound = false;
		}
	}

	static class PlayClickListener implements View.OnClickListener
	{
		private final Podcast21892_Episode episode;

		PlayClickListener(Podcast21892_Episode episode)
		{
			this.episode = episode;
		}

		public void onClick(View v)
		{
			// Uses the play mode reloaded from preferences in onStart.
			episode.startPlayback(episode.playMode);
		}
	}

	static class PauseClickListener implements View.OnClickListener
	{
		private final Podcast21892_Episode episode;

		PauseClickListener(Podcast21892_Episode episode)
		{
			this.episode = episode;
		}

		public void onClick(View v)
		{
			episode.pausePlayback();
		}
	}

	/**
	 * Shows the service's position in the time text while it plays the shown track.
	 */
	static class TickListener implements ProgressTicker.Callback
	{
		private final Podcast21892_Episode episode;

		TickListener(Podcast21892_Episode episode)
		{
			this.episode = episode;
		}

		public void onTick()
		{
			if(episode.isCurrentTrackActive() && episode.audioService.isPlaying())
				episode.setCurrentTimeText(TimeFormatter.formatMillis(episode.audioService.getPosition()));
		}
	}

	/**
	 * Posted by updateSeekBar; running it re-enters updateSeekBar, which posts it again while
	 * playing.
	 */
	static class ProgressUpdater implements Runnable
	{
		private final Podcast21892_Episode episode;

		ProgressUpdater(Podcast21892_Episode episode)
		{
			this.episode = episode;
		}

		public void run()
		{
			episode.updateSeekBar();
		}
	}

	/**
	 * Dragging shows the new time. On release the service seeks there if it plays the shown
	 * track; otherwise the position is where the next play starts.
	 */
	static class SeekChangeListener implements SeekBar.OnSeekBarChangeListener
	{
		private final Podcast21892_Episode episode;

		SeekChangeListener(Podcast21892_Episode episode)
		{
			this.episode = episode;
		}

		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
		{
			// Only user drags update the text; setProgress calls from code do not.
			if(fromUser)
				episode.setCurrentTimeText(TimeFormatter.formatMillis(progress));
		}

		public void onStartTrackingTouch(SeekBar seekBar)
		{
		}

		public void onStopTrackingTouch(SeekBar seekBar)
		{
			// isCurrentTrackActive also guarantees that audioService is non-null here.
			if(episode.isCurrentTrackActive())
				episode.audioService.seekTo(seekBar.getProgress());
		}
	}
}
