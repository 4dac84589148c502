/*
 * Runs a single-episode screen for a podcast playlist. It shows one track's details, plays through
 * a bound audio service and downloads through a bound audio cache service. onStart fetches the
 * playlist, shows a track, binds both services and registers three receivers. onStop saves the
 * cache, unbinds and unregisters, so service calls and broadcast updates happen only between the
 * two. User actions from the buttons and menus go through startPlayback, pausePlayback or cache
 * service calls. The receivers and service connections push state back into the same
 * package-visible fields and helpers.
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

/**
 * The receivers in this package, and the nested listeners and connections, read and write the
 * package-visible fields and call the package-visible helpers directly.
 */
public class Podcast21898_Episode extends SherlockActivity {
  /**
   * Looks the seek bar up on first use and caches it. onStop clears the field, so the view is
   * found again after a restart.
   */
  final SeekBar getSeekBar() {
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    return seekBar;
  }

  /** Returns the cache status of the given uri, or the fallback if the cache knows nothing about it */
  final CacheStatus resolveStatus(String uri, CacheStatus fallback) {
    CacheStatus status;
    if (cacheService != null) {
      status = cacheService.getStatus(uri);
    } else {
      status = CacheStatus.NONE;
    }
    // Example: while a downloaded track plays, the fallback PLAYING is replaced by DOWNLOADED.
    // With no cache service bound, or with NONE from the cache, the fallback is returned.
    return status == CacheStatus.NONE ? fallback : status;
  }

  /**
   * Fills the detail views for playlist item index and makes it the shown track. With no playlist
   * or no item at that index nothing changes, trackIndex included. It then reloads status and
   * progress from the cache. When the audio service is bound, it aligns buttons, spinner and
   * status with the player's state, the way AudioServiceReceiver handles a state broadcast.
   */
  void showTrack(int index) {
    if (playlist != null) {
      AudioItem item = playlist.getItem(index);
      if (item != null) {
        trackIndex = index;
        String title = item.getTitle();
        String description = item.getDescription();
        String dateText;
        // A date DateParser can read is shown relative to now at minute precision with abbreviated
        // units and month. An unreadable date is shown as raw text. An empty or missing date hides
        // the date row.
        if (item.getDate() != null && item.getDate().length() > 0) {
          Date date = DateParser.parse(item.getDate());
          Date now = new Date();
          if (date != null) {
            dateText = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
          } else {
            dateText = item.getDate();
          }
        } else {
          dateText = "";
        }
        TextView titleView = (TextView) findViewById(R.id.title_text);
        if (titleView != null) {
          titleView.setText(title);
        }
        TextView trackView = (TextView) findViewById(R.id.track_text);
        if (trackIndex != -1 && playlist != null) {
          // The index is 0-based but shown 1-based: trackIndex 0 in a 12-item playlist passes 1
          // and 12 to x_of_y.
          String trackString = getString(R.string.x_of_y, Integer.valueOf(trackIndex + 1), Integer.valueOf(playlist.size()));
          if (trackView != null) {
            trackView.setText(trackString);
            trackView.setVisibility(View.VISIBLE);
          }
        } else if (trackView != null) {
          trackView.setVisibility(View.GONE);
        }
        TextView dateView = (TextView) findViewById(R.id.date_text);
        if (dateText != null && dateText.length() > 0) {
          if (dateView != null) {
            dateView.setText(dateText);
            dateView.setVisibility(View.VISIBLE);
          }
        } else if (dateView != null) {
          dateView.setVisibility(View.GONE);
        }
        TextView descriptionView = (TextView) findViewById(R.id.description_text);
        if (descriptionView != null) {
          // A null description shows the no_description text. An empty one is set as is.
          if (description != null) {
            descriptionView.setText(description);
          } else {
            descriptionView.setText(getString(R.string.no_description));
          }
        }
        TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);
        TextView artistView = (TextView) findViewById(R.id.artist_text);
        String artist = "";
        if (artist.length() > 0) {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistView != null) {
            artistView.setText(artist);
            artistView.setVisibility(View.VISIBLE);
          }
        } else {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.GONE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.GONE);
          }
          if (artistView != null) {
            artistView.setVisibility(View.GONE);
          }
        }
        // Both steps need the cache service to be bound. restoreProgress only moves the seek bar
        // for a saved position above 0.
        updateStatusFor(item.getUri());
        restoreProgress(item.getUri());
        // The item's duration is in seconds and seek positions are in milliseconds, so 125 seconds
        // gives a max of 125000. With a duration of 0 or less, the previous max and total time
        // stay.
        if (item.getDuration() > 0) {
          setTotalTime(TimeFormatter.formatSeconds(item.getDuration()));
          if (getSeekBar() != null) {
            seekBar.setMax(item.getDuration() * 1000);
          }
        }
        updateGotoTrackItem();
        updateMenuItems();
        // Skipped without a bound audio service. AudioServiceConnection calls showTrack again once
        // the service connects, so this block runs then.
        if (audioService != null) {
          updatePlayPauseButtons(audioService.isPlaying());
          PlayerState playerState = audioService.getState();
          if (playerState == PlayerState.Playing) {
            refreshPlaybackUi();
            stopSpinner();
            showStatus(resolveStatus(getCurrentUri(), CacheStatus.PLAYING));
          } else if (playerState == PlayerState.Paused) {
            startSpinner();
            showStatus(CacheStatus.PAUSED);
          } else if (playerState == PlayerState.Stopped) {
            resetProgress();
            stopSpinner();
            showStatus(resolveStatus(getCurrentUri(), CacheStatus.STOPPED));
          } else if (playerState == PlayerState.Preparing) {
            stopSpinner();
            if (playlist != null) {
              // Buffering is reported only for a remote item that is not cached, or when no cache
              // service is bound.
              AudioItem currentItem = playlist.getItem(trackIndex);
              if (currentItem != null && currentItem.isRemote()
                  && (cacheService == null || !cacheService.isCached(currentItem.getUri()))) {
                setStatusText(getString(R.string.buffering));
              }
            }
          }
        }
        String podcastTitle = "Podcast (" + MenuHelper.getTitle(this, podcastId) + ")";
      }
    }
  }

  /**
   * startService runs on every call so the intent's action is delivered. A bind is requested only
   * while unbound, and audioBinding marks it pending for onStart and onStop. When already bound,
   * no new onServiceConnected follows, so the playback UI is refreshed directly.
   */
  void startAndBind(Intent intent) {
    startService(intent);
    if (!audioBound) {
      audioBinding = true;
      bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    } else {
      refreshPlaybackUi();
    }
  }

  /**
   * Adds the id with group 0 and order 0 unless the menu already holds that id, so repeated calls
   * for one id leave a single entry.
   */
  private static void addMenuItem(ContextMenu menu, int id, int titleRes) {
    if (menu.findItem(id) == null) {
      menu.add(0, id, 0, titleRes);
    }
  }

  void showStatus(CacheStatus status) {
    if (statusText == null) {
      statusText = (TextView) findViewById(R.id.status_text);
    }
    if (statusText != null) {
      // STOPPED and READY clear the status text. Any other status shows its own label.
      if (status != CacheStatus.STOPPED && status != CacheStatus.READY) {
        statusText.setText(status.getLabel(this));
      } else {
        statusText.setText("");
      }
    }
  }

  /**
   * Starts the shown track according to its kind and the cache. Local files and assets play
   * directly. A remote, non-live item plays from the cache when cached, streams in STREAM mode,
   * and otherwise starts a download if isDownloadable allows. Live streams, and items that are
   * neither local, asset nor remote, start nothing. Each play intent names PLAYER_TYPE 2 and seeks
   * to the seek bar position.
   */
  private void startPlayback(PlayMode mode) {
    if (playlist != null && playlist.isValidIndex(trackIndex)) {
      // When bound, the service is given this playlist, refreshed and put under manual control
      // before any play intent is sent. The intent's TRACK_INDEX then indexes this same playlist.
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.refresh();
        audioService.setManualControl(true);
      }
      AudioItem item = playlist.getItem(trackIndex);
      if (item != null) {
        if (!item.isLocalFile() && !item.isAsset()) {
          if (!item.isLiveStream() && item.isRemote()) {
            if (cacheService != null) {
              if (cacheService.isCached(item.getUri())) {
                Intent playIntent = new Intent("com.talsaza.pirith.audio.action.PLAY", null,
                    getApplicationContext(), AudioService.class);
                playIntent.putExtra("com.talsaza.pirith.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("com.talsaza.pirith.extra.PLAYER_TYPE", 2);
                int seekPosition = getSeekPosition();
                playIntent.putExtra("com.talsaza.pirith.extra.SEEK_TO", seekPosition);
                cacheService.setProgress(item.getUri(), seekPosition);
                // A cached track that the service is already streaming keeps the STREAMING label
                // instead of PLAYING.
                if (audioService != null && isCurrentUri(audioService.getCurrentItem().getUri())
                    && audioService.isStreaming()) {
                  showStatus(CacheStatus.STREAMING);
                } else {
                  showStatus(CacheStatus.PLAYING);
                }
                startAndBind(playIntent);
              } else if (mode == PlayMode.STREAM) {
                Intent playIntent = new Intent("com.talsaza.pirith.audio.action.PLAY", null,
                    getApplicationContext(), AudioService.class);
                playIntent.putExtra("com.talsaza.pirith.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("com.talsaza.pirith.extra.PLAYER_TYPE", 2);
                int seekPosition = getSeekPosition();
                playIntent.putExtra("com.talsaza.pirith.extra.SEEK_TO", seekPosition);
                cacheService.setProgress(item.getUri(), seekPosition);
                // The mirror case: a track the service already plays from a local copy shows
                // PLAYING instead of STREAMING.
                if (audioService != null && isCurrentUri(audioService.getCurrentItem().getUri())
                    && audioService.isPlayingLocal()) {
                  showStatus(CacheStatus.PLAYING);
                } else {
                  showStatus(CacheStatus.STREAMING);
                }
                startAndBind(playIntent);
              } else if (isDownloadable(item.getUri())) {
                String uri = item.getUri();
                if (uri != null && uri.length() > 0) {
                  if (StorageChecker.isExternalStorageAvailable()) {
                    // The seek position is stored first, as on the play paths. The download
                    // arguments match the download-and-play context choice, whose intent fallback
                    // sets AUTOPLAY to true. A false return from download shows a toast.
                    cacheService.setProgress(item.getUri(), getSeekPosition());
                    if (!cacheService.download(uri, false, true)) {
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
        } else {
          // Local files and assets need no cache. Their progress is still recorded when the cache
          // service is bound.
          Intent playIntent = new Intent("com.talsaza.pirith.audio.action.PLAY", null, getApplicationContext(),
              AudioService.class);
          playIntent.putExtra("com.talsaza.pirith.extra.TRACK_INDEX", trackIndex);
          playIntent.putExtra("com.talsaza.pirith.extra.PLAYER_TYPE", 2);
          int seekPosition = getSeekPosition();
          playIntent.putExtra("com.talsaza.pirith.extra.SEEK_TO", seekPosition);
          if (cacheService != null) {
            cacheService.setProgress(item.getUri(), seekPosition);
          }
          showStatus(CacheStatus.PLAYING);
          startAndBind(playIntent);
        }
      }
    }
  }

  /**
   * Shows exactly one of the play and pause buttons. It also points the surrounding buttons view
   * at the matching action: while playing, a click on it pauses; otherwise it plays.
   */
  void updatePlayPauseButtons(boolean playing) {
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
      buttonsView.setOnClickListener(playing ? pauseListener : playListener);
    }
    if (playButton != null) {
      playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
    }
    if (pauseButton != null) {
      pauseButton.setVisibility(!playing ? View.GONE : View.VISIBLE);
    }
  }

  /** True if the uri is neither queued, downloading, downloaded nor playing */
  private boolean isDownloadable(String uri) {
    // False whenever no cache service is bound. Example: NONE, PAUSED, CANCELLED or ERROR all
    // count as downloadable.
    boolean downloadable = false;
    if (cacheService != null) {
      CacheStatus status = cacheService.getStatus(uri);
      if (status != CacheStatus.QUEUED && status != CacheStatus.DOWNLOADING && status != CacheStatus.DOWNLOADED
          && status != CacheStatus.PLAYING) {
        downloadable = true;
      }
    }
    return downloadable;
  }

  /**
   * True when the bound service holds this screen's playlist, whichever track it is on. Stop and
   * rewind depend on it.
   */
  private boolean isServicePlayingPlaylist() {
    return audioService != null && playlist != null && playlist.hasId(audioService.getPlaylistId());
  }

  /**
   * True for QUEUED or DOWNLOADING, the states that offer a cancel action. False when no cache
   * service is bound.
   */
  private boolean isQueued(String uri) {
    boolean queued = false;
    if (cacheService != null) {
      CacheStatus status = cacheService.getStatus(uri);
      if (status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING) {
        queued = true;
      }
    }
    return queued;
  }

  /**
   * Narrower than isServicePlayingPlaylist, because the service's track index must also equal the
   * shown trackIndex. It says nothing about whether the player is actually playing.
   */
  private boolean isPlayingCurrentTrack() {
    return audioService != null && playlist != null && playlist.hasId(audioService.getPlaylistId())
        && audioService.getTrackIndex() == trackIndex;
  }

  /**
   * An empty uri never matches. This matters because getCurrentUri returns an empty string when
   * there is no item to show.
   */
  final boolean isCurrentUri(String uri) {
    return uri != null && uri.length() > 0 && uri.equals(getCurrentUri());
  }

  /**
   * Does nothing unless the service is on the shown track. The cache status is set to PAUSED
   * before the PAUSE intent reaches the audio service.
   */
  final void pausePlayback() {
    if (isPlayingCurrentTrack()) {
      if (cacheService != null) {
        cacheService.setStatus(getCurrentUri(), CacheStatus.PAUSED);
      }
      startService(new Intent("com.talsaza.pirith.audio.action.PAUSE", null, getApplicationContext(),
          AudioService.class));
    }
  }

  /**
   * Uses the same lazily found view as showStatus, so the two overwrite each other. onStop clears
   * the reference.
   */
  final void setStatusText(String text) {
    if (statusText == null) {
      statusText = (TextView) findViewById(R.id.status_text);
    }
    if (statusText != null) {
      statusText.setText(text);
    }
  }

  /**
   * Falls back to 0, the track start, when no seek bar is found.
   */
  private int getSeekPosition() {
    return getSeekBar() != null ? seekBar.getProgress() : 0;
  }

  /**
   * Leaves the status untouched while no cache service is bound.
   */
  final void updateStatusFor(String uri) {
    if (cacheService != null) {
      showStatus(cacheService.getStatus(uri));
    }
  }

  /**
   * Returns an empty string when there is no playlist or no item at trackIndex.
   */
  final String getCurrentUri() {
    AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
    return item != null ? item.getUri() : "";
  }

  /** Moves the seek bar to the position remembered by the cache */
  final void restoreProgress(String uri) {
    if (cacheService != null) {
      int progress = cacheService.getProgress(uri);
      // A saved progress of 0 or less leaves the seek bar and time label as they were.
      if (progress > 0 && getSeekBar() != null) {
        seekBar.setProgress(progress);
        setCurrentTime(TimeFormatter.formatMillis(progress));
      }
    }
  }

  /**
   * The action shows only when the bound service holds this playlist, a track is shown, and the
   * playlist's current index differs from it. The menu is invalidated only when that visibility
   * flips. Nothing happens before onCreateOptionsMenu has stored the item.
   */
  final void updateGotoTrackItem() {
    boolean visible = true;
    if (gotoTrackItem != null) {
      boolean wasVisible = gotoTrackItem.isVisible();
      if (audioService == null || trackIndex == -1 || !isServicePlayingPlaylist()
          || (playlist != null && playlist.getCurrentIndex() == trackIndex)) {
        visible = false;
      }
      if (wasVisible != visible) {
        gotoTrackItem.setVisible(visible);
        invalidateOptionsMenu();
      }
    }
  }

  private void setTotalTime(String text) {
    if (totalTimeText == null) {
      totalTimeText = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeText != null) {
      totalTimeText.setText(text);
    }
  }

  /**
   * Recomputes the download, cancel and delete actions from the cache and invalidates the menu
   * once if any of them changed. Without a cache service or playlist, all three are hidden.
   * Example: a remote, uncached item with status NONE shows download only. Once DOWNLOADING it
   * shows cancel only. Once cached it shows delete only.
   */
  final void updateMenuItems() {
    boolean deleteVisible = false;
    boolean changed;
    if (cacheService != null && playlist != null) {
      String currentUri = getCurrentUri();
      AudioItem item = playlist.getItem(trackIndex);
      boolean itemCanBeCached = item != null && item.isRemote() && !cacheService.isCached(currentUri);
      if (downloadItem != null) {
        boolean wasVisible = downloadItem.isVisible();
        boolean visible = itemCanBeCached && isDownloadable(currentUri);
        if (wasVisible != visible) {
          downloadItem.setVisible(visible);
          changed = true;
        } else {
          changed = false;
        }
      } else {
        changed = false;
      }
      if (cancelDownloadItem != null) {
        boolean wasVisible = cancelDownloadItem.isVisible();
        boolean visible = itemCanBeCached && cacheService != null
            && cacheService.getStatus(currentUri) == CacheStatus.DOWNLOADING;
        if (wasVisible != visible) {
          cancelDownloadItem.setVisible(visible);
          changed = true;
        }
      }
      if (deleteItem != null) {
        boolean wasVisible = deleteItem.isVisible();
        if (item != null && item.isRemote() && cacheService.isCached(getCurrentUri())) {
          deleteVisible = true;
        }
        if (wasVisible != deleteVisible) {
          deleteItem.setVisible(deleteVisible);
          changed = true;
        }
      }
    } else {
      if (downloadItem != null && downloadItem.isVisible()) {
        downloadItem.setVisible(false);
        changed = true;
      } else {
        changed = false;
      }
      if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
        cancelDownloadItem.setVisible(false);
        changed = true;
      }
      if (deleteItem != null && deleteItem.isVisible()) {
        deleteItem.setVisible(false);
        changed = true;
      }
    }
    if (changed) {
      invalidateOptionsMenu();
    }
  }

  final void setCurrentTime(String text) {
    if (currentTimeText == null) {
      currentTimeText = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeText != null) {
      currentTimeText.setText(text);
    }
  }

  /**
   * Reads the field and looks the view up itself instead of using getSeekBar. The time label is
   * reset to 0:00 even when no seek bar exists.
   */
  final void resetProgress() {
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTime("0:00");
  }

  /**
   * Redraws the seek bar and times from the player when it is prepared on the shown track, and
   * otherwise from the cache's saved progress. Nothing changes unless the audio service is bound.
   * The seek bar is found again on every call, and a new SeekBarListener is installed each time.
   */
  final void refreshPlaybackUi() {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null && audioService != null) {
      boolean isCurrentTrack = playlist != null && playlist.hasId(audioService.getPlaylistId())
          && audioService.getTrackIndex() == trackIndex;
      if (audioService.isPrepared() && isCurrentTrack) {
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
        // While playing, PositionTicker calls this method again after 1000 ms, and each run
        // schedules the next. The once-per-second refresh ends when playback stops or the player
        // leaves the shown track.
        if (audioService.isPlaying()) {
          seekBar.postDelayed(positionUpdater, 1000L);
        }
      } else {
        AudioItem item;
        if (playlist != null) {
          item = playlist.getItem(trackIndex);
        } else {
          item = null;
        }
        // With no cache, no item, or a saved progress of 0, the bar goes to 0. The time label is
        // reset only when both the cache service and the item are there.
        if (cacheService != null && item != null) {
          int progress = cacheService.getProgress(item.getUri());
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
      seekBar.setOnSeekBarChangeListener(new SeekBarListener(this));
      // The pause button appears only when the player is playing and on the shown track.
      updatePlayPauseButtons(audioService.isPlaying() && isCurrentTrack);
    }
  }

  /**
   * Starts the ticker whose BufferingCallback blinks the current time label.
   */
  final void startSpinner() {
    if (bufferingAnimator != null) {
      bufferingAnimator.start();
    }
  }

  /**
   * Needs the time label to be known. The label is made visible after stopping, because the ticker
   * may have stopped in its hidden phase.
   */
  final void stopSpinner() {
    if (bufferingAnimator != null && currentTimeText != null) {
      bufferingAnimator.stop();
      currentTimeText.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public void onBackPressed() {
    LifecycleHelper.onBackPressed(this);
    finish();
  }

  /**
   * Handles the context menu built in onCreateContextMenu, with ids 11 to 19. Download and delete
   * fall back to starting AudioCacheService with FROM_URI when no cache service is bound. Cancel
   * has no fallback and does nothing then.
   */
  @Override
  public boolean onContextItemSelected(android.view.MenuItem item) {
    boolean handled = true;
    switch (item.getItemId()) {
      case 11:
        // Download and play
        if (cacheService != null) {
          cacheService.download(getCurrentUri(), false, true);
        } else {
          Intent downloadIntent = new Intent("com.talsaza.pirith.AudioCache.action.DOWNLOAD", null,
              getApplicationContext(), AudioCacheService.class);
          downloadIntent.putExtra("com.talsaza.pirith.extra.FROM_URI", getCurrentUri());
          downloadIntent.putExtra("com.talsaza.pirith.extra.AUTOPLAY", true);
          startService(downloadIntent);
        }
        break;
      case 12:
        // Download only
        if (cacheService != null) {
          cacheService.download(getCurrentUri(), false, false);
        } else {
          Intent downloadIntent = new Intent("com.talsaza.pirith.AudioCache.action.DOWNLOAD", null,
              getApplicationContext(), AudioCacheService.class);
          downloadIntent.putExtra("com.talsaza.pirith.extra.FROM_URI", getCurrentUri());
          downloadIntent.putExtra("com.talsaza.pirith.extra.AUTOPLAY", false);
          startService(downloadIntent);
        }
        break;
      case 13:
        // Cancel download
        if (cacheService != null) {
          cacheService.cancelDownload(getCurrentUri());
        }
        break;
      case 14:
        // Stream
        startPlayback(PlayMode.STREAM);
        break;
      case 15:
        // Play
        startPlayback(playMode);
        break;
      case 16:
        // Pause
        if (isPlayingCurrentTrack()) {
          pausePlayback();
        }
        break;
      case 17:
        // Stop
        if (isServicePlayingPlaylist()) {
          Intent stopIntent = new Intent("com.talsaza.pirith.audio.action.STOP", null, getApplicationContext(),
              AudioService.class);
          startService(stopIntent);
        }
        break;
      case 18:
        // Rewind
        if (isServicePlayingPlaylist()) {
          // Seeks the service to 0 and clears the saved progress of the playlist's current item,
          // which may differ from the shown track. The seek bar is reset only when the service is
          // on the shown track.
          audioService.seekTo(0);
          if (cacheService != null && playlist != null) {
            AudioItem item0 = playlist.getCurrentItem();
            if (item0 != null) {
              cacheService.setProgress(item0.getUri(), 0);
            }
          }
          if (getSeekBar() != null && isPlayingCurrentTrack()) {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
        }
        break;
      case 19:
        // Delete
        if (cacheService != null) {
          cacheService.deleteFile(getCurrentUri());
        } else {
          Intent deleteIntent = new Intent("com.talsaza.pirith.AudioCache.action.DELETE", null,
              getApplicationContext(), AudioCacheService.class);
          deleteIntent.putExtra("com.talsaza.pirith.extra.FROM_URI", getCurrentUri());
          startService(deleteIntent);
        }
        break;
      default:
        handled = super.onContextItemSelected(item);
        break;
    }
    return handled;
  }

  /**
   * Sets up views, listeners and the action bar. The playlist itself is fetched and its track
   * shown in onStart.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.podcast_episode_podcast21898);
    TextView statusText = (TextView) findViewById(R.id.status_text);
    if (statusText != null) {
      try {
        // A color that fails to parse leaves the layout's default color.
        statusText.setTextColor(ColorParser.parseColor("#bebebe"));
      } catch (IllegalArgumentException e) {
        // Ignore
      }
    }
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(playListener);
      // Registering the buttons for a context menu makes a long press open the menu built by
      // onCreateContextMenu.
      registerForContextMenu(playButton);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(pauseListener);
      registerForContextMenu(pauseButton);
    }
    if (buttonsView == null) {
      buttonsView = findViewById(R.id.buttons);
    }
    if (buttonsView != null) {
      registerForContextMenu(buttonsView);
    }
    // The podcast's index is looked up once per instance. A negative result uses the app name as
    // the action bar title.
    if (podcastId == -1) {
      podcastId = MenuHelper.findTitleIndex(this, "com.talsaza.pirith.Podcast21898");
    }
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      MenuHelper.setupActionBar(actionBar, true, themeHelper.getStyle(this, "list"));
      if (podcastId >= 0) {
        MenuHelper.setTitle(actionBar, MenuHelper.getTitle(this, podcastId));
      } else {
        MenuHelper.setTitle(actionBar, getString(R.string.app_name));
      }
    }
    backgroundImage = (ImageView) findViewById(R.id.background_image);
    if (backgroundImage != null) {
      ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.podcast21898_background_image);
    }
    if (savedInstanceState != null) {
      // This is the index onSaveInstanceState stored under "Track". onStart shows it once the
      // playlist has been fetched.
      trackIndex = savedInstanceState.getInt("Track");
      // Ok, now we're ready to show the previously viewed track
      if (playlist != null && trackIndex != -1) {
        showTrack(trackIndex);
      }
    }
    if (playlist != null && trackIndex == -1) {
      // get the track number
      Intent intent = getIntent();
      if (intent != null) {
        int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
        playlist = Podcast21898_PlaylistManager.getCurrentPlaylist();
        // Ok, now we're ready to show the previously viewed track
        showTrack(trackIndex);
      }
    }
    LifecycleHelper.onCreate(this);
    // Let the volume keys control music playback
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
  }

  /**
   * Offers actions for the shown track based on the cache and the audio service. Without a cache
   * service or playlist, only the header is set. A missing, non-remote or cached item gets play,
   * pause and stop as the player allows. A remote uncached item gets download, cancel, stream,
   * pause and stop choices. Rewind and delete follow in both cases.
   */
  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);
    if (menu != null) {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
      if (cacheService != null && playlist != null) {
        AudioItem item = playlist.getItem(trackIndex);
        if (item == null || !item.isRemote() || cacheService.isCached(getCurrentUri())) {
          // Check if we're already playing, and if we are show a "pause" and "stop" option
          if (audioService != null) {
            if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
              addMenuItem(menu, 15, R.string.audio_context_menu_play);
            }
            if (isPlayingCurrentTrack() && audioService.isPlaying()) {
              addMenuItem(menu, 16, R.string.audio_context_menu_pause);
            }
            if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isActive())) {
              addMenuItem(menu, 17, R.string.audio_context_menu_stop);
            }
          } else {
            // isPlayingCurrentTrack is false with no audio service, so the condition ends before
            // audioService.isPlaying() and play is always added here.
            if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
              addMenuItem(menu, 15, R.string.audio_context_menu_play);
            }
          }
        } else {
          // Download choices also require downloadsEnabled and a status isDownloadable accepts.
          if (downloadsEnabled && isDownloadable(getCurrentUri())) {
            addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
            addMenuItem(menu, 12, R.string.audio_context_menu_download);
          }
          if (isQueued(getCurrentUri())) {
            addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
          }
          String currentUri = getCurrentUri();
          CacheStatus status;
          // Stream is offered unless the track is already streaming, downloading, downloaded,
          // playing or paused. For example, NONE, QUEUED or ERROR allow it.
          boolean canStream = cacheService != null
              && (status = cacheService.getStatus(currentUri)) != CacheStatus.STREAMING
              && status != CacheStatus.DOWNLOADING && status != CacheStatus.DOWNLOADED
              && status != CacheStatus.PLAYING && status != CacheStatus.PAUSED;
          if (canStream) {
            addMenuItem(menu, 14, R.string.audio_context_menu_stream);
          }
          // Pause and stop need the service to be on the shown track. Stop also appears while the
          // player is active but not playing.
          if (isPlayingCurrentTrack() && audioService.isPlaying()) {
            addMenuItem(menu, 16, R.string.audio_context_menu_pause);
          }
          if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isActive())) {
            addMenuItem(menu, 17, R.string.audio_context_menu_stop);
          }
        }
        // Rewind is offered only when the seek bar is past position 0.
        if (seekBar != null && seekBar.getProgress() > 0) {
          addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
        }
        // Delete is offered for any cached uri, whichever branch ran above.
        if (cacheService.isCached(getCurrentUri())) {
          addMenuItem(menu, 19, R.string.audio_context_menu_delete);
        }
      }
    }
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    // Dialog id 0 comes from DialogFactory. Other ids go to the framework.
    Dialog dialog = null;
    switch (id) {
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
   * Stores the goto, download, cancel and delete items for updateMenuItems and
   * onPrepareOptionsMenu. The share text is built from the track shown when this method runs.
   * Without shareEnabled, the share item is removed.
   */
  @Override
  public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
    // Inflate the menu items for use in the action bar
    MenuInflater inflater = getSupportMenuInflater();
    inflater.inflate(R.menu.podcast_episode_options_menu, menu);
    gotoTrackItem = menu.findItem(R.id.goto_current_track);
    downloadItem = menu.findItem(R.id.download);
    cancelDownloadItem = menu.findItem(R.id.cancel_download);
    deleteItem = menu.findItem(R.id.delete);
    if (shareEnabled) {
      // Share menu
      com.actionbarsherlock.view.MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        ShareActionProvider share = (ShareActionProvider) shareItem.getActionProvider();
        if (share != null) {
          share.setShareHistoryFileName("share_history.xml");
          String subject = "";
          String title = getTitle().toString();
          if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
              String itemTitle = item.getTitle();
              String artist = item.getArtist();
              String album = item.getAlbum();
              String date = item.getDate();
              boolean haveArtist = artist != null && artist.length() > 0;
              boolean haveAlbum = album != null && album.length() > 0;
              boolean haveDate = date != null && date.length() > 0;
              // Extra details go in parentheses after the title in the order artist, album, date,
              // and a date is added only when DateParser reads it. Example: title T with artist A
              // and album B gives "T (A, B)". The subject is that text, a space and the item's
              // uri.
              if (haveArtist || haveAlbum || haveDate) {
                itemTitle += " (";
                if (haveArtist) {
                  itemTitle += artist;
                  if (haveAlbum) {
                    itemTitle += ", " + album;
                  }
                  if (haveDate) {
                    Date parsedDate = DateParser.parse(date);
                    if (parsedDate != null) {
                      itemTitle += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE
                          | DateUtils.FORMAT_ABBREV_ALL);
                    }
                  }
                } else if (haveAlbum) {
                  itemTitle += album;
                  if (haveDate) {
                    Date parsedDate = DateParser.parse(date);
                    if (parsedDate != null) {
                      itemTitle += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE
                          | DateUtils.FORMAT_ABBREV_ALL);
                    }
                  }
                } else if (haveDate) {
                  Date parsedDate = DateParser.parse(date);
                  if (parsedDate != null) {
                    itemTitle += DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE
                        | DateUtils.FORMAT_ABBREV_ALL);
                  }
                }
                itemTitle += ")";
              }
              subject = itemTitle + " ";
              subject += item.getUri();
            }
          } else {
            // Without a playlist the activity title is shared. With a playlist but no item, the
            // subject stays empty.
            subject = title;
          }
          // The subject is placed into the listening_to string and sent as plain text through the
          // share provider.
          Intent shareIntent = new Intent(Intent.ACTION_SEND);
          shareIntent.setType("text/plain");
          shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, subject));
          share.setShareIntent(shareIntent);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    MenuHelper.addCommonItems(inflater, menu, true);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  protected void onDestroy() {
    // After the helper and the framework teardown, the background image's drawables are cleared
    // and the reference is dropped.
    LifecycleHelper.onDestroy(this);
    super.onDestroy();
    if (backgroundImage != null) {
      backgroundImage.setImageDrawable(null);
      backgroundImage.setBackgroundDrawable(null);
      backgroundImage = null;
    }
  }

  /**
   * A new intent replaces the playlist only when the manager has one, and it switches track only
   * when TRACK_INDEX is present. Otherwise the shown track stays.
   */
  @Override
  protected void onNewIntent(Intent intent) {
    if (intent != null) {
      setIntent(intent);
      Playlist intentPlaylist = Podcast21898_PlaylistManager.getCurrentPlaylist();
      if (intentPlaylist != null) {
        playlist = intentPlaylist;
      }
      int intentTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
      if (intentTrackIndex != -1) {
        showTrack(intentTrackIndex);
      }
    }
  }

  @Override
  public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
    boolean handled = true;
    switch (item.getItemId()) {
      // Jumps to the playlist's current track. A toast reports when there is none (-1) or no
      // playlist is loaded.
      case R.id.goto_current_track:
        if (playlist != null) {
          int currentTrack = playlist.getCurrentIndex();
          if (currentTrack != -1) {
            showTrack(currentTrack);
          } else {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        break;
      case R.id.preferences:
        Intent intent = new Intent(this, PodcastPreferences.class);
        startActivity(intent);
        break;
      // Stop applies only while the service holds this playlist, as in the context menu.
      case R.id.stop:
        if (isServicePlayingPlaylist()) {
          Intent stopIntent = new Intent("com.talsaza.pirith.audio.action.STOP", null, getApplicationContext(),
              AudioService.class);
          startService(stopIntent);
        }
        break;
      case R.id.rewind:
        if (isServicePlayingPlaylist()) {
          audioService.seekTo(0);
          if (cacheService != null && playlist != null) {
            AudioItem item0 = playlist.getCurrentItem();
            if (item0 != null) {
              cacheService.setProgress(item0.getUri(), 0);
            }
          }
          if (getSeekBar() != null && isPlayingCurrentTrack()) {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
        }
        break;
      // A download from the options menu never asks for autoplay, matching the download-only
      // context choice.
      case R.id.download:
        if (cacheService != null) {
          cacheService.download(getCurrentUri(), false, false);
        } else {
          Intent cacheIntent = new Intent("com.talsaza.pirith.AudioCache.action.DOWNLOAD", null,
              getApplicationContext(), AudioCacheService.class);
          cacheIntent.putExtra("com.talsaza.pirith.extra.FROM_URI", getCurrentUri());
          cacheIntent.putExtra("com.talsaza.pirith.extra.AUTOPLAY", false);
          startService(cacheIntent);
        }
        break;
      case R.id.delete:
        if (cacheService != null) {
          cacheService.deleteFile(getCurrentUri());
        } else {
          Intent deleteIntent = new Intent("com.talsaza.pirith.AudioCache.action.DELETE", null,
              getApplicationContext(), AudioCacheService.class);
          deleteIntent.putExtra("com.talsaza.pirith.extra.FROM_URI", getCurrentUri());
          startService(deleteIntent);
        }
        break;
      case R.id.cancel_download:
        if (cacheService != null) {
          cacheService.cancelDownload(getCurrentUri());
        }
        break;
      default:
        // Items not handled here go to MenuHelper first, and only then to the framework.
        if (!MenuHelper.handleMenuItem(this, item)) {
          handled = super.onOptionsItemSelected(item);
        }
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
   * Sets the same items that updateMenuItems adjusts, before the menu shows and after each
   * invalidation. Here cancel follows isQueued, so QUEUED as well as DOWNLOADING shows it. The
   * download items also depend on downloadsEnabled.
   */
  @Override
  public boolean onPrepareOptionsMenu(com.actionbarsherlock.view.Menu menu) {
    if (gotoTrackItem != null) {
      if (playlist != null && audioService != null) {
        boolean serviceLoadedOurPlaylist = playlist.hasId(audioService.getPlaylistId());
        int currentTrack = playlist.getCurrentIndex();
        // Example: with the service on this playlist at index 3 while index 5 is shown, goto is
        // visible. At index 5, or with a current index of -1, it is hidden.
        gotoTrackItem.setVisible(serviceLoadedOurPlaylist && currentTrack != -1 && currentTrack != trackIndex);
      } else {
        gotoTrackItem.setVisible(false);
      }
    }
    if (downloadsEnabled && cacheService != null && playlist != null) {
      String currentUri = getCurrentUri();
      AudioItem item = playlist.getItem(trackIndex);
      boolean itemCanBeCached = item != null && item.isRemote() && !cacheService.isCached(currentUri);
      if (downloadItem != null) {
        downloadItem.setVisible(itemCanBeCached && isDownloadable(currentUri));
      }
      if (cancelDownloadItem != null) {
        cancelDownloadItem.setVisible(itemCanBeCached && isQueued(currentUri));
      }
      if (deleteItem != null) {
        deleteItem.setVisible(item != null && item.isRemote() && cacheService.isCached(getCurrentUri()));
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
  protected void onRestoreInstanceState(Bundle state) {
    super.onRestoreInstanceState(state);
  }

  @Override
  protected void onResume() {
    super.onResume();
    LifecycleHelper.onResume(this);
  }

  @Override
  public Object onRetainNonConfigurationInstance() {
    final Object result = super.onRetainNonConfigurationInstance();
    return result;
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Read back in onCreate under the same key.
    outState.putInt("Track", trackIndex);
  }

  /**
   * The playlist is fetched before any track is shown, because showTrack needs it. A trackIndex
   * that is already set takes precedence over the intent's TRACK_INDEX. The bound and pending
   * flags keep a second bind from being requested. Each receiver is created and registered once
   * per start, matching the unregistering in onStop.
   */
  @Override
  protected void onStart() {
    super.onStart();
    LifecycleHelper.onStart(this);
    if (playlist == null) {
      playlist = Podcast21898_PlaylistManager.getCurrentPlaylist();
      playlist = Podcast21898_PlaylistManager.getCurrentPlaylist();
    }
    if (playlist != null) {
      if (trackIndex != -1) {
        showTrack(trackIndex);
      } else {
        Intent intent = getIntent();
        if (intent != null) {
          int intentTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
          if (intentTrackIndex != -1) {
            showTrack(intentTrackIndex);
          }
        }
      }
    }
    // The default play mode is read from preferences on every start, so a changed preference
    // applies when the screen returns.
    playMode = PodcastPreferences.getDefaultPlayMode(this);
    if (!audioBound && !audioBinding) {
      audioBinding = true;
      Intent intent = new Intent("com.talsaza.pirith.audio.action.START", null, getApplicationContext(),
          AudioService.class);
      // PLAYER_TYPE 2 is the type the play intents carry and AudioServiceReceiver accepts.
      intent.putExtra("com.talsaza.pirith.extra.PLAYER_TYPE", 2);
      bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    }
    // When the cache service connects, CacheServiceConnection asks it to load the cache file.
    if (!cacheBound && !cacheBinding) {
      cacheBinding = true;
      Intent intent = new Intent("com.talsaza.pirith.AudioCache.action.START", null, getApplicationContext(),
          AudioCacheService.class);
      bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
    }
    // A receiver exists only between this point and onStop, which unregisters it and nulls the
    // field, so one of each is registered per start.
    if (audioServiceReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.talsaza.pirith.broadcast.STATE_CHANGED");
      intentFilter.addAction("com.talsaza.pirith.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.talsaza.pirith.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.talsaza.pirith.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.talsaza.pirith.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new Podcast21898_Episode$AudioServiceReceiver(this);
      if (audioServiceReceiver != null) {
        registerReceiver(audioServiceReceiver, intentFilter);
      }
    }
    if (fileDownloaderReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.talsaza.pirith.FileDownloader.broadcast.DOWNLOADED");
      intentFilter.addAction("com.talsaza.pirith.FileDownloader.broadcast.PROGRESS");
      intentFilter.addAction("com.talsaza.pirith.FileDownloader.broadcast.CANCELLED");
      intentFilter.addAction("com.talsaza.pirith.FileDownloader.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      fileDownloaderReceiver = new Podcast21898_Episode$FileDownloaderReceiver(this);
      if (fileDownloaderReceiver != null) {
        registerReceiver(fileDownloaderReceiver, intentFilter);
      }
    }
    if (cacheServiceReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.talsaza.pirith.AudioCache.broadcast.DOWNLOADED");
      intentFilter.addAction("com.talsaza.pirith.AudioCache.broadcast.STATUS_CHANGE");
      intentFilter.addAction("com.talsaza.pirith.AudioCache.broadcast.LOADED");
      intentFilter.addAction("com.talsaza.pirith.AudioCache.broadcast.DOWNLOADING");
      intentFilter.addAction("com.talsaza.pirith.AudioCache.broadcast.ALREADY_IN_CACHE");
      intentFilter.addAction("com.talsaza.pirith.AudioCache.broadcast.DELETED");
      intentFilter.addAction("com.talsaza.pirith.AudioCache.broadcast.CANCELLED");
      intentFilter.addAction("com.talsaza.pirith.AudioCache.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      cacheServiceReceiver = new Podcast21898_Episode$AudioCacheServiceReceiver(this);
      if (cacheServiceReceiver != null) {
        registerReceiver(cacheServiceReceiver, intentFilter);
      }
    }
    refreshPlaybackUi();
  }

  /**
   * Saves the cache under the same file name the cache connection requests, either directly or
   * through a SAVE_CACHE intent when unbound. It then releases everything onStart set up.
   */
  @Override
  protected void onStop() {
    super.onStop();
    if (cacheService != null) {
      cacheService.saveCache("Podcast21898_cache.dat");
    } else {
      Intent intent = new Intent("com.talsaza.pirith.AudioCache.action.SAVE_CACHE", null, getApplicationContext(),
          AudioCacheService.class);
      intent.putExtra("com.talsaza.pirith.extra.FILENAME", "Podcast21898_cache.dat");
      startService(intent);
    }
    // A bind that is still pending is unbound as well. The flags and service reference are cleared
    // so the next onStart binds again.
    if (audioBound || audioBinding) {
      unbindService(audioConnection);
      audioBound = false;
      audioBinding = false;
      audioService = null;
    }
    if (cacheBound || cacheBinding) {
      unbindService(cacheConnection);
      cacheBound = false;
      cacheBinding = false;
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
    if (bufferingAnimator != null) {
      bufferingAnimator.stop();
    }
    // Dropping these view references makes the lazy lookups find the views again on the next
    // start.
    statusText = null;
    seekBar = null;
    LifecycleHelper.onStop(this);
  }

  /**
   * Gates the download context-menu choices and the options-menu download items in
   * onPrepareOptionsMenu.
   */
  private static boolean downloadsEnabled = false;
  private static ThemeHelper themeHelper = new ThemeHelper();
  /**
   * Set in onCreateOptionsMenu and null until the menu exists. Each method that uses them checks
   * for null.
   */
  private MenuItem gotoTrackItem, downloadItem, cancelDownloadItem, deleteItem;
  /**
   * -1 until onCreate looks the podcast up. A negative value after that makes the title fall back
   * to the app name.
   */
  int podcastId = -1;
  /**
   * Found lazily by the cache and downloader receivers, which share it.
   */
  ProgressBar downloadProgress;
  private ImageView backgroundImage;
  private boolean shareEnabled = false;
  /**
   * Replaced in each onStart by the preference. The play button and the play context choice use
   * it.
   */
  PlayMode playMode = PlayMode.STREAM;
  /**
   * -1 means no track is shown. It is set by showTrack for an index that has an item, or restored
   * from saved state.
   */
  int trackIndex = -1;
  TextView currentTimeText;
  private TextView totalTimeText;
  private TextView statusText;
  SeekBar seekBar;
  /**
   * Runs the delayed StatusResetTask posted by the cache receiver.
   */
  final Handler handler = new Handler();
  private ImageButton playButton, pauseButton;
  private View buttonsView;
  private PlayClickListener playListener = new PlayClickListener(this, (byte) 0);
  private PauseClickListener pauseListener = new PauseClickListener(this, (byte) 0);
  Playlist playlist;
  /** Variables that hold onto a playing audio service and cache service, bound to this activity */
  boolean audioBound;
  /**
   * True from a bind request until onStop. It keeps onStart from binding twice while the
   * connection is pending.
   */
  private boolean audioBinding;
  private boolean cacheBinding;
  boolean cacheBound;
  AudioService audioService;
  AudioCacheService cacheService;
  /** Broadcast receivers registered while the activity is started */
  private Podcast21898_Episode$AudioServiceReceiver audioServiceReceiver;
  private Podcast21898_Episode$FileDownloaderReceiver fileDownloaderReceiver;
  private Podcast21898_Episode$AudioCacheServiceReceiver cacheServiceReceiver;
  private ServiceConnection audioConnection = new AudioServiceConnection(this);
  private ServiceConnection cacheConnection = new CacheServiceConnection(this);
  private ProgressTicker bufferingAnimator = new ProgressTicker(new BufferingCallback(this));
  Runnable positionUpdater = new PositionTicker(this);
  boolean pendingStart;

  /**
   * Receives the audio service that onStart and startAndBind bind to.
   */
  static class AudioServiceConnection implements ServiceConnection {
    private final Podcast21898_Episode episode;

    AudioServiceConnection(Podcast21898_Episode episode) {
      this.episode = episode;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
      // The binder is a LocalBinder whose getService returns the service object, so later calls go
      // to it directly.
      episode.audioService = ((LocalBinder<AudioService>) binder).getService();
      episode.audioBound = true;
      // Showing the track again lets showTrack apply the player's state, which it skipped while
      // the service was unbound.
      if (episode.trackIndex >= 0) {
        episode.showTrack(episode.trackIndex);
      }
      episode.refreshPlaybackUi();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      episode.audioService = null;
      episode.audioBound = false;
    }
  }

  static class CacheServiceConnection implements ServiceConnection {
    private final Podcast21898_Episode episode;

    CacheServiceConnection(Podcast21898_Episode episode) {
      this.episode = episode;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
      episode.cacheService = ((LocalBinder<AudioCacheService>) binder).getService();
      episode.cacheBound = true;
      // Asks for the same cache file that onStop saves. AudioCacheServiceReceiver updates the menu
      // items when a LOADED broadcast names that file.
      episode.cacheService.requestCache("Podcast21898_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      episode.cacheService = null;
      episode.cacheBound = false;
    }
  }

  static class PlayClickListener implements View.OnClickListener {
    private final Podcast21898_Episode episode;

    PlayClickListener(Podcast21898_Episode episode, byte unused) {
      this.episode = episode;
    }

    @Override
    public void onClick(View view) {
      // Plays in the mode read from preferences in onStart.
      episode.startPlayback(episode.playMode);
    }
  }

  static class PauseClickListener implements View.OnClickListener {
    private final Podcast21898_Episode episode;

    PauseClickListener(Podcast21898_Episode episode, byte unused) {
      this.episode = episode;
    }

    @Override
    public void onClick(View view) {
      // pausePlayback acts only when the service is on the shown track.
      episode.pausePlayback();
    }
  }

  /** Blinks the current time while paused: startSpinner starts the ticker, stopSpinner stops it */
  static class BufferingCallback implements ProgressTicker.Callback {
    private final Podcast21898_Episode episode;

    BufferingCallback(Podcast21898_Episode episode) {
      this.episode = episode;
    }

    @Override
    public void onTick() {
      if (episode.currentTimeText != null) {
        // Each tick flips VISIBLE to INVISIBLE and anything else back to VISIBLE.
        episode.currentTimeText.setVisibility(episode.currentTimeText.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
      }
    }
  }

  /**
   * Refreshes the seek bar from the player; refreshPlaybackUi posts it again while playing. Copies
   * posted by earlier calls are dropped first, so one refresh runs per second.
   */
  static class PositionTicker implements Runnable {
    private final Podcast21898_Episode episode;

    PositionTicker(Podcast21898_Episode episode) {
      this.episode = episode;
    }

    @Override
    public void run() {
      if (episode.seekBar != null) {
        episode.seekBar.removeCallbacks(this);
      }
      episode.refreshPlaybackUi();
    }
  }

  /**
   * Dragging shows the chosen time; letting go seeks the player when it is on the shown track.
   * Otherwise the seek bar position is where the next play starts.
   */
  static class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
    private final Podcast21898_Episode episode;

    SeekBarListener(Podcast21898_Episode episode) {
      this.episode = episode;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
      // Only user drags update the label here. Code that sets the progress itself also sets the
      // time label itself.
      if (fromUser) {
        episode.setCurrentTime(TimeFormatter.formatMillis(progress));
      }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
      // The seek bar value goes straight to seekTo, in the same units refreshPlaybackUi reads from
      // getPosition.
      if (episode.isPlayingCurrentTrack()) {
        episode.audioService.seekTo(seekBar.getProgress());
      }
    }
  }
}
