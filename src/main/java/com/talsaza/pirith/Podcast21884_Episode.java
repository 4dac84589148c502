/*
 * Episode detail screen for one podcast track: it shows the track's text, time, seek bar and cache
 * status, and lets the user play, pause, stop, rewind, stream, download, cancel or delete it. It
 * binds to the audio service and the audio cache service and registers three broadcast receivers
 * in onStart, and onStop undoes all of it, so the service fields are null outside that span and
 * every use checks them. trackIndex into playlist is the shared key: getCurrentUri, the receivers
 * and the menus compare broadcasts and state against the item at that index. playTrack redraws the
 * screen for an index, refreshSeekBar syncs the position with the service, and updateMenuItems
 * sets the download-related menu items.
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

public class Podcast21884_Episode extends SherlockActivity
{
	/**
	 * Static, so the value is shared by every instance; it gates the download items both in the
	 * context menu and in onPrepareOptionsMenu.
	 */
	private static boolean cacheEnabled = false;
	private static ThemeHelper styleHelper = new ThemeHelper();

	private Podcast21884_Episode$AudioCacheServiceReceiver cacheServiceReceiver;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private MenuItem downloadItem;
	private MenuItem gotoCurrentTrackItem;
	/**
	 * Index of this screen's title resource; it is -1 until onCreate looks it up, and a negative
	 * result shows the app name as the title instead.
	 */
	int titleResId = -1;
	/**
	 * When false, onCreateOptionsMenu removes the share item from the menu.
	 */
	private boolean shareEnabled = false;

	AudioCacheService cacheService;
	/**
	 * cacheServiceBound is set by the connection callback, while cacheServiceBinding is set as
	 * soon as bindService is called; onStart checks both so a pending bind is not repeated, and
	 * onStop clears both.
	 */
	boolean cacheServiceBound;
	private boolean cacheServiceBinding;
	boolean cacheServiceReady;
	private ServiceConnection cacheServiceConnection = new AudioCacheServiceConnection(this);
	/**
	 * Mode used by the play button and the PLAY context item; onStart replaces it with the
	 * preference's default each time.
	 */
	PlayMode playbackMode = PlayMode.STREAM;
	Playlist playlist;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	private ImageView backgroundImage;

	private PlayClickListener playClickListener = new PlayClickListener(this, (byte) 0);
	private PauseClickListener pauseClickListener = new PauseClickListener(this, (byte) 0);

	// returns the seek bar, looking it up if needed
	final SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * The cache service's status wins unless it is NONE or the service is unbound; a track the
	 * cache reports as DOWNLOADED stays DOWNLOADED when playback starts instead of showing
	 * PLAYING.
	 */
	final CacheStatus resolveStatus(final String currentUri, final CacheStatus currentStatus) {
		final CacheStatus cacheStatus = cacheService != null ? cacheService.getStatus(currentUri) : CacheStatus.NONE;
		return cacheStatus == CacheStatus.NONE ? currentStatus : cacheStatus;
	}

	/**
	 * Makes index the shown track and redraws everything for it: texts, cache status, saved
	 * position, total time, menu items, and the button and status state taken from the audio
	 * service. It does not start playback. A null playlist or an index with no item leaves the
	 * screen unchanged, including trackIndex.
	 */
	void playTrack(final int index) {
		if (playlist == null) {
			return;
		}

		//retrieve and format information for display
		final AudioItem audioItem = playlist.getItem(index);
		if (audioItem == null) {
			return;
		}

		trackIndex = index;

		final String title = audioItem.getTitle();
		final String description = audioItem.getDescription();

		// The date is shown relative to now at one-minute resolution; a date the parser cannot
		// read is shown as its raw string.
		String date = "";
		if (audioItem.getDate() != null && audioItem.getDate().length() > 0) {
			final Date d = DateParser.parse(audioItem.getDate());
			final Date now = new Date();
			if (d != null) {
				date = DateUtils.getRelativeTimeSpanString(d.getTime(), now.getTime(), 60000, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			}
			else {
				date = audioItem.getDate();
			}
		}

		// update text views on screen
		final TextView titleText = (TextView) findViewById(R.id.title_text);
		if (titleText != null) {
			titleText.setText(title);
		}

		final TextView trackText = (TextView) findViewById(R.id.track_text);
		// The track text is 1-based: index 0 of a 12-item playlist passes 1 and 12 to the x_of_y
		// string.
		if (trackIndex != -1 && playlist != null) {
			final String trackCount = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
			if (trackText != null) {
				trackText.setText(trackCount);
				trackText.setVisibility(View.VISIBLE);
			}
		}
		else {
			if (trackText != null) {
				trackText.setVisibility(View.GONE);
			}
		}

		final TextView dateText = (TextView) findViewById(R.id.date_text);
		if (date != null && date.length() > 0) {
			if (dateText != null) {
				dateText.setText(date);
				dateText.setVisibility(View.VISIBLE);
			}
		}
		else {
			if (dateText != null) {
				dateText.setVisibility(View.GONE);
			}
		}

		final TextView descText = (TextView) findViewById(R.id.description_text);
		if (descText != null) {
			if (description != null) {
				descText.setText(description);
			}
			else {
				descText.setText(getString(R.string.no_description));
			}
		}

		final TextView artistHeader = (TextView) findViewById(R.id.artist_heading);
		final View artistLine = findViewById(R.id.artist_line);
		final TextView artistText = (TextView) findViewById(R.id.artist_text);

		final String artist = "";
		if (artist.length() > 0) {
			if (artistHeader != null) {
				artistHeader.setVisibility(View.VISIBLE);
			}
			if (artistLine != null) {
				artistLine.setVisibility(View.VISIBLE);
			}
			if (artistText != null) {
				artistText.setText(artist);
				artistText.setVisibility(View.VISIBLE);
			}
		}
		else {
			if (artistHeader != null) {
				artistHeader.setVisibility(View.GONE);
			}
			if (artistLine != null) {
				artistLine.setVisibility(View.GONE);
			}
			if (artistText != null) {
				artistText.setVisibility(View.GONE);
			}
		}

		// The cache status and saved position are applied before anything from the audio service,
		// so a track reopened later shows where it stopped even with no service bound.
		updateCacheStatus(audioItem.getUri());

		//update progress
		restoreSavedProgress(audioItem.getUri());

		// update total time text
		if (audioItem.getDuration() > 0) {
			setTotalTime(TimeFormatter.formatSeconds(audioItem.getDuration()));
			if (getSeekBar() != null) {
				seekBar.setMax(audioItem.getDuration() * 1000);
			}
		}

		updateGotoMenuItem();
		updateMenuItems();

		// Without a bound audio service the buttons and status keep their previous state; the
		// connection callback calls playTrack again once the service is bound.
		if (audioService != null) {
			updateButtons(audioService.isPlaying());

			// adjust status text and progress
			final PlayerState state = audioService.getState();
			if (state == PlayerState.Playing) {
				refreshSeekBar();
				stopTextBlink();
				showStatus(resolveStatus(getCurrentUri(), CacheStatus.PLAYING));
			}
			else if (state == PlayerState.Paused) {
				startTextBlink();
				showStatus(CacheStatus.PAUSED);
			}
			else if (state == PlayerState.Stopped) {
				resetProgress();
				stopTextBlink();
				showStatus(resolveStatus(getCurrentUri(), CacheStatus.STOPPED));
			}
			else if (state == PlayerState.Preparing) {
				stopTextBlink();
				if (playlist != null) {
					final AudioItem preparingItem = playlist.getItem(trackIndex);
					if (preparingItem != null && preparingItem.isRemote() && (cacheService == null || !cacheService.isCached(preparingItem.getUri()))) {
						setStatusText(getString(R.string.buffering));
					}
				}
			}
		}

		String streamName;
		streamName = "Podcast (" + MenuHelper.getTitle(this, titleResId) + ")";
	}

	/**
	 * A started service keeps running after this screen unbinds. The first call also binds it;
	 * when the screen is already bound no connection callback will come, so the seek bar is
	 * refreshed here instead.
	 */
	void startAndBindService(final Intent i) {
		startService(i);
		if (!serviceBound) {
			serviceBinding = true;
			bindService(i, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		else {
			refreshSeekBar();
		}
	}

	// adds a context menu item unless it is already there
	private static void addMenuItem(final ContextMenu menu, final int id, final int resId) {
		if (menu.findItem(id) == null) {
			menu.add(0, id, 0, resId);
		}
	}

	/**
	 * Index of the shown item in playlist; -1 means no track is shown yet. onSaveInstanceState
	 * keeps it under the key Track across recreation.
	 */
	int trackIndex = -1;

	/**
	 * Context menu ids 11 through 19 are declared here and further down, and onContextItemSelected
	 * switches on them.
	 */
	private static final int DOWNLOAD_AND_PLAY = 11;

	// shows the given cache status in the status text
	void showStatus(final CacheStatus status) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			if (status != CacheStatus.STOPPED && status != CacheStatus.READY) {
				statusText.setText(status.getLabel(this));
			}
			else {
				statusText.setText("");
			}
		}
	}

	// plays the current track from a local file or the cache, streams it or starts its download
	void startPlayback(final PlayMode mode) {
		if (playlist == null || !playlist.isValidIndex(trackIndex)) {
			return;
		}
		// The service gets this screen's playlist before play, so the TRACK_INDEX sent below
		// points into the same list.
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.refresh();
			audioService.setManualControl(true);
		}
		final AudioItem item = playlist.getItem(trackIndex);
		if (item == null) {
			return;
		}
		if (!item.isLocal() && !item.isAsset()) {
			if (!item.isLiveStream() && item.isRemote()) {
				if (cacheService != null) {
					if (cacheService.isCached(item.getUri())) {
						final Intent i = new Intent("com.talsaza.pirith.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						i.putExtra("com.talsaza.pirith.extra.TRACK_INDEX", trackIndex);
						i.putExtra("com.talsaza.pirith.extra.PLAYER_TYPE", 2);
						// Playback resumes at the seek bar position, which is also stored as the
						// item's saved progress.
						final int position = getSeekPosition();
						i.putExtra("com.talsaza.pirith.extra.SEEK_TO", position);
						cacheService.setProgress(item.getUri(), position);
						// If the service is already streaming this same uri, the label shows
						// STREAMING even though a cached copy exists.
						if (audioService != null && isCurrentUri(audioService.getCurrentItem().getUri()) && audioService.isStreaming()) {
							showStatus(CacheStatus.STREAMING);
						}
						else {
							showStatus(CacheStatus.PLAYING);
						}
						startAndBindService(i);
					}
					else if (mode == PlayMode.STREAM) {
						final Intent i = new Intent("com.talsaza.pirith.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						i.putExtra("com.talsaza.pirith.extra.TRACK_INDEX", trackIndex);
						i.putExtra("com.talsaza.pirith.extra.PLAYER_TYPE", 2);
						final int position = getSeekPosition();
						i.putExtra("com.talsaza.pirith.extra.SEEK_TO", position);
						cacheService.setProgress(item.getUri(), position);
						if (audioService != null && isCurrentUri(audioService.getCurrentItem().getUri()) && audioService.isPlayingLocal()) {
							showStatus(CacheStatus.PLAYING);
						}
						else {
							showStatus(CacheStatus.STREAMING);
						}
						startAndBindService(i);
					}
					else if (canDownload(item.getUri())) {
						final String uri = item.getUri();
						if (uri != null && uri.length() > 0) {
							if (StorageChecker.isExternalStorageAvailable()) {
								cacheService.setProgress(item.getUri(), getSeekPosition());
								// The last download argument pairs with the AUTOPLAY extra in the
								// menu handlers' fallback intents; true here asks for playback
								// after the download. A false result means the download could not
								// be started and is shown as a toast.
								if (!cacheService.download(uri, false, true)) {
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
		else {
			final Intent i = new Intent("com.talsaza.pirith.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			i.putExtra("com.talsaza.pirith.extra.TRACK_INDEX", trackIndex);
			i.putExtra("com.talsaza.pirith.extra.PLAYER_TYPE", 2);
			final int position = getSeekPosition();
			i.putExtra("com.talsaza.pirith.extra.SEEK_TO", position);
			if (cacheService != null) {
				cacheService.setProgress(item.getUri(), position);
			}
			showStatus(CacheStatus.PLAYING);
			startAndBindService(i);
		}
	}

	// update play and pause buttons depending on whether we are playing or not
	void updateButtons(final boolean playing) {
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			// The whole buttons area toggles with the buttons: tapping it pauses while playing and
			// plays otherwise.
			buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
		}
		if (playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(!playing ? View.GONE : View.VISIBLE);
		}
	}

	private static final int DOWNLOAD_AND_NOTPLAY = 12;

	private static final int CANCEL_DOWNLOAD = 13;

	private static final int STREAM = 14;
	private static final int PLAY = 15;
	private static final int PAUSE = 16;
	private static final int STOP = 17;
	private static final int FROM_START = 18;
	private static final int DELETE_FILE = 19;

	/**
	 * False while the uri is queued, downloading, downloaded or playing, and also whenever the
	 * cache service is unbound.
	 */
	private boolean canDownload(final String uri) {
		boolean b = false;
		if (cacheService != null) {
			final CacheStatus s = cacheService.getStatus(uri);
			b = s != CacheStatus.QUEUED && s != CacheStatus.DOWNLOADING && s != CacheStatus.DOWNLOADED && s != CacheStatus.PLAYING;
		}
		return b;
	}

	/**
	 * True when the service holds this playlist, whatever track it is on and whether or not it
	 * plays; isPlayingCurrentTrack also compares the track index.
	 */
	private boolean isCurrentTrackPlaying() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * The context menu offers cancel only for these two statuses.
	 */
	private boolean isQueuedOrDownloading(final String uri) {
		boolean b = false;
		if (cacheService != null) {
			final CacheStatus s = cacheService.getStatus(uri);
			b = s == CacheStatus.QUEUED || s == CacheStatus.DOWNLOADING;
		}
		return b;
	}

	/**
	 * The receivers look this up lazily; it stays null until the first progress or finish
	 * broadcast, and stays null if the layout lacks the view.
	 */
	ProgressBar downloadProgress;

	// run the audio service for background playing
	AudioService audioService;
	/**
	 * Set only by the connection callback; serviceBinding marks a bind that was requested but has
	 * not connected yet.
	 */
	boolean serviceBound;

	private boolean serviceBinding;
	private ServiceConnection audioServiceConnection = new AudioServiceConnection(this);
	private Podcast21884_Episode$AudioServiceReceiver audioServiceReceiver;
	private Podcast21884_Episode$FileDownloaderReceiver fileDownloaderReceiver;

	// true if the service plays this playlist at the shown track
	private boolean isPlayingCurrentTrack() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.getTrackIndex() == trackIndex;
	}

	/**
	 * Rejecting empty strings matters because getCurrentUri returns "" when no track is shown.
	 */
	final boolean isCurrentUri(final String uri) {
		return uri != null && uri.length() > 0 && uri.equals(getCurrentUri());
	}

	/**
	 * Pauses only when the service is on this playlist and this track. The cache status is set to
	 * PAUSED first, then the pause reaches the service as a start command rather than a method
	 * call.
	 */
	final void pausePlayback() {
		if (audioService == null || playlist == null || !playlist.isSamePlaylist(audioService.getPlaylist()) || audioService.getTrackIndex() != trackIndex) {
			return;
		}
		if (cacheService != null) {
			cacheService.setStatus(getCurrentUri(), CacheStatus.PAUSED);
		}
		final Intent pi = new Intent("com.talsaza.pirith.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
		startService(pi);
	}

	// just update TextView to display text message
	final void setStatusText(final String text) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(text);
		}
	}

	/**
	 * Seek bar position in milliseconds, or 0 when the layout has no seek bar; playback uses it as
	 * the start point.
	 */
	private int getSeekPosition() {
		return getSeekBar() != null ? seekBar.getProgress() : 0;
	}

	// shows the cache status of the given uri
	final void updateCacheStatus(final String uri) {
		if (cacheService != null) {
			showStatus(cacheService.getStatus(uri));
		}
	}

	/**
	 * Returns "" rather than null when there is no playlist or no item at trackIndex, for example
	 * at -1; an item's own uri is returned as it is.
	 */
	final String getCurrentUri() {
		final AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
		return item != null ? item.getUri() : "";
	}

	// restores the saved position of the given uri
	final void restoreSavedProgress(final String uri) {
		if (cacheService != null) {
			final int progress = cacheService.getProgress(uri);
			// Only a positive saved position is applied; 0 or no saved value leaves the seek bar
			// as it is.
			if (progress > 0 && getSeekBar() != null) {
				seekBar.setProgress(progress);
				setCurrentTime(TimeFormatter.formatMillis(progress));
			}
		}
	}

	// "goto current track" 
	final void updateGotoMenuItem() {
		// invalidateOptionsMenu is called only when the visibility actually changed, which makes
		// onPrepareOptionsMenu run again.
		boolean needsInvalidate = false;

		if (gotoCurrentTrackItem != null) {
			final boolean oldVisibility = gotoCurrentTrackItem.isVisible();
			// hide the item when nothing plays from this playlist or the playing track is already shown
			boolean newVisibility = true;
			// && binds tighter than ||, so the last test is (playlist != null && current index ==
			// trackIndex): the item hides when the playing track is already the shown one.
			if (audioService == null || trackIndex == -1 || !isCurrentTrackPlaying() || playlist != null && playlist.getCurrentIndex() == trackIndex) {
				newVisibility = false;
			}
			if (oldVisibility != newVisibility) {
				gotoCurrentTrackItem.setVisible(newVisibility);
				needsInvalidate = true;
			}
		}
		if (needsInvalidate) {
			invalidateOptionsMenu();
		}
	}

	// updates screen with total time information
	private void setTotalTime(final String time) {
		if (totalTimeText == null)
			totalTimeText = (TextView) findViewById(R.id.time_total);
		if (totalTimeText != null)
			totalTimeText.setText(time);
	}

	/**
	 * Recomputes the download, cancel and delete items from the cache service's view of the shown
	 * uri and invalidates the menu only if some visibility changed. Download needs a remote,
	 * uncached item that canDownload allows; cancel needs the status DOWNLOADING only, while
	 * onPrepareOptionsMenu and the context menu also accept QUEUED; delete needs a remote cached
	 * item. Without a cache service or playlist all three are hidden.
	 */
	final void updateMenuItems() {
		boolean needsInvalidate = false;
		if (cacheService != null && playlist != null) {
			final String uri = getCurrentUri();

			final AudioItem item = playlist.getItem(trackIndex);
			final boolean isDownloadable = item != null && item.isRemote() && !cacheService.isCached(uri);

			if (downloadItem != null) {
				final boolean oldVisibility = downloadItem.isVisible();
				boolean newVisibility = false;

				if (isDownloadable && canDownload(uri)) {
					newVisibility = true;
				}

				if (oldVisibility != newVisibility) {
					downloadItem.setVisible(newVisibility);
					needsInvalidate = true;
				}
			}
			if (cancelDownloadItem != null) {
				final boolean oldVisibility = cancelDownloadItem.isVisible();
				boolean newVisibility = false;
				if (isDownloadable && cacheService != null && cacheService.getStatus(uri) == CacheStatus.DOWNLOADING) {
					newVisibility = true;
				}

				if (oldVisibility != newVisibility) {
					cancelDownloadItem.setVisible(newVisibility);
					needsInvalidate = true;
				}
			}
			if (deleteItem != null) {
				final boolean oldVisibility = deleteItem.isVisible();
				boolean newVisibility = false;
				if (item != null && item.isRemote() && cacheService.isCached(getCurrentUri())) {
					newVisibility = true;
				}
				if (oldVisibility != newVisibility) {
					deleteItem.setVisible(newVisibility);
					needsInvalidate = true;
				}
			}
		}
		else {
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				needsInvalidate = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				needsInvalidate = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				needsInvalidate = true;
			}
		}
		if (needsInvalidate) {
			invalidateOptionsMenu();
		}
	}

	// updates screen with current time information
	final void setCurrentTime(final String time) {
		if (currentTimeText == null) {
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(time);
		}
	}

	// to start over again progress would be set to zero
	final void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}

		// reset current time field
		setCurrentTime("0:00");
	}

	/**
	 * Created with no looper argument, so it posts to the thread that built the activity, the main
	 * thread.
	 */
	final Handler handler = new Handler();

	// time fields and seek bar of the shown track
	TextView currentTimeText;
	private TextView totalTimeText;
	private TextView statusText;
	SeekBar seekBar;

	// sync seek bar and time fields with the service or the saved position
	final void refreshSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			final boolean isCurrentTrack = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.getTrackIndex() == trackIndex;
			// Live values come from the service only when it is prepared and on this track;
			// otherwise the saved cache position is shown, or 0.
			if (audioService.isPrepared() && isCurrentTrack) {
				seekBar.setMax(audioService.getDuration());
				int position = audioService.getPosition();
				if (position > 0) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.formatMillis(position));
				}
				else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				position = audioService.getDuration();
				if (position > 0) {
					setTotalTime(TimeFormatter.formatMillis(position));
				}
				else {
					setTotalTime("0:00");
				}
				if (audioService.isPlaying()) {
					// While playing, progressUpdater calls this method again after 1000 ms and it
					// reposts itself, which gives a one-second refresh loop; the loop ends once
					// playback stops or the service is unbound.
					seekBar.postDelayed(progressUpdater, 1000);
				}

			}
			else {
				final AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
				if (cacheService != null && item != null) {
					final int cacheProgress = cacheService.getProgress(item.getUri());
					if (cacheProgress > 0) {
						seekBar.setProgress(cacheProgress);
						setCurrentTime(TimeFormatter.formatMillis(cacheProgress));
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

			// A new listener is attached on every refresh, and the buttons are set to match
			// whether this track is the one playing.
			seekBar.setOnSeekBarChangeListener(new SeekChangeListener(this));
			updateButtons(audioService.isPlaying() && isCurrentTrack);
		}
	}

	Runnable progressUpdater = new ProgressUpdater(this);
	/**
	 * Each time the ticker runs, BlinkRunnable toggles the visibility of the current time text.
	 */
	private TextBlinker textBlinker = new TextBlinker(new BlinkRunnable(this));

	final void startTextBlink() {
		if (textBlinker != null) {
			textBlinker.start();
		}
	}

	/**
	 * The time is made visible again after stopping because a blink may have left it INVISIBLE;
	 * nothing is stopped while currentTimeText is still null.
	 */
	final void stopTextBlink() {
		if (textBlinker != null) {
			if (currentTimeText != null) {
				textBlinker.stop();
				currentTimeText.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onBackPressed() {
		LifecycleHelper.onBackPressed(this);
		finish();
	}

	/**
	 * Download and delete use the bound cache service when there is one; otherwise the same
	 * request goes to AudioCacheService as a start command with the uri in FROM_URI. Cancel has no
	 * such fallback and does nothing while the service is unbound.
	 */
	@Override
	public boolean onContextItemSelected(final android.view.MenuItem item) {
		switch (item.getItemId()) {
		case DOWNLOAD_AND_PLAY: {
			if (cacheService != null) {
				cacheService.download(getCurrentUri(), false, true);
			}
			else {
				final Intent i = new Intent("com.talsaza.pirith.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				i.putExtra("com.talsaza.pirith.extra.FROM_URI", getCurrentUri());
				i.putExtra("com.talsaza.pirith.extra.AUTOPLAY", true);
				startService(i);
			}
			break;
		}

		case DOWNLOAD_AND_NOTPLAY: {
			if (cacheService != null) {
				cacheService.download(getCurrentUri(), false, false);
			}
			else {
				final Intent i = new Intent("com.talsaza.pirith.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				i.putExtra("com.talsaza.pirith.extra.FROM_URI", getCurrentUri());
				i.putExtra("com.talsaza.pirith.extra.AUTOPLAY", false);
				startService(i);
			}
			break;
		}

		case CANCEL_DOWNLOAD: {
			if (cacheService != null) {
				cacheService.cancelDownload(getCurrentUri());
			}
			break;
		}

		case STREAM: {
			startPlayback(PlayMode.STREAM);
			break;
		}

		case PLAY: {
			startPlayback(playbackMode);
			break;
		}

		case PAUSE: {
			if (isPlayingCurrentTrack()) {
				pausePlayback();
			}
			break;
		}

		case STOP: {
			if (isCurrentTrackPlaying()) {
				final Intent pi = new Intent("com.talsaza.pirith.audio.action.STOP", null, getApplicationContext(),
						AudioService.class);
				startService(pi);
			}
			break;
		}

		case FROM_START: {
			// Seeks the service to 0 and clears the saved progress of the playlist's current item,
			// which may differ from the shown track; the seek bar is reset only when the shown
			// track is the one playing.
			if (isCurrentTrackPlaying()) {      // otherwise audioService is null
				audioService.seekTo(0);
				if (cacheService != null && playlist != null) {
					final AudioItem ai = playlist.getCurrentItem();
					if (ai != null) {
						cacheService.setProgress(ai.getUri(), 0);
					}
				}
				if (getSeekBar() != null && isPlayingCurrentTrack()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			break;
		}

		case DELETE_FILE: {
			if (cacheService != null) {
				cacheService.deleteFile(getCurrentUri());
			}
			else {
				final Intent i = new Intent("com.talsaza.pirith.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				i.putExtra("com.talsaza.pirith.extra.FROM_URI", getCurrentUri());
				startService(i);
			}
			break;
		}

		default:
			return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Sets up the layout, the button listeners, the context menus and the action bar title.
	 * Registering the buttons for context menus makes a long press open onCreateContextMenu.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.podcast_episode_podcast21884);

		final TextView statusMessage = (TextView) findViewById(R.id.status_text);
		if (statusMessage != null) {
			// A colour string that cannot be parsed is ignored and the layout's colour stays.
			try {
				statusMessage.setTextColor(ColorParser.parseColor("#bebebe"));
			}
			catch (final IllegalArgumentException e) {
			}
		}

		// set up bottom play buttons
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}

		if (titleResId == -1) {
			titleResId = MenuHelper.findTitleIndex(this, "com.talsaza.pirith.Podcast21884");
		}

		final ActionBar bar = getSupportActionBar();
		if (bar != null) {
			MenuHelper.setupActionBar(bar, true, styleHelper.getStyle(this, "list"));
			if (titleResId >= 0) {
				MenuHelper.setTitle(bar, MenuHelper.getTitle(this, titleResId));
			}
			else {
				MenuHelper.setTitle(bar, getString(R.string.app_name));
			}
		}

		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null) {
			ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.podcast21884_background_image);
		}

		if (savedInstanceState != null) {
			// getInt returns 0 when the Track key is absent.
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				playTrack(trackIndex);
			}
		}

		// fall back to the track given by the intent
		if (playlist != null && trackIndex == -1) {
			final Intent i = getIntent();
			if (i != null) {
				final int position = i.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast21884_PlaylistManager.getCurrentPlaylist();
				playTrack(position);
			}
		}

		LifecycleHelper.onCreate(this);

		// tell the system to set the stream for volume control
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	/**
	 * Built anew on each long press from the current cache and playback state. Remote items that
	 * are not cached get download, cancel, stream, pause and stop choices by status; other items
	 * get play, pause and stop by the service's state. Rewind appears when the seek bar is past 0
	 * and delete when the uri is cached. Nothing is added while the cache service or playlist is
	 * missing.
	 */
	@Override
	public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu != null) {
			menu.setHeaderTitle(R.string.audio_context_menu_title);

			if (cacheService != null && playlist != null) {
				final AudioItem item = playlist.getItem(trackIndex);
				final boolean isDownloadable = item != null && item.isRemote() && !cacheService.isCached(getCurrentUri());
				if (isDownloadable) {
					if (cacheEnabled && canDownload(getCurrentUri())) {
						addMenuItem(menu, DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
						addMenuItem(menu, DOWNLOAD_AND_NOTPLAY, R.string.audio_context_menu_download);
					}
					if (isQueuedOrDownloading(getCurrentUri())) {
						addMenuItem(menu, CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
					}

					final String uri = getCurrentUri();
					boolean isStoppedOrNone = false;
					if (cacheService != null) {
						final CacheStatus status = cacheService.getStatus(uri);
						isStoppedOrNone = status != CacheStatus.STREAMING && status != CacheStatus.DOWNLOADING
								&& status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING && status != CacheStatus.PAUSED;
					}
					// Stream is offered only while the uri is in none of the listed statuses;
					// QUEUED or NONE still allow it.
					if (isStoppedOrNone) {
						addMenuItem(menu, STREAM, R.string.audio_context_menu_stream);
					}
					if (isPlayingCurrentTrack() && audioService.isPlaying()) {
						addMenuItem(menu, PAUSE, R.string.audio_context_menu_pause);
					}
					if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(menu, STOP, R.string.audio_context_menu_stop);
					}
				}
				else if (audioService != null) {
					if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
						addMenuItem(menu, PLAY, R.string.audio_context_menu_play);
					}
					if (isPlayingCurrentTrack() && audioService.isPlaying()) {
						addMenuItem(menu, PAUSE, R.string.audio_context_menu_pause);
					}
					if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(menu, STOP, R.string.audio_context_menu_stop);
					}
				}
				else if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
					addMenuItem(menu, PLAY, R.string.audio_context_menu_play);
				}
				if (seekBar != null && seekBar.getProgress() > 0) {
					addMenuItem(menu, FROM_START, R.string.audio_context_menu_rewind);
				}
				if (cacheService.isCached(getCurrentUri())) {
					addMenuItem(menu, DELETE_FILE, R.string.audio_context_menu_delete);
				}
			}
		}
	}

	private static final int DIALOG_PROGRESS = 0;

	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_PROGRESS:
			dialog = DialogFactory.create(this);
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * Keeps references to the goto, download, cancel and delete items, so updateMenuItems and
	 * updateGotoMenuItem can change them later without a menu argument.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		if (shareEnabled) {
			final MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				final ShareActionProvider actionProvider = (ShareActionProvider) shareItem.getActionProvider();
				if (actionProvider != null) {
					actionProvider.setShareHistoryFileName("share_history.xml");

					String streamName = "";
					final String title = getTitle().toString();
					if (playlist != null) {
						final AudioItem ai = playlist.getItem(trackIndex);
						if (ai != null) {
							final String t = ai.getTitle();
							final String artist = ai.getArtist();
							final String album = ai.getAlbum();
							final String date = ai.getDate();
							final boolean hasArtist = artist != null && artist.length() > 0;
							final boolean hasAlbum = album != null && album.length() > 0;
							final boolean hasDate = date != null && date.length() > 0;

							// For title T, artist A, album B and no date, the share text gets "T
							// (A, B) " followed by the item's uri.
							streamName = t;
							if (hasArtist || hasAlbum || hasDate) {
								streamName += " (";
								if (hasArtist) {
									streamName += artist;
									if (hasAlbum) {
										streamName += ", " + album;
									}
									if (hasDate) {
										final Date d = DateParser.parse(date);
										if (d != null) {
											streamName += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
										}
									}
								}
								else if (hasAlbum) {
									streamName += album;
									if (hasDate) {
										final Date d = DateParser.parse(date);
										if (d != null) {
											streamName += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
										}
									}
								}
								else if (hasDate) {
									final Date d = DateParser.parse(date);
									if (d != null) {
										streamName += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
								streamName += ")";
							}
							streamName += " ";
							streamName += ai.getUri();
						}
					}
					else {
						// With no playlist, the activity title is shared instead.
						streamName = title;
					}
					final Intent sendIntent = new Intent(Intent.ACTION_SEND);
					sendIntent.setType("text/plain");
					sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, streamName));
					actionProvider.setShareIntent(sendIntent);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		MenuHelper.addCommonItems(inflater, menu, true);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Stops the blinker so its runnable no longer toggles the time text, then drops the background
	 * image's drawables.
	 */
	@Override
	protected void onDestroy() {
		LifecycleHelper.onDestroy(this);
		textBlinker.stop();
		super.onDestroy();
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	/**
	 * A repeated launch reuses this activity. The playlist is replaced from the manager unless
	 * that returns null, and a TRACK_INDEX of -1 or a missing extra keeps the shown track.
	 */
	@Override
	protected void onNewIntent(final Intent intent) {
		if (intent != null) {
			setIntent(intent);

			final Playlist pl = Podcast21884_PlaylistManager.getCurrentPlaylist();
			if (pl != null) {
				playlist = pl;
			}

			// play selected track
			final int position = intent.getIntExtra("TRACK_INDEX", -1);
			if (position != -1) {
				playTrack(position);
			}
		}
	}

	/**
	 * Returns false only for ids that neither MenuHelper nor the superclass handle; the download
	 * item always downloads without autoplay.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean success = true;
		switch (item.getItemId()) {
		case R.id.stop: {
			if (isCurrentTrackPlaying()) {
				final Intent pi = new Intent("com.talsaza.pirith.audio.action.STOP", null, getApplicationContext(),
						AudioService.class);
				startService(pi);
			}
			break;
		}

		case R.id.preferences: {
			final Intent intent = new Intent(this, PodcastPreferences.class);
			startActivity(intent);
			break;
		}

		case R.id.download: {
			if (cacheService != null) {
				cacheService.download(getCurrentUri(), false, false);
			}
			else {
				final Intent i = new Intent("com.talsaza.pirith.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				i.putExtra("com.talsaza.pirith.extra.FROM_URI", getCurrentUri());
				i.putExtra("com.talsaza.pirith.extra.AUTOPLAY", false);
				startService(i);
			}
			break;
		}

		case R.id.cancel_download: {
			if (cacheService != null) {
				cacheService.cancelDownload(getCurrentUri());
			}
			break;
		}

		case R.id.goto_current_track: {
			if (playlist != null) {
				final int currentTrack = playlist.getCurrentIndex();
				if (currentTrack != -1) {
					playTrack(currentTrack);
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
			// Same steps as the FROM_START context item: it seeks to 0, clears the current item's
			// saved progress and resets the seek bar when the shown track is the one playing.
			if (isCurrentTrackPlaying()) {      // otherwise audioService is null
				audioService.seekTo(0);
				if (cacheService != null && playlist != null) {
					final AudioItem ai = playlist.getCurrentItem();
					if (ai != null) {
						cacheService.setProgress(ai.getUri(), 0);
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
			if (cacheService != null) {
				cacheService.deleteFile(getCurrentUri());
			}
			else {
				final Intent i = new Intent("com.talsaza.pirith.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				i.putExtra("com.talsaza.pirith.extra.FROM_URI", getCurrentUri());
				startService(i);
			}
			break;
		}

		default: {
			if (!MenuHelper.handleMenuItem(this, item) && !super.onOptionsItemSelected(item)) {
				success = false;
			}
			break;
		}
		}
		return success;
	}

	@Override
	protected void onPause() {
		LifecycleHelper.onPause(this);
		super.onPause();
	}

	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
	}

	// update state of menu icons
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		if (gotoCurrentTrackItem != null) {
			if (playlist != null && audioService != null) {
				final boolean remote = playlist.isSamePlaylist(audioService.getPlaylist());
				final int trackNumber = playlist.getCurrentIndex();
				gotoCurrentTrackItem.setVisible(remote && trackNumber != -1 && trackNumber != trackIndex);
			}
			else {
				gotoCurrentTrackItem.setVisible(false);
			}
		}

		if (cacheEnabled && cacheService != null && playlist != null) {
			final String uri = getCurrentUri();
			final AudioItem item = playlist.getItem(trackIndex);
			final boolean isDownloadable = item != null && item.isRemote() && !cacheService.isCached(uri);
			if (downloadItem != null) {
				downloadItem.setVisible(isDownloadable && canDownload(uri));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(uri));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(item != null && item.isRemote() && cacheService.isCached(getCurrentUri()));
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
	protected void onRestoreInstanceState(final Bundle state) {
		super.onRestoreInstanceState(state);
	}

	@Override
	protected void onResume() {
		super.onResume();
		LifecycleHelper.onResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		return super.onRetainNonConfigurationInstance();
	}

	// active track 
	@Override
	public void onSaveInstanceState(final Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// Only the track index survives recreation; onCreate reads it back from the Track key.
		savedInstanceState.putInt("Track", trackIndex);
	}

	/**
	 * The playlist is loaded and the track redrawn before the services are bound; playTrack sets
	 * trackIndex, which the audio connection callback reuses when it redraws with live data. The
	 * receivers are registered after that, and refreshSeekBar runs with whatever service is bound
	 * at that point.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		LifecycleHelper.onStart(this);

		if (playlist == null) {
			playlist = Podcast21884_PlaylistManager.getCurrentPlaylist();

			playlist = Podcast21884_PlaylistManager.getCurrentPlaylist();
			final Playlist current = playlist;
		}

		if (playlist != null) {
			if (trackIndex != -1) {
				playTrack(trackIndex);
			}
			else {
				final Intent i = getIntent();
				if (i != null) {
					final int position = i.getIntExtra("TRACK_INDEX", -1);
					if (position != -1) {
						playTrack(position);
					}

				}
			}
		}

		// Read on every start, so a changed preference applies when the user comes back from
		// PodcastPreferences.
		playbackMode = PodcastPreferences.getDefaultPlayMode(this);

		// connect to the audio service
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			final Intent i = new Intent("com.talsaza.pirith.audio.action.START", null, getApplicationContext(),
					AudioService.class);
			i.putExtra("com.talsaza.pirith.extra.PLAYER_TYPE", 2);
			bindService(i, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// bind to the audio cache service
		if (!cacheServiceBound && !cacheServiceBinding) {
			cacheServiceBinding = true;
			final Intent i = new Intent("com.talsaza.pirith.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			bindService(i, cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Register audio service broadcast receivers
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.talsaza.pirith.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.talsaza.pirith.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.talsaza.pirith.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.talsaza.pirith.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.talsaza.pirith.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Podcast21884_Episode$AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		// register for file downloader service
		if (fileDownloaderReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("com.talsaza.pirith.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.talsaza.pirith.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.talsaza.pirith.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.talsaza.pirith.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new Podcast21884_Episode$FileDownloaderReceiver(this);
			if (fileDownloaderReceiver != null) {
				registerReceiver(fileDownloaderReceiver, intentFilter);
			}
		}

		// register for audio cache service
		if (cacheServiceReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("com.talsaza.pirith.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.talsaza.pirith.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.talsaza.pirith.AudioCache.broadcast.DOWNLOADING");
			intentFilter.addAction("com.talsaza.pirith.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.talsaza.pirith.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.talsaza.pirith.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.talsaza.pirith.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.talsaza.pirith.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheServiceReceiver = new Podcast21884_Episode$AudioCacheServiceReceiver(this);
			if (cacheServiceReceiver != null) {
				registerReceiver(cacheServiceReceiver, intentFilter);
			}
		}

		refreshSeekBar();
	}

	/**
	 * Saves the cache file first, through the service or a SAVE_CACHE command when it is unbound.
	 * Then it unbinds both services, unregisters the receivers and drops the cached views, so the
	 * next onStart looks them up again.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (cacheService != null) {
			cacheService.saveCache("Podcast21884_cache.dat");
		}
		else {
			final Intent i = new Intent("com.talsaza.pirith.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
			i.putExtra("com.talsaza.pirith.extra.FILENAME", "Podcast21884_cache.dat");
			startService(i);
		}

		// Unbinding also covers a bind that has not connected yet. The flags and fields are
		// cleared here because onServiceDisconnected is not called for a normal unbind.
		if (serviceBound || serviceBinding) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
			audioService = null;
		}
		if (cacheServiceBound || cacheServiceBinding) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
			cacheServiceBinding = false;
			cacheService = null;
		}

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (fileDownloaderReceiver != null) {
			unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		if (cacheServiceReceiver != null) {
			unregisterReceiver(cacheServiceReceiver);
			cacheServiceReceiver = null;
		}

		statusText = null;
		seekBar = null;
		LifecycleHelper.onStop(this);

	}

	/**
	 * Once connected, redraws the shown track with live state and syncs the seek bar; a disconnect
	 * clears the service reference and the bound flag.
	 */
	static class AudioServiceConnection implements ServiceConnection {
		private final Podcast21884_Episode episode;

		AudioServiceConnection(Podcast21884_Episode episode) {
			this.episode = episode;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The cast requires the service's onBind to return a LocalBinder for AudioService.
			episode.audioService = ((LocalBinder<AudioService>) binder).getService();
			episode.serviceBound = true;
			if (episode.trackIndex >= 0) {
				episode.playTrack(episode.trackIndex);
			}
			episode.refreshSeekBar();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			episode.audioService = null;
			episode.serviceBound = false;
		}
	}

	/**
	 * On connect, asks the cache service for this screen's cache file; the cache receiver reacts
	 * to a LOADED broadcast naming that same file by refreshing the menu items.
	 */
	static class AudioCacheServiceConnection implements ServiceConnection {
		private final Podcast21884_Episode episode;

		AudioCacheServiceConnection(Podcast21884_Episode episode) {
			this.episode = episode;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			episode.cacheService = ((LocalBinder<AudioCacheService>) binder).getService();
			episode.cacheServiceBound = true;
			episode.cacheService.requestCache("Podcast21884_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			episode.cacheService = null;
			episode.cacheServiceBound = false;
		}
	}

	static class PlayClickListener implements View.OnClickListener {
		private final Podcast21884_Episode episode;

		PlayClickListener(Podcast21884_Episode episode, byte unused) {
			this.episode = episode;
		}

		@Override
		public void onClick(View view) {
			episode.startPlayback(episode.playbackMode);
		}
	}

	static class PauseClickListener implements View.OnClickListener {
		private final Podcast21884_Episode episode;

		PauseClickListener(Podcast21884_Episode episode, byte unused) {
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
	static class SeekChangeListener implements SeekBar.OnSeekBarChangeListener {
		private final Podcast21884_Episode episode;

		SeekChangeListener(Podcast21884_Episode episode) {
			this.episode = episode;
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// Only user drags update the time text here; the setProgress calls in refreshSeekBar
			// set the time text themselves.
			if (fromUser) {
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

	static class ProgressUpdater implements Runnable {
		private final Podcast21884_Episode episode;

		ProgressUpdater(Podcast21884_Episode episode) {
			this.episode = episode;
		}

		@Override
		public void run() {
			episode.refreshSeekBar();
		}
	}

	static class TextBlinker extends ProgressTicker {
		TextBlinker(Runnable blink) {
			super(blink::run);
		}
	}

	static class BlinkRunnable implements Runnable {
		private final Podcast21884_Episode episode;

		BlinkRunnable(Podcast21884_Episode episode) {
			this.episode = episode;
		}

		@Override
		public void run() {
			// currentTimeText stays null until setCurrentTime first runs, so earlier ticks do
			// nothing.
			if (episode.currentTimeText != null) {
				episode.currentTimeText.setVisibility(episode.currentTimeText.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
			}
		}
	}

}
