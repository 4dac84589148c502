/*
 * Runs the screen for one podcast episode: it shows the selected playlist track's title, date,
 * description and times, and drives playback and caching of that track. Playback requests go to
 * AudioService as started-service intents. A bound binder reference is used to read the player's
 * state. Downloads, deletions and saved positions go through AudioCacheService, reached by binder
 * or, when unbound, by intents. Both services are bound and three broadcast receivers registered
 * in onStart, and all are released in onStop. The receivers' callbacks update the status text,
 * seek bar, play/pause buttons and menu visibility for whichever track currentTrack points at.
 */
package com.talsaza.pirith;

import android.app.Dialog;
import android.content.BroadcastReceiver;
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

/**
 * Extends SherlockActivity, so options menus use the ActionBarSherlock Menu and MenuItem types,
 * while context menus keep the framework android.view types.
 */
public class Podcast21896_Episode extends SherlockActivity {

	// ====================================================================================
	// Config
	// ====================================================================================

	private static boolean downloadsEnabled = false;

	// ====================================================================================
	// Internal state
	// ====================================================================================

	private static ThemeHelper themeHelper = new ThemeHelper();

	/**
	 * Index of this screen's title as found by MenuHelper; -1 until onCreate looks it up, and a
	 * negative result makes the action bar fall back to the app name.
	 */
	int titleId = -1;
	/**
	 * Playlist index of the track on screen, or -1 when none is shown; showTrack sets it only
	 * after finding an item, and onSaveInstanceState keeps it under "Track".
	 */
	int currentTrack = -1;
	
	/**
	 * Always false here, so onCreateOptionsMenu removes the share item instead of wiring a
	 * ShareActionProvider.
	 */
	private boolean shareEnabled = false;
	/**
	 * Comes from Podcast21896_PlaylistManager in onStart or onNewIntent; every use checks for null
	 * because it may still be unset.
	 */
	Playlist playlist;
	/**
	 * Mode used by the play button and context item 15; onStart reloads it from
	 * PodcastPreferences, so a change made in the preferences screen applies when this screen
	 * returns.
	 */
	PlayMode playbackMode = PlayMode.STREAM;

	/**
	 * These four references are captured in onCreateOptionsMenu and are null until the menu
	 * exists, which is why every visibility update checks them first.
	 */
	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	/**
	 * Runs StatusClearer after a delay on the main thread, once a delete has been reported.
	 */
	final Handler handler = new Handler();

	/**
	 * updateControls attaches one of these two listeners to the buttons container, so a tap on it
	 * plays or pauses depending on the current state.
	 */
	private PlayClickListener playClickListener = new PlayClickListener(this);
	private PauseClickListener pauseClickListener = new PauseClickListener(this);

	/**
	 * View references are looked up lazily on first use; onStop clears statusText and seekBar so
	 * they are found again after a restart.
	 */
	private TextView statusText;
	ProgressBar downloadProgress;
	SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	TextView currentTimeText;
	private TextView totalTimeText;
	private View buttonsView;
	private ImageView backgroundImage;

	/**
	 * Set by AudioServiceConnection and nulled in onStop or on disconnect. audioBound is true only
	 * between connect and unbind, and audioBindPending records a bindService call whose callback
	 * has not arrived, so onStart and startAudioService do not bind twice.
	 */
	AudioService audioService;
	boolean audioBound;
	private boolean audioBindPending;

	/**
	 * Same pattern as the audio service fields, for the cache service connection.
	 */
	AudioCacheService cacheService;
	boolean cacheBound;
	private boolean cacheBindPending;
	boolean connected;

	/**
	 * Each connection keeps a direct reference to this activity and writes the service fields on
	 * connect and disconnect.
	 */
	private ServiceConnection audioConnection = new AudioServiceConnection(this);
	private ServiceConnection cacheConnection = new AudioCacheServiceConnection(this);

	/**
	 * A null receiver means it is not registered; onStart creates and registers each one, and
	 * onStop unregisters it and sets it back to null.
	 */
	private Podcast21896_Episode.AudioServiceReceiver audioReceiver;
	private Podcast21896_Episode.FileDownloaderReceiver downloaderReceiver;
	private Podcast21896_Episode.AudioCacheServiceReceiver cacheReceiver;

	/**
	 * Two update paths run side by side. The ticker's TimerCallback rewrites only the current-time
	 * text, while progressUpdater is posted on the seek bar about once a second by refreshProgress
	 * and redraws the bar as well.
	 */
	private ProgressTicker progressTimer = new ProgressTicker(new TimerCallback(this));
	Runnable progressUpdater = new ProgressUpdater(this);

	/**
	 * Looks the seek bar up once and caches it. Callers test the return value and then use the
	 * field directly, which is the same object.
	 */
	final SeekBar getSeekBar() {
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		return seekBar;
	}

	@Override
	public void onBackPressed() {
		// LifecycleHelper is notified before finish() closes the activity.
		LifecycleHelper.onBackPressed(this);
		finish();
	}

	/**
	 * A cache status of NONE, or no bound cache service, yields the caller's default. For example,
	 * while the cache is unbound, getStatusOr(uri, PLAYING) returns PLAYING, but a DOWNLOADED
	 * entry would be returned as is.
	 */
	final CacheStatus getStatusOr(String uri, CacheStatus defaultStatus) {

		CacheStatus status = cacheService != null ? cacheService.getStatus(uri) : CacheStatus.NONE;
		if (status == CacheStatus.NONE)
			status = defaultStatus;

		return status;
	}

	final boolean isCurrentFile(String file) {
		// A null or empty name never matches, so broadcasts without a file name are ignored even
		// when no track is shown and getCurrentUri returns "".
		return file != null && file.length() > 0 ? file.equals(getCurrentUri()) : false;
	}

	final String getCurrentUri() {
		// Returns "" rather than null when there is no playlist or no item at currentTrack, so
		// callers can compare without null checks.
		AudioItem item = playlist != null ? playlist.getItem(currentTrack) : null;
		return item != null ? item.getUri() : "";
	}

	/**
	 * Restores the last saved position of the file, in milliseconds; a stored 0 or less leaves the
	 * seek bar and time text untouched.
	 */
	final void updateSeekFromCache(String file) {
		if (cacheService != null) {
			int progress = cacheService.getProgress(file);
			if (progress > 0 && getSeekBar() != null) {
				seekBar.setProgress(progress);
				setCurrentTime(TimeFormatter.formatMillis(progress));
			}
		}
	}

	/**
	 * True only when the player is on this playlist and on the very track shown. For example, if
	 * the service plays index 2 of this playlist and index 3 is shown, this is false, and seeking,
	 * pausing and the timer leave the player alone.
	 */
	private boolean isCurrentTrackActive() {
		return audioService != null && playlist != null && playlist.hasId(audioService.getPlaylistId())
				&& audioService.getTrackIndex() == currentTrack;
	}

	/**
	 * Works out the wanted visibility of the download, cancel and delete items from the cache
	 * status of the shown file. The menu is invalidated only if at least one item actually
	 * changed.
	 */
	final void updateDownloadMenu() {
		boolean menuChanged = false;

		if (cacheService != null && playlist != null) {
			String currentUri = getCurrentUri();

			AudioItem item = playlist.getItem(currentTrack);
			// Downloading and cancelling make sense only for a remote item that is not cached yet.
			boolean isDownloadableType = item != null && item.isRemote()
					&& !cacheService.isCached(currentUri);

			if (downloadItem != null) {
				boolean isVisible = downloadItem.isVisible();
				// isDownloadable rules out files that are queued, downloading, downloaded or
				// playing.
				boolean shouldBeVisible = isDownloadableType && isDownloadable(currentUri);

				if (isVisible != shouldBeVisible) {
					downloadItem.setVisible(shouldBeVisible);
					menuChanged = true;
				}
			}

			if (cancelDownloadItem != null) {
				boolean isVisible = cancelDownloadItem.isVisible();
				// Cancel is shown only while the status is DOWNLOADING; a QUEUED file does not
				// show it here.
				boolean shouldBeVisible = isDownloadableType && cacheService != null
						&& cacheService.getStatus(currentUri) == CacheStatus.DOWNLOADING;

				if (isVisible != shouldBeVisible) {
					cancelDownloadItem.setVisible(shouldBeVisible);
					menuChanged = true;
				}
			}

			if (deleteItem != null) {
				boolean isVisible = deleteItem.isVisible();
				// Delete applies to a remote item whose file is already in the cache.
				boolean shouldBeVisible = item != null && item.isRemote() && cacheService.isCached(getCurrentUri());

				if (isVisible != shouldBeVisible) {
					deleteItem.setVisible(shouldBeVisible);
					menuChanged = true;
				}
			}
		} else {
			// Without a bound cache service or a playlist, no cache state is known, so all three
			// items are hidden.
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				menuChanged = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				menuChanged = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				menuChanged = true;
			}
		}

		// No need to re-create the menu if there are
		// no menu item changes.
		if (menuChanged)
			invalidateOptionsMenu();
	}

	/**
	 * Returns false while the cache service is unbound. Any status other than the four listed,
	 * such as NONE, CANCELLED or ERROR, allows a new download.
	 */
	private boolean isDownloadable(String file) {
		boolean downloadable = false;

		if (cacheService != null) {
			CacheStatus status = cacheService.getStatus(file);

			downloadable = status != CacheStatus.QUEUED &&
					status != CacheStatus.DOWNLOADING &&
					status != CacheStatus.DOWNLOADED &&
					status != CacheStatus.PLAYING;
		}

		return downloadable;
	}

	/**
	 * A file counts as in progress while it waits in the queue or is downloading; this decides
	 * whether cancel is offered.
	 */
	private boolean isInProgress(String file) {
		boolean inProgress = false;

		if (cacheService != null) {
			CacheStatus status = cacheService.getStatus(file);

			inProgress = status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING;
		}

		return inProgress;
	}

	/**
	 * Does nothing while the cache service is unbound, so the status text keeps its previous
	 * value.
	 */
	final void updateStatusFor(String file) {
		if (cacheService != null) {
			CacheStatus status = cacheService.getStatus(file);
			showStatus(status);
		}
	}

	/**
	 * Unlike isCurrentTrackActive, this ignores the track index: any track of this playlist in the
	 * player counts.
	 */
	private boolean isPlaylistActive() {
		return audioService != null && playlist != null && playlist.hasId(audioService.getPlaylistId());
	}

	/**
	 * Redraws every part of the screen for the given index. An index with no item leaves the
	 * screen and currentTrack as they were.
	 */
	private void showTrack(int trackIndex) {
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {

				// Must be set before the helpers below, because getCurrentUri, the menu updates
				// and the status checks all read currentTrack.
				currentTrack = trackIndex;

				String mainText = item.getTitle();
				String descriptionText = item.getDescription();
				String dateText = "";

				// A parsable date is shown relative to now in abbreviated form; a date DateParser
				// cannot parse is shown as its raw text, and an empty date hides the date view.
				if (item.getDate() != null && item.getDate().length() > 0) {
					final Date then = DateParser.parse(item.getDate());
					final Date now = new Date();

					if (then != null)
						dateText = DateUtils.getRelativeTimeSpanString(then.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
								DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					else
						dateText = item.getDate();
				}

				TextView titleTextView = (TextView) findViewById(R.id.title_text);
				if (titleTextView != null)
					titleTextView.setText(mainText);

				TextView trackTextView = (TextView) findViewById(R.id.track_text);
				String trackText;

				if (currentTrack != -1 && playlist != null) {
					// The position is shown 1-based: index 0 in a playlist of 5 produces x_of_y
					// with 1 and 5.
					trackText = getString(R.string.x_of_y, currentTrack + 1, playlist.size());

					if (trackTextView != null) {
						trackTextView.setText(trackText);
						trackTextView.setVisibility(View.VISIBLE);
					}
				} else if (trackTextView != null)
					trackTextView.setVisibility(View.GONE);

				TextView dateTextView = (TextView) findViewById(R.id.date_text);
				if (dateText != null && dateText.length() > 0) {
					if (dateTextView != null) {
						dateTextView.setText(dateText);
						dateTextView.setVisibility(View.VISIBLE);
					}
				} else if (dateTextView != null)
					dateTextView.setVisibility(View.GONE);

				TextView descriptionTextView = (TextView) findViewById(R.id.description_text);
				if (descriptionTextView != null) {
					// A null description shows the no_description string rather than an empty
					// view.
					if (descriptionText != null)
						descriptionTextView.setText(descriptionText);
					else
						descriptionTextView.setText(getString(R.string.no_description));
				}

				TextView artistLabelView = (TextView) findViewById(R.id.artist_heading);
				View artistSeparatorView = findViewById(R.id.artist_line);
				TextView artistTextView = (TextView) findViewById(R.id.artist_text);

				if ("".length() > 0) {
					if (artistLabelView != null)
						artistLabelView.setVisibility(View.VISIBLE);
					if (artistSeparatorView != null)
						artistSeparatorView.setVisibility(View.VISIBLE);
					if (artistTextView != null) {
						artistTextView.setText("");
						artistTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistLabelView != null)
						artistLabelView.setVisibility(View.GONE);
					if (artistSeparatorView != null)
						artistSeparatorView.setVisibility(View.GONE);
					if (artistTextView != null)
						artistTextView.setVisibility(View.GONE);
				}

				// The cached status and position are applied first; the player state below may
				// then overwrite both for the active track.
				updateStatusFor(item.getUri());
				updateSeekFromCache(item.getUri());

				// The item's duration is in seconds while the seek bar works in milliseconds, so
				// 90 seconds gives a maximum of 90000. refreshProgress later replaces this maximum
				// with the player's own duration in milliseconds.
				if (item.getDuration() > 0) {
					final int duration = item.getDuration();

					setTotalTime(TimeFormatter.formatSeconds(duration));

					if (getSeekBar() != null)
						seekBar.setMax(duration * 1000);
				}

				// Both menu updates depend on currentTrack, which was just changed.
				updateGotoTrackItem();
				updateDownloadMenu();

				// This state handling mirrors the STATE_CHANGED branch of AudioServiceReceiver,
				// and the two should stay in step. Paused and Stopped states stop the ticker, while
				// Preparing keeps it running.
				if (audioService != null) {
					updateControls(audioService.isPlaying());

					PlayerState state = audioService.getState();

					if (state == PlayerState.Playing) {
						refreshProgress();
						startProgressTimer();

						CacheStatus status = getStatusOr(getCurrentUri(), CacheStatus.PLAYING);
						showStatus(status);
					} else if (state == PlayerState.Paused) {
						stopProgressTimer();
						showStatus(CacheStatus.PAUSED);
					} else if (state == PlayerState.Stopped) {
						resetSeekBar();
						stopProgressTimer();

						CacheStatus status = getStatusOr(getCurrentUri(), CacheStatus.STOPPED);
						showStatus(status);
					} else if (state == PlayerState.Preparing) {
						// The ticker runs while preparing, and the buffering text appears only for
						// a remote file not yet in the cache.
						startProgressTimer();
						if (playlist != null) {
							AudioItem currentItem = playlist.getItem(currentTrack);
							if (currentItem != null && currentItem.isRemote()) {
								if (cacheService == null || !cacheService.isCached(currentItem.getUri()))
									setStatusText(getString(R.string.buffering));
							}
						}
					}
				}

				final String activityTitle = "Podcast (" + MenuHelper.getTitle(this, titleId) + ")";
			}
		}
	}

	/**
	 * The item is visible when the player is on this playlist and the playlist's current index
	 * differs from the shown track. For example, with the current index at 4 and track 1 shown,
	 * the user can jump to 4. The menu is invalidated only if the visibility changes.
	 */
	final void updateGotoTrackItem() {

		if (gotoTrackItem != null) {
			boolean isVisible = gotoTrackItem.isVisible();
			boolean shouldBeVisible = audioService != null && currentTrack != -1 && isPlaylistActive()
					&& (playlist == null || playlist.getCurrentIndex() != currentTrack);

			if (isVisible != shouldBeVisible) {
				gotoTrackItem.setVisible(shouldBeVisible);
				invalidateOptionsMenu();
			}
		}
	}

	/**
	 * Does nothing for an invalid currentTrack. The playlist is handed to the service first, so
	 * the TRACK_INDEX in the intent refers to this playlist. Local and asset items play at once. A
	 * remote item plays from the cache if cached, otherwise it is streamed or downloaded depending
	 * on mode. Any other item starts nothing.
	 */
	private void playCurrentTrack(PlayMode mode) {
		if (playlist != null && playlist.isValidIndex(currentTrack)) {

			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.refresh();
				audioService.setManualControl(true);
			}

			AudioItem item = playlist.getItem(currentTrack);
			if (item != null) {
				if (item.isLocal() || item.isAsset()) {
					Intent playIntent = new Intent("com.talsaza.pirith.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					playIntent.putExtra("com.talsaza.pirith.extra.TRACK_INDEX", currentTrack);
					playIntent.putExtra("com.talsaza.pirith.extra.PLAYER_TYPE", 2);

					// Playback starts at the seek bar position in milliseconds, and the same value
					// is saved in the cache so the position survives this screen.
					int seekTo = getSeekPosition();

					playIntent.putExtra("com.talsaza.pirith.extra.SEEK_TO", seekTo);
					if (cacheService != null)
						cacheService.setProgress(item.getUri(), seekTo);

					showStatus(CacheStatus.PLAYING);
					startAudioService(playIntent);
				} else if (!item.isExternal() && item.isRemote()) {
					// The cache service is not bound
					if (cacheService == null)
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					else if (cacheService.isCached(item.getUri())) {
						Intent playIntent = new Intent("com.talsaza.pirith.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						playIntent.putExtra("com.talsaza.pirith.extra.TRACK_INDEX", currentTrack);
						playIntent.putExtra("com.talsaza.pirith.extra.PLAYER_TYPE", 2);

						int seekTo = getSeekPosition();

						playIntent.putExtra("com.talsaza.pirith.extra.SEEK_TO", seekTo);
						cacheService.setProgress(item.getUri(), seekTo);

						// A cached file reports STREAMING if the player is already streaming this
						// very file, and PLAYING otherwise.
						if (audioService != null && isCurrentFile(audioService.getCurrentItem().getUri())
								&& audioService.isStreaming())
							showStatus(CacheStatus.STREAMING);
						else
							showStatus(CacheStatus.PLAYING);

						startAudioService(playIntent);
					} else {
						// In STREAM mode an uncached remote file plays directly from its URI; any
						// other mode downloads it first.
						if (mode == PlayMode.STREAM) {
							Intent playIntent = new Intent("com.talsaza.pirith.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							playIntent.putExtra("com.talsaza.pirith.extra.TRACK_INDEX", currentTrack);
							playIntent.putExtra("com.talsaza.pirith.extra.PLAYER_TYPE", 2);

							int seekTo = getSeekPosition();

							playIntent.putExtra("com.talsaza.pirith.extra.SEEK_TO", seekTo);
							cacheService.setProgress(item.getUri(), seekTo);

							// The reverse of the cached case: PLAYING if the player already plays
							// this file locally, STREAMING otherwise.
							if (audioService != null && isCurrentFile(audioService.getCurrentItem().getUri())
									&& audioService.isPlayingLocal())
								showStatus(CacheStatus.PLAYING);
							else
								showStatus(CacheStatus.STREAMING);

							startAudioService(playIntent);
						} else if (isDownloadable(item.getUri())) {
							String fromUri = item.getUri();
							if (fromUri != null && fromUri.length() > 0) {
								// The download is not started without external storage; a toast
								// reports why.
								if (StorageChecker.isExternalStorageAvailable()) {
									cacheService.setProgress(item.getUri(), getSeekPosition());
									if (!cacheService.download(fromUri, false, true)) {
										Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
									}
								} else
									Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Position in milliseconds, or 0 when the layout has no seek bar.
	 */
	private int getSeekPosition() {
		return getSeekBar() != null ? seekBar.getProgress() : 0;
	}

	/**
	 * startService comes first so the service keeps running as a started service, not only while
	 * bound. If not bound yet, the bind completes asynchronously and AudioServiceConnection then
	 * calls refreshProgress; if already bound, progress is refreshed right away.
	 */
	private void startAudioService(Intent playIntent) {
		startService(playIntent);

		if (!audioBound) {
			audioBindPending = true;
			bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
		} else
			refreshProgress();
	}

	final void resetSeekBar() {
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null)
			seekBar.setProgress(0);
		// The time text is reset even when no seek bar view exists.
		setCurrentTime("0:00");
	}

	/**
	 * Looks the seek bar up again on each call and does nothing without a bound audio service. The
	 * player's live position and duration are used only when it is prepared and on the shown
	 * track; otherwise the cached position of the shown file is used. While playing,
	 * progressUpdater is posted again for 1000 ms later, which keeps the bar moving.
	 */
	final void refreshProgress() {

		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {

			// Set up the seekbar maximum and initial elapsed time values, and the seek bar drag listener

			boolean isCurrentTrack = (playlist != null && playlist.hasId(audioService.getPlaylistId()) &&
					audioService.getTrackIndex() == currentTrack);

			if (audioService.isPrepared() && isCurrentTrack) {

				seekBar.setMax(audioService.getDuration());

				int seekPos = audioService.getPosition();

				// A position of 0 or less is shown as "0:00" rather than formatted.
				if (seekPos > 0) {
					seekBar.setProgress(seekPos);
					setCurrentTime(TimeFormatter.formatMillis(seekPos));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}

				int duration = audioService.getDuration();

				if (duration > 0)
					setTotalTime(TimeFormatter.formatMillis(duration));
				else
					setTotalTime("0:00");

				// Schedule the next progress update while playing

				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			} else {
				// With no cache service or no item, the bar is set to 0 but the time text keeps
				// its value.
				AudioItem item = playlist != null ? playlist.getItem(currentTrack) : null;

				if (cacheService != null && item != null) {

					int progress = cacheService.getProgress(item.getUri());

					if (progress > 0) {
						seekBar.setProgress(progress);
						setCurrentTime(TimeFormatter.formatMillis(progress));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				} else
					seekBar.setProgress(0);
			}

			// The listener is installed again on every refresh, so a seek bar found after onStop
			// cleared the field still gets one.
			seekBar.setOnSeekBarChangeListener(new SeekListener(this));

			// Update audio controls given the current playback state

			boolean isPlaying = audioService.isPlaying() && isCurrentTrack;

			updateControls(isPlaying);
		}
	}

	/**
	 * STOPPED and READY blank the status text; every other status shows its own label.
	 */
	private void showStatus(CacheStatus status) {
		if (statusText == null)
			statusText = (TextView) findViewById(R.id.status_text);

		if (statusText != null) {
			if (status != CacheStatus.STOPPED && status != CacheStatus.READY) {
				statusText.setText(status.getLabel(this));

			} else
				statusText.setText("");
		}
	}

	/**
	 * Used for free text such as buffering, download progress and error messages, which have no
	 * CacheStatus label.
	 */
	final void setStatusText(String text) {
		if (statusText == null)
			statusText = (TextView) findViewById(R.id.status_text);

		if (statusText != null) {
			statusText.setText(text);
		}
	}

	final void stopProgressTimer() {
		if (progressTimer != null)
			progressTimer.stop();
	}

	/**
	 * The ticker starts only once setCurrentTime has found the time view, since its callback
	 * writes to that view.
	 */
	final void startProgressTimer() {
		if (progressTimer != null && currentTimeText != null) {
			progressTimer.start();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	private void setTotalTime(String totalTime) {
		if (totalTimeText == null)
			totalTimeText = (TextView) findViewById(R.id.time_total);

		if (totalTimeText != null)
			totalTimeText.setText(totalTime);
	}

	final void setCurrentTime(String currentTime) {
		if (currentTimeText == null)
			currentTimeText = (TextView) findViewById(R.id.time_current);

		if (currentTimeText != null)
			currentTimeText.setText(currentTime);
	}

	/**
	 * Exactly one of the play and pause buttons is visible, and a tap on the buttons container
	 * does the opposite of the current state.
	 */
	private void updateControls(final boolean playing) {

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);

		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);

		if (buttonsView != null)
			buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);

		if (playButton != null)
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);

		if (pauseButton != null)
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
	}

	/**
	 * Adds an item only if its id is not already in the menu, so the same id is never added twice.
	 */
	private static void addMenuItem(ContextMenu menu, int itemId, int stringId) {
		if (menu.findItem(itemId) == null)
			menu.add(0, itemId, 0, stringId);
	}

	/**
	 * Acts only when the player is on the shown track of this playlist. The cache status is set to
	 * PAUSED before the PAUSE intent goes out.
	 */
	final void pausePlayback() {
		if (audioService != null && playlist != null && (playlist.hasId(audioService.getPlaylistId())
				&& audioService.getTrackIndex() == currentTrack)) {
			if (cacheService != null)
				cacheService.setStatus(getCurrentUri(), CacheStatus.PAUSED);

			Intent pauseIntent = new Intent("com.talsaza.pirith.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(pauseIntent);
		}
	}

	// ====================================================================================
	// Activity lifetime events
	// ====================================================================================

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.podcast_episode_podcast21896);

		TextView statusTextView = (TextView) findViewById(R.id.status_text);
		if (statusTextView != null) {
			try {
				// If parsing the colour throws IllegalArgumentException, the layout's own text
				// colour stays.
				statusTextView.setTextColor(ColorParser.parseColor("#bebebe"));
			} catch (IllegalArgumentException iae) {
			}
		}

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);

		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			// Long-pressing the play or pause button, or the container below, opens the context
			// menu built in onCreateContextMenu.
			registerForContextMenu(playButton);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);

		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null)
			registerForContextMenu(buttonsView);

		// Looked up only once, since titleId keeps its value for the life of this instance.
		if (titleId == -1)
			titleId = MenuHelper.findTitleIndex(this, "com.talsaza.pirith.Podcast21896");

		final ActionBar bar = getSupportActionBar();
		if (bar != null) {
			MenuHelper.setupActionBar(bar, true, themeHelper.getStyle(this, "list"));

			if (titleId >= 0) {
				MenuHelper.setTitle(bar, MenuHelper.getTitle(this, titleId));
			} else {
				MenuHelper.setTitle(bar, getString(R.string.app_name));
			}
		}

		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null) {
			ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.podcast21896_background_image);
		}

		// A recreated activity gets back the track it showed; onStart then draws it once the
		// playlist is loaded.
		if (savedInstanceState != null) {
			currentTrack = savedInstanceState.getInt("Track");

			if (playlist != null && currentTrack != -1) {
				showTrack(currentTrack);
			}
		}

		if (playlist != null && currentTrack == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int requestedTrack = intent.getIntExtra("TRACK_INDEX", -1);
				this.playlist = Podcast21896_PlaylistManager.getPlaylist();
				showTrack(requestedTrack);
			}
		}

		// Runs after the views and action bar are set up.
		LifecycleHelper.onCreate(this);
		// Lets the hardware volume keys change the music stream while this screen is visible.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	/**
	 * Builds the menu only when both the cache service and the playlist are present. A remote file
	 * not in the cache gets download, cancel and stream entries; other files get play. Pause,
	 * stop, rewind and delete depend on player and cache state.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu != null) {

			menu.setHeaderTitle(R.string.audio_context_menu_title);

			if (cacheService != null && playlist != null) {

				AudioItem item = playlist.getItem(currentTrack);

				CacheStatus status;

				if (item != null && item.isRemote()
						&& !cacheService.isCached(getCurrentUri())) {

					// With downloadsEnabled false, ids 11 and 12 are never added.
					if (downloadsEnabled && isDownloadable(getCurrentUri())) {
						addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
						addMenuItem(menu, 12, R.string.audio_context_menu_download);
					}
					if (isInProgress(getCurrentUri())) {
						addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
					}

					String fileName = getCurrentUri();

					// Stays false unless the status lookup below runs.
					boolean isStreamable = false;

					if (cacheService != null) {
						status = cacheService.getStatus(fileName);

						// Streaming is offered only when the file is not already
						// streaming, downloading, downloaded, playing or paused

						isStreamable = status != CacheStatus.STREAMING &&
								status != CacheStatus.DOWNLOADING &&
								status != CacheStatus.DOWNLOADED &&
								status != CacheStatus.PLAYING &&
								status != CacheStatus.PAUSED;
					}

					if (isStreamable)
						addMenuItem(menu, 14, R.string.audio_context_menu_stream);

					// isCurrentTrackActive is checked first; it is false when audioService is
					// null, so the service is never touched without a binding.
					if (isCurrentTrackActive() && audioService.isPlaying())
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused()))
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);

				} else if (audioService != null) {

					// Play is offered unless the shown track is the one playing.
					if (!isCurrentTrackActive() || !audioService.isPlaying())
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					if (isCurrentTrackActive() && audioService.isPlaying())
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused()))
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);

				} else {

					// Reached only when audioService is null; isCurrentTrackActive is then false,
					// so play is always added and the service is never dereferenced.
					if (!isCurrentTrackActive() || !audioService.isPlaying())
						addMenuItem(menu, 15, R.string.audio_context_menu_play);

				}

				// Rewind is offered only once the seek bar is past 0; after onStop the field is
				// null and no rewind item is added.
				if (seekBar != null && seekBar.getProgress() > 0) {
					addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
				}

				if (cacheService.isCached(getCurrentUri())) {
					addMenuItem(menu, 19, R.string.audio_context_menu_delete);
				}
			}
		}
	}

	/**
	 * Item ids match those added in onCreateContextMenu: 11 download and play, 12 download, 13
	 * cancel, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem menuItem) {
		boolean handled = true;

		switch (menuItem.getItemId()) {
			// While the cache service is unbound, the same request goes as a DOWNLOAD intent to
			// AudioCacheService, with AUTOPLAY true so the file plays once downloaded.
			case 11:
				if (cacheService != null) {
					cacheService.download(getCurrentUri(), false, true);
				} else {
					Intent downloadIntent = new Intent("com.talsaza.pirith.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.talsaza.pirith.extra.FROM_URI", getCurrentUri());
					downloadIntent.putExtra("com.talsaza.pirith.extra.AUTOPLAY", true);
					startService(downloadIntent);
				}
				break;

			// Same as 11, except that AUTOPLAY is false, so the file is only stored.
			case 12:
				if (cacheService != null) {
					cacheService.download(getCurrentUri(), false, false);
				} else {
					Intent downloadIntent = new Intent("com.talsaza.pirith.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.talsaza.pirith.extra.FROM_URI", getCurrentUri());
					downloadIntent.putExtra("com.talsaza.pirith.extra.AUTOPLAY", false);
					startService(downloadIntent);
				}
				break;

			case 13:
				if (cacheService != null)
					cacheService.cancelDownload(getCurrentUri());
				break;

			// Seeks the player to 0 and clears the saved position of the playlist's current item,
			// the one the player is on. The seek bar is reset only if that item is also the one
			// shown.
			case 18:
				if (isPlaylistActive()) {
					audioService.seekTo(0);

					if (cacheService != null && playlist != null) {
						AudioItem item = playlist.getCurrentItem();

						if (item != null) {
							cacheService.setProgress(item.getUri(), 0);
						}
					}

					if (getSeekBar() != null && isCurrentTrackActive()) {
						seekBar.setProgress(0);

						setCurrentTime("0:00");
					}
				}

				break;

			// Play follows the preferred mode, while 14 always streams.
			case 15:
				playCurrentTrack(playbackMode);
				break;

			case 14:
				playCurrentTrack(PlayMode.STREAM);
				break;

			case 16:
				if (isCurrentTrackActive())
					pausePlayback();
				break;

			// Stops playback if the player is on any track of this playlist.
			case 17:
				if (isPlaylistActive()) {
					Intent stopIntent = new Intent("com.talsaza.pirith.audio.action.STOP", null,
							getApplicationContext(), AudioService.class);
					startService(stopIntent);
				}
				break;

			case 19:
				if (cacheService != null) {
					cacheService.deleteFile(getCurrentUri());
				} else {
					Intent deleteIntent = new Intent("com.talsaza.pirith.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					deleteIntent.putExtra("com.talsaza.pirith.extra.FROM_URI", getCurrentUri());
					startService(deleteIntent);
				}
				break;

			default:
				handled = super.onContextItemSelected(menuItem);
				break;
		}

		return handled;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			// Dialog id 0 is built by DialogFactory; other ids go to the framework.
			case 0:
				dialog = DialogFactory.create(this);
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Captures the four items that other methods toggle, then sets up or removes the share item.
	 * The items exist from this call on.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater mi = getSupportMenuInflater();
		mi.inflate(R.menu.podcast_episode_options_menu, menu);

		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		if (shareEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				ShareActionProvider provider = (ShareActionProvider) shareItem.getActionProvider();

				if (provider != null) {
					provider.setShareHistoryFileName("share_history.xml");

					String title = "";

					// Used as the shared title only when there is no playlist.
					String titleFromSherlock = getTitle().toString();

					if (playlist != null) {
						AudioItem item = playlist.getItem(currentTrack);

						if (item != null) {
							String currentTitle = item.getTitle();
							String artistString = item.getArtist();
							String albumString = item.getAlbum();
							String releaseDate = item.getDate();

							boolean hasArtist = artistString != null
									&& artistString.length() > 0;

							boolean hasAlbum = albumString != null
									&& albumString.length() > 0;

							boolean hasReleasedOn = releaseDate != null
									&& releaseDate.length() > 0;

							// Extra details go in parentheses. For example, title "Ep 5", artist
							// "A", album "B" and a parsable date give "Ep 5 (A, B, <formatted
							// date>)", and with only an album it is "Ep 5 (B)". The URI is
							// appended after a space in every case.
							if (hasArtist || hasAlbum || hasReleasedOn) {
								currentTitle += " (";
								if (hasArtist) {
									currentTitle += artistString;

									if (hasAlbum) {
										currentTitle += ", " + albumString;
									}

									if (hasReleasedOn) {
										Date released = DateParser.parse(releaseDate);
										if (released != null)
											currentTitle += ", "
													+ DateUtils.formatDateTime(this,
															released
																	.getTime(),
													DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								} else if (hasAlbum) {
									currentTitle += albumString;

									if (hasReleasedOn) {
										Date released = DateParser.parse(releaseDate);
										if (released != null)
											currentTitle += ", "
													+ DateUtils.formatDateTime(this,
															released
																	.getTime(),
													DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								} else if (hasReleasedOn) {
									Date released = DateParser.parse(releaseDate);
									if (released != null)
										currentTitle += DateUtils.formatDateTime(this,
												released.getTime(),
												DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}

								currentTitle += ")";
							}
							currentTitle += " ";
							currentTitle += item.getUri();
							title = currentTitle;
						}
					} else
						title = titleFromSherlock;

					Intent shareIntent = new Intent(Intent.ACTION_SEND);
					shareIntent.setType("text/plain");
					shareIntent.putExtra(Intent.EXTRA_TEXT,
							getString(R.string.listening_to, title));

					provider.setShareIntent(shareIntent);
				}
			}
		} else
			menu.removeItem(R.id.share);

		// The common items are added after the share item is handled, on top of the inflated menu.
		MenuHelper.addCommonItems(mi, menu, true);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		// The ticker is stopped so it cannot touch the views after the activity is gone.
		LifecycleHelper.onDestroy(this);
		stopProgressTimer();
		super.onDestroy();

		// Dropping the background drawables and the reference releases the loaded image with this
		// activity.
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	/**
	 * setIntent makes later getIntent calls, as in onStart, see the new request. A null playlist
	 * from the manager keeps the old one, and a TRACK_INDEX of -1 leaves the shown track as it is.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);

			Playlist newPlaylist = Podcast21896_PlaylistManager.getPlaylist();
			if (newPlaylist != null)
				this.playlist = newPlaylist;

			int requestedTrack = intent.getIntExtra("TRACK_INDEX", -1);
			if (requestedTrack != -1) {

				showTrack(requestedTrack);

			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean handled = true;
		switch (menuItem.getItemId()) {

			// Same as context item 12: a download without autoplay, by binder or by intent.
			case R.id.download:
				if (cacheService != null) {
					cacheService.download(getCurrentUri(), false, false);
				} else {
					Intent downloadIntent = new Intent("com.talsaza.pirith.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.talsaza.pirith.extra.FROM_URI", getCurrentUri());
					downloadIntent.putExtra("com.talsaza.pirith.extra.AUTOPLAY", false);
					startService(downloadIntent);
				}
				break;

			case R.id.cancel_download:
				if (cacheService != null)
					cacheService.cancelDownload(getCurrentUri());
				break;

			case R.id.delete:
				if (cacheService != null) {
					cacheService.deleteFile(getCurrentUri());
				} else {
					Intent deleteIntent = new Intent("com.talsaza.pirith.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					deleteIntent.putExtra("com.talsaza.pirith.extra.FROM_URI", getCurrentUri());
					startService(deleteIntent);
				}
				break;

			// Shows the track the playlist marks as current, or tells the user there is none.
			case R.id.goto_current_track:
				if (playlist != null) {
					int currentTrackIndex = playlist.getCurrentIndex();
					if (currentTrackIndex != -1) {
						showTrack(currentTrackIndex);
					} else
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				} else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				break;

			// Same steps as context item 18.
			case R.id.rewind:
				if (isPlaylistActive()) {
					audioService.seekTo(0);

					if (cacheService != null && playlist != null) {
						AudioItem item = playlist.getCurrentItem();

						if (item != null) {
							cacheService.setProgress(item.getUri(), 0);
						}
					}

					if (getSeekBar() != null && isCurrentTrackActive()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				break;

			case R.id.preferences:
				// On return, onStart reloads the play mode chosen there.
				startActivity(new Intent(this, PodcastPreferences.class));
				break;

			case R.id.stop:
				if (isPlaylistActive()) {
					Intent stopIntent = new Intent("com.talsaza.pirith.audio.action.STOP", null,
							getApplicationContext(), AudioService.class);
					startService(stopIntent);
				}
				break;

			default:
				// Reports unhandled only if neither MenuHelper nor the superclass handles the
				// item.
				if (!MenuHelper.handleMenuItem(this, menuItem) && !super.onOptionsItemSelected(menuItem))
					handled = false;
				break;
		}

		return handled;
	}

	@Override
	protected void onPause() {
		LifecycleHelper.onPause(this);

		super.onPause();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
	}

	/**
	 * Runs before the menu is shown and sets visibility again from current state, apart from
	 * updateDownloadMenu's own changes.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		if (gotoTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean audioIsPlaylist = playlist.hasId(audioService.getPlaylistId());
				int currentTrackIndex = playlist.getCurrentIndex();

				// For example, with the player on this playlist, the current index at 2 and track
				// 0 shown, the item is visible; with index 2 shown it is hidden.
				boolean gotoItemVisible = audioIsPlaylist && currentTrackIndex != -1
						&& currentTrackIndex != currentTrack;

				gotoTrackItem.setVisible(gotoItemVisible);
			} else
				gotoTrackItem.setVisible(false);
		}

		// downloadsEnabled is false, so the else branch runs and the three download-related items
		// are hidden.
		if (downloadsEnabled 
				&& cacheService != null && playlist != null) {
			String currentFile = getCurrentUri();

			AudioItem item = playlist.getItem(currentTrack);
			boolean isDownloadableType = item != null && item.isRemote()
					&& !cacheService.isCached(currentFile);

			if (downloadItem != null)
				downloadItem.setVisible(isDownloadableType && isDownloadable(currentFile));

			if (cancelDownloadItem != null)
				cancelDownloadItem
						.setVisible(isDownloadableType && isInProgress(currentFile));

			if (deleteItem != null)
				deleteItem.setVisible(item != null && item.isRemote()
						&& cacheService.isCached(getCurrentUri()));
		} else {
			if (downloadItem != null)
				downloadItem.setVisible(false);

			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(false);

			if (deleteItem != null)
				deleteItem.setVisible(false);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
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

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back in onCreate so a recreated activity shows the same track.
		outState.putInt("Track", currentTrack);
	}

	/**
	 * Loads the playlist and shows a track, reloads the play mode, binds both services, registers
	 * the three receivers and refreshes the controls. onStop undoes each of these steps.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		LifecycleHelper.onStart(this);

		if (playlist == null) {
			this.playlist = Podcast21896_PlaylistManager.getPlaylist();
			this.playlist = Podcast21896_PlaylistManager.getPlaylist();
		}

		if (playlist != null) {
			// A track kept from earlier wins over the intent's TRACK_INDEX; -1 in the intent
			// leaves nothing shown.
			if (currentTrack != -1)
				showTrack(currentTrack);
			else {
				Intent intent = getIntent();
				if (intent != null) {
					int requestedTrack = intent.getIntExtra("TRACK_INDEX", -1);

					if (requestedTrack != -1)
						showTrack(requestedTrack);
				}
			}
		}

		playbackMode = PodcastPreferences.getDefaultPlayMode(this);

		// The pending flag blocks a second bind when onStart runs again before the first
		// connection callback.
		if (!audioBound && !audioBindPending) {
			audioBindPending = true;

			Intent audioServiceIntent = new Intent("com.talsaza.pirith.audio.action.START", null, getApplicationContext(), AudioService.class);
			// Carries the same PLAYER_TYPE value that AudioServiceReceiver requires in
			// STATE_CHANGED broadcasts.
			audioServiceIntent.putExtra("com.talsaza.pirith.extra.PLAYER_TYPE", 2);
			bindService(audioServiceIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound && !cacheBindPending) {
			cacheBindPending = true;

			Intent cacheServiceIntent = new Intent("com.talsaza.pirith.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			bindService(cacheServiceIntent, cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Audio player broadcasts: state, text, position, track and error.
		if (audioReceiver == null) {
			IntentFilter statusFilter = new IntentFilter("com.talsaza.pirith.broadcast.STATE_CHANGED");
			statusFilter.addAction("com.talsaza.pirith.broadcast.NOW_PLAYING_TEXT_CHANGED");
			statusFilter.addAction("com.talsaza.pirith.broadcast.POSITION_CHANGED");
			statusFilter.addAction("com.talsaza.pirith.broadcast.TRACK_CHANGED");
			statusFilter.addAction("com.talsaza.pirith.broadcast.ERROR");
			statusFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new Podcast21896_Episode.AudioServiceReceiver();
			if (audioReceiver != null)
				registerReceiver(audioReceiver, statusFilter);
		}

		// Download progress, cancel and error broadcasts from the file downloader.
		if (downloaderReceiver == null) {
			IntentFilter downloaderFilter = new IntentFilter("com.talsaza.pirith.FileDownloader.broadcast.DOWNLOADED");
			downloaderFilter.addAction("com.talsaza.pirith.FileDownloader.broadcast.PROGRESS");
			downloaderFilter.addAction("com.talsaza.pirith.FileDownloader.broadcast.CANCELLED");
			downloaderFilter.addAction("com.talsaza.pirith.FileDownloader.broadcast.ERROR");
			downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new Podcast21896_Episode.FileDownloaderReceiver();
			if (downloaderReceiver != null)
				registerReceiver(downloaderReceiver, downloaderFilter);
		}

		// Cache broadcasts for loading, downloading, finished or existing downloads, deletes,
		// cancels, errors and status changes.
		if (cacheReceiver == null) {
			IntentFilter cacheFilter = new IntentFilter("com.talsaza.pirith.AudioCache.broadcast.DOWNLOADED");
			cacheFilter.addAction("com.talsaza.pirith.AudioCache.broadcast.STATUS_CHANGE");
			cacheFilter.addAction("com.talsaza.pirith.AudioCache.broadcast.LOADED");
			cacheFilter.addAction("com.talsaza.pirith.AudioCache.broadcast.DOWNLOADING");
			cacheFilter.addAction("com.talsaza.pirith.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheFilter.addAction("com.talsaza.pirith.AudioCache.broadcast.DELETED");
			cacheFilter.addAction("com.talsaza.pirith.AudioCache.broadcast.CANCELLED");
			cacheFilter.addAction("com.talsaza.pirith.AudioCache.broadcast.ERROR");
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);

			cacheReceiver = new Podcast21896_Episode.AudioCacheServiceReceiver();
			if (cacheReceiver != null)
				registerReceiver(cacheReceiver, cacheFilter);
		}

		// Update play/pause buttons, seek bar etc. to the current state (used for returning from other activities)
		refreshProgress();
	}

	/**
	 * Saves the cache under the same file name that AudioCacheServiceConnection loads, through the
	 * binder or, if unbound, by a SAVE_CACHE intent.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (cacheService != null) {
			cacheService.saveCache("Podcast21896_cache.dat");
		} else {
			Intent saveCacheIntent = new Intent("com.talsaza.pirith.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
			saveCacheIntent.putExtra("com.talsaza.pirith.extra.FILENAME", "Podcast21896_cache.dat");
			startService(saveCacheIntent);
		}

		// Unbinds even while a bind is still pending, and nulls the service so no code uses it
		// after the screen stops.
		if (audioBound || audioBindPending) {
			unbindService(audioConnection);
			audioBound = false;
			audioBindPending = false;
			audioService = null;
		}

		if (cacheBound || cacheBindPending) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindPending = false;
			cacheService = null;
		}

		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (cacheReceiver != null) {
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// These views are found again on the next start.
		statusText = null;
		seekBar = null;

		LifecycleHelper.onStop(this);

	}

	/**
	 * Follows player broadcasts. State changes are applied only for the shown track, positions
	 * only for the shown file, and a track change moves the screen to the new track.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.talsaza.pirith.broadcast.STATE_CHANGED".equals(action)) {

				String serviceState = intent.getStringExtra("com.talsaza.pirith.extra.STATE");
				int playerType = intent.getIntExtra("com.talsaza.pirith.extra.PLAYER_TYPE", 0);

				AudioItem item = (AudioItem) intent.getParcelableExtra("com.talsaza.pirith.extra.CURRENT_ITEM");

				// Only follow state changes of this player for the track shown here
				if (playerType == 2
						&& playlist != null && item != null
						&& playlist.getCurrentIndex() == currentTrack
						&& item.isSameItem(playlist.getCurrentItem())) {

					// The STATE extra must be the exact name of a PlayerState constant; valueOf
					// throws on any other name or on null.
					PlayerState playerState = PlayerState.valueOf(serviceState);

					boolean isPlaying = playerState == PlayerState.Playing;

					updateControls(isPlaying);

					if (playerState == PlayerState.Playing) {
						refreshProgress();
						startProgressTimer();

						CacheStatus status = getStatusOr(getCurrentUri(), CacheStatus.PLAYING);
						showStatus(status);
					} else if (playerState == PlayerState.Paused) {
						stopProgressTimer();

						showStatus(CacheStatus.PAUSED);
					} else if (playerState == PlayerState.Stopped) {
						resetSeekBar();
						stopProgressTimer();

						CacheStatus status = getStatusOr(getCurrentUri(), CacheStatus.STOPPED);
						showStatus(status);
					} else if (playerState == PlayerState.Preparing) {
						startProgressTimer();
						if (playlist != null) {
							AudioItem currentItem = playlist.getItem(currentTrack);
							if (currentItem != null && currentItem.isRemote()) {
								if (cacheService == null || !cacheService.isCached(currentItem.getUri()))
									setStatusText(getString(R.string.buffering));
							}
						}
					}

					// Only the Playing state can move the playlist's current index away from the
					// shown track, so only then is the goto item checked.
					if (PlayerState.valueOf(serviceState) == PlayerState.Playing)
						updateGotoTrackItem();
				} else {
					// A state change for another player type, another track or another item resets
					// the seek bar and shows the play button.
					resetSeekBar();
					updateControls(false);
					stopProgressTimer();
				}
			} else if ("com.talsaza.pirith.broadcast.POSITION_CHANGED".equals(action)) {

				// Positions arrive in milliseconds and are both drawn and saved, so returning to
				// this file later resumes from the same point.
				String file = intent.getStringExtra("com.talsaza.pirith.extra.FILE");

				if (isCurrentFile(file)) {

					int seekPos = intent.getIntExtra("com.talsaza.pirith.extra.SEEK_POSITION", 0);

					if (getSeekBar() != null) {
						seekBar.setProgress(seekPos);
						setCurrentTime(TimeFormatter.formatMillis(seekPos));
					}

					if (cacheService != null)
						cacheService.setProgress(file, seekPos);
				}
			} else if ("com.talsaza.pirith.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Nothing to update for now-playing text changes
			} else if ("com.talsaza.pirith.broadcast.TRACK_CHANGED".equals(action)) {
				// Moves the screen to the track the player switched to, unless it is already
				// shown.
				int trackIndex = intent.getIntExtra("com.talsaza.pirith.extra.TRACK_INDEX", -1);

				if (trackIndex != currentTrack)
					showTrack(trackIndex);
			} else if ("com.talsaza.pirith.broadcast.ERROR".equals(action)) {
				// An error is shown only while the audio service is bound.
				if (audioService != null) {
					showStatus(CacheStatus.ERROR);
				}
			}
		}
	}

	/**
	 * Handles download progress, cancel and error broadcasts, but only for the URI of the shown
	 * track.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if ("com.talsaza.pirith.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.talsaza.pirith.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {

					long bytesReceived = intent.getLongExtra("com.talsaza.pirith.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.talsaza.pirith.extra.TOTAL_BYTES", 0);

					// When the total is unknown (0 or less), only the received size is shown and
					// the progress bar is left as it is.
					if (totalBytes > 0) {

						setStatusText(TimeFormatter.formatProgress(context, bytesReceived, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));

						// Both counts go through the same conversion, so the bar's maximum and
						// progress stay in the same units.
						int progress = TimeFormatter.toProgressUnits(bytesReceived);
						int total = TimeFormatter.toProgressUnits(totalBytes);

						if (downloadProgress == null)
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);

						if (downloadProgress != null) {
							downloadProgress.setMax(total);
							downloadProgress.setProgress(progress);
							// The bar hides once progress reaches the total.
							downloadProgress
									.setVisibility(progress < total ? View.VISIBLE : View.GONE);
						}
					} else
						setStatusText(
								TimeFormatter.formatSize(context, bytesReceived, context
										.getString(R.string.downloading_x_bytesize)));

					updateDownloadMenu();
				}
			} else if ("com.talsaza.pirith.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.talsaza.pirith.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					showStatus(CacheStatus.CANCELLED);

					if (downloadProgress == null)
						downloadProgress = (ProgressBar) findViewById(R.id.download_progress);

					if (downloadProgress != null)
						downloadProgress.setVisibility(View.GONE);

					updateDownloadMenu();
				}
			} else if ("com.talsaza.pirith.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.talsaza.pirith.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					String errorMessage = intent.getStringExtra("com.talsaza.pirith.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0)
						setStatusText(context.getString(R.string.error_message, errorMessage));
					else
						showStatus(CacheStatus.ERROR);

					if (downloadProgress == null)
						downloadProgress = (ProgressBar) findViewById(R.id.download_progress);

					if (downloadProgress != null)
						downloadProgress.setVisibility(View.GONE);

					updateDownloadMenu();
				}
			}
		}
	}

	/**
	 * Reacts to cache broadcasts; apart from LOADED, each one matters only when its URI or file
	 * equals the shown track's URI.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			// Only the load of this screen's own cache file refreshes the menu.
			if ("com.talsaza.pirith.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.talsaza.pirith.extra.FILENAME");
				if (filename != null && filename.equals("Podcast21896_cache.dat"))
					updateDownloadMenu();
			} else if ("com.talsaza.pirith.AudioCache.broadcast.DOWNLOADING".equals(action)) {

				String fromUri = intent.getStringExtra("com.talsaza.pirith.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()))
					updateDownloadMenu();

			} else if ("com.talsaza.pirith.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.talsaza.pirith.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {

				String fromUri = intent.getStringExtra("com.talsaza.pirith.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {

					if (downloadProgress == null)
						downloadProgress = (ProgressBar) findViewById(R.id.download_progress);

					if (downloadProgress != null)
						downloadProgress.setVisibility(View.GONE);

					updateDownloadMenu();

					// With AUTOPLAY, the shown track plays from the cache once its download ends.
					// The player's position is saved with the new status when the audio service is
					// bound, and otherwise only the status is set.
					if (intent.getBooleanExtra("com.talsaza.pirith.extra.AUTOPLAY", false)) {

						final Intent playIntent = new Intent("com.talsaza.pirith.audio.action.PLAY", null, getApplicationContext(), AudioService.class);

						int progress = -1;

						showStatus(CacheStatus.PLAYING);

						if (fromUri != null && cacheService != null && playlist != null) {

							if (audioService != null)
								progress = audioService.getPosition();

							if (progress != -1)
								cacheService.setProgressAndStatus(fromUri, progress, CacheStatus.PLAYING);
							else
								cacheService.setStatus(fromUri, CacheStatus.PLAYING);
						}

						// fromUri matched the shown track, so currentTrack is the index of the
						// downloaded file.
						playIntent.putExtra("com.talsaza.pirith.extra.TRACK_INDEX", currentTrack);
						playIntent.putExtra("com.talsaza.pirith.extra.PLAYER_TYPE", 2);

						startAudioService(playIntent);
					} else {

						// Without autoplay, the file is marked DOWNLOADED, keeping the player's
						// position when the audio service is bound.
						showStatus(CacheStatus.DOWNLOADED);

						int progress = -1;

						if (fromUri != null && cacheService != null
								&& playlist != null) {

							if (audioService != null)
								progress = audioService.getPosition();

							if (progress != -1)
								cacheService.setProgressAndStatus(fromUri, progress,
										CacheStatus.DOWNLOADED);
							else
								cacheService.setStatus(fromUri, CacheStatus.DOWNLOADED);
						}
					}
				}
			} else if ("com.talsaza.pirith.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("com.talsaza.pirith.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {

					// The deleted message is cleared by StatusClearer 4.5 seconds later.
					setStatusText(context.getString(R.string.status_deleted));
					if (handler != null)
						handler.postDelayed(new StatusClearer(this), 4500);
					Toast.makeText(Podcast21896_Episode.this, context.getString(R.string.downloaded_file_deleted),
							Toast.LENGTH_LONG).show();
				}
			} else if ("com.talsaza.pirith.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.talsaza.pirith.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					showStatus(CacheStatus.CANCELLED);

					updateDownloadMenu();
				}
			} else if ("com.talsaza.pirith.AudioCache.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.talsaza.pirith.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {

					String errorMessage = intent.getStringExtra("com.talsaza.pirith.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0)
						setStatusText(context.getString(R.string.error_message, errorMessage));
					else
						showStatus(CacheStatus.ERROR);

					updateDownloadMenu();
				}
			} else if ("com.talsaza.pirith.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String file = intent.getStringExtra("com.talsaza.pirith.extra.FILE");
				if (file != null && file.length() > 0 && file.equals(getCurrentUri())) {

					String statusString = intent.getStringExtra("com.talsaza.pirith.extra.STATUS");
					if (statusString != null) {
						// The STATUS extra must be the exact name of a CacheStatus constant, or
						// valueOf throws.
						CacheStatus status = CacheStatus.valueOf(statusString);

						showStatus(status);
						updateDownloadMenu();
					}
				}
			}
		}
	}

	/**
	 * Static, so it holds the activity only through the field passed in. On connect it redraws the
	 * shown track and the progress, which need the service's state.
	 */
	static class AudioServiceConnection implements ServiceConnection {
		private final Podcast21896_Episode episode;

		AudioServiceConnection(Podcast21896_Episode episode) {
			this.episode = episode;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder must be a LocalBinder for AudioService; any other binder makes this cast
			// throw ClassCastException.
			episode.audioService = ((LocalBinder<AudioService>) binder).getService();
			episode.audioBound = true;
			if (episode.currentTrack >= 0)
				episode.showTrack(episode.currentTrack);
			episode.refreshProgress();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			episode.audioService = null;
			episode.audioBound = false;
		}
	}

	/**
	 * On connect it asks the cache service to load this screen's cache file; the LOADED broadcast
	 * for that name then refreshes the download menu.
	 */
	static class AudioCacheServiceConnection implements ServiceConnection {
		private final Podcast21896_Episode episode;

		AudioCacheServiceConnection(Podcast21896_Episode episode) {
			this.episode = episode;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			episode.cacheService = ((LocalBinder<AudioCacheService>) binder).getService();
			episode.cacheBound = true;
			episode.cacheService.requestCache("Podcast21896_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			episode.cacheService = null;
			episode.cacheBound = false;
		}
	}

	static class PlayClickListener implements View.OnClickListener {
		private final Podcast21896_Episode episode;

		PlayClickListener(Podcast21896_Episode episode) {
			this.episode = episode;
		}

		@Override
		public void onClick(View view) {
			// Uses the current preferred mode, read at each click.
			episode.playCurrentTrack(episode.playbackMode);
		}
	}

	static class PauseClickListener implements View.OnClickListener {
		private final Podcast21896_Episode episode;

		PauseClickListener(Podcast21896_Episode episode) {
			this.episode = episode;
		}

		@Override
		public void onClick(View view) {
			// pausePlayback ignores the click unless the player is on the shown track.
			episode.pausePlayback();
		}
	}

	/**
	 * Dragging shows the chosen time; letting go seeks the player when it is on the shown track.
	 * Otherwise the seek bar position is where the next play starts.
	 */
	static class SeekListener implements SeekBar.OnSeekBarChangeListener {
		private final Podcast21896_Episode episode;

		SeekListener(Podcast21896_Episode episode) {
			this.episode = episode;
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// Only user drags rewrite the time text; setProgress calls from code leave the text to
			// their callers.
			if (fromUser)
				episode.setCurrentTime(TimeFormatter.formatMillis(progress));
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// Only a release decides the seek, so a drag does not seek the player at every step.
			if (episode.isCurrentTrackActive())
				episode.audioService.seekTo(seekBar.getProgress());
		}
	}

	/**
	 * Shows the service's position in the time text while it plays the shown track.
	 */
	static class TimerCallback implements ProgressTicker.Callback {
		private final Podcast21896_Episode episode;

		TimerCallback(Podcast21896_Episode episode) {
			this.episode = episode;
		}

		@Override
		public void onTick() {
			// The ticker may fire for another track; nothing is written unless the shown track is
			// playing.
			if (episode.isCurrentTrackActive() && episode.audioService.isPlaying())
				episode.setCurrentTime(TimeFormatter.formatMillis(episode.audioService.getPosition()));
		}
	}

	/**
	 * Refreshes the seek bar from the player; refreshProgress posts it again while playing. Copies
	 * posted by earlier calls are dropped first, so one refresh runs per second.
	 */
	static class ProgressUpdater implements Runnable {
		private final Podcast21896_Episode episode;

		ProgressUpdater(Podcast21896_Episode episode) {
			this.episode = episode;
		}

		@Override
		public void run() {
			// Removes any copies still queued before refreshProgress posts a new one.
			if (episode.seekBar != null)
				episode.seekBar.removeCallbacks(this);
			episode.refreshProgress();
		}
	}

	/**
	 * Clears the "deleted" message from the status text.
	 */
	private class StatusClearer implements Runnable {
		StatusClearer(AudioCacheServiceReceiver receiver) {
		}

		@Override
		public void run() {
			setStatusText("");
		}
	}
}
