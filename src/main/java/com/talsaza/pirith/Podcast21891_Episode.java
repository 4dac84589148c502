/*
 * Activity that shows one episode of a playlist obtained from Podcast21891_PlaylistManager and
 * lets the user play, stream, download, cancel or delete it. trackIndex picks the playlist item;
 * showTrack renders it, and getCurrentUri feeds every uri comparison. onStart binds to
 * AudioService (player) and AudioCacheService (download cache) and registers three receivers that
 * call back into package-private fields and methods; onStop saves the cache file, unbinds and
 * unregisters. Until the connection callbacks run, audioService and audioCache are null, so each
 * method checks them and EpisodeAudioServiceConnection redraws the track once bound. playWithMode
 * decides whether a track plays directly, from the cache, by streaming or after downloading.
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

public class Podcast21891_Episode extends SherlockActivity {
	/**
	 * Set by EpisodeAudioServiceConnection. It is null before binding completes and after onStop,
	 * so every use is guarded.
	 */
	AudioService audioService;
	/**
	 * True from bindService until onStop. Together with audioServiceBound it keeps onStart and
	 * startAndBindService from binding a second time.
	 */
	private boolean audioServiceBinding;
	boolean audioServiceBound;
	/**
	 * Set by EpisodeAudioCacheConnection. It is null before binding and after onStop, and callers
	 * fall back to intents or skip work then.
	 */
	AudioCacheService audioCache;
	private boolean audioCacheBinding;
	boolean audioCacheBound;
	boolean audioCacheReady;
	/**
	 * Taken from Podcast21891_PlaylistManager in onStart or onNewIntent. trackIndex indexes into
	 * it.
	 */
	Playlist playlist;
	ProgressBar downloadProgress;
	SeekBar seekBar;
	TextView currentTimeText;
	private boolean shareEnabled;
	private TextView totalTimeText;
	private TextView statusText;
	private ImageView backgroundImage;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	/**
	 * The mode the play button and the context "Play" item use. onStart replaces it with the saved
	 * preference.
	 */
	PlayMode streamMode = PlayMode.STREAM;

	/**
	 * Only when this is true do the context menu and onPrepareOptionsMenu offer download items.
	 */
	private static boolean downloadsEnabled = false;

	// Podcast title id, resolved in onCreate
	int titleId = -1;
	
	// The current track index
	int trackIndex = -1;

	// Theme settings used to style the action bar
	private static ThemeHelper themeHelper = new ThemeHelper();
	
	// Options menu items updated at runtime
	private MenuItem downloadItem;
	/**
	 * Found in onCreateOptionsMenu and null until then. The menu update methods skip null items.
	 */
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private MenuItem gotoCurrentTrackItem;
	
	// Seek progress update timing
	final Handler handler = new Handler();
	/**
	 * Ticks EpisodeAnimationCallback, which refreshes the current-time label while this track
	 * plays.
	 */
	private ProgressTicker progressAnimator = new ProgressTicker(new EpisodeAnimationCallback(this));

	// Play and pause buttons
	private EpisodePlayClickListener playClickListener = new EpisodePlayClickListener(this);
	/**
	 * Created once. updatePlayPauseButtons swaps which one is attached to the buttons area.
	 */
	private EpisodePauseClickListener pauseClickListener = new EpisodePauseClickListener(this);

	// Receives updates and notifications from the media player service
	private Podcast21891_Episode$AudioServiceReceiver audioServiceReceiver;

	// Receives updates and notifications from the file downloader service
	private Podcast21891_Episode$FileDownloaderReceiver fileDownloaderReceiver;

	// Receives updates and notifications from the audio cache service
	private Podcast21891_Episode$AudioCacheServiceReceiver audioCacheReceiver;

	// Method to pause playback
	final void pause() {
		// The pause command is sent only when the player holds an item from this playlist at the
		// displayed track index. Any other state is left untouched.
		if ((audioService != null) && (playlist != null)) {
			boolean shouldPause = isPlaylistPlaying() && (audioService.getTrackIndex() == trackIndex);
			if (shouldPause == true) {
				// Tell the cache service we're paused, not stopped
				if (audioCache != null) {
					// The cache entry is marked PAUSED before the command goes out, so the status
					// survives as paused rather than falling back to stopped.
					audioCache.setStatus(getCurrentUri(), CacheStatus.PAUSED);
				}
				// Send the pause command to the audio player service
				Intent intent = new Intent("com.talsaza.pirith.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
		}
	}

	// Resolve the cache status of a uri, falling back to defaultValue when none is known
	CacheStatus resolveCacheState(String uri, CacheStatus defaultValue) {
		// NONE also covers an unbound cache. For example, with audioCache null,
		// resolveCacheState(uri, PLAYING) returns PLAYING.
		CacheStatus result = CacheStatus.NONE;
		if (audioCache != null) {
			result = audioCache.getStatus(uri);
		}
		
		// Use defaultValue if no value was measured
		if (result == CacheStatus.NONE) {
			result = defaultValue;
		}
		return result;
	}
	
	// Locate and cache the seekbar
	final SeekBar getSeekBar() {
		// The lookup is done lazily. onStop clears seekBar, so the view is found again after a
		// restart.
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}
	
	// Display track information for the given index
	void showTrack(int index) {
		// Only work when playlist is loaded
		if (playlist != null) {
			// Find the specified track from the playlist
			AudioItem item = playlist.getItem(index);
			// An invalid index gives a null item, and then nothing changes, trackIndex included.
			if (item != null) {
				// trackIndex is set before anything else, so getCurrentUri and the later helpers
				// work on the new track.
				trackIndex = index;
				final String title = item.getTitle();
				final String description = item.getDescription();
				String date = "";
				if ((item.getDate() != null) && (item.getDate().length() > 0)) {
					Date parsedDate = DateParser.parse(item.getDate());
					final Date now = new Date();
					// A parsable date is shown relative to now at minute resolution. An unparsable
					// one is shown as the raw string.
					if (parsedDate != null) {
						date = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					} else {
						date = item.getDate();
					}
				}
				
				// Display title (song title)
				TextView textView = (TextView) findViewById(R.id.title_text);
				if (textView != null) {
					textView.setText(title);
				}
				
				// Display track number label ("1 of 50")
				textView = (TextView) findViewById(R.id.track_text);
				if ((trackIndex != -1) && (playlist != null)) {
					// The label is 1-based. Index 0 in a 50-item playlist reads as the x_of_y text
					// for 1 and 50.
					String trackLabel = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
					if (textView != null) {
						textView.setText(trackLabel);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				
				// Set the date label
				textView = (TextView) findViewById(R.id.date_text);
				if ((date != null) && (date.length() > 0)) {
					if (textView != null) {
						textView.setText(date);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				
				// Set the episode description
				textView = (TextView) findViewById(R.id.description_text);
				if (textView != null) {
					if (description != null) {
						textView.setText(description);
					} else {
						textView.setText(getString(R.string.no_description));
					}
				}

				// Update the artist string
				final String artistName = "";
				// artistName is a fixed empty string here, so the branch below that hides the
				// heading, divider line and artist text is the one that runs.
				textView = (TextView) findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				TextView artistTextView = (TextView) findViewById(R.id.artist_text);
				if (artistName.length() > 0) {
					if (textView != null) {
						textView.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistTextView != null) {
						artistTextView.setText(artistName);
						artistTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				}
                
				// Update cache state for this track
				updateCacheStatus(item.getUri());
				
				// Load resume progress for this track
				updateProgress(item.getUri());
				
				// Display the total duration (time in mm:ss format)
				if (item.getDuration() > 0) {
					setTotalTime(TimeFormatter.formatSeconds(item.getDuration()));
					getSeekBar();
					if (seekBar != null) {
						seekBar.setMax(item.getDuration() * 1000);
					}
				}

				updateGotoItem();
				updateDownloadMenu();
			
				// Update play buttons and seekbar if we are the currently playing track
				if (audioService != null) {
					// This follows the service's play state. The state branches below mirror the
					// STATE_CHANGED handling in AudioServiceReceiver.
					updatePlayPauseButtons(audioService.isPlaying());

					PlayerState state = audioService.getState();
					if (state == PlayerState.Playing) {
						updateSeekBar();
						startAnimation();
						showStatus(resolveCacheState(getCurrentUri(), CacheStatus.PLAYING));
					} else if (state == PlayerState.Paused) {
						stopAnimation();
						showStatus(CacheStatus.PAUSED);
					} else if (state == PlayerState.Stopped) {
						resetProgress();
						stopAnimation();
						showStatus(resolveCacheState(getCurrentUri(), CacheStatus.STOPPED));
					} else if (state == PlayerState.Preparing) {
						startAnimation();
						if (playlist != null) {
							AudioItem currentItem = playlist.getItem(trackIndex);
							if (currentItem != null) {
								if (currentItem.isDownloadable() == true) {
									// "Buffering" is shown only for downloadable items that are
									// not cached, because cached or local items start without a
									// network wait.
									if ((audioCache == null) || ((audioCache.isCached(currentItem.getUri()) == false))) {
										setStatusText(getString(R.string.buffering));
									}
								}
							}
						}
					}
				}
				
				// Build the tracker name from the podcast label
				String trackerName = "Podcast (" + MenuHelper.getTitle(this, titleId) + ")";
			}
		}
	}
		
	// Method to start the service or bind to an existing one
	void startAndBindService(Intent intent) {
        // startService runs first so the service keeps running apart from this binding. It binds
        // only when neither bound nor binding. When already bound the seek bar is refreshed at
        // once; otherwise onServiceConnected refreshes it.
        startService(intent);
		if ((audioServiceBound == false) && (audioServiceBinding == false)) {
			audioServiceBinding = true;
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		} else {
			updateSeekBar();
		}
	}
	
	// Helper method to add a menu item if it isn't already present
	private static void addMenuItem(ContextMenu menu, int itemId, int labelId) {
		// The context menu is rebuilt on each open, and this check keeps an id from being added
		// twice.
		if (menu.findItem(itemId) == null) {
			menu.add(Menu.NONE, itemId, Menu.NONE, labelId);
		}
	}
	
	// Update cache status for this podcast episode
	final void updateCacheStatus(String uri) {
		// When the cache is unbound the label is left unchanged.
		if (audioCache != null) {
			CacheStatus status = audioCache.getStatus(uri);
			showStatus(status);
		}
	}

	final void setStatusText(String string) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(string);
        }
	}
	
	// Display the current caching status label
	void showStatus(CacheStatus status) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			// STOPPED and READY show an empty label, and every other status shows its own label.
			if ((status == CacheStatus.STOPPED) || (status == CacheStatus.READY)) {
				statusText.setText("");  // Status is fairly obvious (Ready, Stopped)
			} else {
				statusText.setText(status.getLabel(this));
			}
		}
	}
	
	// Play the current track: directly, from the cache, by streaming or by
	// downloading it first, depending on the item and the mode.
	private void playWithMode(PlayMode mode) {
		// Only work when a playlist is loaded
		if ((playlist != null) && playlist.isValidIndex(trackIndex)) {
			if (audioService != null) {
				// The service receives this playlist before the PLAY intent so that TRACK_INDEX
				// refers to the same list.
				audioService.setPlaylist(playlist);
				audioService.refresh();
				audioService.setManualControl(true);
			}
			
			// Get the track at this index
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				// The order of checks matters. Local or live-stream items go straight to the
				// player. Downloadable items play from the cache when present, otherwise they
				// stream in STREAM mode, otherwise they are downloaded first. Stream-only or
				// non-downloadable items that are not playable do nothing.
				if ((item.isLocal() == true) || (item.isLiveStream() == true)) {
					// Play the item directly
					Intent intent = new Intent("com.talsaza.pirith.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					intent.putExtra("com.talsaza.pirith.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.talsaza.pirith.extra.PLAYER_TYPE", 2);
					// Playback starts where the seek bar stands, in milliseconds, and that point
					// is also stored as the resume progress.
					int seekPosition = getSeekPosition();
					intent.putExtra("com.talsaza.pirith.extra.SEEK_TO", seekPosition);
					if (audioCache != null) {
						audioCache.setProgress(item.getUri(), seekPosition);
					}
					showStatus(CacheStatus.PLAYING);
					startAndBindService(intent);
				} else if ((item.isStreamOnly() == false) && (item.isDownloadable() == true)) {
					// Check our audio file cache and use cached audio file if present
					if (audioCache != null) {
						if (audioCache.isCached(item.getUri()) == true) {
							Intent intent = new Intent("com.talsaza.pirith.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							intent.putExtra("com.talsaza.pirith.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("com.talsaza.pirith.extra.PLAYER_TYPE", 2);
							int seekPosition = getSeekPosition(); 
							intent.putExtra("com.talsaza.pirith.extra.SEEK_TO", seekPosition);
							audioCache.setProgress(item.getUri(), seekPosition);
							// A cached file that the service is still streaming for this uri is
							// labelled STREAMING, and otherwise PLAYING.
							if ((audioService != null) && isCurrentFile(audioService.getCurrentItem().getUri()) && (audioService.isStreaming() == true)) {
								showStatus(CacheStatus.STREAMING);
							} else {
								showStatus(CacheStatus.PLAYING);
							}
							startAndBindService(intent);
						} else {
							// An uncached item streams in STREAM mode. In any other mode it is
							// downloaded first.
							if (mode == PlayMode.STREAM) {
								// Stream the audio
								Intent intent = new Intent("com.talsaza.pirith.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
								intent.putExtra("com.talsaza.pirith.extra.TRACK_INDEX", trackIndex);
								intent.putExtra("com.talsaza.pirith.extra.PLAYER_TYPE", 2);
								int seekPosition = getSeekPosition();
								intent.putExtra("com.talsaza.pirith.extra.SEEK_TO", seekPosition);
								audioCache.setProgress(item.getUri(), seekPosition);
								// The reverse of the cached case: the label is PLAYING only when
								// the service already plays this file from local storage.
								if ((audioService != null) && isCurrentFile(audioService.getCurrentItem().getUri()) && (audioService.isPlayingLocal() == true)) {
									showStatus(CacheStatus.PLAYING);
								} else {
									showStatus(CacheStatus.STREAMING);
								}
								startAndBindService(intent);
							} else {
								// Check if the audio can be downloaded
								if (canDownload(item.getUri()) == true) {
									String fromUriString = item.getUri();
									if ((fromUriString != null) && (fromUriString.length() > 0)) {
										if (StorageChecker.isExternalStorageAvailable() == true) {
											// The resume position is stored before the download is
											// requested, so the cache entry already carries it.
											audioCache.setProgress(item.getUri(), getSeekPosition());
											// Download the file to the cache and play it when done
											boolean success = audioCache.download(fromUriString, false, true);
											if (!success) {
												Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
											}
										} else {
											Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
										}
									}
								}
							}
						}
					} else {
						// Downloadable items need the cache service. While it is unbound, only a
						// toast is shown. Local and live items do not reach this branch.
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}
	
	// Update visibility of play and pause buttons
	void updatePlayPauseButtons(boolean playing) {
		// The views are found lazily and kept, because receivers call this before or after
		// onCreate's lookups.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		// Register the play/pause click listener
		if (buttonsView == null) {
			buttonsView = this.findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			// Tapping the buttons area pauses while playing and plays otherwise.
			buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
		}

		// Switch visibility of play button and pause button accordingly
		if (playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}
	
	// Accessor to check if a file can be downloaded
	private boolean canDownload(String uri) {
		// Returns false while the cache is unbound. Statuses such as NONE, ERROR or CANCELLED
		// allow a download.
		boolean result = false;
		if (audioCache != null) {
			CacheStatus status = audioCache.getStatus(uri);
			if ((status != CacheStatus.QUEUED) && (status != CacheStatus.DOWNLOADING) && (status != CacheStatus.DOWNLOADED) && (status != CacheStatus.PLAYING)) {
				result = true;
			}
		}
		return result;
	}
	
	// Method to check if the playlist is playing in the audio service
	private boolean isPlaylistPlaying() {
		// True when the service's current item belongs to this playlist, on any track and in any
		// play state.
		boolean result = false;
		if (audioService != null) {
			if (playlist != null) {
				result = playlist.contains(audioService.getCurrentItem());
			}
		}
		return result;
	}
	
	private boolean isQueuedOrDownloading(String uri) {
		boolean result = false;
		if (audioCache != null) {
			CacheStatus status = audioCache.getStatus(uri);
			if ((status == CacheStatus.QUEUED) || (status == CacheStatus.DOWNLOADING)) {
				result = true;
			}
		}
		return result;
	}
	
	private boolean isCurrentTrackPlaying() {
		// Narrower than isPlaylistPlaying: the service must also be on the displayed index. It
		// does not check the play state, so a paused player on this track still counts.
		return ((audioService != null) && (playlist != null) && (playlist.contains(audioService.getCurrentItem()) && (audioService.getTrackIndex() == trackIndex)));
	}
	
	// Check if the specified url is the same file as currently in the player
	final boolean isCurrentFile(String url) {
		boolean result = false;
		// Null and empty strings never match, so an empty uri from getCurrentUri can never count
		// as current.
		if ((url != null) && (url.length() > 0) && url.equals(getCurrentUri())) {
			result = true;
		}
		return result;
	}

	// Get the current track's uri
	final String getCurrentUri() {
		// Returns an empty string when there is no playlist or no item at trackIndex.
		String result = "";
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				result = item.getUri();
			}
		}
		return result;
	}
	
	// Show the stored progress for the given uri
	final void updateProgress(String uri) {
		if (audioCache != null) {
			int progress = audioCache.getProgress(uri);
			// A stored progress of 0 or less leaves the bar and the time label as they are.
			if (progress > 0) {
				getSeekBar();
				if (seekBar != null) {
					seekBar.setProgress(progress);
					setCurrentTime(TimeFormatter.formatMillis(progress));
				}
			}
		}
	}

	// Get seekbar progress (time to start playback from)
	private int getSeekPosition() {
		// Returns 0 when the seek bar view is missing, which starts playback from the beginning.
		int progress = 0;
		getSeekBar();
		if (seekBar != null) {
			progress = seekBar.getProgress();
		}
		return progress;
	}
	
	// Set the current playback time and the total time
	final void setCurrentTime(String minutes) {
		if (currentTimeText == null) {
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(minutes);
		}
	}
	
	private void setTotalTime(String minutes) {
		if (totalTimeText == null) {
			totalTimeText = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(minutes);
		}
	}

	// Update the "download", "cancel download" and "delete" menu items
	final void updateDownloadMenu() {
		// changed collects whether any item's visibility flipped. invalidateOptionsMenu runs only
		// then, because this method is called on every download progress broadcast.
		boolean changed = false;
		boolean value = false;

		if (audioCache != null) {
			if (playlist != null) {
				String uri = getCurrentUri();
				AudioItem currentItem = playlist.getItem(trackIndex);
				boolean downloadable = false;
				if (currentItem != null) {
					if (currentItem.isDownloadable() == true) {
						if (audioCache.isCached(uri) == false) {
							// A downloadable item counts as downloadable here only while it is not
							// yet in the cache.
							downloadable = true;
						}
					}
				}

				if (downloadItem != null) {
					value = downloadItem.isVisible();
					boolean shouldVisible = (downloadable && canDownload(uri));
					if (value != shouldVisible) {
						downloadItem.setVisible(shouldVisible);
						changed = true;
					}
				}

				if (cancelDownloadItem != null) {
					value = cancelDownloadItem.isVisible();
					// Unlike onPrepareOptionsMenu, Cancel is shown only in DOWNLOADING status and
					// not while QUEUED.
					boolean shouldVisible = (downloadable && ((audioCache != null) && (audioCache.getStatus(uri) == CacheStatus.DOWNLOADING)));
					if (value != shouldVisible) {
						cancelDownloadItem.setVisible(shouldVisible);
						changed = true;
					}
				}

				if (deleteItem != null) {
					value = deleteItem.isVisible();
					// Delete appears for any cached downloadable item, whatever its play state.
					boolean shouldVisible = ((currentItem != null) && (currentItem.isDownloadable() == true) && audioCache.isCached(getCurrentUri()));
					if (value != shouldVisible) {
						deleteItem.setVisible(shouldVisible);
						changed = true;
					}
				}
			} else {
				// With no playlist, all three download items are hidden.
				if (downloadItem != null) {
					value = downloadItem.isVisible();
					boolean shouldVisible = false;
					if (value != shouldVisible) {
						downloadItem.setVisible(shouldVisible);
						changed = true;
					}
				}

				if (cancelDownloadItem != null) {
					value = cancelDownloadItem.isVisible();
					boolean shouldVisible = false;
					if (value != shouldVisible) {
						cancelDownloadItem.setVisible(shouldVisible);
						changed = true;
					}
				}

				if (deleteItem != null) {
					value = deleteItem.isVisible();
					boolean shouldVisible = false;
					if (value != shouldVisible) {
						deleteItem.setVisible(shouldVisible);
						changed = true;
					}
				}
			}
		} else {
			// With no cache service, all three download items are hidden.
			if (downloadItem != null) {
				value = downloadItem.isVisible();
				boolean shouldVisible = false;
				if (value != shouldVisible) {
					downloadItem.setVisible(shouldVisible);
					changed = true;
				}
			}

			if (cancelDownloadItem != null) {
				value = cancelDownloadItem.isVisible();
				boolean shouldVisible = false;
				if (value != shouldVisible) {
					cancelDownloadItem.setVisible(shouldVisible);
					changed = true;
				}
			}

			if (deleteItem != null) {
				value = deleteItem.isVisible();
				boolean shouldVisible = false;
				if (value != shouldVisible) {
					deleteItem.setVisible(shouldVisible);
					changed = true;
				}
			}
		}
		
		if (changed == true) {
			invalidateOptionsMenu();
		}
	}

	// Update the "go to track" menu item
	final void updateGotoItem() {
		// The item is visible when the service plays from this playlist on a track other than the
		// displayed one. For example, with track 3 shown and the playlist's current index at 5, it
		// is visible. Like updateDownloadMenu, it invalidates the menu only on a change.
		boolean changed = false;
		boolean value = false;
		
		// Update the "jump to current track" menu item
		if (gotoCurrentTrackItem != null) {
			value = gotoCurrentTrackItem.isVisible();
			boolean queueHasTrack = (audioService != null);
			queueHasTrack = queueHasTrack && (trackIndex != -1);
			queueHasTrack = queueHasTrack && (isPlaylistPlaying());
			// A null playlist does not block visibility here.
			queueHasTrack = queueHasTrack && ((playlist == null) || (playlist.getCurrentIndex() != trackIndex));
			boolean shouldVisible = queueHasTrack;
			if (value != shouldVisible) {
				gotoCurrentTrackItem.setVisible(shouldVisible);
				changed = true;
			}
		}
		
		if (changed == true) {
			invalidateOptionsMenu();
		}
	}
	
	// Stop the animation
	final void stopAnimation() {
		if (progressAnimator != null) {
			progressAnimator.stop();
		}
	}

	// Start the animation
	final void startAnimation() {
		// Nothing starts until currentTimeText has been found, which happens on the first
		// setCurrentTime.
		if ((progressAnimator != null) && (currentTimeText != null)) {
			progressAnimator.start();
		    currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	// Reset progress display (seekbar and current time)
	final void resetProgress() {
		// The time label goes to "0:00" even when no seek bar is found.
		getSeekBar();
		// Set seekbar progress to zero
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		// Set current time label to zero
		setCurrentTime("0:00");
	}
	
	// Update the seekbar UI
	final void updateSeekBar() {
		// The view is looked up again on each call rather than through getSeekBar.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if ((seekBar != null) && (audioService != null)) {
			// Determine if the player is playing this track
			boolean isCurrentTrack = (playlist != null) && playlist.contains(audioService.getCurrentItem());
			isCurrentTrack = isCurrentTrack && (audioService.getTrackIndex() == trackIndex);
			// Live values are used only when the service is prepared and on this playlist's
			// displayed track. Otherwise the stored resume position is shown.
			if ((audioService.isPrepared() == true) && isCurrentTrack) {
				// Grab the current position and duration
				seekBar.setMax(audioService.getDuration());
				int position = audioService.getPosition();
				if (position > 0) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.formatMillis(position));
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

				// Poll the player every 1 second for playback position
				if (audioService.isPlaying()) {
	        		// Start progress-updater 1 second from now
	        		seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				AudioItem item = null;
				if (playlist != null) {
					item = playlist.getItem(trackIndex);
				}
				// Show the stored progress when this track is not the one being played
				if ((audioCache != null) && (item != null)) {
					int progress = audioCache.getProgress(item.getUri());
					if (progress > 0) {
						seekBar.setProgress(progress);
            			setCurrentTime(TimeFormatter.formatMillis(progress));
					} else {
						seekBar.setProgress(0);
            			setCurrentTime("0:00");
					}
				} else {
					seekBar.setProgress(0);
				}
			}
			// A new listener replaces the old one on each refresh.
			seekBar.setOnSeekBarChangeListener(new EpisodeSeekBarListener(this));
			// Pause shows only while the service plays this exact track.
			updatePlayPauseButtons(audioService.isPlaying() && isCurrentTrack);
		}
	}
	
	// Audio progress-update handler
	Runnable progressUpdater = new EpisodeProgressUpdater(this);

	@Override
	public void onBackPressed() {
		LifecycleHelper.onBackPressed(this);
		finish();
	}
	
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean result = false;
		int itemId = item.getItemId();

		// The ids match the ones addMenuItem uses in onCreateContextMenu.
		switch (itemId) {
		case 15: // Play
			// Play uses the preferred mode, while Stream always forces STREAM.
			playWithMode(streamMode);
			result = true;
			break;

		case 16: // Pause
			if (isCurrentTrackPlaying()) {
				pause();
			}
			result = true;
			break;
			
		case 17: // Stop
			if (isPlaylistPlaying()) {
				Intent intent = new Intent("com.talsaza.pirith.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
			result = true;
			break;

		case 14: // Stream
			playWithMode(PlayMode.STREAM);
			result = true;
			break;

		case 19: // Delete
			// While the cache is bound it is called directly. Otherwise a DELETE intent with
			// FROM_URI goes to the service. AudioCacheServiceReceiver reports the DELETED
			// broadcast for this uri.
			if (audioCache != null) {
				audioCache.deleteFile(getCurrentUri());
			} else {
				Intent deleteIntent = new Intent("com.talsaza.pirith.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				deleteIntent.putExtra("com.talsaza.pirith.extra.FROM_URI", getCurrentUri());
				startService(deleteIntent);
			}
			result = true;
			break;

		case 11: // Download and play
			if (audioCache != null) {
				audioCache.download(getCurrentUri(), false, true);
			} else {
				Intent downloadIntent = new Intent("com.talsaza.pirith.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				downloadIntent.putExtra("com.talsaza.pirith.extra.FROM_URI", getCurrentUri());
				// With AUTOPLAY true, AudioCacheServiceReceiver starts playback when the
				// DOWNLOADED or ALREADY_IN_CACHE broadcast arrives.
				downloadIntent.putExtra("com.talsaza.pirith.extra.AUTOPLAY", true);
				startService(downloadIntent);
			}
			result = true;
			break;
			
		case 12: // Download
			if (audioCache != null) {
				audioCache.download(getCurrentUri(), false, false);
			} else {
				Intent downloadIntent = new Intent("com.talsaza.pirith.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				downloadIntent.putExtra("com.talsaza.pirith.extra.FROM_URI", getCurrentUri());
				downloadIntent.putExtra("com.talsaza.pirith.extra.AUTOPLAY", false);
				startService(downloadIntent);
			}
			result = true;
			break;

		case 13: // Cancel download
			if (audioCache != null) {
				// Cancelling works only while the cache is bound; there is no intent fallback.
				audioCache.cancelDownload(getCurrentUri());
			}
			result = true;
			break;

		case 18: // Rewind
			if (isPlaylistPlaying()) {
				// The service always seeks to 0, and the resume progress of the playlist's current
				// item is reset too. That item may differ from the displayed one, so the bar
				// resets only when the displayed track is the one playing.
				audioService.seekTo(0);
				if ((audioCache != null) && (playlist != null)) {
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null) {
						audioCache.setProgress(currentItem.getUri(), 0);
					}
				}
				if ((getSeekBar() != null) && (isCurrentTrackPlaying())) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			result = true;
			break;

		default:
			result = super.onContextItemSelected(item);
			break;
		}
		return result;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu != null) {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
			// Without the cache or the playlist, the menu gets only its header.
			if ((audioCache != null) && (playlist != null)) {
				// Get the track at this index
				AudioItem item = playlist.getItem(trackIndex);
				// The first branch is for downloadable items not yet cached. Every other item
				// (cached, local or stream-only) gets the plain play controls.
				if ((item != null) && (item.isDownloadable() == true) && (audioCache.isCached(getCurrentUri()) == false)) {
					// If the user can download this file, add menu item(s)
					if ((downloadsEnabled == true) && (canDownload(getCurrentUri()) == true)) {
						addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
						addMenuItem(menu, 12, R.string.audio_context_menu_download);
					}
					if (isQueuedOrDownloading(getCurrentUri())) {
						addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
					}
					String fromUriString = getCurrentUri();
					boolean streamable = false;
					if (audioCache != null) {
						CacheStatus status = audioCache.getStatus(fromUriString);
						// Stream is offered unless the item is already streaming, downloading,
						// downloaded, playing or paused.
						streamable = ((status != CacheStatus.STREAMING) && (status != CacheStatus.DOWNLOADING) && (status != CacheStatus.DOWNLOADED) && (status != CacheStatus.PLAYING) && (status != CacheStatus.PAUSED));
					}
            		if (streamable == true) {
            			addMenuItem(menu, 14, R.string.audio_context_menu_stream);
            		}
            		if ((isCurrentTrackPlaying() == true) && (audioService.isPlaying())) {
            			addMenuItem(menu, 16, R.string.audio_context_menu_pause);
            		}
            		if ((isCurrentTrackPlaying() == true) && (audioService.isPlaying() || audioService.isPaused())) {
            			addMenuItem(menu, 17, R.string.audio_context_menu_stop);
            		}
				} else {
					// If the user can play this file, but it's not already playing, add menu item
					if (audioService != null) {
						if ((isCurrentTrackPlaying() == false) || (audioService.isPlaying() == false)) {
							addMenuItem(menu, 15, R.string.audio_context_menu_play);
						}
						if ((isCurrentTrackPlaying() == true) && (audioService.isPlaying())) {
							addMenuItem(menu, 16, R.string.audio_context_menu_pause);
						}
						if ((isCurrentTrackPlaying() == true) && (audioService.isPlaying() || audioService.isPaused())) {
							addMenuItem(menu, 17, R.string.audio_context_menu_stop);
						}
					} else {
						// audioService is null here, so isCurrentTrackPlaying is false and Play is
						// added without touching the service.
						if ((isCurrentTrackPlaying() == false) || (audioService.isPlaying() == false)) {
							addMenuItem(menu, 15, R.string.audio_context_menu_play);
						}
					}
				}
				// Add rewind item if the progress is > 0
				if ((seekBar != null) && ((seekBar.getProgress() > 0))) {
					addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
				}
				// Add delete item if the file is cached
				if (audioCache.isCached(getCurrentUri())) {
					addMenuItem(menu, 19, R.string.audio_context_menu_delete);
				}
			}
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case 0:
			// Dialog id 0 is built by DialogFactory, and other ids go to the framework.
			dialog = DialogFactory.create(this);
			break;
			
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		
		// The items are kept so later updates can toggle them without the menu at hand.
		gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		
		// The share provider is set up only when sharing is enabled. Otherwise the share item is
		// removed from the inflated menu.
		if (shareEnabled == true) {
			// Locate ActionProvider in menu
			MenuItem ShareMenuItem = menu.findItem(R.id.share);
			if (ShareMenuItem != null) {
				ShareActionProvider shareActionProvider = (ShareActionProvider) ShareMenuItem.getActionProvider();
				if (shareActionProvider != null) {
					// Set history filename
					shareActionProvider.setShareHistoryFileName("share_history.xml");
					// Set share intent
					String shareText = "";
					String title = getTitle().toString();

					// Determine current track name
					if (playlist != null) {
						AudioItem item = playlist.getItem(trackIndex);
						if (item != null) {
							String podcastTitle = item.getTitle();
							String publisher = item.getArtist();
							String feed = item.getAlbum();
							String date = item.getDate();
							boolean hasPublisher = ((publisher != null) && (publisher.length() > 0));
							boolean hasFeed = ((feed != null) && (feed.length() > 0));
							boolean hasDate = ((date != null) && (date.length() > 0));
							// The share text is the title, then the publisher, feed and date that
							// are present in parentheses, then the uri. With title "Ep 1",
							// publisher "P" and feed "F" it reads "Ep 1 (P, F)" followed by the
							// item's uri. A date that fails to parse is left out.
							if (hasPublisher || hasFeed || hasDate) {
								podcastTitle += " (";
								if (hasPublisher) {
									podcastTitle += publisher;
									if (hasFeed) {
										podcastTitle += ", " + feed;
									}
									if (hasDate) {
										Date parsed = DateParser.parse(date);
										if (parsed != null) {
											podcastTitle += ", " + DateUtils.formatDateTime(this, parsed.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
										}
									}
								} else if (hasFeed) {
									podcastTitle += feed;
									if (hasDate) {
										Date parsed = DateParser.parse(date);
										if (parsed != null) {
											podcastTitle += ", " + DateUtils.formatDateTime(this, parsed.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
										}
									}
								} else if (hasDate) {
									Date parsed = DateParser.parse(date);
									if (parsed != null) {
										podcastTitle += DateUtils.formatDateTime(this, parsed.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
									}
								}
								podcastTitle += ")";
							}
							podcastTitle += " ";
							podcastTitle += item.getUri();
							shareText = podcastTitle;
						}
					} else {
						// Without a playlist, the activity title is shared instead.
						shareText = title;
					}
					Intent shareIntent = new Intent(Intent.ACTION_SEND);
					shareIntent.setType("text/plain");
					shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
					shareActionProvider.setShareIntent(shareIntent);
				}
			}
		} else {
			// Remove Share menu item if not enabled
			menu.removeItem(R.id.share);
		}
		
		MenuHelper.addCommonItems(inflater, menu, true);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Update the "jump to current track" menu item
		if (gotoCurrentTrackItem != null) {
			// This is recomputed on every prepare. Unlike updateGotoItem, it also hides the item
			// when the playlist has no current index (-1).
			boolean queueHasTrack = (audioService != null) && isPlaylistPlaying();
			if (queueHasTrack && (playlist != null)) {
				int currentTrackIndex = playlist.getCurrentIndex();
				queueHasTrack = (currentTrackIndex != -1) && (currentTrackIndex != trackIndex);
			}
			gotoCurrentTrackItem.setVisible(queueHasTrack);
		}

		// Download items appear only with downloads enabled and both the cache and the playlist
		// available. Cancel here also covers the QUEUED status.
		if ((downloadsEnabled == true) && (audioCache != null) && (playlist != null)) {
			String uri = getCurrentUri();
			AudioItem currentItem = playlist.getItem(trackIndex);
			boolean downloadable = false;
			if (currentItem != null) {
				if (currentItem.isDownloadable() == true) {
					if (audioCache.isCached(uri) == false) {
						downloadable = true;
					}
				}
			}
			if (downloadItem != null) {
				downloadItem.setVisible((downloadable && canDownload(uri)));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible((downloadable && isQueuedOrDownloading(uri)));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(((currentItem != null) && (currentItem.isDownloadable() == true) && audioCache.isCached(getCurrentUri())));
			}
		} else {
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
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		int itemId = item.getItemId();
		
		switch (itemId) {
		case R.id.download:
			if (audioCache != null) {
				// This is the same as context item 12: a download without autoplay.
				audioCache.download(getCurrentUri(), false, false);
			} else {
				Intent downloadIntent = new Intent("com.talsaza.pirith.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				downloadIntent.putExtra("com.talsaza.pirith.extra.FROM_URI", getCurrentUri());
				downloadIntent.putExtra("com.talsaza.pirith.extra.AUTOPLAY", false);
				startService(downloadIntent);
			}
			result = true;
			break;

		case R.id.cancel_download:
			if (audioCache != null) {
				audioCache.cancelDownload(getCurrentUri());
			}
			result = true;
			break;

		case R.id.delete:
			if (audioCache != null) {
				audioCache.deleteFile(getCurrentUri());
			} else {
				Intent deleteIntent = new Intent("com.talsaza.pirith.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				deleteIntent.putExtra("com.talsaza.pirith.extra.FROM_URI", getCurrentUri());
				startService(deleteIntent);
			}
			result = true;
			break;

		case R.id.goto_current_track:
			if (playlist != null) {
				// Jumps to the playlist's current entry. An index of -1 means nothing is current,
				// and a toast is shown instead.
				int currentTrackIndex = playlist.getCurrentIndex(); 
				if (currentTrackIndex != -1) {
					showTrack(currentTrackIndex);
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			result = true;
			break;
			
		case R.id.rewind:
			if (isPlaylistPlaying()) {
				audioService.seekTo(0);
				if ((audioCache != null) && (playlist != null)) {
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null) {
						audioCache.setProgress(currentItem.getUri(), 0);
					}
				}
				if ((getSeekBar() != null) && (isCurrentTrackPlaying())) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			result = true;
			break;
			
		case R.id.stop:
			if (isPlaylistPlaying()) {
				Intent intent = new Intent("com.talsaza.pirith.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
			result = true;
			break;

		case R.id.preferences:
			startActivity(new Intent(this, PodcastPreferences.class));
			result = true;
			break;

		default:
			// Handle button and menu clicks on common menu items
			if (MenuHelper.handleMenuItem(this, item)) {
				result = true;
			} else {
				result = super.onOptionsItemSelected(item);
			}
			break;
		}
		
		return result;
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		if (intent != null) {
			// The new intent replaces the old one, and the manager's playlist is taken when it has
			// one. A missing TRACK_INDEX keeps the shown track.
			setIntent(intent);
			Playlist actionPlaylist = Podcast21891_PlaylistManager.getPlaylist();
			if (actionPlaylist != null) {
				playlist = actionPlaylist;
			}
			int seekToIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (seekToIndex != -1) {
				showTrack(seekToIndex);
			}
		}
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

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.podcast_episode_podcast21891);

        // Set up the status label color
		TextView statusView = (TextView) findViewById(R.id.status_text);
		if (statusView != null) {
			try {
				statusView.setTextColor(ColorParser.parseColor("#bebebe"));
			} catch (IllegalArgumentException e) {
				// Just keep the theme color intact
			}
		}

		// Setup play and pause button actions
        playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			// Registering the play button, the pause button and the buttons area lets a long press
			// on any of them open the audio context menu.
			registerForContextMenu(playButton);
		}
		pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}
		
		// Check for podcast title ID
		if (titleId == -1) {
			// The title index is looked up once. When it stays negative, the action bar shows the
			// app name.
			titleId = MenuHelper.findTitleIndex(this, "com.talsaza.pirith.Podcast21891");
		}

		// Configure the action bar
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			MenuHelper.setupActionBar(actionBar, true, themeHelper.getStyle(this, "list"));
            // Set app name / podcast title
			if (titleId >= 0) {
				MenuHelper.setTitle(actionBar, MenuHelper.getTitle(this, titleId));
			} else {
				MenuHelper.setTitle(actionBar, getString(R.string.app_name));
			}
		}

		// Setup custom background image
		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null) {
			ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.podcast21891_background_image);
		}

		if (savedInstanceState != null) {
			// The "Track" key matches onSaveInstanceState. The restored index is shown by onStart
			// once the playlist is loaded.
			trackIndex = savedInstanceState.getInt("Track");
			if ((playlist != null) && (trackIndex != -1)) {
				showTrack(trackIndex);
			}
		}
		
		if ((playlist != null) && (trackIndex == -1)) {
			Intent intent = getIntent();
			if (intent != null) {
				int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast21891_PlaylistManager.getPlaylist();
				showTrack(trackIndex);
			}
		}
		
		LifecycleHelper.onCreate(this);
		
		// The volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}
	
	@Override
	protected void onDestroy() {
		LifecycleHelper.onDestroy(this);
		super.onDestroy();
		
		// Dropping the drawables lets the background image be released with the activity.
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}
	
 	@Override
	public Object onRetainNonConfigurationInstance() {
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stored under "Track" so onCreate can restore the index after recreation.
		outState.putInt("Track", trackIndex);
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
	protected void onStart() {
		super.onStart();
		LifecycleHelper.onStart(this);

		// Reload playlist
		if (playlist == null) {
			playlist = Podcast21891_PlaylistManager.getPlaylist();
			playlist = Podcast21891_PlaylistManager.getPlaylist();
			Playlist oldPlaylist = playlist;
		}
		
		// Display playlist item (podcast episode)
		if (playlist != null) {
			// A saved or previously shown track wins over the intent's TRACK_INDEX.
			if (trackIndex != -1) {
				showTrack(trackIndex);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					int seekToIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (seekToIndex != -1) {
						showTrack(seekToIndex);
					}
				}
			}
		}
		
		// Load the default play mode
		streamMode = PodcastPreferences.getDefaultPlayMode(this);

		// Connect to the playback service
		if ((audioServiceBound == false) && (audioServiceBinding == false)) {
			// The flag is set before bindService so a second onStart or startAndBindService cannot
			// bind again before the callback arrives. BIND_AUTO_CREATE creates the service if
			// needed.
			audioServiceBinding = true;

			// Start the service and bind to it
			Intent serviceIntent = new Intent("com.talsaza.pirith.audio.action.START", null, getApplicationContext(), AudioService.class);
			serviceIntent.putExtra("com.talsaza.pirith.extra.PLAYER_TYPE", 2);
            bindService(serviceIntent, audioServiceConnection, BIND_AUTO_CREATE);
		}
		
		// Connect to the caching service
		if ((audioCacheBound == false) && (audioCacheBinding == false)) {
			// Once the cache connects, requestCache loads the cache file, and its LOADED broadcast
			// refreshes the menu.
			audioCacheBinding = true;
			// Start the service and bind to it
			Intent serviceIntent = new Intent("com.talsaza.pirith.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            bindService(serviceIntent, audioCacheConnection, BIND_AUTO_CREATE);
		}
		
		// Register audio state change receiver
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.talsaza.pirith.broadcast.STATE_CHANGED");
			filter.addAction("com.talsaza.pirith.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.talsaza.pirith.broadcast.POSITION_CHANGED");
			filter.addAction("com.talsaza.pirith.broadcast.TRACK_CHANGED");
			filter.addAction("com.talsaza.pirith.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Podcast21891_Episode$AudioServiceReceiver(this);
			if (null != audioServiceReceiver) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		// Register file downloader state change receiver
		if (fileDownloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.talsaza.pirith.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.talsaza.pirith.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.talsaza.pirith.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.talsaza.pirith.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new Podcast21891_Episode$FileDownloaderReceiver(this);
			if (null != fileDownloaderReceiver) {
				registerReceiver(fileDownloaderReceiver, filter);
			}
		}

		// Register audio cache state change receiver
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
			audioCacheReceiver = new Podcast21891_Episode$AudioCacheServiceReceiver(this);
			if (null != audioCacheReceiver) {
				registerReceiver(audioCacheReceiver, filter);
			}
		}
		
		// Refresh the seekbar
		updateSeekBar();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Save in-memory audio cache to a file
		if (audioCache != null) {
			// The cache is saved under the same file name that requestCache loads. This runs
			// before unbinding so the bound reference is still usable; when unbound, a SAVE_CACHE
			// intent carries the name instead.
			audioCache.saveCache("Podcast21891_cache.dat");
		} else {
			Intent cacheSaveIntent = new Intent("com.talsaza.pirith.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
			cacheSaveIntent.putExtra("com.talsaza.pirith.extra.FILENAME", "Podcast21891_cache.dat");
			startService(cacheSaveIntent);
		}

		// Disconnect from the player service
		if ((audioServiceBound == true) || (audioServiceBinding == true)) {
			// The service is unbound whether the connection finished or is still pending. The
			// flags are then reset so the next onStart binds again.
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceBinding = false;
			audioService = null;
		}
		
		// Disconnect from the caching service
		if ((audioCacheBound == true) || (audioCacheBinding == true)) {
			unbindService(audioCacheConnection);
			audioCacheBound = false;
			audioCacheBinding = false;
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

		// The ticker stops so no label updates run while the activity is stopped.
		stopAnimation();

		// Release references to the UI in case activity is resumed later
		statusText = null;
		seekBar = null;

		LifecycleHelper.onStop(this);
	}

	// Connection to the playback service
	private ServiceConnection audioServiceConnection = new EpisodeAudioServiceConnection(this);

	// Connection to the caching service
	private ServiceConnection audioCacheConnection = new EpisodeAudioCacheConnection(this);

	/**
	 * On connect, it stores the player and redraws the current track so the buttons and status
	 * match the player's state. On disconnect, it clears the reference but leaves
	 * audioServiceBinding set, so onStop still unbinds.
	 */
	static class EpisodeAudioServiceConnection implements ServiceConnection {
		private final Podcast21891_Episode episode;

		EpisodeAudioServiceConnection(Podcast21891_Episode episode) {
			this.episode = episode;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			episode.audioService = ((LocalBinder<AudioService>) binder).getService();
			episode.audioServiceBound = true;
			if (episode.trackIndex >= 0) {
				episode.showTrack(episode.trackIndex);
			}
			episode.updateSeekBar();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			episode.audioService = null;
			episode.audioServiceBound = false;
		}
	}

	static class EpisodeAudioCacheConnection implements ServiceConnection {
		private final Podcast21891_Episode episode;

		EpisodeAudioCacheConnection(Podcast21891_Episode episode) {
			this.episode = episode;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			episode.audioCache = ((LocalBinder<AudioCacheService>) binder).getService();
			episode.audioCacheBound = true;
			// The cache file is requested only after audioCache is set, so receivers handling the
			// resulting LOADED broadcast see a bound cache.
			episode.audioCache.requestCache("Podcast21891_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			episode.audioCache = null;
			episode.audioCacheBound = false;
		}
	}

	static class EpisodePlayClickListener implements View.OnClickListener {
		private final Podcast21891_Episode episode;

		EpisodePlayClickListener(Podcast21891_Episode episode) {
			this.episode = episode;
		}

		@Override
		public void onClick(View v) {
			// The play button uses the preferred mode read in onStart.
			episode.playWithMode(episode.streamMode);
		}
	}

	static class EpisodePauseClickListener implements View.OnClickListener {
		private final Podcast21891_Episode episode;

		EpisodePauseClickListener(Podcast21891_Episode episode) {
			this.episode = episode;
		}

		@Override
		public void onClick(View v) {
			// pause does nothing unless the player is on the displayed track.
			episode.pause();
		}
	}

	/**
	 * Shows the service's position in the time text while it plays the displayed track.
	 */
	static class EpisodeAnimationCallback implements ProgressTicker.Callback {
		private final Podcast21891_Episode episode;

		EpisodeAnimationCallback(Podcast21891_Episode episode) {
			this.episode = episode;
		}

		@Override
		public void onTick() {
			// The time label changes only while the player is on the displayed track and actually
			// playing, and otherwise stays as it is.
			if (episode.isCurrentTrackPlaying() && episode.audioService.isPlaying()) {
				episode.setCurrentTime(TimeFormatter.formatMillis(episode.audioService.getPosition()));
			}
		}
	}

	static class EpisodeProgressUpdater implements Runnable {
		private final Podcast21891_Episode episode;

		EpisodeProgressUpdater(Podcast21891_Episode episode) {
			this.episode = episode;
		}

		@Override
		public void run() {
			// Target of the 1-second postDelayed in updateSeekBar, which makes the seek bar
			// refresh keep polling.
			episode.updateSeekBar();
		}
	}

	/**
	 * Dragging shows the new time. On release the service seeks there if it plays the displayed
	 * track; otherwise the position is where the next play starts.
	 */
	static class EpisodeSeekBarListener implements SeekBar.OnSeekBarChangeListener {
		private final Podcast21891_Episode episode;

		EpisodeSeekBarListener(Podcast21891_Episode episode) {
			this.episode = episode;
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// Only drags update the label, because code that calls setProgress sets the time text
			// itself.
			if (fromUser) {
				episode.setCurrentTime(TimeFormatter.formatMillis(progress));
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// The service seeks only when it is on the displayed track. Otherwise the bar's
			// position is what getSeekPosition hands to the next play.
			if (episode.isCurrentTrackPlaying()) {
				episode.audioService.seekTo(seekBar.getProgress());
			}
		}
	}
}
