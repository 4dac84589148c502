/*
 * Screen for one playlist episode. It shows the track's title, date, description, duration and
 * seek bar, and lets the user play, pause, stop, rewind, download, cancel and delete through
 * buttons, a context menu and the options menu. Playback runs in AudioService and cached files in
 * AudioCacheService; onStart binds both and registers three broadcast receivers, and onStop saves
 * the cache, unbinds and unregisters them. Commands go out as start-service intents or direct
 * calls on a bound service. Results return as broadcasts that the receivers turn into calls such
 * as updateStatusText, updateDownloadMenuItems, syncProgress and loadTrack.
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

public class Podcast21894_Episode extends SherlockActivity {
	
	/**
	 * Gates the download and download-and-play context entries and the download items set in
	 * onPrepareOptionsMenu.
	 */
	private static boolean downloadsEnabled = false;

	private static ThemeHelper themeHelper = new ThemeHelper();
	
	private Podcast21894_Episode$AudioServiceReceiver audioServiceReceiver;
	private Podcast21894_Episode$FileDownloaderReceiver fileDownloaderReceiver;
	private Podcast21894_Episode$AudioCacheServiceReceiver audioCacheReceiver;
	
	private View buttonsView;
    private ImageButton playButton;
	private ImageButton pauseButton;

	private TextView statusText;
	TextView currentTimeText;

	
	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	/**
	 * Package-visible so the receivers can look it up lazily and show or hide it.
	 */
	ProgressBar downloadProgress;

	/**
	 * Cleared in onStop and found again on demand by getSeekBar, resetProgress or syncProgress, so
	 * code must not assume it is set.
	 */
	SeekBar seekBar;

	private TextView totalTimeText;

	private ImageView backgroundImage;
	
	/**
	 * Mode used by the play button and context item 15; replaced in onStart by the preference
	 * value.
	 */
	PlayMode playMode = PlayMode.STREAM;
	/**
	 * Fetched from Podcast21894_PlaylistManager in onStart or onNewIntent; most methods return
	 * early or skip work while it is null.
	 */
	Playlist playlist;

	/**
	 * Set by the connection callbacks once a service is connected, and cleared on disconnect or in
	 * onStop.
	 */
	boolean audioServiceBound;
	boolean audioCacheServiceBound;

	/**
	 * True from a bindService call until onStop, so onStart does not bind twice and onStop unbinds
	 * even a connection not yet answered.
	 */
	private boolean audioServiceBinding;
	private boolean audioCacheServiceBinding;
	AudioService audioService;
	AudioCacheService audioCache;
	
	/**
	 * Index of this podcast's title for MenuHelper; -1 until onCreate looks it up.
	 */
	int titleId = -1;
	
	/**
	 * Index of the shown track, -1 when none; saved under "Track" across recreation and compared
	 * with the player's and the playlist's indexes.
	 */
	int currentTrackIndex = -1;

	private boolean shareEnabled = false;

	boolean audioCacheStarted;
	
    final Handler handler = new Handler(); 
    
    private PlayClickListener playClickListener = new PlayClickListener(this);
    private PauseClickListener pauseClickListener = new PauseClickListener(this);
	private ServiceConnection audioServiceConnection = new AudioServiceConnection(this);
	private ServiceConnection audioCacheConnection = new AudioCacheServiceConnection(this);
	/**
	 * Blinks the current-time text while paused; started by showPausedState and stopped by
	 * showPreparingState and onStop.
	 */
	private ProgressTicker progressTicker = new ProgressTicker(new ProgressTickerCallback(this));
	Runnable positionUpdater = new PositionUpdater(this);
    
    final SeekBar getSeekBar() {
    	if (seekBar == null) {
    		seekBar = (SeekBar)findViewById(R.id.seekbar);
    	}
    	return seekBar;
    }
    
    /**
     * Example: an entry cached as DOWNLOADED returns DOWNLOADED even when PLAYING is the default;
     * an unknown entry or an unbound cache returns the default.
     */
    final CacheStatus statusOrDefault(String uri, CacheStatus defaultStatus) {
    	CacheStatus status = CacheStatus.NONE;
    	if (audioCache != null) {
    		status = audioCache.getStatus(uri);
    	}
    	if (status == CacheStatus.NONE) {
    		status = defaultStatus;
    	}
    	return status;
    }
    
	/**
	 * Fills the text views for the item at newTrackIndex, restores its cached status and seek
	 * position, then mirrors the bound player's state. When there is no playlist or no item at
	 * that index nothing changes, not even currentTrackIndex.
	 */
	void loadTrack(int newTrackIndex) {
		
		if (playlist == null) {
			return;
		}
		
		final AudioItem item = playlist.getItem(newTrackIndex);

		if (item == null) {
			return;
		}

		currentTrackIndex = newTrackIndex;
		String title = item.getTitle();
		String description = item.getDescription();
		String displayDate = "";
		// A parsable date shows as a relative span from now at minute resolution, and an
		// unparsable one shows as the raw string. A missing or empty date hides the date view.
		if (item.getDate() != null && item.getDate().length() > 0) {
			Date pubDate = DateParser.parse(item.getDate());
			Date currentDate = new Date();
			if (pubDate != null) {
				displayDate = DateUtils.getRelativeTimeSpanString(pubDate.getTime(), currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			}
			else {
				displayDate = item.getDate();
			}
		}
		
		TextView titleText = (TextView)findViewById(R.id.title_text);
		if (titleText != null) {
			titleText.setText(title);
		}

		TextView trackText = (TextView)findViewById(R.id.track_text);
		if (currentTrackIndex == -1 || playlist == null) {
			if (trackText != null) {
				trackText.setVisibility(View.GONE);
			}
		}
		else {
			// Shown 1-based: index 0 of a 12-item playlist passes 1 and 12 to the x_of_y format.
			final String track = getString(R.string.x_of_y, currentTrackIndex + 1, playlist.size());
			if (trackText != null) {
				trackText.setText(track);
				trackText.setVisibility(View.VISIBLE);
			}
		}
		
		TextView dateText = (TextView)findViewById(R.id.date_text);
		if (displayDate == null || displayDate.length() == 0) {
			if (dateText != null) {
				dateText.setVisibility(View.GONE);
			}
		}
		else {
			if (dateText != null) {
				dateText.setText(displayDate);
				dateText.setVisibility(View.VISIBLE);
			}
		}
		
		TextView descriptionText = (TextView)findViewById(R.id.description_text);
		if (descriptionText != null) {
			if (description != null) {
				descriptionText.setText(description);
			}
			else {
				descriptionText.setText(getString(R.string.no_description));
			}
		}
		
		TextView artistHeadingText = (TextView)findViewById(R.id.artist_heading);
		View artistLine = findViewById(R.id.artist_line);
		TextView artistNameText = (TextView)findViewById(R.id.artist_text);
		String artist = "";
		if (artist.length() > 0) {
			if (artistHeadingText != null) {
				artistHeadingText.setVisibility(View.VISIBLE);
			}
			if (artistLine != null) {
				artistLine.setVisibility(View.VISIBLE);
			}
			if (artistNameText != null) {
				artistNameText.setText(artist);
				artistNameText.setVisibility(View.VISIBLE);
			}
		}
		else {
			if (artistHeadingText != null) {
				artistHeadingText.setVisibility(View.GONE);
			}
			if (artistLine != null) {
				artistLine.setVisibility(View.GONE);
			}
			if (artistNameText != null) {
				artistNameText.setVisibility(View.GONE);
			}
		}
		
		// Both lookups do nothing while the cache service is unbound.
		updateCacheStatus(item.getUri());
		updateSeekFromCache(item.getUri());

		// Item duration is in seconds and the seek bar works in milliseconds, so 125 s gives a max
		// of 125000. A zero duration leaves the total time and max as they were.
		if (item.getDuration() > 0) {
			final String duration = TimeFormatter.formatSeconds(item.getDuration());
			setTotalTime(duration);
			if (getSeekBar() != null) {
				seekBar.setMax(item.getDuration() * 1000);
			}
		}

		updateGotoTrackItem();
		updateDownloadMenuItems();

		// Same handling as the STATE_CHANGED branch of AudioServiceReceiver, applied to the
		// player's present state so the screen is right after a track change or reconnect.
		if (audioService != null) {
			updatePlayPauseButtons(audioService.isPlaying());
			switch (audioService.getState()) {
				case Playing: {
					syncProgress();
					showPreparingState();
					updateStatusText(statusOrDefault(getCurrentUri(), CacheStatus.PLAYING));
					break;
				}
				case Paused: {
					showPausedState();
					updateStatusText(CacheStatus.PAUSED);
					break;
				}
				case Preparing: {
					showPreparingState();
					if (playlist != null) {
						final AudioItem itemToPlay = playlist.getItem(currentTrackIndex);
						if (itemToPlay != null && itemToPlay.isDownloadable() && (audioCache == null || !audioCache.isCached(itemToPlay.getUri()))) {
							setStatusText(getString(R.string.buffering));
						}
					}
					break;
				}
				case Stopped: {
					resetProgress();
					showPreparingState();
					updateStatusText(statusOrDefault(getCurrentUri(), CacheStatus.STOPPED));
					break;
				}
			}
		}
		

		String title2 = "Podcast (" + MenuHelper.getTitle(this, titleId) + ")";
	}

	/**
	 * Starting before binding makes it a started service, which keeps running after this screen
	 * unbinds. When not yet bound it binds, and the connection callback later calls syncProgress;
	 * otherwise syncProgress runs at once.
	 */
	void startAudioService(Intent playIntent) {
		startService(playIntent);
		if (!audioServiceBound) {
			this.audioServiceBinding = true;
			bindService(playIntent, audioServiceConnection, BIND_AUTO_CREATE);
		}
		else {
			syncProgress();
		}
	}

	/**
	 * Skips ids already present, so repeated calls for the same menu add no duplicates.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int titleResource) {
		if (menu.findItem(id) == null) {
			menu.add(0, id, 0, titleResource);
		}
	}

	/**
	 * Local and asset items play at once. Downloadable non-live items play from the cache when
	 * cached, stream in STREAM mode, or else queue a download when canDownload allows. Other items
	 * do nothing. Every play path sends the seek bar position as SEEK_TO and stores it in the
	 * cache first.
	 */
	private void startPlayback(PlayMode playMode) {

		if (this.playlist == null || !this.playlist.isValidIndex(currentTrackIndex)) {
			return;
		}

		// Hands the playlist to the bound player and puts it under manual control before the play
		// intent reaches it.
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.refresh();
			audioService.setManualControl(true);
		}
		
		AudioItem item = this.playlist.getItem(currentTrackIndex);
		if (item == null) {
			return;
		}
		
		if (item.isLocal() || item.isAsset()) {
			Intent intent = new Intent("com.talsaza.pirith.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.talsaza.pirith.extra.TRACK_INDEX", currentTrackIndex);
			intent.putExtra("com.talsaza.pirith.extra.PLAYER_TYPE", 2);
			int progress = getSeekProgress();
			intent.putExtra("com.talsaza.pirith.extra.SEEK_TO", progress);
			
			if (audioCache != null) {
				audioCache.setProgress(item.getUri(), progress);
			}
			
			updateStatusText(CacheStatus.PLAYING);
			
			startAudioService(intent);
		}
		else if (!item.isLiveStream() && item.isDownloadable()) {
			if (audioCache != null) {

				if (audioCache.isCached(item.getUri())) {
					Intent intent = new Intent("com.talsaza.pirith.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					intent.putExtra("com.talsaza.pirith.extra.TRACK_INDEX", currentTrackIndex);
					intent.putExtra("com.talsaza.pirith.extra.PLAYER_TYPE", 2);
					int progress = getSeekProgress();
					intent.putExtra("com.talsaza.pirith.extra.SEEK_TO", progress);
					
					audioCache.setProgress(item.getUri(), progress);
					
					// The label says STREAMING when the player is already streaming this track,
					// PLAYING otherwise.
					if (audioService != null && isCurrentEpisode(audioService.getCurrentItem().getUri()) && audioService.isStreaming()) {
						updateStatusText(CacheStatus.STREAMING);
					}
					else {
						updateStatusText(CacheStatus.PLAYING);
					}

					startAudioService(intent);
				} else if (playMode == PlayMode.STREAM) {
					Intent intent = new Intent("com.talsaza.pirith.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					intent.putExtra("com.talsaza.pirith.extra.TRACK_INDEX", currentTrackIndex);
					intent.putExtra("com.talsaza.pirith.extra.PLAYER_TYPE", 2);
					int progress = getSeekProgress();
					intent.putExtra("com.talsaza.pirith.extra.SEEK_TO", progress);
					
					audioCache.setProgress(item.getUri(), progress);
					
					// The reverse of the cached case: PLAYING only when the player is already
					// playing this track from a local file, STREAMING otherwise.
					if (audioService != null && isCurrentEpisode(audioService.getCurrentItem().getUri()) && audioService.isPlayingLocal()) {
						updateStatusText(CacheStatus.PLAYING);
					}
					else {
						updateStatusText(CacheStatus.STREAMING);
					}
					
					startAudioService(intent);
				} else if (canDownload(item.getUri())) {
					String url = item.getUri();
					if (url != null && url.length() > 0) {
						if (StorageChecker.isExternalStorageAvailable()) {

							// Stores the seek position before the download starts, as the play
							// paths do.
							audioCache.setProgress(item.getUri(), getSeekProgress());

							// Same arguments as the download-and-play context item; a false return
							// means the download could not be started.
							if (!audioCache.download(url, false, true)) {
								Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
						}
					}
				}
			}
			else {
				Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Shows exactly one of play or pause and points the whole buttons area's click at the matching
	 * action, so tapping it while playing pauses.
	 */
	void updatePlayPauseButtons(boolean playing) {
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			buttonsView.setOnClickListener(playing ? this.pauseClickListener : this.playClickListener);
		}
		if (playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * False while the cache is unbound or the entry is QUEUED, DOWNLOADING, DOWNLOADED or PLAYING;
	 * any other status, NONE included, allows a download.
	 */
	private boolean canDownload(String currentUri) {
		if (audioCache != null) {
			CacheStatus status = audioCache.getStatus(currentUri);
			if (status == CacheStatus.QUEUED ||
				status == CacheStatus.DOWNLOADING ||
				status == CacheStatus.DOWNLOADED ||
				status == CacheStatus.PLAYING) {
				return false;
			}
			return true;
		}
		return false;
	}

	private boolean isServicePlayingPlaylist() {
		return audioService != null &&
				playlist != null &&
				playlist.contains(audioService.getCurrentItem());
	}

	private boolean isQueuedOrDownloading(String currentUri) {
		if (audioCache != null) {
			CacheStatus status = audioCache.getStatus(currentUri);
			if (status == CacheStatus.QUEUED ||
				status == CacheStatus.DOWNLOADING) {
				return true;
			}
		}
		return false;
	}
	/**
	 * True only when the bound player's item belongs to this playlist and its track index equals
	 * the shown track.
	 */
	private boolean isPlayingCurrentTrack() {
		return audioService != null &&
				playlist != null &&
				playlist.contains(audioService.getCurrentItem()) &&
				audioService.getTrackIndex() == currentTrackIndex;
	}

	final boolean isCurrentEpisode(String uri) {
		if (uri != null && uri.length() > 0) {
			String currentUri = getCurrentUri();
			return uri.equals(currentUri);
		}
		return false;
	}

	/**
	 * Pauses only when the player is on the shown track, marking the cache entry PAUSED before the
	 * PAUSE intent is sent.
	 */
	final void pausePlayback() {
		if (audioService != null && playlist != null) {
			boolean playingTrack = playlist.contains(audioService.getCurrentItem());
			boolean playingIndex = audioService.getTrackIndex() == currentTrackIndex;
			boolean playingCurrentTrack = playingTrack && playingIndex;

			if (playingCurrentTrack) {
				if (audioCache != null) {
					audioCache.setStatus(getCurrentUri(), CacheStatus.PAUSED);
				}	
				Intent intent = new Intent("com.talsaza.pirith.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
		}
	}

	final void setStatusText(String text) {
		if (statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(text);
		}
	}

	private int getSeekProgress() {
		return getSeekBar() != null ? seekBar.getProgress() : 0;
	}

	final void updateCacheStatus(String uri) {
		if (audioCache != null) {
			CacheStatus status = audioCache.getStatus(uri);
			updateStatusText(status);
		}
	}

	/**
	 * Returns "" without a playlist or without an item at currentTrackIndex.
	 */
	final String getCurrentUri() {
		AudioItem item = playlist != null ? playlist.getItem(currentTrackIndex) : null;
		return item != null ? item.getUri() : "";
	}

	final void updateSeekFromCache(String uri) {
		if (audioCache != null) {
			int progress = audioCache.getProgress(uri);
			// A saved position of 0 leaves the bar as it is.
			if (progress > 0) {
				if (getSeekBar() != null) {
					seekBar.setProgress(progress);
					setCurrentTime(TimeFormatter.formatMillis(progress));
				}
			}
		}
	}

	final void updateGotoTrackItem() {
		if (gotoTrackItem != null) {
			boolean currentVisibitity = gotoTrackItem.isVisible();
			// Visible when the player is bound, a track is shown, the player's item is in this
			// playlist, and the playlist's current track is another one. For example, shown 2 and
			// current 4 gives visible. The menu is rebuilt only when visibility actually changes.
			boolean newVisibility = audioService != null &&
					currentTrackIndex != -1 &&
					isServicePlayingPlaylist() &&
					!(playlist != null && playlist.getCurrentIndex() == currentTrackIndex);
			if (currentVisibitity != newVisibility) {
				gotoTrackItem.setVisible(newVisibility);
				invalidateOptionsMenu();
			}
		}
	}

	private void setTotalTime(String text) {
		if (totalTimeText == null) {
			totalTimeText = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(text);
		}
	}

	/**
	 * Recomputes the three download items after cache events. The download item needs an uncached
	 * downloadable item that canDownload allows, cancel needs DOWNLOADING, and delete needs a
	 * cached file. invalidateOptionsMenu runs once, and only if some item changed.
	 */
	final void updateDownloadMenuItems() {
		boolean invalidate = false;
		if (audioCache != null && playlist != null) {
			String uri = getCurrentUri();
			AudioItem item = playlist.getItem(currentTrackIndex);
			boolean downloadable = (item != null && item.isDownloadable() && !audioCache.isCached(uri));
			if (downloadItem != null) {
				boolean isVisible = downloadItem.isVisible();
				boolean newVisibility = downloadable && canDownload(uri);
				if (isVisible != newVisibility) {
					downloadItem.setVisible(newVisibility);
					invalidate = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean isVisible = cancelDownloadItem.isVisible();
				boolean newVisibility = downloadable && audioCache != null && audioCache.getStatus(uri) == CacheStatus.DOWNLOADING;
				if (isVisible != newVisibility) {
					cancelDownloadItem.setVisible(newVisibility);
					invalidate = true;
				}
			}
			if (deleteItem != null) {
				boolean isVisible = deleteItem.isVisible();
				boolean newVisibility = item != null && item.isDownloadable() && audioCache.isCached(uri);
				if (isVisible != newVisibility) {
					deleteItem.setVisible(newVisibility);
					invalidate = true;
				}
			}
		}
		else {
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				invalidate = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				invalidate = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				invalidate = true;
			}
		}
		if (invalidate) {
			invalidateOptionsMenu();
		}
	}

	final void setCurrentTime(String text) {
		if (currentTimeText == null) {
			currentTimeText = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(text);
		}
	}
	
	/**
	 * Looks the seek bar up itself, because onStop clears the field.
	 */
	final void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Refreshes the seek bar and times from the player when it is prepared and on the shown track,
	 * otherwise from the cache's saved position. While playing it reposts positionUpdater one
	 * second later, so calls repeat about once a second.
	 */
	final void syncProgress() {
		// Looked up on every call rather than reused, since onStop clears the field.
		this.seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (this.seekBar == null || this.audioService == null) {
			return;
		}

		boolean playingTrack = playlist != null && playlist.contains(audioService.getCurrentItem());
		boolean playingIndex = audioService.getTrackIndex() == currentTrackIndex;
		boolean playingCurrentTrack = playingTrack && playingIndex;

		if (audioService.isPrepared() && playingCurrentTrack) {
			// Player duration and position are milliseconds; a position of 0 or less shows 0:00.
			this.seekBar.setMax(audioService.getDuration());
			int progress = audioService.getPosition();

			if (progress > 0) {
				seekBar.setProgress(progress);
				setCurrentTime(TimeFormatter.formatMillis(progress));
			} else {
				seekBar.setProgress(0);
				setCurrentTime("0:00");
			}
			int duration = audioService.getDuration();
			if (duration > 0) {
				setTotalTime(TimeFormatter.formatMillis(duration));
			} else {
				setTotalTime("0:00");
			}
			if (audioService.isPlaying()) {
				this.seekBar.postDelayed(positionUpdater, 1000);
			}
		} else {
			AudioItem item = null;
			if (this.playlist != null) {
				item = this.playlist.getItem(this.currentTrackIndex);
			}
			
			if (audioCache != null && item != null) {
				int progress = audioCache.getProgress(item.getUri());
				if (progress > 0) {
					seekBar.setProgress(progress);
					setCurrentTime(TimeFormatter.formatMillis(progress));
				}
				else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			else {
				seekBar.setProgress(0);
			}
		}

        // A new listener replaces the previous one on each call.
        this.seekBar.setOnSeekBarChangeListener(new SeekBarListener(this));
        boolean playing = audioService.isPlaying() && playingCurrentTrack;
		updatePlayPauseButtons(playing);
	}

	/**
	 * The ticker's callbacks toggle the current-time text, making it blink.
	 */
	final void showPausedState() {
        if (progressTicker != null) {
        	progressTicker.start();
        }
	}

	/**
	 * Stops the blink and makes the time visible again; it does nothing until setCurrentTime has
	 * first looked up currentTimeText.
	 */
	final void showPreparingState() {
        if (progressTicker != null && currentTimeText != null) {
        	progressTicker.stop();
        	currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onBackPressed() {
		LifecycleHelper.onBackPressed(this);
		finish();
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		// Ids 11 to 19 are those addMenuItem adds in onCreateContextMenu. Without a bound cache,
		// download and delete go to AudioCacheService by intent.
		switch (item.getItemId()) {
			case 11: { // download and play
				if (audioCache != null) {
					audioCache.download(getCurrentUri(), false, true);	
				}
				else {
					Intent intent = new Intent("com.talsaza.pirith.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.talsaza.pirith.extra.FROM_URI", getCurrentUri());
					// AudioCacheServiceReceiver reads this same extra name on DOWNLOADED to decide
					// whether to start playback.
					intent.putExtra("com.talsaza.pirith.extra.AUTOPLAY", true);
					startService(intent);
				}
				return true;
			}
			case 12: { // download
				if (audioCache != null) {
					audioCache.download(getCurrentUri(), false, false);
				}
				else {
					Intent intent = new Intent("com.talsaza.pirith.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.talsaza.pirith.extra.FROM_URI", getCurrentUri());
					intent.putExtra("com.talsaza.pirith.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			}
			case 13: { // cancel download
				if (audioCache != null) {
					audioCache.cancelDownload(getCurrentUri());
				}
				return true;
			}
			case 14: { // stream
				startPlayback(PlayMode.STREAM);
				return true;
			}
			case 15: { // play
				startPlayback(playMode);
				return true;
			}
			case 16: { // pause
				if (isPlayingCurrentTrack()) {
					pausePlayback();
				}
				return true;
			}
			case 17: { // stop
				if (isServicePlayingPlaylist()) {
					Intent intent = new Intent("com.talsaza.pirith.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			}
			case 18: { // rewind
				if (isServicePlayingPlaylist()) {
					// Seeks the player to 0 and clears the saved position of the playlist's
					// current item. The seek bar resets only when that item is the shown one.
					audioService.seekTo(0);
					
					if (audioCache != null && playlist != null) {
						AudioItem playingItem = playlist.getCurrentItem();
						if (playingItem != null) {
							audioCache.setProgress(playingItem.getUri(), 0);
						}
					}
					
					if (getSeekBar() != null && isPlayingCurrentTrack()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;
			}
			case 19: { // delete
				if (audioCache != null) {
					audioCache.deleteFile(getCurrentUri());
				}
				else {
					Intent intent = new Intent("com.talsaza.pirith.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.talsaza.pirith.extra.FROM_URI", getCurrentUri());
					startService(intent);
				}
				return true;
			}
	    }
	    return super.onContextItemSelected(item);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.podcast_episode_podcast21894);
		
		TextView statusTextView = (TextView)findViewById(R.id.status_text);
		if (statusTextView != null) {
			try {
				// A parse failure throws IllegalArgumentException, which is ignored, so the
				// layout's color stays.
				statusTextView.setTextColor(ColorParser.parseColor("#bebebe"));
			}
			catch (IllegalArgumentException exc) {
				
			}
		}
		
		playButton = (ImageButton)this.findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(this.playClickListener);
			registerForContextMenu(playButton);
		}
		pauseButton = (ImageButton)this.findViewById(R.id.pause); 
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this.pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}

		if (titleId == -1) {
			titleId = MenuHelper.findTitleIndex(Podcast21894_Episode.this, "com.talsaza.pirith.Podcast21894");
		}

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) { 
			boolean showTitle = true;
			String themeId = themeHelper.getStyle(Podcast21894_Episode.this, "list");
			MenuHelper.setupActionBar(actionBar, showTitle, themeId);

			// A negative index falls back to the app name as the title.
			if (titleId >= 0) {
				MenuHelper.setTitle(actionBar, MenuHelper.getTitle(this, titleId));
			}
			else {
				MenuHelper.setTitle(actionBar, this.getString(R.string.app_name));
			}
		}

		backgroundImage = (ImageView)findViewById(R.id.background_image);
		if (backgroundImage != null) {
			ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.podcast21894_background_image);
		}
		
        // Restores the shown track index saved in onSaveInstanceState; onStart loads that track
        // once the playlist is fetched.
        if (savedInstanceState != null) {
        	currentTrackIndex = savedInstanceState.getInt("Track");

        	if (playlist != null && currentTrackIndex != -1) {
        		loadTrack(currentTrackIndex);
        	}
        }

		if (playlist != null && currentTrackIndex == -1) {
			Intent intent = this.getIntent();
	
			if (intent != null) {
				int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

				playlist = Podcast21894_PlaylistManager.getCurrentPlaylist();

				loadTrack(trackIndex);
			}
		}

		LifecycleHelper.onCreate(Podcast21894_Episode.this);

		// Hardware volume keys adjust music volume while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// Builds the menu from cache and player state, adding only the header while the cache or
		// playlist is missing. Uncached downloadable items get download, cancel, stream, pause and
		// stop entries; other items get play, pause and stop. Rewind shows when the bar is past 0,
		// and delete when the file is cached.
		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu == null) {
			return;
		}

		menu.setHeaderTitle(R.string.audio_context_menu_title);
		
		if (audioCache != null && playlist != null) {
			AudioItem item = playlist.getItem(currentTrackIndex);
			if (item != null && item.isDownloadable() && !audioCache.isCached(getCurrentUri())) {
				if (downloadsEnabled && canDownload(getCurrentUri())) {
					addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, 12, R.string.audio_context_menu_download);
				}
				if (isQueuedOrDownloading(getCurrentUri())) {
					addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
				}
				boolean canStream = false;
				if (audioCache != null) {
		    		CacheStatus status = audioCache.getStatus(getCurrentUri());
		    		// Stream is offered only when the entry is not already streaming, downloading,
		    		// downloaded, playing or paused.
		    		canStream = status != CacheStatus.STREAMING &&
		    				status != CacheStatus.DOWNLOADING &&
		    				status != CacheStatus.DOWNLOADED &&
		    				status != CacheStatus.PLAYING &&
		    				status != CacheStatus.PAUSED;
				}
				
				boolean isPlaying = isPlayingCurrentTrack() && audioService.isPlaying();

				if (canStream) {
					addMenuItem(menu, 14, R.string.audio_context_menu_stream);
				}
				if (isPlaying) {
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}
				if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			}
			else {
				if (audioService != null) {
					if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
					if (isPlayingCurrentTrack() && audioService.isPlaying()) {
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					}
					if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
				}
				else {
					// With no player bound, isPlayingCurrentTrack is false, so play is always
					// offered.
					if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
				}
			}
			if (seekBar != null && seekBar.getProgress() > 0) {
				addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
			}
			if (audioCache.isCached(getCurrentUri())) {
				addMenuItem(menu, 19, R.string.audio_context_menu_delete);
			}
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id) {
			case 0: {
				// Dialog id 0 comes from DialogFactory; other ids get the default handling.
				dialog = DialogFactory.create(this);
				break;
			}
			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		return dialog;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		
		// Kept so updateGotoTrackItem, updateDownloadMenuItems and onPrepareOptionsMenu can toggle
		// them later. findItem gives null for ids the menu lacks, and those methods check for
		// null.
		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		
		if (shareEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				ShareActionProvider provider = (ShareActionProvider)shareItem.getActionProvider(); 
				if (provider != null) {
					provider.setShareHistoryFileName("share_history.xml");
					
					String desc = "";
					String activityTitle = getTitle().toString();
					
					if (playlist != null) {
						AudioItem playingItem = playlist.getItem(currentTrackIndex);
						if (playingItem != null) {
							String title = playingItem.getTitle();
							String artist = playingItem.getArtist();
							String album = playingItem.getAlbum();
							String date = playingItem.getDate();
							
							boolean hasArtist = (artist != null && artist.length() > 0);
							boolean hasAlbum = (album != null && album.length() > 0);
							boolean hasDate = (date != null && date.length() > 0);
							
							// Appends in parentheses whichever of artist, album and date exist,
							// then the URI. For example, title T, artist A, no album and a
							// parsable date gives "T (A, date) " followed by the URI. An
							// unparsable date is left out.
							if (hasArtist || hasAlbum || hasDate) {
								title += " (";
								if (hasArtist) {
									title += artist;
									if (hasAlbum) {
										title += ", " + album;
									}
									if (hasDate) {
										Date pubDate = DateParser.parse(date);
										if (pubDate != null) {
											title += ", " + DateUtils.formatDateTime(this, pubDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
										}
									}
								}
								else {
									if (hasAlbum) {
										title += album;
										if (hasDate) {
											Date pubDate = DateParser.parse(date);
											if (pubDate != null) {
												title += ", " + DateUtils.formatDateTime(this, pubDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
											}
										}
									}
									else if (hasDate) {
										Date pubDate = DateParser.parse(date);
										if (pubDate != null) {
											title += DateUtils.formatDateTime(this, pubDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
										}
									}
								}
								title += ")";
							}
							title += " ";
							desc = title + playingItem.getUri();
						}
					}
					else {
						// Without a playlist the activity title is shared instead.
						desc = activityTitle;
					}
					
					final Intent intent = new Intent(Intent.ACTION_SEND);
			        intent.setType("text/plain");
			        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, desc));
					provider.setShareIntent(intent);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		
		// Common items are added after the share item is handled, so removing share does not touch
		// them.
		MenuHelper.addCommonItems(inflater, menu, true);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		LifecycleHelper.onDestroy(Podcast21894_Episode.this);
		super.onDestroy();
		
		// Detaches both drawables from the background view and drops the reference.
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			
			backgroundImage = null;
		}
	}

	@Override
	protected void onNewIntent(Intent newIntent) {
		// Reuses this screen for another track: the playlist is replaced only when the manager
		// returns one, and a missing TRACK_INDEX keeps the shown track.
		if (newIntent == null) {
			return;
		}
		
		setIntent(newIntent);

		Playlist newPlaylist = Podcast21894_PlaylistManager.getCurrentPlaylist();
		if (newPlaylist != null) {
			playlist = newPlaylist;
		}

		int trackIndex = newIntent.getIntExtra("TRACK_INDEX", -1);

		if (trackIndex != -1) {
			loadTrack(trackIndex);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		// Mirrors the context-menu actions keyed by menu resource ids; unmatched items go to
		// MenuHelper, then the superclass.
		switch (item.getItemId()) {
			case R.id.stop:{
				if (isServicePlayingPlaylist()) {
					Intent intent = new Intent("com.talsaza.pirith.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				break;
			}
			case R.id.preferences:{
				startActivity(new Intent(this, PodcastPreferences.class));
				break;
			}
			case R.id.download: {
				if (audioCache != null) {
					audioCache.download(getCurrentUri(), false, false);
				}
				else {
					Intent intent = new Intent("com.talsaza.pirith.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.talsaza.pirith.extra.FROM_URI", getCurrentUri());
					intent.putExtra("com.talsaza.pirith.extra.AUTOPLAY", false);
					startService(intent);
				}
				break;
			}
			case R.id.cancel_download: {
				if (audioCache != null) {
					audioCache.cancelDownload(getCurrentUri());
				}
				break;
			}
			case R.id.goto_current_track:{
				if (playlist != null) {
					// -1 means the playlist marks no current track, so a toast is shown instead.
					int trackIndex = playlist.getCurrentIndex();
					if (trackIndex != -1) {
						loadTrack(trackIndex);
					}
					else {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			}
			case R.id.rewind: {
				if (isServicePlayingPlaylist()) {
					audioService.seekTo(0);
					
					if (audioCache != null && playlist != null) {
						AudioItem playingItem = playlist.getCurrentItem();
						if (playingItem != null) {
							audioCache.setProgress(playingItem.getUri(), 0);
						}
					}
					
					if (getSeekBar() != null && isPlayingCurrentTrack()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				break;
			}
			case R.id.delete: {
				if (audioCache != null) {
					audioCache.deleteFile(getCurrentUri());
				}
				else {
					Intent intent = new Intent("com.talsaza.pirith.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.talsaza.pirith.extra.FROM_URI", getCurrentUri());
					startService(intent);
				}
				break;
			}
			default: {
				handled = MenuHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
				break;
			}
		}
		return handled;
	}

	@Override
	protected void onPause() {
		LifecycleHelper.onPause(Podcast21894_Episode.this);
		super.onPause();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch(id) {
		default: {
			super.onPrepareDialog(id, dialog);
			break;
		}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Goto shows when the player's item is in this playlist and the playlist's current index
		// is set and differs from the shown one. For example, shown 2 with current 5 is visible,
		// while current 2 or -1 is hidden.
		if (gotoTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean serviceHasList = this.playlist.contains(audioService.getCurrentItem());
				int currentTrack = this.playlist.getCurrentIndex(); 
				boolean trackIsMarked = (currentTrack != -1 && currentTrack != currentTrackIndex);
				gotoTrackItem.setVisible(serviceHasList && trackIsMarked);
			}
			else {
				gotoTrackItem.setVisible(false);
			}	
		}

		// The download items need downloadsEnabled, a bound cache and a playlist; without them all
		// three are hidden.
		if (downloadsEnabled && audioCache != null && playlist != null) {
			String uri = getCurrentUri();
			AudioItem item = playlist.getItem(currentTrackIndex);
			boolean downloadable = item != null && item.isDownloadable() && !audioCache.isCached(uri);
			if (downloadItem != null) {
				downloadItem.setVisible(downloadable && canDownload(uri));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(uri));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(item != null && item.isDownloadable() && audioCache.isCached(uri));
			}
		}
		else {
			if (downloadItem != null) {
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null) {
				deleteItem.setVisible(false);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	@Override
	protected void onResume() {
		super.onResume();
		LifecycleHelper.onResume(Podcast21894_Episode.this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Read back in onCreate to reload the same track after recreation.
		outState.putInt("Track", this.currentTrackIndex);
	}

	/**
	 * Loads the playlist and track, binds both services, and registers the receivers. It then
	 * syncs the seek bar from whatever is already bound. The player's connection callback reloads
	 * the track and syncs again once the bind completes.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		LifecycleHelper.onStart(Podcast21894_Episode.this);

		if (playlist == null) {
			playlist = Podcast21894_PlaylistManager.getCurrentPlaylist();
			playlist = Podcast21894_PlaylistManager.getCurrentPlaylist();
		}

		if (playlist != null) {
			if (currentTrackIndex != -1) {
				loadTrack(currentTrackIndex);
			}
			else {
				Intent intent = this.getIntent();
		
				if (intent != null) {
					int id = intent.getIntExtra("TRACK_INDEX", -1);
					if (id != -1) {
						loadTrack(id);
					}
				}
			}
		}

		playMode = PodcastPreferences.getDefaultPlayMode(Podcast21894_Episode.this);
		
		// The binding flag stops a second bind while a previous one is still pending.
		if (!audioServiceBound && !audioServiceBinding) {
			audioServiceBinding = true;
			Intent intent = new Intent("com.talsaza.pirith.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.talsaza.pirith.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		}

		if (!audioCacheServiceBound && !audioCacheServiceBinding) {
			audioCacheServiceBinding = true;
			Intent intent2 = new Intent("com.talsaza.pirith.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			bindService(intent2, audioCacheConnection, BIND_AUTO_CREATE);
		}
		
		// Receivers are created on start and dropped in onStop, so each start registers a fresh
		// set.
		if (this.audioServiceReceiver == null) {
		    IntentFilter filter = new IntentFilter("com.talsaza.pirith.broadcast.STATE_CHANGED");
		    filter.addAction("com.talsaza.pirith.broadcast.NOW_PLAYING_TEXT_CHANGED");
		    filter.addAction("com.talsaza.pirith.broadcast.POSITION_CHANGED");
		    filter.addAction("com.talsaza.pirith.broadcast.TRACK_CHANGED");
		    filter.addAction("com.talsaza.pirith.broadcast.ERROR");
		    filter.addCategory(Intent.CATEGORY_DEFAULT);
		    this.audioServiceReceiver = new Podcast21894_Episode$AudioServiceReceiver(this);
			if (this.audioServiceReceiver != null) {
				registerReceiver(this.audioServiceReceiver, filter);
			}
		}

		if (fileDownloaderReceiver == null) {
		    IntentFilter filter = new IntentFilter("com.talsaza.pirith.FileDownloader.broadcast.DOWNLOADED");
		    filter.addAction("com.talsaza.pirith.FileDownloader.broadcast.PROGRESS");
		    filter.addAction("com.talsaza.pirith.FileDownloader.broadcast.CANCELLED");
		    filter.addAction("com.talsaza.pirith.FileDownloader.broadcast.ERROR");
		    filter.addCategory(Intent.CATEGORY_DEFAULT);
		    fileDownloaderReceiver = new Podcast21894_Episode$FileDownloaderReceiver(this);
			if (fileDownloaderReceiver != null) {
				registerReceiver(fileDownloaderReceiver, filter);
			}
		}

		if (audioCacheReceiver == null) {
		    IntentFilter filter = new IntentFilter("com.talsaza.pirith.AudioCache.broadcast.DOWNLOADED");
		    filter.addAction("com.talsaza.pirith.AudioCache.broadcast.STATUS_CHANGE");
		    filter.addAction("com.talsaza.pirith.AudioCache.broadcast.LOADED");
		    filter.addAction("com.talsaza.pirith.AudioCache.broadcast.DOWNLOADING");
		    filter.addAction("com.talsaza.pirith.AudioCache.broadcast.ALREADY_IN_CACHE");
		    filter.addAction("com.talsaza.pirith.AudioCache.broadcast.DELETED");
		    filter.addAction("com.talsaza.pirith.AudioCache.broadcast.CANCELLED");
		    filter.addAction("com.talsaza.pirith.AudioCache.broadcast.ERROR");
		    filter.addCategory(Intent.CATEGORY_DEFAULT);
		    audioCacheReceiver = new Podcast21894_Episode$AudioCacheServiceReceiver(this);
			if (audioCacheReceiver != null) {
				registerReceiver(audioCacheReceiver, filter);
			}
		}
		syncProgress();
	}

	@Override
	protected void onStop() {
		super.onStop();

		if (audioCache != null) {
			// Saves under the same file name requested when the cache connects; with no bound
			// cache, the service is asked by intent instead.
			audioCache.saveCache("Podcast21894_cache.dat");	
		}
		else {
			final Intent serviceIntent = new Intent("com.talsaza.pirith.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
			serviceIntent.putExtra("com.talsaza.pirith.extra.FILENAME", "Podcast21894_cache.dat");
			startService(serviceIntent);
		}
		// Also covers a bind still pending. The fields are cleared here because
		// onServiceDisconnected is not called for an unbind.
		if (audioServiceBound || audioServiceBinding) {
			unbindService(audioServiceConnection);
		    audioServiceBound = false;
		    audioServiceBinding = false;
		    audioService = null;
		}
		if (audioCacheServiceBound || audioCacheServiceBinding) {
			unbindService(audioCacheConnection);
			audioCacheServiceBound = false;
			audioCacheServiceBinding = false;
			audioCache = null;
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (fileDownloaderReceiver != null) {
			unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		if (audioCacheReceiver != null) {
			unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}
		if (progressTicker != null) {
			progressTicker.stop();
		}
		// Cleared view references are looked up again on next use.
		statusText = null;
		seekBar = null;
		LifecycleHelper.onStop(Podcast21894_Episode.this);
	}
	
	// Stopped and ready states show no status text.
	final void updateStatusText(CacheStatus status) {
		if (statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if (statusText != null) {
			if (status != CacheStatus.STOPPED && status != CacheStatus.READY) {
				// Every other status uses the label CacheStatus gives for this context.
				statusText.setText(status.getLabel(this));
			}
			else {
				statusText.setText("");
			}
		}
	}

	static class AudioServiceConnection implements ServiceConnection {
		private final Podcast21894_Episode episode;

		AudioServiceConnection(Podcast21894_Episode episode) {
			this.episode = episode;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// Once bound, the shown track is redrawn with the player's state and the seek bar
			// synced.
			episode.audioService = ((LocalBinder<AudioService>) binder).getService();
			episode.audioServiceBound = true;
			if (episode.currentTrackIndex >= 0) {
				episode.loadTrack(episode.currentTrackIndex);
			}
			episode.syncProgress();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			episode.audioService = null;
			episode.audioServiceBound = false;
		}
	}

	static class AudioCacheServiceConnection implements ServiceConnection {
		private final Podcast21894_Episode episode;

		AudioCacheServiceConnection(Podcast21894_Episode episode) {
			this.episode = episode;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			episode.audioCache = ((LocalBinder<AudioCacheService>) binder).getService();
			episode.audioCacheServiceBound = true;
			// Requests the cache stored under the file name onStop saves to;
			// AudioCacheServiceReceiver refreshes the menu on the LOADED broadcast for that name.
			episode.audioCache.requestCache("Podcast21894_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			episode.audioCache = null;
			episode.audioCacheServiceBound = false;
		}
	}

	static class PlayClickListener implements View.OnClickListener {
		private final Podcast21894_Episode episode;

		PlayClickListener(Podcast21894_Episode episode) {
			this.episode = episode;
		}

		@Override
		public void onClick(View view) {
			// Plays in the mode read from preferences in onStart.
			episode.startPlayback(episode.playMode);
		}
	}

	static class PauseClickListener implements View.OnClickListener {
		private final Podcast21894_Episode episode;

		PauseClickListener(Podcast21894_Episode episode) {
			this.episode = episode;
		}

		@Override
		public void onClick(View view) {
			episode.pausePlayback();
		}
	}

	/**
	 * Dragging shows the chosen time; letting go seeks the player when it is on the shown track.
	 * Otherwise the seek bar position is where the next play starts.
	 */
	static class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
		private final Podcast21894_Episode episode;

		SeekBarListener(Podcast21894_Episode episode) {
			this.episode = episode;
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			if (fromUser) {
				// Only user drags update the time text; programmatic setProgress calls already set
				// it themselves.
				episode.setCurrentTime(TimeFormatter.formatMillis(progress));
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			if (episode.isPlayingCurrentTrack()) {
				episode.audioService.seekTo(seekBar.getProgress());
			}
		}
	}

	/**
	 * Refreshes the seek bar from the player; syncProgress posts it again while playing. Copies
	 * posted by earlier calls are dropped first.
	 */
	static class PositionUpdater implements Runnable {
		private final Podcast21894_Episode episode;

		PositionUpdater(Podcast21894_Episode episode) {
			this.episode = episode;
		}

		@Override
		public void run() {
			if (episode.seekBar != null) {
				episode.seekBar.removeCallbacks(this);
			}
			episode.syncProgress();
		}
	}

	/**
	 * One tick while paused: shows or hides the current time text, so it blinks.
	 */
	static class ProgressTickerCallback implements ProgressTicker.Callback {
		private final Podcast21894_Episode episode;

		ProgressTickerCallback(Podcast21894_Episode episode) {
			this.episode = episode;
		}

		@Override
		public void onTick() {
			if (episode.currentTimeText != null) {
				// Alternates between VISIBLE and INVISIBLE; INVISIBLE keeps the text's layout
				// space, so nothing around it shifts.
				episode.currentTimeText.setVisibility(episode.currentTimeText.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
			}
		}
	}
}
