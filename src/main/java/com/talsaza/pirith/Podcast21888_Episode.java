/*
 * Shows one episode of a playlist and controls its playback and offline caching. onStart binds two
 * local services: an audio service that plays tracks and a cache service that downloads files and
 * keeps a status and seek position per URI. onStop saves the cache file and unbinds both. Three
 * broadcast receivers, registered and unregistered in the same two callbacks, feed service events
 * back into the package-level fields and update methods here. User actions come from the play and
 * pause buttons, context menu ids 11 to 19, the options menu and the seek bar. The shown track is
 * trackIndex within playlist, and getCurrentUri gives the URI that every receiver compares
 * against.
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

public class Podcast21888_Episode extends SherlockActivity {

  /**
   * It is never assigned in this class, so it stays false. onCreateContextMenu therefore never
   * adds ids 11 and 12, and onPrepareOptionsMenu hides the download, cancel and delete options
   * each time the menu is prepared.
   */
  private static boolean downloadsEnabled = false;

  /**
   * titleIndex is looked up by activity name in onCreate. trackIndex is the shown playlist
   * position, -1 until showTrack accepts one, and is saved under "Track" when the activity is
   * recreated.
   */
  int titleIndex = -1, trackIndex = -1;
  /**
   * It is never assigned again, so onCreateOptionsMenu removes the share item.
   */
  private boolean showShareAction = false; // Do not show share action as default.
  Playlist playlist;

  SeekBar seekBar;
  TextView currentTimeText;
  private TextView totalTimeText;
  private TextView statusText;
  private ImageView backgroundImage;
  /**
   * Replaced in onStart by the preference default. The play button and context item 15 use it,
   * while item 14 always streams.
   */
  PlayMode playMode = PlayMode.STREAM;
  private ImageButton playButton, pauseButton;
  private View buttonsView;
  /**
   * True from the start to the end of a user drag on the seek bar.
   */
  boolean seekBarTracking;

  private PlayClickListener playClickListener = new PlayClickListener(this);
  private PauseClickListener pauseClickListener = new PauseClickListener(this);

  /**
   * serviceBinding is true from bindService until onStop, and serviceBound becomes true only when
   * the connection callback fires. onStart checks both, so a bind that is still pending is not
   * requested again.
   */
  private boolean serviceBinding, cacheServiceBinding;
  /**
   * Null until AudioServiceConnection connects, and null again after disconnection or onStop, so
   * every use checks it or runs behind a helper that does.
   */
  AudioService audioService;
  boolean serviceBound, cacheServiceBound;
  /**
   * Same lifecycle for the cache service. While it is null, download, delete and save requests go
   * to the service as intents, and cache-only actions do nothing.
   */
  AudioCacheService audioCache;
  private ServiceConnection audioServiceConnection = new AudioServiceConnection(this);
  private ServiceConnection cacheServiceConnection = new CacheServiceConnection(this);

  private Podcast21888_Episode$AudioServiceReceiver audioServiceReceiver;
  private Podcast21888_Episode$FileDownloaderReceiver fileDownloaderReceiver;
  private Podcast21888_Episode$AudioCacheServiceReceiver audioCacheReceiver;

  /**
   * Created with the activity on the main thread; the cache receiver uses it to clear the deleted
   * status later.
   */
  final Handler handler = new Handler();
  /**
   * Each tick runs ProgressTimerListener, which rewrites the time text. The state handlers start
   * and pause it.
   */
  private ProgressTicker progressTimer = new ProgressTicker(new ProgressTimerListener(this));
  /**
   * Posted on the seek bar one second after updatePlaybackProgress while the service plays. Its
   * run calls that method again, so the bar refreshes about once a second for as long as playback
   * of the shown track continues.
   */
  Runnable progressRunnable = new ProgressRunnable(this);

  // Menu Items
  private MenuItem gotoCurrentItem, downloadItem, cancelDownloadItem, deleteItem;

  private static ThemeHelper themeHelper = new ThemeHelper();
  /**
   * Looked up lazily by the receivers and kept here so later broadcasts reuse the view.
   */
  ProgressBar downloadProgress;

  /**
   * Caches the lookup. onStop clears seekBar, so the first call after a restart finds the view
   * again.
   */
  final SeekBar getSeekBar() {
    if (seekBar == null)
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    return seekBar;
  }

  /**
   * Example: the cache reports DOWNLOADED, so DOWNLOADED is returned. The cache reports NONE or is
   * unbound, so the passed fallback is returned.
   */
  final CacheStatus resolveCacheStatus(String uri, CacheStatus currentStatus) {
    CacheStatus result = (audioCache != null ? audioCache.getStatus(uri) : CacheStatus.NONE);
    if (result == CacheStatus.NONE)
      result = currentStatus;
    return result;
  }

  /**
   * An index with no playlist item is rejected and trackIndex is left as it was. Otherwise the
   * method fills the text views and restores the cached status and seek position. It also sets the
   * duration, refreshes the menu items and, when the audio service is bound, mirrors its current
   * state.
   */
  final void showTrack(int trackIndex) {
    if (playlist == null) // Playlist not set.
      return;
    AudioItem ai = playlist.getItem(trackIndex);

    if (ai == null) // Item not valid.
      return;
    this.trackIndex = trackIndex;

    String title = ai.getTitle();
    String artist = "";
    String description = ai.getDescription();
    String timestamp = "";
    // A date that DateParser can read is shown relative to now in abbreviated form; one it cannot
    // read is shown as the raw string.
    if (ai.getDate() != null && ai.getDate().length() > 0) {
      Date date = DateParser.parse(ai.getDate());
      Date now = new Date();
      if (date != null)
        timestamp = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
      else
        timestamp = ai.getDate();
    }

    TextView titleText = (TextView) findViewById(R.id.title_text);
    if (titleText != null)
      titleText.setText(title);

    TextView trackText = (TextView) this.findViewById(R.id.track_text);
    if (this.trackIndex != -1 && playlist != null) {
      // The position is 1-based on screen: trackIndex 0 in a 10-item playlist formats x_of_y with
      // 1 and 10.
      String trackString = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
      if (trackText != null) {
        trackText.setText(trackString);
        trackText.setVisibility(View.VISIBLE);
      }
    }
    else {
      if (trackText != null)
        trackText.setVisibility(View.GONE);
    }

    TextView dateText = (TextView) this.findViewById(R.id.date_text);
    if (timestamp != null && timestamp.length() > 0) {
      if (dateText != null) {
        dateText.setText(timestamp);
        dateText.setVisibility(View.VISIBLE);
      }
    }
    else {
      if (dateText != null)
        dateText.setVisibility(View.GONE);
    }

    TextView descriptionText = (TextView) this.findViewById(R.id.description_text);
    if (descriptionText != null) {
      // A null description falls back to the no_description text.
      if (description != null)
        descriptionText.setText(description);
      else
        descriptionText.setText(getString(R.string.no_description));
    }

    TextView artistHeading = (TextView) this.findViewById(R.id.artist_heading);
    View artistLine = this.findViewById(R.id.artist_line);
    TextView artistText = (TextView) this.findViewById(R.id.artist_text);
    // artist is initialized empty and not reassigned here, so this takes the else branch and the
    // artist heading, line and text are hidden.
    if (artist.length() > 0) {
      if (artistHeading != null)
        artistHeading.setVisibility(View.VISIBLE);
      if (artistLine != null)
        artistLine.setVisibility(View.VISIBLE);
      if (artistText != null) {
        artistText.setText(artist);
        artistText.setVisibility(View.VISIBLE);
      }
    }
    else {
      if (artistHeading != null)
        artistHeading.setVisibility(View.GONE);
      if (artistLine != null)
        artistLine.setVisibility(View.GONE);
      if (artistText != null)
        artistText.setVisibility(View.GONE);
    }

    // Show cache status.
    updateCacheStatus(ai.getUri());
    // The status is shown first, then any cached seek position above 0 is put on the bar and time
    // text.
    restoreCachedProgress(ai.getUri());

    // The duration is in seconds and the bar in milliseconds. 95 s gives a total from
    // formatSeconds(95) and a bar maximum of 95000.
    if (ai.getDuration() > 0) {
      String totalTimeString = TimeFormatter.formatSeconds(ai.getDuration());
      setTotalTime(totalTimeString);
      if (getSeekBar() != null)
        seekBar.setMax(ai.getDuration() * 1000);
    }

    updateGotoCurrentVisibility();
    updateDownloadMenuItems();

    // Applies the same per-state handling as the audio service receiver, so the screen is correct
    // without waiting for a fresh state broadcast.
    if (audioService != null) {
      // Reflect current player state.
      updateButtons(audioService.isPlaying());
      PlayerState state = audioService.getState();
      if (state == PlayerState.Playing) {
        updatePlaybackProgress();
        startProgressTimer();
        updateStatus(resolveCacheStatus(getCurrentUri(), CacheStatus.PLAYING));
      }
      else if (state == PlayerState.Paused) {
        pauseProgressTimer();
        updateStatus(CacheStatus.PAUSED);
      }
      else if (state == PlayerState.Stopped) {
        resetSeekBar();
        pauseProgressTimer();
        updateStatus(resolveCacheStatus(getCurrentUri(), CacheStatus.STOPPED));
      }
      else if (state == PlayerState.Preparing) {
        startProgressTimer();
        // Display pre-buffering message unless cached.
        if (playlist != null) {
          AudioItem currentTrack = playlist.getItem(this.trackIndex);
          if (currentTrack != null && currentTrack.isRemote() && (audioCache == null || !audioCache.isCached(currentTrack.getUri())))
            showStatus(getString(R.string.buffering));
        }
      }
    }

    String pageTitle = "Podcast (" + MenuHelper.getTitle(this, titleIndex) + ")";
  }

  /**
   * startService keeps the service running independently of the binding. A bind is requested only
   * when not bound, and the connection callback then refreshes progress; when already bound,
   * progress is refreshed at once.
   */
  final void startAudioService(Intent intent) {
    startService(intent);
    if (!serviceBound) { // Bind service.
      serviceBinding = true;
      bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    }
    else { // Service already bound (control immediately).
      updatePlaybackProgress();
    }
  }

  /**
   * Skips ids already in the menu, so each id appears at most once.
   */
  private static void addMenuItem(ContextMenu menu, int id, int textId) {
    if (menu.findItem(id) == null) // Add only if not already present.
      menu.add(Menu.NONE, id, Menu.NONE, textId);
  }

  /**
   * STOPPED and READY blank the text; every other status shows its label.
   */
  final void updateStatus(CacheStatus status) {
    if (statusText == null)
      statusText = (TextView) this.findViewById(R.id.status_text);
    if (statusText != null) {
      if (status != CacheStatus.STOPPED && status != CacheStatus.READY)
        statusText.setText(status.getLabel(this));
      else
        statusText.setText("");
    }
  }

  /**
   * Requires a valid trackIndex. Local files and assets play directly. A remote non-live item
   * plays from cache when cached, streams when mode is STREAM, or else starts a download-and-play
   * if its cache status allows. Other items start nothing here.
   */
  final void startPlayback(PlayMode mode) {
    if (playlist == null || !playlist.isValidIndex(trackIndex))
      return;
    if (audioService != null) {
      // Hands this playlist to the bound service before the play intent is sent, so the service
      // holds it when the request arrives.
      audioService.setPlaylist(playlist);
      audioService.refresh();
      audioService.setManualControl(true);
    }
    AudioItem item = playlist.getItem(trackIndex);
    if (item == null)
      return;

    if (!item.isLocalFile() && !item.isAsset()) {
      if (!item.isLiveStream() && item.isRemote()) {
        if (audioCache != null) {
          if (audioCache.isCached(item.getUri())) { // Play from cache.
            Intent playIntent = new Intent("com.talsaza.pirith.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            playIntent.putExtra("com.talsaza.pirith.extra.TRACK_INDEX", trackIndex);
            playIntent.putExtra("com.talsaza.pirith.extra.PLAYER_TYPE", 2);
            // The bar position in milliseconds becomes the SEEK_TO start point and is also stored
            // as the track's cached progress.
            int seekPosition = getSeekProgress();
            playIntent.putExtra("com.talsaza.pirith.extra.SEEK_TO", seekPosition);
            audioCache.setProgress(item.getUri(), seekPosition);
            // Even when playing from cache, STREAMING is shown if the service is already at this
            // file and reports streaming.
            if (audioService != null && isCurrentFile(audioService.getCurrentItem().getUri()) && audioService.isStreaming())
              updateStatus(CacheStatus.STREAMING);
            else
              updateStatus(CacheStatus.PLAYING);
            startAudioService(playIntent);
          }
          else if (mode == PlayMode.STREAM) { // Stream.
            Intent playIntent = new Intent("com.talsaza.pirith.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            playIntent.putExtra("com.talsaza.pirith.extra.TRACK_INDEX", trackIndex);
            playIntent.putExtra("com.talsaza.pirith.extra.PLAYER_TYPE", 2);
            int seekPosition = getSeekProgress();
            playIntent.putExtra("com.talsaza.pirith.extra.SEEK_TO", seekPosition);
            audioCache.setProgress(item.getUri(), seekPosition);
            // Conversely, a stream request shows PLAYING when the service is at this file and
            // plays it locally.
            if (audioService != null && isCurrentFile(audioService.getCurrentItem().getUri()) && audioService.isPlayingLocal())
              updateStatus(CacheStatus.PLAYING);
            else
              updateStatus(CacheStatus.STREAMING);
            startAudioService(playIntent);
          }
          else if (isDownloadable(item.getUri())) { // Download and play.
            String uri = item.getUri();
            if (uri != null && uri.length() > 0) {
              // Requires external storage; otherwise a toast is shown and nothing starts. A false
              // result from download also produces a toast.
              if (StorageChecker.isExternalStorageAvailable()) {
                audioCache.setProgress(item.getUri(), getSeekProgress());
                if (!audioCache.download(uri, false, true))
                  Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
              }
              else
                Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
            }
          }
        }
        else
          Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
      }
    }
    else { // Play directly.
      Intent playIntent = new Intent("com.talsaza.pirith.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
      playIntent.putExtra("com.talsaza.pirith.extra.TRACK_INDEX", trackIndex);
      playIntent.putExtra("com.talsaza.pirith.extra.PLAYER_TYPE", 2);
      int seekPosition = getSeekProgress();
      playIntent.putExtra("com.talsaza.pirith.extra.SEEK_TO", seekPosition);
      if (audioCache != null)
        audioCache.setProgress(item.getUri(), seekPosition);
      updateStatus(CacheStatus.PLAYING);
      startAudioService(playIntent);
    }
  }

  /**
   * Also swaps the listener on the whole button area, so a tap there pauses while playing and
   * plays otherwise.
   */
  final void updateButtons(boolean playing) {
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
   * Uses the cache's status for uri. With no cache bound, nothing counts as downloadable.
   */
  private boolean isDownloadable(String uri) {
    boolean downloadable = false;
    if (audioCache != null) {
      CacheStatus status = audioCache.getStatus(uri);
      if (status != CacheStatus.QUEUED && status != CacheStatus.DOWNLOADING && status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING)
        downloadable = true;
    }
    return downloadable;
  }

  private boolean isPlaylistTrackPlaying() {
    // True whenever the service holds this playlist, whatever track it is on.
    return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
  }

  private boolean isQueuedOrDownloading(String uri) {
    boolean result = false;
    if (audioCache != null) {
      CacheStatus status = audioCache.getStatus(uri);
      if (status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING)
        result = true;
    }
    return result;
  }

  private boolean isCurrentTrackInService() {
    // Narrower than isPlaylistTrackPlaying: the service must also be at the shown trackIndex.
    return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.getTrackIndex() == trackIndex);
  }

  final boolean isCurrentFile(String uri) {
    return (uri != null && uri.length() > 0 && uri.equals(getCurrentUri()));
  }

  /**
   * Stores PAUSED in the cache before sending the pause intent. It does nothing when the service
   * is on another track or playlist.
   */
  final void pausePlayback() {
    if (isCurrentTrackInService()) {
      if (audioCache != null)
        audioCache.setStatus(getCurrentUri(), CacheStatus.PAUSED);
      startService(new Intent("com.talsaza.pirith.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
    }
  }

  /**
   * Returns the empty string when there is no playlist or no item at trackIndex.
   */
  final String getCurrentUri() {
    AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
    return (item != null ? item.getUri() : "");
  }

  final void showStatus(String str) {
    if (statusText == null)
      statusText = (TextView) this.findViewById(R.id.status_text);
    if (statusText != null)
      statusText.setText(str);
  }

  /**
   * Returns 0 when the layout has no seek bar.
   */
  private int getSeekProgress() {
    return (getSeekBar() != null ? seekBar.getProgress() : 0);
  }

  final void updateCacheStatus(String uri) {
    if (audioCache != null) {
      CacheStatus status = audioCache.getStatus(uri);
      updateStatus(status);
    }
  }

  /**
   * A stored position of 0 or less leaves the bar and time text unchanged.
   */
  final void restoreCachedProgress(String uri) {
    if (audioCache != null) {
      int seekPosition = audioCache.getProgress(uri);
      if (seekPosition > 0 && getSeekBar() != null) {
        seekBar.setProgress(seekPosition);

        String currentTimeString = TimeFormatter.formatMillis(seekPosition);
        setCurrentTime(currentTimeString);
      }
    }
  }

  /**
   * The item is visible only when the service holds this playlist and the playlist's current index
   * differs from the shown track. The menu is invalidated only when the visibility actually
   * changes.
   */
  final void updateGotoCurrentVisibility() {
    if (gotoCurrentItem != null) {
      boolean isVisible = gotoCurrentItem.isVisible();
      boolean correctVisibility = (audioService != null && trackIndex != -1 && isPlaylistTrackPlaying()
          && !(playlist != null && playlist.getCurrentIndex() == trackIndex));

      if (isVisible != correctVisibility) {
        gotoCurrentItem.setVisible(correctVisibility);
        invalidateOptionsMenu();
      }
    }
  }

  private void setTotalTime(String totalTimeString) {
    if (totalTimeText == null)
      totalTimeText = (TextView) this.findViewById(R.id.time_total);
    if (totalTimeText != null)
      totalTimeText.setText(totalTimeString);
  }

  /**
   * Download shows when the item is remote, not cached and downloadable. Cancel shows when it is
   * remote, not cached and DOWNLOADING. Delete shows when it is remote and cached. Without a cache
   * or playlist, all three are hidden. invalidateOptionsMenu runs only on a change and leads to
   * onPrepareOptionsMenu, which applies its own rules last.
   */
  final void updateDownloadMenuItems() {
    boolean changed = false;
    if (audioCache != null && playlist != null) {
      final String uri = getCurrentUri();
      final AudioItem item = playlist.getItem(trackIndex);
      boolean canDownload = (item != null && item.isRemote() && !audioCache.isCached(uri));

      if (downloadItem != null) {
        boolean menuVisible = (canDownload && isDownloadable(uri));
        if (downloadItem.isVisible() != menuVisible) {
          downloadItem.setVisible(menuVisible);
          changed = true;
        }
      }
      if (cancelDownloadItem != null) {
        boolean cancelMenuVisible = (canDownload && audioCache != null && audioCache.getStatus(uri) == CacheStatus.DOWNLOADING);
        if (cancelDownloadItem.isVisible() != cancelMenuVisible) {
          cancelDownloadItem.setVisible(cancelMenuVisible);
          changed = true;
        }
      }
      if (deleteItem != null) {
        boolean menuVisible = (item != null && item.isRemote() && audioCache.isCached(uri));
        if (deleteItem.isVisible() != menuVisible) {
          deleteItem.setVisible(menuVisible);
          changed = true;
        }
      }
    }
    else {
      if (downloadItem != null && downloadItem.isVisible()) {
        downloadItem.setVisible(false);
        changed = true;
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

    if (changed)
      invalidateOptionsMenu();
  }

  final void setCurrentTime(String currentTimeString) {
    if (currentTimeText == null)
      currentTimeText = (TextView) this.findViewById(R.id.time_current);
    if (currentTimeText != null)
      currentTimeText.setText(currentTimeString);
  }

  /**
   * Returns the bar to position 0 and the time text to 0:00.
   */
  final void resetSeekBar() {
    if (seekBar == null)
      seekBar = (SeekBar) findViewById(R.id.seekbar);

    if (seekBar != null)
      seekBar.setProgress(0);
    setCurrentTime("0:00");
  }

  /**
   * Always looks the seek bar up again. When the service is prepared on this playlist at
   * trackIndex, the bar takes its duration and position, and the method reschedules itself in one
   * second while playing. Otherwise the cached position is shown. Both paths reinstall the seek
   * listener and update the buttons. Without a seek bar or bound service it does nothing.
   */
  final void updatePlaybackProgress() {
    // Show progress.
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null && audioService != null) {
      boolean currentTrackInPlaylist = false;
      if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
        currentTrackInPlaylist = true;

      boolean isCurrentTrack = (currentTrackInPlaylist && audioService.getTrackIndex() == trackIndex); // Playlist track at index position?
      if (audioService.isPrepared() && isCurrentTrack) {
        seekBar.setMax(audioService.getDuration());

        final int seekProgress = audioService.getPosition();
        if (seekProgress > 0) {
          seekBar.setProgress(seekProgress);
          setCurrentTime(TimeFormatter.formatMillis(seekProgress));
        }
        else {
          seekBar.setProgress(0);
          setCurrentTime("0:00");
        }

        final int totalTime = audioService.getDuration();
        if (totalTime > 0)
          setTotalTime(TimeFormatter.formatMillis(totalTime));
        else
          setTotalTime("0:00");

        // This repost keeps the bar moving, and the chain stops once the service stops playing or
        // the track no longer matches.
        if (audioService.isPlaying())
          seekBar.postDelayed(progressRunnable, 1000);
      }
      else { // Not playlist track being played.
        AudioItem item = (playlist != null ? playlist.getItem(trackIndex) : null); // Get playlist item.
        if (audioCache != null && item != null) { // Restore seek position for cached items if playback not started.
          int cachePosition = audioCache.getProgress(item.getUri());
          if (cachePosition > 0) {
            seekBar.setProgress(cachePosition);
            setCurrentTime(TimeFormatter.formatMillis(cachePosition));
          }
          else {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
        }
        else {
          // Without a cache or item only the bar is reset; the time text keeps its earlier value.
          seekBar.setProgress(0);
        }
      }

      // Assign Seek Bar listener.
      seekBar.setOnSeekBarChangeListener(new SeekBarListener(this));
      boolean isPlaying = (audioService.isPlaying() && isCurrentTrack);
      // Reflect correct playback state on playback controls.
      updateButtons(isPlaying);
    }
  }

  final void pauseProgressTimer() {
    if (progressTimer != null)
      progressTimer.stop();
  }

  final void startProgressTimer() {
    // The ticker starts only once currentTimeText has been looked up by an earlier setCurrentTime
    // call; until then only the seek bar moves.
    if (progressTimer != null && currentTimeText != null) {
      progressTimer.start();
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
    boolean result = true;

    // Ids 11 to 19 are the ones onCreateContextMenu adds; any other id goes to the superclass.
    switch (item.getItemId()) {
      case 14: // Play (Stream).
        startPlayback(PlayMode.STREAM);
        break;
      case 15: // Play (Selected Mode).
        startPlayback(playMode);
        break;
      case 16: // Pause.
        if (isCurrentTrackInService())
          pausePlayback();
        break;
      case 17: // Stop.
        if (isPlaylistTrackPlaying())
          startService(new Intent("com.talsaza.pirith.audio.action.STOP", null, getApplicationContext(), AudioService.class));
        break;
      case 18: // Rewind (Reset Playback Position).
        if (isPlaylistTrackPlaying()) {
          // Seeks the service to 0 and zeroes the stored progress of the playlist's current item,
          // which can differ from the shown track. The bar resets only when the service is on the
          // shown track.
          audioService.seekTo(0); // Rewind.
          if (audioCache != null && playlist != null) {
            AudioItem nextTrack = playlist.getCurrentItem();
            if (nextTrack != null)
              audioCache.setProgress(nextTrack.getUri(), 0);
          }
          if (getSeekBar() != null && isCurrentTrackInService()) {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
        }
        break;
      case 11: // Download and Play.
        // Without a bound cache, the request goes as a DOWNLOAD intent with AUTOPLAY true, which
        // the cache receiver later reads to decide whether to play.
        if (audioCache != null)
          audioCache.download(getCurrentUri(), false, true);
        else {
          Intent audioCacheIntent = new Intent("com.talsaza.pirith.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
          audioCacheIntent.putExtra("com.talsaza.pirith.extra.FROM_URI", getCurrentUri());
          audioCacheIntent.putExtra("com.talsaza.pirith.extra.AUTOPLAY", true);

          startService(audioCacheIntent);
        }
        break;
      case 12: // Download.
        if (audioCache != null)
          audioCache.download(getCurrentUri(), false, false);
        else {
          Intent audioCacheIntent = new Intent("com.talsaza.pirith.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
          audioCacheIntent.putExtra("com.talsaza.pirith.extra.FROM_URI", getCurrentUri());
          audioCacheIntent.putExtra("com.talsaza.pirith.extra.AUTOPLAY", false);

          startService(audioCacheIntent);
        }
        break;
      case 13: // Cancel Download.
        // Cancelling needs the bound cache; without it nothing happens.
        if (audioCache != null)
          audioCache.cancelDownload(getCurrentUri());
        break;
      case 19: // Delete cached file.
        if (audioCache != null)
          audioCache.deleteFile(getCurrentUri());
        else {
          Intent audioCacheIntent = new Intent("com.talsaza.pirith.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
          audioCacheIntent.putExtra("com.talsaza.pirith.extra.FROM_URI", getCurrentUri());
          startService(audioCacheIntent);
        }
        break;

      default:
        result = super.onContextItemSelected(item);
    }
    return result;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    super.setContentView(R.layout.podcast_episode_podcast21888);

    TextView statusText = (TextView) this.findViewById(R.id.status_text);
    if (statusText != null) {
      try {
        // If parsing fails, the color from the layout stays.
        statusText.setTextColor(ColorParser.parseColor("#bebebe"));
      }
      catch (IllegalArgumentException e) {
        // Color string not parseable.
      }
    }

    if (this.playButton == null)
      this.playButton = (ImageButton) this.findViewById(R.id.play);
    if (this.playButton != null) {
      playButton.setOnClickListener(this.playClickListener);
      // Registering for context menus makes a long press on play, pause or the button area open
      // the menu built in onCreateContextMenu.
      registerForContextMenu(playButton);
    }
    if (this.pauseButton == null)
      this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
    if (this.pauseButton != null) {
      pauseButton.setOnClickListener(this.pauseClickListener);
      registerForContextMenu(pauseButton);
    }

    if (this.buttonsView == null)
      this.buttonsView = (View) this.findViewById(R.id.buttons);
    if (buttonsView != null)
      registerForContextMenu(buttonsView);

    final String activityName = "com.talsaza.pirith.Podcast21888";
    // A negative titleIndex means no match, and the action bar then shows app_name.
    if (this.titleIndex == -1)
      this.titleIndex = MenuHelper.findTitleIndex(this, activityName);

    final ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      MenuHelper.setupActionBar(actionBar, true, themeHelper.getStyle(this, "list"));	// Set Icon for Up-Navigation.

      // Set title on page.
      if (this.titleIndex >= 0)
        MenuHelper.setTitle(actionBar, MenuHelper.getTitle(this, this.titleIndex));
      else
        MenuHelper.setTitle(actionBar, this.getString(R.string.app_name));
    }

    backgroundImage = (ImageView) this.findViewById(R.id.background_image);
    if (backgroundImage != null)
      ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.podcast21888_background_image);

    if (savedInstanceState != null) { // Restore UI state.
      // The restored index stays in the field, and onStart shows it after loading the playlist.
      this.trackIndex = savedInstanceState.getInt("Track");

      if (playlist != null && this.trackIndex != -1)
        showTrack(this.trackIndex);
    }

    if (playlist != null && this.trackIndex == -1) {
      // Get info.
      Intent intent = getIntent();
      if (intent != null) {
        int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
        playlist = Podcast21888_PlaylistManager.getPlaylist();
        showTrack(trackIndex);
      }
    }

    // The hardware volume keys then control the music stream while this screen is in front.
    LifecycleHelper.onCreate(this);
    // Set volume control stream to specific to app (not global).
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
  }

  /**
   * Adds items only when both the cache and playlist are known. For a remote uncached track it
   * adds cancel while queued or downloading, and stream unless already streaming, downloading,
   * downloaded, playing or paused. It adds pause and stop when the service is on this track, and
   * for other tracks play, pause and stop. Rewind appears when the bar is past 0 and delete when
   * the file is cached.
   */
  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);

    if (menu != null) {
      menu.setHeaderTitle(R.string.audio_context_menu_title);

      if (audioCache != null && playlist != null) {
        final AudioItem currentItem = playlist.getItem(trackIndex);

        if (currentItem != null && currentItem.isRemote() && !audioCache.isCached(getCurrentUri())) { // Don't show Cache menu items if file already cached.
          // Show Download menu items based upon current state.
          if (downloadsEnabled && isDownloadable(getCurrentUri())) {
            addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
            addMenuItem(menu, 12, R.string.audio_context_menu_download);
          }
          if (isQueuedOrDownloading(getCurrentUri()))
            addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
          // Show Stream menu item based upon current state.
          final String uri = getCurrentUri();
          final CacheStatus status = (audioCache != null ? audioCache.getStatus(uri) : CacheStatus.NONE);
          boolean streamEnabled = (status != CacheStatus.STREAMING && status != CacheStatus.DOWNLOADING && status != CacheStatus.DOWNLOADED
              && status != CacheStatus.PLAYING && status != CacheStatus.PAUSED);
          if (streamEnabled)
            addMenuItem(menu, 14, R.string.audio_context_menu_stream);
          if (isCurrentTrackInService() && audioService.isPlaying())
            addMenuItem(menu, 16, R.string.audio_context_menu_pause);
          if (isCurrentTrackInService() && (audioService.isPlaying() || audioService.isPaused()))
            addMenuItem(menu, 17, R.string.audio_context_menu_stop);
        }
        else { // Show Play, Pause, Stop menu items.
          if (audioService != null) {
            if (!isCurrentTrackInService() || !audioService.isPlaying())
              addMenuItem(menu, 15, R.string.audio_context_menu_play);
            if (isCurrentTrackInService() && audioService.isPlaying())
              addMenuItem(menu, 16, R.string.audio_context_menu_pause);
            if (isCurrentTrackInService() && (audioService.isPlaying() || audioService.isPaused()))
              addMenuItem(menu, 17, R.string.audio_context_menu_stop);
          }
          else {
            // With no service bound, isCurrentTrackInService is false, so Play is added and
            // audioService is not dereferenced.
            if (!isCurrentTrackInService() || !audioService.isPlaying())
              addMenuItem(menu, 15, R.string.audio_context_menu_play);
          }
        }

        if (seekBar != null && seekBar.getProgress() > 0)
          addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
        if (audioCache.isCached(getCurrentUri()))
          addMenuItem(menu, 19, R.string.audio_context_menu_delete);
      }
    }
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;
    switch (id) {
      case 0:
        // Dialog id 0 is built by DialogFactory; other ids go to the superclass.
        dialog = DialogFactory.create(this);
        break;
      default:
        dialog = super.onCreateDialog(id);
    }
    return dialog;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getSupportMenuInflater();
    inflater.inflate(R.menu.podcast_episode_options_menu, menu);
    // The item references are kept for later visibility updates and stay null until the menu is
    // first built, so every update method checks them.
    gotoCurrentItem = menu.findItem(R.id.goto_current_track);
    downloadItem = menu.findItem(R.id.download);
    cancelDownloadItem = menu.findItem(R.id.cancel_download);
    deleteItem = menu.findItem(R.id.delete);
    if (showShareAction) {
      final MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        final ShareActionProvider shareAction = (ShareActionProvider) shareItem.getActionProvider();
        if (shareAction != null) {
          shareAction.setShareHistoryFileName("share_history.xml");

          String shareText = "";
          String title = this.getTitle().toString();

          if (playlist != null) {

            AudioItem item = playlist.getItem(trackIndex);

            if (item != null) {
              String itemTitle = item.getTitle();
              String artist = item.getArtist();
              String album = item.getAlbum();
              String timestamp = item.getDate();

              boolean artistPresent = (artist != null && artist.length() > 0);
              boolean albumPresent = (album != null && album.length() > 0);
              boolean timestampPresent = (timestamp != null && timestamp.length() > 0);
              // Example: title Ep, artist A, album B and no date give "Ep (A, B) " followed by the
              // URI. A date DateParser cannot read adds nothing.
              if (artistPresent || albumPresent || timestampPresent) {
                itemTitle += " (";
                if (artistPresent) {
                  itemTitle += artist;
                  if (albumPresent)
                    itemTitle += ", " + album;
                  if (timestampPresent) {
                    Date date = DateParser.parse(timestamp);
                    if (date != null)
                      itemTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                  }
                }
                else if (albumPresent) {
                  itemTitle += album;
                  if (timestampPresent) {
                    Date date = DateParser.parse(timestamp);
                    if (date != null)
                      itemTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                  }
                }
                else if (timestampPresent) {
                  Date date = DateParser.parse(timestamp);
                  if (date != null)
                    itemTitle += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                }
                itemTitle += ")";
              }

              itemTitle += " ";

              shareText = itemTitle + item.getUri();
            }
          }
          else
            shareText = title;

          // Set share user interface intent.
          final Intent shareIntent = new Intent(Intent.ACTION_SEND);
          shareIntent.setType("text/plain");
          shareIntent.putExtra(Intent.EXTRA_TEXT, this.getString(R.string.listening_to, shareText));
          shareAction.setShareIntent(shareIntent);
        }
      }
    }
    else
      menu.removeItem(R.id.share);
    // Common items are added after the episode items in every case.
    MenuHelper.addCommonItems(inflater, menu, true);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  protected void onDestroy() {
    LifecycleHelper.onDestroy(this);
    pauseProgressTimer();
    super.onDestroy();
    // Drops the background drawables after super.onDestroy, so the view no longer holds the loaded
    // image.
    if (backgroundImage != null) {
      backgroundImage.setImageDrawable(null);
      backgroundImage.setBackgroundDrawable(null);
      backgroundImage = null;
    }
  }

  @Override
  protected void onNewIntent(Intent intent) {
    if (intent != null) {
      // The new intent replaces the stored one and the playlist is refreshed; a missing
      // TRACK_INDEX leaves the shown track unchanged.
      setIntent(intent);

      Playlist pl = Podcast21888_PlaylistManager.getPlaylist();
      if (pl != null)
        this.playlist = pl;

      int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
      if (trackIndex != -1)
        showTrack(trackIndex);
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result = false;

    switch (item.getItemId()) {
      case R.id.goto_current_track:
        if (playlist != null) {
          int currentTrack = playlist.getCurrentIndex();
          // -1 means the playlist has no current track, and a toast says so.
          if (currentTrack != -1) // Track set?
            showTrack(currentTrack);
          else
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        }
        else
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        result = true;
        break;
      case R.id.preferences:
        Intent preferencesIntent = new Intent(this, PodcastPreferences.class);
        startActivity(preferencesIntent);
        result = true;
        break;
      case R.id.rewind: // Reset Playback Position.
        // Same rewind steps as context item 18.
        if (isPlaylistTrackPlaying()) {
          audioService.seekTo(0); // Rewind.
          if (audioCache != null && playlist != null) {
            AudioItem nextTrack = playlist.getCurrentItem();
            if (nextTrack != null)
              audioCache.setProgress(nextTrack.getUri(), 0);
          }
          if (getSeekBar() != null && isCurrentTrackInService()) {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
        }
        result = true;
        break;
      case R.id.download: // Download.
        if (audioCache != null)
          audioCache.download(getCurrentUri(), false, false);
        else {
          Intent audioCacheIntent = new Intent("com.talsaza.pirith.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
          audioCacheIntent.putExtra("com.talsaza.pirith.extra.FROM_URI", getCurrentUri());
          audioCacheIntent.putExtra("com.talsaza.pirith.extra.AUTOPLAY", false);

          startService(audioCacheIntent);
        }
        result = true;
        break;
      case R.id.cancel_download: // Cancel Download.
        if (audioCache != null)
          audioCache.cancelDownload(getCurrentUri());
        result = true;
        break;
      case R.id.delete: // Delete cached file.
        if (audioCache != null)
          audioCache.deleteFile(getCurrentUri());
        else {
          Intent audioCacheIntent = new Intent("com.talsaza.pirith.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
          audioCacheIntent.putExtra("com.talsaza.pirith.extra.FROM_URI", getCurrentUri());
          startService(audioCacheIntent);
        }
        result = true;
        break;
      case R.id.stop:
        if (isPlaylistTrackPlaying())
          startService(new Intent("com.talsaza.pirith.audio.action.STOP", null, getApplicationContext(), AudioService.class));
        result = true;
        break;
      default:
        if (MenuHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item))
          result = true;
    }
    return result;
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
  public boolean onPrepareOptionsMenu(Menu menu) {
    // The visibility here compares the playlist's current index with trackIndex and needs only a
    // bound service holding this playlist.
    if (gotoCurrentItem != null) {
      if (playlist != null && audioService != null) {
        boolean currentTrackInPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        int currentTrack = playlist.getCurrentIndex();
        boolean visible = (currentTrackInPlaylist && currentTrack != -1 && currentTrack != trackIndex);
        gotoCurrentItem.setVisible(visible);
      }
      else
        gotoCurrentItem.setVisible(false);
    }
    // Runs after every invalidateOptionsMenu, so its result overrides what updateDownloadMenuItems
    // set. Cancel also shows here while the item is QUEUED.
    if (downloadsEnabled && audioCache != null && playlist != null) { // Show Download menu items based upon current state.
      final String uri = getCurrentUri();
      final AudioItem item = playlist.getItem(trackIndex);
      boolean canDownload = (item != null && item.isRemote() && !audioCache.isCached(uri));

      if (downloadItem != null)
        downloadItem.setVisible(canDownload && isDownloadable(uri));
      if (cancelDownloadItem != null)
        cancelDownloadItem.setVisible(canDownload && isQueuedOrDownloading(uri));
      if (deleteItem != null)
        deleteItem.setVisible(item != null && item.isRemote() && audioCache.isCached(getCurrentUri()));
    }
    else {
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
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
    // The saved index is read back in onCreate when the activity is recreated.
    savedInstanceState.putInt("Track", trackIndex);
  }

  @Override
  protected void onStart() {
    super.onStart();
    LifecycleHelper.onStart(this);

    // The playlist is fetched from the playlist manager only when none is held yet.
    if (playlist == null) { // Not saved in bundle.
      playlist = Podcast21888_PlaylistManager.getPlaylist();
      playlist = Podcast21888_PlaylistManager.getPlaylist();
    }
    // Update UI from new playlist.
    if (playlist != null) {
      // A restored or earlier index wins; otherwise the launching intent's TRACK_INDEX is used
      // when set.
      if (trackIndex != -1) {
        showTrack(trackIndex);
      }
      else {
        Intent intent = getIntent();
        if (intent != null) {
          int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
          if (trackIndex != -1)
            showTrack(trackIndex);
        }
      }
    }

    // Reread on every start, so a preference change applies when the screen returns.
    playMode = PodcastPreferences.getDefaultPlayMode(this);

    // Binds with a START intent carrying player type 2. Once bound, the connection shows the track
    // and progress.
    if (!serviceBound && !serviceBinding) { // Bind to AudioService.
      serviceBinding = true;
      Intent serviceIntent = new Intent("com.talsaza.pirith.audio.action.START", null, getApplicationContext(), AudioService.class);
      serviceIntent.putExtra("com.talsaza.pirith.extra.PLAYER_TYPE", 2);
      bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    }

    if (!cacheServiceBound && !cacheServiceBinding) { // Bind to AudioCacheService.
      cacheServiceBinding = true;
      bindService(new Intent("com.talsaza.pirith.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
    }

    // Each receiver is created and registered once per start and set to null in onStop, so a
    // restart registers a fresh one.
    if (audioServiceReceiver == null) { // Register receiver for AudioService messages.
      IntentFilter filter = new IntentFilter("com.talsaza.pirith.broadcast.STATE_CHANGED");
      filter.addAction("com.talsaza.pirith.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.talsaza.pirith.broadcast.POSITION_CHANGED");
      filter.addAction("com.talsaza.pirith.broadcast.TRACK_CHANGED");
      filter.addAction("com.talsaza.pirith.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new Podcast21888_Episode$AudioServiceReceiver(this);
      if (audioServiceReceiver != null)
        this.registerReceiver(audioServiceReceiver, filter);
    }

    if (fileDownloaderReceiver == null) { // Register receiver for FileDownloader messages.
      IntentFilter filter = new IntentFilter("com.talsaza.pirith.FileDownloader.broadcast.DOWNLOADED");
      filter.addAction("com.talsaza.pirith.FileDownloader.broadcast.PROGRESS");
      filter.addAction("com.talsaza.pirith.FileDownloader.broadcast.CANCELLED");
      filter.addAction("com.talsaza.pirith.FileDownloader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      fileDownloaderReceiver = new Podcast21888_Episode$FileDownloaderReceiver(this);
      if (fileDownloaderReceiver != null)
        this.registerReceiver(fileDownloaderReceiver, filter);
    }

    if (audioCacheReceiver == null) { // Register receiver for AudioCacheService messages.
      IntentFilter filter = new IntentFilter("com.talsaza.pirith.AudioCache.broadcast.DOWNLOADED");
      filter.addAction("com.talsaza.pirith.AudioCache.broadcast.LOADED");
      filter.addAction("com.talsaza.pirith.AudioCache.broadcast.DOWNLOADING");
      filter.addAction("com.talsaza.pirith.AudioCache.broadcast.STATUS_CHANGE");
      filter.addAction("com.talsaza.pirith.AudioCache.broadcast.ALREADY_IN_CACHE");
      filter.addAction("com.talsaza.pirith.AudioCache.broadcast.DELETED");
      filter.addAction("com.talsaza.pirith.AudioCache.broadcast.CANCELLED");
      filter.addAction("com.talsaza.pirith.AudioCache.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioCacheReceiver = new Podcast21888_Episode$AudioCacheServiceReceiver(this);
      if (audioCacheReceiver != null)
        this.registerReceiver(audioCacheReceiver, filter);
    }

    // While audioService is null this has no effect; AudioServiceConnection calls it again once
    // bound.
    updatePlaybackProgress(); // Show playback progress.
  }

  @Override
  protected void onStop() {
    super.onStop();

    // The cache is saved before unbinding, either through the bound service or with a SAVE_CACHE
    // intent.
    if (audioCache != null)
      audioCache.saveCache("Podcast21888_cache.dat");
    else {
      Intent audioCacheIntent = new Intent("com.talsaza.pirith.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
      audioCacheIntent.putExtra("com.talsaza.pirith.extra.FILENAME", "Podcast21888_cache.dat");
      startService(audioCacheIntent);
    }

    // serviceBinding is included so that a bind still pending is released as well.
    if (serviceBound || serviceBinding) { // Unbind from service.
      unbindService(audioServiceConnection);
      serviceBound = false;
      serviceBinding = false;
      audioService = null;
    }

    if (cacheServiceBound || cacheServiceBinding) { // Unbind from service.
      unbindService(cacheServiceConnection);
      cacheServiceBound = false;
      cacheServiceBinding = false;
      audioCache = null;
    }

    if (audioServiceReceiver != null) { // Unregister AudioService receiver.
      this.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (fileDownloaderReceiver != null) { // Unregister FileDownloader receiver.
      this.unregisterReceiver(fileDownloaderReceiver);
      fileDownloaderReceiver = null;
    }

    if (audioCacheReceiver != null) { // Unregister AudioCacheService receiver.
      this.unregisterReceiver(audioCacheReceiver);
      audioCacheReceiver = null;
    }

    // Clearing these makes the next start look the views up again.
    statusText = null;
    seekBar = null;

    LifecycleHelper.onStop(this);
  }

  static class AudioServiceConnection implements ServiceConnection {
    private final Podcast21888_Episode activity;

    AudioServiceConnection(Podcast21888_Episode activity) {
      this.activity = activity;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
      // The binder is cast to LocalBinder to reach the service object directly; a binder of
      // another type would throw ClassCastException.
      activity.audioService = ((LocalBinder<AudioService>) binder).getService();
      activity.serviceBound = true;
      // Showing the track again mirrors the service state now that the service is known.
      if (activity.trackIndex >= 0)
        activity.showTrack(activity.trackIndex);
      activity.updatePlaybackProgress();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      activity.audioService = null;
      activity.serviceBound = false;
    }
  }

  static class CacheServiceConnection implements ServiceConnection {
    private final Podcast21888_Episode activity;

    CacheServiceConnection(Podcast21888_Episode activity) {
      this.activity = activity;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
      activity.audioCache = ((LocalBinder<AudioCacheService>) binder).getService();
      activity.cacheServiceBound = true;
      // Asks the cache to load its file. The cache receiver's LOADED branch matches this same file
      // name and refreshes the download items.
      activity.audioCache.requestCache("Podcast21888_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      activity.audioCache = null;
      activity.cacheServiceBound = false;
    }
  }

  static class PlayClickListener implements View.OnClickListener {
    private final Podcast21888_Episode activity;

    PlayClickListener(Podcast21888_Episode activity) {
      this.activity = activity;
    }

    @Override
    public void onClick(View v) {
      // Uses the mode read from preferences in onStart.
      activity.startPlayback(activity.playMode);
    }
  }

  static class PauseClickListener implements View.OnClickListener {
    private final Podcast21888_Episode activity;

    PauseClickListener(Podcast21888_Episode activity) {
      this.activity = activity;
    }

    @Override
    public void onClick(View v) {
      activity.pausePlayback();
    }
  }

  /**
   * Shows the service's position in the time text while it plays the displayed track.
   */
  static class ProgressTimerListener implements ProgressTicker.Callback {
    private final Podcast21888_Episode activity;

    ProgressTimerListener(Podcast21888_Episode activity) {
      this.activity = activity;
    }

    @Override
    public void onTick() {
      // Updates only while the service plays the shown track; otherwise a tick changes nothing.
      if (activity.isCurrentTrackInService() && activity.audioService.isPlaying())
        activity.setCurrentTime(TimeFormatter.formatMillis(activity.audioService.getPosition()));
    }
  }

  static class ProgressRunnable implements Runnable {
    private final Podcast21888_Episode activity;

    ProgressRunnable(Podcast21888_Episode activity) {
      this.activity = activity;
    }

    @Override
    public void run() {
      // Each run can post itself again through updatePlaybackProgress.
      activity.updatePlaybackProgress();
    }
  }

  /**
   * Dragging shows the new time. On release the service seeks there if it plays the displayed
   * track; otherwise the position is where the next play starts.
   */
  static class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
    private final Podcast21888_Episode activity;

    SeekBarListener(Podcast21888_Episode activity) {
      this.activity = activity;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
      // Only user drags rewrite the time text; calls to setProgress from code skip it.
      if (fromUser)
        activity.setCurrentTime(TimeFormatter.formatMillis(progress));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
      activity.seekBarTracking = true;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
      activity.seekBarTracking = false;
      if (activity.isCurrentTrackInService())
        activity.audioService.seekTo(seekBar.getProgress());
    }
  }
}
