/*
 * Shows one episode of a playlist and drives its playback and download through two bound services.
 * onStart binds AudioService and AudioCacheService and registers three broadcast receivers. onStop
 * saves the cache, then unbinds the services and unregisters the receivers; the service fields are
 * set by the connection callbacks and cleared in onStop or on disconnect. showTrack fills the text
 * views for currentTrackIndex, then reads the cache and the player to set status, seek bar and
 * buttons. The receivers and connection callbacks call back into the package-private methods.
 * Buttons, the context menu and the options menu lead to direct service calls, with start-service
 * intents as fallback for download and delete when the cache is unbound.
 */
package com.talsaza.pirith;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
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

public class Podcast21893_Episode extends SherlockActivity {
	// Playlist related variables
	Playlist playlist;
	/**
	 * Index into playlist of the shown episode, -1 until a track is shown; it is saved under the
	 * key Track and restored in onCreate.
	 */
	int currentTrackIndex = -1;
	
	// Audio service related variables
	AudioService audioService;
	/**
	 * Set only by the connection callback; onStop clears it together with audioServiceBinding.
	 */
	boolean audioServiceBound = false;
	/**
	 * Marks a bind request whose connection has not arrived yet, so onStart does not bind twice
	 * and onStop still unbinds.
	 */
	private boolean audioServiceBinding = false;
	private Podcast21893_Episode$AudioServiceReceiver audioServiceReceiver;

	/**
	 * Title index from MenuHelper.findTitleIndex; a negative value makes the action bar show the
	 * app name instead.
	 */
	int podcastId = -1;
	
	/**
	 * When false, onCreateOptionsMenu removes the share item.
	 */
	private boolean shareEnabled = false;
	
	// Download related variables
	private static boolean downloadEnabled = false;
	
	// Cache service related variables
	AudioCacheService audioCacheService;
	/**
	 * Same bound and pending pair as for the audio service, used for AudioCacheService.
	 */
	boolean cacheServiceBound;
	private boolean cacheServiceBinding;
	
	// Downloader service related variables
	private Podcast21893_Episode$FileDownloaderReceiver fileDownloaderReceiver;
	
	private Podcast21893_Episode$AudioCacheServiceReceiver audioCacheServiceReceiver;
	
	/**
	 * Looked up lazily both here and by the receivers, so it stays null until a download broadcast
	 * or completion needs it.
	 */
	ProgressBar downloadProgress;
		
	// Other Activity managed member variables
	private TextView statusText;
	private static ThemeHelper resourceHelper = new ThemeHelper();
	private ImageView backgroundImage;
	SeekBar seekBar;
	/**
	 * True while the user drags the seek bar; PositionUpdater skips refreshing then so the thumb
	 * is not moved under the finger.
	 */
	boolean seeking;
	TextView currentTimeText;
	private TextView totalTimeText;
	
	/**
	 * Finds the seek bar on first use and keeps it; callers then use the seekBar field directly.
	 * onStop clears the field, so the next call looks it up again.
	 */
	final SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}
	
	/**
	 * Prefers the cache's stored status and falls back to newStatus only when the cache has NONE
	 * or is unbound. For example, a DOWNLOADED file that starts playing keeps the DOWNLOADED
	 * label, while a file with status NONE shows PLAYING.
	 */
	final CacheStatus resolveStatus(String fileuri, CacheStatus newStatus) {
		CacheStatus status = CacheStatus.NONE;
		if (audioCacheService != null) status = audioCacheService.getStatus(fileuri);
		
		if (status == CacheStatus.NONE) return newStatus;
		return status;
	}
	
	// Play/Pause button related variables
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	/**
	 * Replaced in every onStart from PodcastPreferences; play button and context Play use it,
	 * while context Stream forces STREAM.
	 */
	PlayMode playMode = PlayMode.STREAM;
	
	// Action bar menu related variables
	private MenuItem goToCurrentTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	
	/**
	 * Created with the activity; the cache receiver posts the delayed deleted-status reset on it.
	 */
	final Handler handler = new Handler();
	
	// Handle button press events
	private PlayClickListener playClickListener = new PlayClickListener(this, (byte) 0);
	private PauseClickListener pauseClickListener = new PauseClickListener(this, (byte) 0);
	
	// Android activity life-cycle methods
	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);
		
		// Set the content view to the episode layout
		setContentView(R.layout.podcast_episode_podcast21893);
		
		// Set the status text color
		TextView statusText = (TextView) findViewById(R.id.status_text);
		if (statusText != null) {
			try {
				// The parse is wrapped so a bad color string leaves the layout's own color.
				statusText.setTextColor(ColorParser.parseColor("#bebebe"));
			} catch (IllegalArgumentException e) {
				// ignore
			}
		}
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			// Long-pressing the buttons opens the audio context menu built in onCreateContextMenu.
			playButton.setOnClickListener(playClickListener);
			
			// Register the context menu on the buttons
			registerForContextMenu(playButton);
		}
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		if (buttonsView == null) buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null) registerForContextMenu(buttonsView);
		
		if (podcastId == -1) {
			// Looked up only while still -1, so a value already found is kept.
			podcastId = MenuHelper.findTitleIndex(this, "com.talsaza.pirith.Podcast21893");
		}
		
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			MenuHelper.setupActionBar(actionBar, true, resourceHelper.getStyle(this, "list"));
			if (podcastId >= 0) {
				MenuHelper.setTitle(actionBar, MenuHelper.getTitle(this, podcastId));
			} else {
				MenuHelper.setTitle(actionBar, getString(R.string.app_name));
			}
		}
		
		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null) ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.podcast21893_background_image);
		
		if (state != null) {
			// A restored index is shown here only if a playlist already exists; otherwise onStart
			// loads the playlist and shows this index.
			currentTrackIndex = state.getInt("Track");
			
			if (playlist != null && currentTrackIndex != -1) showTrack(currentTrackIndex);
		}
		
		// Runs only when a playlist is already held and no index was restored; it then reloads the
		// playlist and shows the intent's track.
		if (playlist != null && currentTrackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int track = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast21893_PlaylistManager.getCurrentPlaylist();
				showTrack(track);
			}
		}
		
		LifecycleHelper.onCreate(this);
		
		// Hardware volume keys adjust music volume while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	@Override
	protected void onDestroy() {	
		LifecycleHelper.onDestroy(this);

		super.onDestroy();
	
		// Clearing both drawables leaves the view holding no image after destroy.
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}
	
	@Override
	protected void onPause() {		
		LifecycleHelper.onPause(this);
		
		super.onPause();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		if (intent != null) {
			// The activity is reused for a new episode: the new intent replaces the old one, so a
			// later onStart reads its TRACK_INDEX.
			setIntent(intent);

			Playlist newPlaylist = Podcast21893_PlaylistManager.getCurrentPlaylist();
			// The current playlist is kept if the manager has none.
			if (newPlaylist != null) playlist = newPlaylist;
			
			int track = intent.getIntExtra("TRACK_INDEX", -1);
			if (track != -1) {
				showTrack(track);
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		LifecycleHelper.onResume(this);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		LifecycleHelper.onStart(this);
		
		// A playlist is fetched from the manager only when none is held; a saved index then wins
		// over the intent's TRACK_INDEX.
		if (playlist == null) {
			playlist = Podcast21893_PlaylistManager.getCurrentPlaylist();
			playlist = Podcast21893_PlaylistManager.getCurrentPlaylist();
		}

		if (playlist != null) {
			if (currentTrackIndex != -1) {
				showTrack(currentTrackIndex);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					int track = intent.getIntExtra("TRACK_INDEX", -1);
					if (track != -1) showTrack(track);
				}
			}
		}
		
		// Read on every start, so a change made in the preferences screen applies on return.
		playMode = PodcastPreferences.getDefaultPlayMode(this);
		
		// Bind to the media service
		if (!audioServiceBound && !audioServiceBinding) {
			// Set before bindService so a second onStart before the connection arrives does not
			// bind again.
			audioServiceBinding = true;
			Intent intent = new Intent("com.talsaza.pirith.audio.action.START", null, getApplicationContext(), AudioService.class);
			// Player type 2 is the same value the receivers check to recognise this screen's
			// player.
			intent.putExtra("com.talsaza.pirith.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Bind to the file cache service
		if (!cacheServiceBound && !cacheServiceBinding) {
			cacheServiceBinding = true;
			Intent intent = new Intent("com.talsaza.pirith.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Register for broadcast intents from audio service
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.talsaza.pirith.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.talsaza.pirith.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.talsaza.pirith.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.talsaza.pirith.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.talsaza.pirith.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioServiceReceiver = new Podcast21893_Episode$AudioServiceReceiver(this);
			if (audioServiceReceiver != null) registerReceiver(audioServiceReceiver, intentFilter);
		}
		
		// Register for broadcast intents from file downloader
		if (fileDownloaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.talsaza.pirith.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.talsaza.pirith.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.talsaza.pirith.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.talsaza.pirith.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			fileDownloaderReceiver = new Podcast21893_Episode$FileDownloaderReceiver(this);
			if (fileDownloaderReceiver != null) registerReceiver(fileDownloaderReceiver, intentFilter);
		}
		
		// Register for broadcast intents from the audio cache service
		if (audioCacheServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.talsaza.pirith.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.talsaza.pirith.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.talsaza.pirith.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.talsaza.pirith.AudioCache.broadcast.DOWNLOADING");
			intentFilter.addAction("com.talsaza.pirith.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.talsaza.pirith.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.talsaza.pirith.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.talsaza.pirith.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioCacheServiceReceiver = new Podcast21893_Episode$AudioCacheServiceReceiver(this);
			if (audioCacheServiceReceiver != null) registerReceiver(audioCacheServiceReceiver, intentFilter);
		}
		
		// Returns early while the audio service is not yet connected; the connection callback
		// calls it again.
		updateSeekBar();
	}

	@Override 
	protected void onStop() {
		super.onStop();
		
		if (audioCacheService != null) {
			// The cache is saved before the unbinding below, either directly or through a
			// SAVE_CACHE intent, to the same file name the connection requests on bind.
			audioCacheService.saveCache("Podcast21893_cache.dat");	
		} else {
			// Send a message to the audio cache service to update the file cache
			Intent cacheIntent = new Intent("com.talsaza.pirith.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
			cacheIntent.putExtra("com.talsaza.pirith.extra.FILENAME", "Podcast21893_cache.dat");
			startService(cacheIntent);
		}
		
		// Disconnect from the media service
		if (audioServiceBound || audioServiceBinding) {
			// Unbinding while the bind is still pending is also done, and clearing both flags lets
			// the next onStart bind afresh.
			unbindService(audioConnection);
			audioServiceBound = false;
			audioServiceBinding = false;
			audioService = null;
		}
		
		// Disconnect from the cache service
		if (cacheServiceBound || cacheServiceBinding) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
			cacheServiceBinding = false;
			audioCacheService = null;
		}
		
		// Unregister from media service broadcast intents
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		// Unregister from file downloader service broadcast intents
		if (fileDownloaderReceiver != null) {
			unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		
		if (audioCacheServiceReceiver != null) {
			unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}
		
		// Stops the paused-state blink so it does not tick while the screen is hidden.
		if (progressTicker != null) progressTicker.stop();
		
		// Cached views are dropped so the next use looks them up again.
		statusText = null;
		seekBar = null;
		
		LifecycleHelper.onStop(this);
	}
	
	@Override
    public void onSaveInstanceState(Bundle outState) {
	    // Only the track index is saved; onCreate reads it back under the same key.
	    super.onSaveInstanceState(outState);
	    
	    // Save instance state
	    outState.putInt("Track", currentTrackIndex);
    }

	@Override
	protected void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
	}
	
	@Override
	public Object onRetainNonConfigurationInstance () {
		return super.onRetainNonConfigurationInstance();
	}
	
	void startAudioService(Intent intent) {
		// A started service keeps running after onStop unbinds, so playback continues when the
		// screen is hidden.
		startService(intent);
		
		// Bind to the service
		if (!audioServiceBound) {			
			// When not bound, the play intent is used for binding too, and the connection callback
			// refreshes the seek bar; when already bound, the seek bar is refreshed at once.
			audioServiceBinding = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			updateSeekBar();
		}
	}
	
	final boolean isCurrentFile(String filename) {
		// Null or empty names never match, even when the current URI is empty.
		if (filename != null && filename.length() > 0 && filename.equals(getCurrentFileUri())) {
			return true;
		}
		return false;
	}

	// Audio controller related methods
	final String getCurrentFileUri() {
		// Gives the shown item's URI, or an empty string when there is no playlist or no item at
		// currentTrackIndex.
		AudioItem item = playlist != null ? playlist.getItem(currentTrackIndex) : null;
		return item != null ? item.getUri() : "";
	}
	
	
	// cache/status methods
	final void updateStatusFor(String filename) {
		// Leaves the status line unchanged while the cache is unbound.
		if (audioCacheService == null) return;
		
		CacheStatus status = audioCacheService.getStatus(filename);
		
		showStatus(status);
	}
	
	void showTrack(int trackIndex) {
		// Nothing changes, including currentTrackIndex, when there is no playlist or no item at
		// trackIndex.
		if (playlist != null) {
			AudioItem airingItem = playlist.getItem(trackIndex);
			if (airingItem != null) {
				currentTrackIndex = trackIndex;
				
				String title = airingItem.getTitle();
				String desc = airingItem.getDescription();
				String dateText = "";
				if (airingItem.getDate() != null && airingItem.getDate().length() > 0) {
					Date itemDate = DateParser.parse(airingItem.getDate());
					Date rightNow = new Date();
					if (itemDate != null) {
						// A parsable date shows as a span relative to now at minute resolution; an
						// unparsable one shows the raw date string.
						dateText = DateUtils.getRelativeTimeSpanString(itemDate.getTime(), rightNow.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE|DateUtils.FORMAT_ABBREV_MONTH).toString();
					} else {
						dateText = airingItem.getDate();
					}
				}
				
				// Update the title text
				TextView title_text = (TextView) findViewById(R.id.title_text);
				if (title_text != null) title_text.setText(title);
				
				TextView track_text = (TextView) findViewById(R.id.track_text);
				if (currentTrackIndex != -1 && playlist != null) {
					// The position shown is one-based: index 0 in a 12-item playlist formats
					// x_of_y with 1 and 12.
					String currentTrackText = getString(R.string.x_of_y, currentTrackIndex+1, playlist.size());

					if (track_text != null) {
						track_text.setText(currentTrackText);
						track_text.setVisibility(View.VISIBLE);
					}
				} else {
					if (track_text != null) track_text.setVisibility(View.GONE);
				}
				
				// Update the date text
				TextView date_text = (TextView) findViewById(R.id.date_text);
				if (dateText != null && dateText.length() > 0) {
					if (date_text != null) {
						date_text.setText(dateText);
						date_text.setVisibility(View.VISIBLE);
					}
				} else {
					if (date_text != null) date_text.setVisibility(View.GONE);
				}
				
				// Update the description text
				TextView desc_text = (TextView) findViewById(R.id.description_text);
				if (desc_text != null) {
					if (desc != null) {
						desc_text.setText(desc);
					} else {
						desc_text.setText(getString(R.string.no_description));
					}
				}
				
				// Show/hide the artist line and value text
				TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				TextView artistText = (TextView) findViewById(R.id.artist_text);
				if ("".length() > 0) {					
					if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
					if (artistText != null) {
						artistText.setText("");
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) artistHeading.setVisibility(View.GONE);
					if (artistLine != null) artistLine.setVisibility(View.GONE);
					if (artistText != null) artistText.setVisibility(View.GONE);
				}
				// Cache status and stored progress are applied first, so the player state handled
				// below can override them.
				updateStatusFor(airingItem.getUri());
				updateCacheProgress(airingItem.getUri());
				
				// Duration is in seconds while the seek bar works in milliseconds, so 90 s sets a
				// max of 90000.
				if (airingItem.getDuration() > 0) {
					setTotalTimeText(TimeFormatter.formatSeconds(airingItem.getDuration()));
					if (getSeekBar() != null) seekBar.setMax(airingItem.getDuration() * 1000);
				}
					
				updateGotoCurrentItem();
				updateMenuItems();
				
				// Same state handling as updatePlayerState, driven by the service's current state
				// rather than a broadcast.
				if (audioService != null) {
					updatePlayPauseButtons(audioService.isPlaying());
					PlayerState state = audioService.getState();
					if (state == PlayerState.Playing) {
						updateSeekBar();
						showPositionText();
						
						showStatus(resolveStatus(getCurrentFileUri(), CacheStatus.PLAYING));
					} else if (state == PlayerState.Paused) {
						showPausedState();
						
						showStatus(CacheStatus.PAUSED);
					} else if (state == PlayerState.Stopped) {
						resetProgress();
						showPositionText();
						
						showStatus(resolveStatus(getCurrentFileUri(), CacheStatus.STOPPED));
					} else if (state == PlayerState.Preparing) {
						showPositionText();
						if (playlist != null) {
							AudioItem currentItem = playlist.getItem(currentTrackIndex);
							// Buffering text appears only for a remote item that is not cached, or
							// when the cache is unbound.
							if (currentItem != null && currentItem.isRemote() && (audioCacheService == null || !audioCacheService.isCached(currentItem.getUri()))) {
								showStatusText(getString(R.string.buffering));
							}
						}
					}
				}
  
				String subType = "Podcast (" + MenuHelper.getTitle(this, podcastId) + ")";
			}
		}
	}
	
	// Update the buttons, seek bar and status for a new player state
	final void updatePlayerState(PlayerState state) {
		// Playing and Stopped go through resolveStatus, so a cached file keeps its cache label;
		// Paused always shows PAUSED and starts the blinking time.
		updatePlayPauseButtons(state == PlayerState.Playing);
		if (state == PlayerState.Playing) {
			updateSeekBar();
			showPositionText();
			
			showStatus(resolveStatus(getCurrentFileUri(), CacheStatus.PLAYING));
		} else if (state == PlayerState.Paused) {
			showPausedState();
			
			showStatus(CacheStatus.PAUSED);
		} else if (state == PlayerState.Stopped) {
			resetProgress();
			showPositionText();
			
			showStatus(resolveStatus(getCurrentFileUri(), CacheStatus.STOPPED));
		} else if (state == PlayerState.Preparing) {
			showPositionText();
			if (playlist != null) {
				AudioItem currentItem = playlist.getItem(currentTrackIndex);
				if (currentItem != null && currentItem.isRemote() && (audioCacheService == null || !audioCacheService.isCached(currentItem.getUri()))) {
					showStatusText(getString(R.string.buffering));
				}
			}
		}
	}

	// Private methods
	final void showStatusText(String statusMsg) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) statusText.setText(statusMsg);
	}
	
	private static void addMenuItem(ContextMenu contextMenu, int itemId, int titleResourceId) {
		// Skips ids already in the menu, so no entry appears twice.
		if (contextMenu.findItem(itemId) == null) contextMenu.add(0, itemId, 0, titleResourceId);
	}
	
	void updatePlayPauseButtons(boolean isPlaying) {
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (buttonsView == null) buttonsView = findViewById(R.id.buttons);
		
		if (buttonsView != null) {
			// Tapping the button strip pauses while playing and plays otherwise.
			buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
		}
		
		if (playButton != null) playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		if (pauseButton != null)  pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
	}

	// Connection to the AudioService
	private ServiceConnection audioConnection = new AudioServiceConnection(this); 
	
	// Connection to the AudioCacheService
	private ServiceConnection cacheConnection = new CacheServiceConnection(this); 
	
	// Audio playback methods
	void startPlayback(PlayMode playMode) {
		// Returns silently when there is no playlist or the shown index is not valid in it.
		if (playlist == null || !playlist.isValidIndex(currentTrackIndex)) return;
		
		if (audioService != null) {
			// The service gets this playlist before any PLAY intent, so TRACK_INDEX refers to the
			// same list.
			audioService.setPlaylist(playlist);
			audioService.refresh();
			audioService.setManualControl(true);
		}
		
		AudioItem item = playlist.getItem(currentTrackIndex);
		if (item == null) return;
		
		// Local files and assets play directly, starting from the seek bar position.
		if (item.isLocalFile() || item.isAsset()) {
			Intent playIntent = new Intent("com.talsaza.pirith.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			playIntent.putExtra("com.talsaza.pirith.extra.TRACK_INDEX", currentTrackIndex);
			playIntent.putExtra("com.talsaza.pirith.extra.PLAYER_TYPE", 2);
			// The seek bar value in milliseconds becomes the start point and is also stored as the
			// cache progress.
			int seekTo = getSeekProgress();
			playIntent.putExtra("com.talsaza.pirith.extra.SEEK_TO", seekTo);
			
			if (audioCacheService != null) audioCacheService.setProgress(item.getUri(), seekTo);
			showStatus(CacheStatus.PLAYING);
			startAudioService(playIntent);
		} else if (item.isExternal() || !item.isRemote()) {
			return;
		} else {
			// For remote items the cache service chooses between a cached copy, streaming and
			// downloading; an unbound cache only shows a toast.
			if (audioCacheService != null) {
				if (audioCacheService.isCached(item.getUri())) {
					Intent playIntent = new Intent("com.talsaza.pirith.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					playIntent.putExtra("com.talsaza.pirith.extra.TRACK_INDEX", currentTrackIndex);
					playIntent.putExtra("com.talsaza.pirith.extra.PLAYER_TYPE", 2);
					int seekTo = getSeekProgress();
					playIntent.putExtra("com.talsaza.pirith.extra.SEEK_TO", seekTo);
					
					audioCacheService.setProgress(item.getUri(), seekTo);

					// STREAMING is shown only if the service is already streaming this same file;
					// otherwise the cached copy counts as PLAYING.
					if (audioService != null && isCurrentFile(audioService.getCurrentItem().getUri()) && audioService.isStreaming()) {
						showStatus(CacheStatus.STREAMING);
					} else {
						showStatus(CacheStatus.PLAYING);
					}
					startAudioService(playIntent);
				} else if (playMode == PlayMode.STREAM) {
					Intent playIntent = new Intent("com.talsaza.pirith.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					playIntent.putExtra("com.talsaza.pirith.extra.TRACK_INDEX", currentTrackIndex);
					playIntent.putExtra("com.talsaza.pirith.extra.PLAYER_TYPE", 2);
					int seekTo = getSeekProgress();
					playIntent.putExtra("com.talsaza.pirith.extra.SEEK_TO", seekTo);
					
					audioCacheService.setProgress(item.getUri(), seekTo);
					// In STREAM mode an uncached file shows STREAMING, unless the player is
					// already playing this file from a local copy.
					if (audioService != null && isCurrentFile(audioService.getCurrentItem().getUri()) && audioService.isPlayingLocal()) {
						showStatus(CacheStatus.PLAYING);
					} else {
						showStatus(CacheStatus.STREAMING);
					}
					startAudioService(playIntent);
				} else if (canDownload(item.getUri())) {
					String fileuri = item.getUri();
					if (fileuri != null && fileuri.length() > 0) {
						if (StorageChecker.isExternalStorageAvailable()) {
							// The seek position is stored in the cache before the download
							// request.
							audioCacheService.setProgress(item.getUri(), getSeekProgress());
							if (!audioCacheService.download(fileuri, false, true)) {
								Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
						}
					}
				}
			} else {
				Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
			}
		}
	}
	
	private int getSeekProgress() {
		// Returns 0 when the layout has no seek bar.
		if (getSeekBar() != null) return seekBar.getProgress();
		return 0;
	}
	
	final void pausePlayback() {
		if (audioService == null) return;
		
		if (playlist == null) return;
		// Pauses only when the service holds this playlist at this track, so another track is
		// never paused from this screen.
		boolean playlistItemActive = playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.getTrackIndex() == currentTrackIndex;
		if (!playlistItemActive) return;
		
		// The cache records PAUSED before the PAUSE intent is sent.
		if (audioCacheService != null) audioCacheService.setStatus(getCurrentFileUri(), CacheStatus.PAUSED);
		
		startService(new Intent("com.talsaza.pirith.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
	}
	
	
	
	// Cache related helper methods
	final void updateCacheProgress(String fileName) {
		if (audioCacheService != null) {
			int progress = audioCacheService.getProgress(fileName);
			// A stored progress of 0 or less leaves the seek bar and time text as they are.
			if (progress > 0 && getSeekBar() != null) {
				seekBar.setProgress(progress);
				setCurrentTimeText(TimeFormatter.formatMillis(progress));
			}
		}
	}
	
	private boolean canDownload(String fileuri) {
		if (audioCacheService != null) {
			CacheStatus status = audioCacheService.getStatus(fileuri);
			
			// Queued, downloading, downloaded or playing files block a new download; any other
			// status, including NONE, allows one, while an unbound cache never does.
			if (status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING || status == CacheStatus.DOWNLOADED) return false;
				
			if (status == CacheStatus.PLAYING) return false;
				
			return true;
		}
		return false;
	}
	
	final void updateMenuItems() {
		// Visibility changes only where it differs, and the menu is invalidated once if anything
		// changed; onPrepareOptionsMenu then applies its own rules to the same items.
		boolean refresh = false;
		if (audioCacheService != null && playlist != null) {
			String fileUri = getCurrentFileUri();
			AudioItem item = playlist.getItem(currentTrackIndex);
			
			boolean downloadCapable = false;
			// Download-capable means a remote item with no cached copy.
			if (item != null && item.isRemote() && !audioCacheService.isCached(fileUri)) {
				downloadCapable = true;
			}
				
			if (downloadItem != null) {
				boolean current = downloadItem.isVisible();
				boolean visible = downloadCapable && canDownload(fileUri);
							
				if (current != visible) {
					downloadItem.setVisible(visible);
					refresh = true;
				}
			}
				
			if (cancelDownloadItem != null) {
				boolean current = cancelDownloadItem.isVisible();
				// Cancel shows only while DOWNLOADING here; onPrepareOptionsMenu also counts
				// QUEUED.
				boolean visible = downloadCapable && audioCacheService != null && audioCacheService.getStatus(fileUri) == CacheStatus.DOWNLOADING;
					
				if (current != visible) {
					cancelDownloadItem.setVisible(visible);
					refresh = true;
				}
			}
				
			if (deleteItem != null) {
				boolean current = deleteItem.isVisible();
				// Delete shows for any remote item that has a cached copy.
				boolean visible = item != null && item.isRemote() && audioCacheService.isCached(getCurrentFileUri());
					
				if (current != visible) {
					deleteItem.setVisible(visible);
					refresh = true;
				}
			}
		} else {
			// Without the cache service or a playlist, all three items are hidden.
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				refresh = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				refresh = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				refresh = true;
			}
		}
		
		if (refresh) invalidateOptionsMenu();
	}
	
	private boolean isPlaylistItemActive() {
		// True whenever the service holds this playlist, whatever track it is on.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	private boolean isCurrentTrackPlaying() {
		// Checks only that the service holds this playlist at the shown track; the player may be
		// paused or stopped.
		return audioService != null && playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.getTrackIndex() == currentTrackIndex);
	}
	
	private boolean isQueuedOrDownloading(String fileuri) {
		if (audioCacheService != null) {
			CacheStatus status = audioCacheService.getStatus(fileuri);
			
			if (status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING) return true;
				
			return false;
		}
		return false;
	}
	
	final void showPausedState() {
		// Starts the ticker whose callback toggles the current time text.
		if (progressTicker != null) progressTicker.start();
	}
	
	final void showPositionText() {
		// Stops the blink and leaves the time visible; nothing happens until currentTimeText has
		// been looked up.
		if (progressTicker != null && currentTimeText != null) {
			progressTicker.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	// Add context menu to play button view
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
	  super.onCreateContextMenu(menu, v, menuInfo);
	  
	  if (menu != null) {
		  menu.setHeaderTitle(R.string.audio_context_menu_title);
		  
		  // Without both the cache service and a playlist, the menu has only its header.
		  if (audioCacheService != null && playlist != null) {
			  AudioItem item = playlist.getItem(currentTrackIndex);
			  // Remote uncached items get download, cancel and stream entries; every other item
			  // gets play controls.
			  if (item != null && item.isRemote() && !audioCacheService.isCached(getCurrentFileUri())) {
				  // Download entries need downloadEnabled as well as a status that allows
				  // downloading.
				  if (downloadEnabled && canDownload(getCurrentFileUri())) {
					  addMenuItem(menu, CONTEXT_MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
					  addMenuItem(menu, CONTEXT_MENU_DOWNLOAD, R.string.audio_context_menu_download);
				  }
				  
				  if (isQueuedOrDownloading(getCurrentFileUri())) addMenuItem(menu, CONTEXT_MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
				  
				  String fileUri = getCurrentFileUri();
				  boolean canStream = false;
				  if (audioCacheService != null) {
					  CacheStatus status = audioCacheService.getStatus(fileUri);
					
					  // Stream is offered only when the file is not already streaming,
					  // downloading, downloaded, playing or paused.
					  if (status == CacheStatus.STREAMING || status == CacheStatus.DOWNLOADING || status == CacheStatus.DOWNLOADED || status == CacheStatus.PLAYING || status == CacheStatus.PAUSED) {
						  canStream = false;
					  } else {
						  canStream = true;
					  }
				 }
				  
				  if (canStream) addMenuItem(menu, CONTEXT_MENU_STREAM, R.string.audio_context_menu_stream);
				  
				  if (isCurrentTrackPlaying() && audioService.isPlaying()) addMenuItem(menu, CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
				  
				  if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) addMenuItem(menu, CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
				  
			  } else {
				  if (audioService != null) {
					  if (!isCurrentTrackPlaying() || !audioService.isPlaying()) addMenuItem(menu, CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
					  
					  if (isCurrentTrackPlaying() && audioService.isPlaying()) addMenuItem(menu, CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
					  
					  if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) addMenuItem(menu, CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
				  } else {
					  // With no audio service, isCurrentTrackPlaying is false, so the condition is
					  // true before audioService is touched and Play is always added.
					  if (!isCurrentTrackPlaying() || !audioService.isPlaying()) addMenuItem(menu, CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
					  
				  }
			  }
			  
			  // Rewind appears only once the seek bar is past 0.
			  if (seekBar != null && seekBar.getProgress() > 0) addMenuItem(menu, CONTEXT_MENU_REWIND, R.string.audio_context_menu_rewind);
			  if (audioCacheService.isCached(getCurrentFileUri())) addMenuItem(menu, CONTEXT_MENU_DELETE, R.string.audio_context_menu_delete);
		  }
	  }
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id) {
		case 0:
			// Dialog id 0 is the only one built here; other ids go to the superclass.
			dialog = DialogFactory.create(this);
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
	}
  
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getSupportMenuInflater();
	    inflater.inflate(R.menu.podcast_episode_options_menu, menu);
	    
	    // The items are kept in fields so updateMenuItems and updateGotoCurrentItem can change
	    // them later.
	    goToCurrentTrackItem = menu.findItem(R.id.goto_current_track);
	    downloadItem = menu.findItem(R.id.download);
	    cancelDownloadItem = menu.findItem(R.id.cancel_download);
	    deleteItem = menu.findItem(R.id.delete);
	    
	    if (shareEnabled) {
		    MenuItem share = menu.findItem(R.id.share);
		    if (share != null) {
		    	ShareActionProvider shareActionProvider = (ShareActionProvider) share.getActionProvider();
		    	if (shareActionProvider != null) {
		    		shareActionProvider.setShareHistoryFileName("share_history.xml");
		    		
				    String subject = "";
				    String pageTitle = getTitle().toString();
				    
				    if (playlist != null) {
				    	AudioItem item = playlist.getItem(currentTrackIndex);
				    	if (item != null) {
							String title = item.getTitle();
							String auth = item.getAlbum();
							String artist = item.getArtist();
							String bcast = item.getDate();
							
							// Title
							subject = title;
							
							// Authors, artists and date
							boolean hasAuthors = auth != null && auth.length() > 0 ? true : false;
							boolean hasArtists = artist != null && artist.length() > 0 ? true : false;
							boolean hasDate = bcast != null && bcast.length() > 0 ? true : false;
							// For example, title Ep 5 with album Show, artist Host and no date
							// gives Ep 5 (Show, Host) followed by the URI.
							if (hasAuthors || hasArtists || hasDate) {
								subject += " (";

								if (hasAuthors) {
									subject += auth;
									
									if (hasArtists) {
										subject += ", " + artist;
									}
									
									if (hasDate) {
										Date chartDate = DateParser.parse(bcast);
										if (chartDate != null) {
											subject += ", " + DateUtils.formatDateTime(this, chartDate.getTime(), DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_ABBREV_ALL);
										}
									}
								} else if (hasArtists) {
									subject += artist;
									
									if (hasDate) {
										Date chartDate = DateParser.parse(bcast);
										if (chartDate != null) {
											subject += ", " + DateUtils.formatDateTime(this, chartDate.getTime(), DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_ABBREV_ALL);
										}
									}
								}

								if (hasDate) {
									Date chartDate = DateParser.parse(bcast);
									if (chartDate != null) {
										subject += DateUtils.formatDateTime(this, chartDate.getTime(), DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_ABBREV_ALL);
									}
								}
								
								subject += ")";
							}
							
							// File URI
							subject += " " + item.getUri();
				    	}
				    } else {
				    	// Without a playlist, the activity title is shared; with a playlist but no
				    	// item, the subject stays empty.
				    	subject = pageTitle;
				    }
				    
				    Intent shareIntent = new Intent(Intent.ACTION_SEND);
				    shareIntent.setType("text/plain");
				    // The subject is wrapped in the listening_to string as plain text.
				    shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, subject));
				    
				    shareActionProvider.setShareIntent(shareIntent);
		    	}
		    }
	    } else {
	    	menu.removeItem(R.id.share);
	    }
	    
	    // Common items are added after share, so both paths end with them.
	    MenuHelper.addCommonItems(inflater, menu, true);
	    
	    return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (goToCurrentTrackItem != null) {
			// The goto item shows when the service holds this playlist and its current index
			// differs from the shown one; for example, service at 3 and screen at 1 shows it.
			if (playlist == null || audioService == null) {
				goToCurrentTrackItem.setVisible(false);
			} else {
				boolean isPlaylistItem = playlist.isSamePlaylist(audioService.getPlaylist());
				int trackIndex = playlist.getCurrentIndex();
				boolean visible = isPlaylistItem && trackIndex != -1 && trackIndex != currentTrackIndex;
			    goToCurrentTrackItem.setVisible(visible);
			}
		}
		
		// Besides the same checks as updateMenuItems, the download entries here need
		// downloadEnabled.
		if (downloadEnabled && audioCacheService != null && playlist != null) {
			String fileUri = getCurrentFileUri();
			AudioItem item = playlist.getItem(currentTrackIndex);
			
			boolean downloadCapable = false;
			if (item != null && item.isRemote() && !audioCacheService.isCached(fileUri)) downloadCapable = true;
			
			if (downloadItem != null) downloadItem.setVisible(downloadCapable && canDownload(fileUri));
			
			if (cancelDownloadItem != null) cancelDownloadItem.setVisible(downloadCapable && isQueuedOrDownloading(fileUri));
			
			if (deleteItem != null) deleteItem.setVisible(item != null && item.isRemote() && audioCacheService.isCached(getCurrentFileUri()));
		} else {
			if (downloadItem != null) downloadItem.setVisible(false);
			if (cancelDownloadItem != null) cancelDownloadItem.setVisible(false);
			if (deleteItem != null) deleteItem.setVisible(false);
		}
		
	    return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Context menu item ids; onContextItemSelected switches on them, so each must be a distinct
	 * constant.
	 */
	final static int CONTEXT_MENU_PLAY = 15;
	final static int CONTEXT_MENU_STOP = 17;
	final static int CONTEXT_MENU_PAUSE = 16;
	final static int CONTEXT_MENU_REWIND = 18;
	final static int CONTEXT_MENU_DOWNLOAD = 12;
	final static int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
	final static int CONTEXT_MENU_DELETE = 19;
	final static int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
	final static int CONTEXT_MENU_STREAM = 14;
	
	
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
	    switch (item.getItemId()) {
		case CONTEXT_MENU_PLAY:
			// Play uses the preference play mode; Stream below forces streaming whatever that mode
			// is.
			startPlayback(playMode);
			
		    return true;
		case CONTEXT_MENU_STREAM:	    
			startPlayback(PlayMode.STREAM);
			
			return true;
		case CONTEXT_MENU_PAUSE:
			// Pausing is skipped unless the service holds this playlist at the shown track.
			if (isCurrentTrackPlaying()) pausePlayback();
			
			return true;
		case CONTEXT_MENU_STOP:
			if (isPlaylistItemActive()) {
				startService(new Intent("com.talsaza.pirith.audio.action.STOP", null, getApplicationContext(), AudioService.class));
			}
			
			return true;
		case CONTEXT_MENU_REWIND:
			if (isPlaylistItemActive()) {
				// Seeks whatever track the service has from this playlist. The stored progress
				// reset is for the playlist's current item, and the seek bar resets only when that
				// is the shown track.
				audioService.seekTo(0);
				
				if (audioCacheService != null && playlist != null) {
					AudioItem playlistItem = playlist.getCurrentItem();
					if (playlistItem != null) {
						audioCacheService.setProgress(playlistItem.getUri(), 0);
					}
				}
				
				if (getSeekBar() != null && isCurrentTrackPlaying()) {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			}
			
			return true;
		case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
			if (audioCacheService != null) {
				// The third argument true asks for autoplay; when unbound, the same request goes
				// as a DOWNLOAD intent with AUTOPLAY true.
				audioCacheService.download(getCurrentFileUri(), false, true);
			} else {
				Intent cacheIntent = new Intent("com.talsaza.pirith.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				cacheIntent.putExtra("com.talsaza.pirith.extra.FROM_URI", getCurrentFileUri());
				cacheIntent.putExtra("com.talsaza.pirith.extra.AUTOPLAY", true);
				startService(cacheIntent);
			}
			
			return true;
		case CONTEXT_MENU_DOWNLOAD:
			if (audioCacheService != null) {
				audioCacheService.download(getCurrentFileUri(), false, false);
			} else {
				Intent cacheIntent = new Intent("com.talsaza.pirith.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				cacheIntent.putExtra("com.talsaza.pirith.extra.FROM_URI", getCurrentFileUri());
				cacheIntent.putExtra("com.talsaza.pirith.extra.AUTOPLAY", false);
				startService(cacheIntent);
			}

			return true;
		case CONTEXT_MENU_CANCEL_DOWNLOAD:
			// Cancel has no intent fallback, so it does nothing while the cache is unbound.
			if (audioCacheService != null) audioCacheService.cancelDownload(getCurrentFileUri());
			return true;
		case CONTEXT_MENU_DELETE:
			if (audioCacheService != null) {
				audioCacheService.deleteFile(getCurrentFileUri());
			} else {
				Intent deleteIntent = new Intent("com.talsaza.pirith.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				deleteIntent.putExtra("com.talsaza.pirith.extra.FROM_URI", getCurrentFileUri());
				startService(deleteIntent);
			}
			return true;
	    default:
	        return super.onContextItemSelected(item);
	  	}
	}
	 
	
	// Media controller related methods
	private ProgressTicker progressTicker = new ProgressTicker(new ProgressTickerCallback(this));
	
	/**
	 * A single instance, so the removeCallbacks in its run drops earlier posts of this same
	 * runnable.
	 */
	Runnable positionUpdater = new PositionUpdater(this);

	final void resetProgress() {
		// Looks the seek bar up if needed and sets both the bar and the time text to zero.
		if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}

	final void updateSeekBar() {
		// Looked up on every call. When the player has this track prepared, the player's position
		// is used; otherwise the cache's stored progress is shown.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null || audioService == null) return;
		
		// Despite its name, this only means the service holds this playlist; the next line adds
		// the track check.
		boolean trackIsPlaying = playlist == null ? false : playlist.isSamePlaylist(audioService.getPlaylist());
		boolean currentTrackIsSelected = trackIsPlaying && audioService.getTrackIndex() == currentTrackIndex;
		
		if (audioService.isPrepared() && currentTrackIsSelected) {
			// Both values are in milliseconds: a 180000 ms track at 65000 gives max 180000 and
			// progress 65000.
			seekBar.setMax(audioService.getDuration());
			int progress = audioService.getPosition();
			if (progress > 0) {
				seekBar.setProgress(progress);
				setCurrentTimeText(TimeFormatter.formatMillis(progress));
			} else {
				seekBar.setProgress(0);
				setCurrentTimeText("0:00");
			}
			
			progress = audioService.getDuration();
			if (progress > 0) {
				setTotalTimeText(TimeFormatter.formatMillis(progress));
			} else {
				setTotalTimeText("0:00");
			}
			
			if (audioService.isPlaying()) {
				// While playing, positionUpdater calls back here a second later and this posts it
				// again, a loop that ends once playback stops or the track is no longer selected.
				seekBar.postDelayed(positionUpdater, 1000);
			}
		} else {
			AudioItem playlistAiringItem;
			if (playlist != null) {
				playlistAiringItem = playlist.getItem(currentTrackIndex);
			} else {
				playlistAiringItem = null;
			}

			if (audioCacheService != null && playlistAiringItem != null) {
				int progress = audioCacheService.getProgress(playlistAiringItem.getUri());
				if (progress > 0) {
					seekBar.setProgress(progress);
					setCurrentTimeText(TimeFormatter.formatMillis(progress));
				} else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			} else {
				// Without cache data only the bar is reset; the time text keeps its last value.
				seekBar.setProgress(0);
			}
		}
		
		// Listen for SeekBar changes.
		seekBar.setOnSeekBarChangeListener(new SeekBarListener(this)); 

		// The pause button shows only when the service is playing this very track; a new seek
		// listener is attached on every call.
		boolean isPlaying = audioService.isPlaying() && currentTrackIsSelected;
		updatePlayPauseButtons(isPlaying);
	}

	
	@Override
	public void onBackPressed() {
		// finish is called directly rather than through the superclass.
		LifecycleHelper.onBackPressed(this);
		
		// Finish the activity
		finish();		
	}

	private void setTotalTimeText(String timeFormatted) {
		if (totalTimeText == null) totalTimeText = (TextView) findViewById(R.id.time_total);
		if (totalTimeText != null) {
			totalTimeText.setText(timeFormatted);
		}
	}
	
	final void setCurrentTimeText(String timeFormatted) {
		if (currentTimeText == null) currentTimeText = (TextView) findViewById(R.id.time_current);
		if (currentTimeText != null) {
			currentTimeText.setText(timeFormatted);
		}
	}
	
	final void showStatus(CacheStatus status) {
		if (statusText == null) statusText = (TextView) findViewById(R.id.status_text);
		if (statusText != null) {
			// STOPPED and READY clear the status line; every other status shows its label.
			if (status == CacheStatus.STOPPED || status == CacheStatus.READY) {
				statusText.setText("");
			} else {
				statusText.setText(status.getLabel(this));
			}
		}
	}
	
	final void updateGotoCurrentItem() {
		if (goToCurrentTrackItem == null) return;
	
		boolean currentVisible = goToCurrentTrackItem.isVisible();
		// Visible when the service holds this playlist and its current index differs from the
		// shown track; the menu is invalidated only on a change.
		boolean visible = (audioService != null && currentTrackIndex != -1 && isPlaylistItemActive()) && !(playlist != null && playlist.getCurrentIndex() == currentTrackIndex);
		
		if (currentVisible != visible) {
			goToCurrentTrackItem.setVisible(visible);
			invalidateOptionsMenu();
		}
	}

	// Handle menu item selection
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

	    // Handle a menu item click
	    switch (item.getItemId()) {
	    case R.id.goto_current_track:
	    	// Jumps to the playlist's current index, with a toast when there is none or no
	    	// playlist is held.
	    	if (playlist != null) {
		    	int index = playlist.getCurrentIndex();
		    	if (index != -1) {
		    		showTrack(index);
		    	} else {
		    		Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
		    	}
	    	} else {
	    		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	    	}
	    	result = true;
	    	break;
	    case R.id.download:
	    	if (audioCacheService != null) {
	    		audioCacheService.download(getCurrentFileUri(), false, false);
	    	} else {
		    	Intent cacheIntent = new Intent("com.talsaza.pirith.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
		    	cacheIntent.putExtra("com.talsaza.pirith.extra.FROM_URI", getCurrentFileUri());
		    	cacheIntent.putExtra("com.talsaza.pirith.extra.AUTOPLAY", false);
		    	startService(cacheIntent);
	    	}
	    	
	        result = true;
	        break;
	    case R.id.cancel_download:
	    	if (audioCacheService != null) audioCacheService.cancelDownload(getCurrentFileUri());
	        result = true;
	        break;
	    case R.id.delete:
	    	if (audioCacheService != null) {
	    		audioCacheService.deleteFile(getCurrentFileUri());
	    	} else {
		    	Intent deleteIntent = new Intent("com.talsaza.pirith.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
		    	deleteIntent.putExtra("com.talsaza.pirith.extra.FROM_URI", getCurrentFileUri());
		    	startService(deleteIntent);
	    	}

	        result = true;
	        break;
	    case R.id.stop:
			if (isPlaylistItemActive()) {
				startService(new Intent("com.talsaza.pirith.audio.action.STOP", null, getApplicationContext(), AudioService.class));
			}
	    	
	    	result = true;
	        break;
	    case R.id.rewind:
			if (isPlaylistItemActive()) {
				audioService.seekTo(0);
				
				if (audioCacheService != null && playlist != null) {
					AudioItem playlistItem = playlist.getCurrentItem();
					if (playlistItem != null) {
						audioCacheService.setProgress(playlistItem.getUri(), 0);
					}
				}
				
				if (getSeekBar() != null && isCurrentTrackPlaying()) {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			}
	    	
	    	result = true;
	        break;
	    case R.id.preferences:	    
			// Open the podcast preferences
		    Intent preferencesIntent = new Intent(this, PodcastPreferences.class);
		    startActivity(preferencesIntent);

		    result = true;
	    	break;
	    default:
	        // Unhandled ids go first to MenuHelper's common items, then to the superclass.
	        result = MenuHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
	    }
	
	    return result;
	}

	static class AudioServiceConnection implements ServiceConnection {
		private final Podcast21893_Episode episode;

		AudioServiceConnection(Podcast21893_Episode episode) {
			this.episode = episode;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The cast relies on the service returning a LocalBinder; the shown track is redrawn
			// now that the player state can be read.
			episode.audioService = ((LocalBinder<AudioService>) binder).getService();
			episode.audioServiceBound = true;
			if (episode.currentTrackIndex >= 0) episode.showTrack(episode.currentTrackIndex);
			episode.updateSeekBar();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			episode.audioService = null;
			// Only the reference and bound flag are cleared; the pending flag stays as it was
			// until onStop.
			episode.audioServiceBound = false;
		}
	}

	static class CacheServiceConnection implements ServiceConnection {
		private final Podcast21893_Episode episode;

		CacheServiceConnection(Podcast21893_Episode episode) {
			this.episode = episode;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			episode.audioCacheService = ((LocalBinder<AudioCacheService>) binder).getService();
			episode.cacheServiceBound = true;
			// The cache is requested from the same file name onStop saves; the LOADED broadcast
			// for it then refreshes the menu.
			episode.audioCacheService.requestCache("Podcast21893_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			episode.audioCacheService = null;
			episode.cacheServiceBound = false;
		}
	}

	static class PlayClickListener implements View.OnClickListener {
		private final Podcast21893_Episode episode;

		PlayClickListener(Podcast21893_Episode episode, byte unused) {
			this.episode = episode;
		}

		@Override
		public void onClick(View view) {
			// Uses the play mode read from preferences in onStart.
			episode.startPlayback(episode.playMode);
		}
	}

	static class PauseClickListener implements View.OnClickListener {
		private final Podcast21893_Episode episode;

		PauseClickListener(Podcast21893_Episode episode, byte unused) {
			this.episode = episode;
		}

		@Override
		public void onClick(View view) {
			// pausePlayback checks the playlist and track itself, so a tap for another track does
			// nothing.
			episode.pausePlayback();
		}
	}

	/**
	 * Dragging shows the chosen time; letting go seeks the player when it holds the shown track.
	 * Otherwise the seek bar position is where the next play starts.
	 */
	static class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
		private final Podcast21893_Episode episode;

		SeekBarListener(Podcast21893_Episode episode) {
			this.episode = episode;
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// Only user drags update the time text; code that sets progress sets the text itself.
			if (fromUser) episode.setCurrentTimeText(TimeFormatter.formatMillis(progress));
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			episode.seeking = true;
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			episode.seeking = false;
			if (episode.isCurrentTrackPlaying()) {
				// seekTo takes the thumb position in milliseconds; updateSeekBar then redraws and
				// restarts the one-second refresh.
				episode.audioService.seekTo(seekBar.getProgress());
				episode.updateSeekBar();
			}
		}
	}

	/**
	 * Refreshes the seek bar from the player, unless the user is dragging it; updateSeekBar posts
	 * it again while playing. Copies posted by earlier calls are dropped first.
	 */
	static class PositionUpdater implements Runnable {
		private final Podcast21893_Episode episode;

		PositionUpdater(Podcast21893_Episode episode) {
			this.episode = episode;
		}

		@Override
		public void run() {
			// Runs on the main thread from the seek bar's post, so seeking is read without
			// locking.
			if (episode.seekBar != null) episode.seekBar.removeCallbacks(this);
			if (!episode.seeking) episode.updateSeekBar();
		}
	}

	/**
	 * One tick while paused: shows or hides the current time text, so it blinks.
	 */
	static class ProgressTickerCallback implements ProgressTicker.Callback {
		private final Podcast21893_Episode episode;

		ProgressTickerCallback(Podcast21893_Episode episode) {
			this.episode = episode;
		}

		@Override
		public void onTick() {
			if (episode.currentTimeText != null) {
				// Swapping VISIBLE and INVISIBLE keeps the text's space in the layout, so nothing
				// shifts as it blinks.
				episode.currentTimeText.setVisibility(episode.currentTimeText.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
			}
		}
	}
}
