/*
 * Activity showing one track of a podcast playlist, with controls to play, pause, seek, stream,
 * download and delete it. onStart loads the playlist, shows the track, binds the audio and cache
 * services and registers three broadcast receivers. onStop saves the cache, unbinds and
 * unregisters, so the service fields are non-null only between those calls and code here checks
 * them before use. The receivers and listener classes reach into package-private fields and call
 * back into showTrack, showStatus and updateMenuVisibility to keep the screen in step with the
 * services. trackIndex selects the shown item, and getCurrentUrl derives from it the URL the
 * receivers compare against.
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
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.util.Date;

public class Podcast21897_Episode extends SherlockActivity {
    /**
     * Context menu item ids, matched in onContextItemSelected; addMenuItem adds each at most once
     * per menu.
     */
    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_STREAM = 14;
    private static final int CONTEXT_MENU_PLAY = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_REWIND = 18;
    private static final int CONTEXT_MENU_DELETE = 19;

    /**
     * Gates the download and download-and-play context items and, in onPrepareOptionsMenu, all
     * three download option items; it starts false.
     */
    private static boolean downloadsEnabled = false;
    private static ThemeHelper themeHelper = new ThemeHelper();
    /**
     * Found lazily by the receivers with findViewById; null while not yet looked up or if the
     * layout lacks the view.
     */
    ProgressBar downloadProgress;
    private MenuItem gotoCurrentItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private TextView statusView;
    /**
     * Cached view. onStop clears it so the next getSeekBar call finds the view again, while
     * updatePlaybackUi always looks it up anew.
     */
    SeekBar seekBar;
    private TextView timeTotalView;
    TextView timeCurrentView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private ImageView backgroundImage;
    /**
     * Bound is set by the connection callback; binding means bindService was called. onStart binds
     * only when both are false, and onStop unbinds when either is true.
     */
    boolean audioServiceBound;
    private boolean audioServiceBinding;
    /**
     * Both service fields are set by their connection callbacks and nulled on disconnect and in
     * onStop.
     */
    AudioService audioService;
    AudioCacheService audioCache;
    boolean cacheServiceBound;
    private boolean cacheServiceBinding;
    Playlist playlist;
    /**
     * Position of this podcast among the menu titles, found in onCreate. -1 means none, and the
     * title then falls back to the app name.
     */
    int podcastId = -1;
    /**
     * Playlist index of the shown track, or -1 when none. showTrack sets it only to an index that
     * has an item, and onSaveInstanceState keeps it across recreation.
     */
    int trackIndex = -1;
    private boolean shareEnabled = false;
    boolean cacheFlag;
    /**
     * Default mode for the play button, reloaded from preferences on each onStart.
     */
    PlayMode playMode = PlayMode.STREAM;
    /**
     * Created with the activity on its thread, so delayed runnables posted to it, such as the
     * status reset after a delete, run on the UI thread.
     */
    final Handler handler = new Handler();
    private PlayClickListener playClickListener = new PlayClickListener(this, (byte) 0);
    private PauseClickListener pauseClickListener = new PauseClickListener(this, (byte) 0);
    private ServiceConnection audioServiceConnection = new AudioServiceConnection(this);
    private ServiceConnection audioCacheConnection = new AudioCacheServiceConnection(this);
    private Podcast21897_Episode$AudioServiceReceiver audioServiceReceiver;
    private Podcast21897_Episode$FileDownloaderReceiver fileDownloaderReceiver;
    private Podcast21897_Episode$AudioCacheServiceReceiver audioCacheReceiver;
    private ProgressTicker progressTicker = new ProgressTicker(new ProgressTimerListener(this));
    /**
     * Posted on the seek bar by updatePlaybackUi while playing, and calls it back, so the bar
     * refreshes about once a second.
     */
    Runnable progressUpdater = new ProgressUpdater(this);

    /**
     * Finds the seek bar on first use and caches it; returns null when the layout has none.
     */
    final SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * With no cache service the status is NONE, so the default is returned. For example, while
     * playing, a downloaded track reports DOWNLOADED and an uncached one reports PLAYING.
     */
    final CacheStatus getStatusOr(String uri, CacheStatus defaultStatus) {
        CacheStatus status = audioCache != null ? audioCache.getStatus(uri) : CacheStatus.NONE;
        return status == CacheStatus.NONE ? defaultStatus : status;
    }

    /**
     * Shows the item at the given position: title, one-based counter, date, description, status
     * and saved position. It then syncs the buttons and status with the player. Nothing happens
     * when no playlist is loaded or the position has no item.
     */
    void showTrack(int position) {
        if (playlist != null) {
            AudioItem selectedItem = playlist.getItem(position);
            if (selectedItem != null) {
                trackIndex = position;
                String title = selectedItem.getTitle();
                String desc = selectedItem.getDescription();
                String dateString = "";
                // A parsable date is shown relative to now, in minute steps with abbreviated
                // units. An unparsable one is shown as its raw string, and a missing one hides the
                // date view.
                if (selectedItem.getDate() != null && selectedItem.getDate().length() > 0) {
                    Date date = DateParser.parse(selectedItem.getDate());
                    Date now = new Date();
                    if (date != null) {
                        dateString = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        dateString = selectedItem.getDate();
                    }
                }
                TextView titleView = (TextView) findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(title);
                }
                TextView trackView = (TextView) findViewById(R.id.track_text);
                String formattedTrack;
                if (trackIndex != -1 && playlist != null) {
                    // The counter is one-based: trackIndex 2 in a playlist of 10 passes 3 and 10
                    // to x_of_y.
                    formattedTrack = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                    if (trackView != null) {
                        trackView.setText(formattedTrack);
                        trackView.setVisibility(View.VISIBLE);
                    }
                } else if (trackView != null) {
                    trackView.setVisibility(View.GONE);
                }
                TextView dateView = (TextView) findViewById(R.id.date_text);
                if (dateString == null || dateString.length() <= 0) {
                    if (dateView != null) {
                        dateView.setVisibility(View.GONE);
                    }
                } else if (dateView != null) {
                    dateView.setText(dateString);
                    dateView.setVisibility(View.VISIBLE);
                }
                TextView descriptionView = (TextView) findViewById(R.id.description_text);
                if (descriptionView != null) {
                    // A null description shows the no_description text instead of leaving the view
                    // empty.
                    if (desc != null) {
                        descriptionView.setText(desc);
                    } else {
                        descriptionView.setText(getString(R.string.no_description));
                    }
                }
                TextView artistHeadingView = (TextView) findViewById(R.id.artist_heading);
                View artistDividerView = findViewById(R.id.artist_line);
                TextView artistView = (TextView) findViewById(R.id.artist_text);
                String artistString = "";
                if (artistString.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistDividerView != null) {
                        artistDividerView.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText("");
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistDividerView != null) {
                        artistDividerView.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }
                // Both calls read the cache service, so status and position stay untouched while
                // it is unbound.
                setStatusFor(selectedItem.getUri());
                setProgressFor(selectedItem.getUri());
                // Item durations are in seconds and the seek bar works in milliseconds, so 90 s
                // gives a max of 90000. A zero duration leaves the old max and total time in
                // place.
                if (selectedItem.getDuration() > 0) {
                    String totalTime = TimeFormatter.formatSeconds(selectedItem.getDuration());
                    setTotalTimeText(totalTime);
                    if (getSeekBar() != null) {
                        seekBar.setMax(selectedItem.getDuration() * 1000);
                    }
                }
                updateGotoItem();
                updateMenuVisibility();
                // Same state handling as the audio service receiver, so a newly shown track
                // matches the player without waiting for a broadcast.
                if (audioService != null) {
                    setPlayButtons(audioService.isPlaying());
                    PlayerState state = audioService.getState();
                    if (state == PlayerState.Playing) {
                        updatePlaybackUi();
                        startTicker();
                        showStatus(getStatusOr(getCurrentUrl(), CacheStatus.PLAYING));
                    } else if (state == PlayerState.Paused) {
                        stopTicker();
                        showStatus(CacheStatus.PAUSED);
                    } else if (state == PlayerState.Stopped) {
                        resetSeekBar();
                        stopTicker();
                        showStatus(getStatusOr(getCurrentUrl(), CacheStatus.STOPPED));
                    } else if (state == PlayerState.Preparing) {
                        startTicker();
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null && item.isDownloadable() && (audioCache == null || !audioCache.isCached(item.getUri()))) {
                                setStatusText(getString(R.string.buffering));
                            }
                        }
                    }
                }
                String tag = "Podcast (" + MenuHelper.getTitle(this, podcastId) + ")";
            }
        }
    }

    /**
     * Starts the service and, if not yet bound, also binds it with the same intent; a started
     * service keeps running after this screen unbinds. Once bound, the seek bar and buttons
     * refresh here; otherwise the connection callback refreshes them.
     */
    void startAudioService(Intent intent) {
        startService(intent);
        if (!audioServiceBound) {
            audioServiceBinding = true;
            bindService(intent, this.audioServiceConnection, BIND_AUTO_CREATE);
        } else {
            updatePlaybackUi();
        }
    }

    /**
     * Adds the item only if the id is absent, so repeated calls for one id leave a single entry.
     */
    private static void addMenuItem(ContextMenu menu, int itemId, int titleId) {
        if (menu.findItem(itemId) == null) {
            menu.add(0, itemId, 0, titleId);
        }
    }

    /**
     * Shows the given cache status in the status line; stopped and ready leave it empty.
     */
    void showStatus(CacheStatus status) {
        if (statusView == null) {
            statusView = (TextView) findViewById(R.id.status_text);
        }
        if (statusView != null) {
            if (status != CacheStatus.STOPPED && status != CacheStatus.READY) {
                statusView.setText(status.getLabel(this));
            } else {
                statusView.setText("");
            }
        }
    }

    /**
     * Chooses how the shown track plays. Local files and live streams play directly. Downloadable,
     * non-stream-only items play from the cache when cached, stream in STREAM mode, and are
     * otherwise queued for download with autoplay. An invalid trackIndex does nothing.
     */
    private void playWithMode(PlayMode mode) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            // The service gets this playlist and manual control before the PLAY intent, so
            // TRACK_INDEX refers to this playlist's entries.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.refresh();
                audioService.setManualControl(true);
            }
            AudioItem selectedItem = playlist.getItem(trackIndex);
            if (selectedItem != null) {
                // Local files and live streams need neither the cache nor a download, so they play
                // at once.
                if (selectedItem.isLocal() || selectedItem.isLiveStream()) {
                    Intent intent = new Intent("com.talsaza.pirith.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.talsaza.pirith.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.talsaza.pirith.extra.PLAYER_TYPE", 2);
                    // The seek bar position, in ms, becomes the start point and is saved as the
                    // track's progress, so playback begins where the bar stands.
                    int seekerPosition = getSeekPosition();
                    intent.putExtra("com.talsaza.pirith.extra.SEEK_TO", seekerPosition);
                    if (audioCache != null) {
                        audioCache.setProgress(selectedItem.getUri(), seekerPosition);
                    }
                    showStatus(CacheStatus.PLAYING);
                    startAudioService(intent);
                } else if (!selectedItem.isStreamOnly() && selectedItem.isDownloadable()) {
                    if (audioCache != null) {
                        if (audioCache.isCached(selectedItem.getUri())) {
                            Intent intent = new Intent("com.talsaza.pirith.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("com.talsaza.pirith.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.talsaza.pirith.extra.PLAYER_TYPE", 2);
                            int seekerPosition = getSeekPosition();
                            intent.putExtra("com.talsaza.pirith.extra.SEEK_TO", seekerPosition);
                            audioCache.setProgress(selectedItem.getUri(), seekerPosition);
                            // A cached track that the service is still streaming is labelled
                            // STREAMING rather than PLAYING.
                            if (audioService != null && isCurrentUrl(audioService.getCurrentItem().getUri()) && audioService.isStreaming()) {
                                showStatus(CacheStatus.STREAMING);
                            } else {
                                showStatus(CacheStatus.PLAYING);
                            }
                            startAudioService(intent);
                        } else if (mode == PlayMode.STREAM) {
                            Intent intent = new Intent("com.talsaza.pirith.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("com.talsaza.pirith.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.talsaza.pirith.extra.PLAYER_TYPE", 2);
                            int seekerPosition = getSeekPosition();
                            intent.putExtra("com.talsaza.pirith.extra.SEEK_TO", seekerPosition);
                            audioCache.setProgress(selectedItem.getUri(), seekerPosition);
                            // The reverse case: the service already plays the track from a local
                            // file, so PLAYING is shown even though the mode is STREAM.
                            if (audioService != null && isCurrentUrl(audioService.getCurrentItem().getUri()) && audioService.isPlayingLocal()) {
                                showStatus(CacheStatus.PLAYING);
                            } else {
                                showStatus(CacheStatus.STREAMING);
                            }
                            startAudioService(intent);
                        } else if (canDownload(selectedItem.getUri())) {
                            String uri = selectedItem.getUri();
                            if (uri != null && uri.length() > 0) {
                                // External storage must be available before a download is queued.
                                if (StorageChecker.isExternalStorageAvailable()) {
                                    audioCache.setProgress(selectedItem.getUri(), getSeekPosition());
                                    // Same arguments as the download-and-play menu action. A false
                                    // return means the download did not start, and the user is
                                    // told.
                                    if (!audioCache.download(uri, false, true)) {
                                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    } else {
                        // Downloadable items need the bound cache service on every path, so
                        // without it only this message appears.
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Shows exactly one of play and pause, and points the button row's click at the visible
     * button's action, so tapping the row while playing pauses.
     */
    void setPlayButtons(boolean isPlaying) {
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
            if (isPlaying) {
                buttonsView.setOnClickListener(pauseClickListener);
            } else {
                buttonsView.setOnClickListener(playClickListener);
            }
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * False with no cache service bound. Otherwise true for every status except queued,
     * downloading, downloaded and playing, e.g. NONE, PAUSED or ERROR.
     */
    private boolean canDownload(String url) {
        boolean result = false;
        if (audioCache != null) {
            CacheStatus status = audioCache.getStatus(url);
            result = status != CacheStatus.QUEUED &&
                    status != CacheStatus.DOWNLOADING &&
                    status != CacheStatus.DOWNLOADED &&
                    status != CacheStatus.PLAYING;
        }
        return result;
    }

    // true when the audio service works on this activity's playlist
    private boolean isAudioServicePlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * False with no cache service bound; used to offer cancel for downloads still waiting as well
     * as running ones.
     */
    private boolean isQueuedOrDownloading(String url) {
        boolean result = false;
        if (audioCache != null) {
            CacheStatus status = audioCache.getStatus(url);
            result = status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING;
        }
        return result;
    }

    /**
     * True only when the service holds this playlist and is on the shown index; another track of
     * the same playlist gives false.
     */
    private boolean isCurrentTrackPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                audioService.getTrackIndex() == trackIndex;
    }

    /**
     * Null and empty never match, so the empty current URL used when no track is shown cannot
     * match either.
     */
    final boolean isCurrentUrl(String url) {
        return url != null && url.length() > 0 && url.equals(getCurrentUrl());
    }

    /**
     * Acts only when the service is on the shown track of this playlist. The cache records PAUSED
     * before the service gets a PAUSE intent.
     */
    final void pausePlayback() {
        if (audioService != null && playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.getTrackIndex() == trackIndex)) {
            if (audioCache != null) {
                audioCache.setStatus(getCurrentUrl(), CacheStatus.PAUSED);
            }
            Intent intent = new Intent("com.talsaza.pirith.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    /**
     * Looks up the status view on first use; if the view is missing, the text is not set.
     */
    final void setStatusText(String statusText) {
        if (statusView == null) {
            statusView = (TextView) findViewById(R.id.status_text);
        }
        if (statusView != null) {
            statusView.setText(statusText);
        }
    }

    /**
     * Milliseconds from the seek bar, or 0 when the layout has no seek bar.
     */
    private int getSeekPosition() {
        return getSeekBar() != null ? seekBar.getProgress() : 0;
    }

    /**
     * Shows the cache's status for the URI; with no cache service, the status line is left as it
     * is.
     */
    final void setStatusFor(String uri) {
        if (audioCache != null) {
            CacheStatus status = audioCache.getStatus(uri);
            showStatus(status);
        }
    }

    /**
     * Returns an empty string rather than null when there is no playlist or no item at trackIndex,
     * so callers' equals and length checks need no null test.
     */
    final String getCurrentUrl() {
        AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
        return item != null ? item.getUri() : "";
    }

    /**
     * Only a positive stored position moves the bar and time text; 0 or less leaves them as they
     * were.
     */
    final void setProgressFor(String uri) {
        if (audioCache != null) {
            int position = audioCache.getProgress(uri);
            if (position > 0 && getSeekBar() != null) {
                seekBar.setProgress(position);
                String currentTime = TimeFormatter.formatMillis(position);
                setCurrentTimeText(currentTime);
            }
        }
    }

    /**
     * Shows the go-to-current item only while the service works on this playlist and the
     * playlist's current index differs from the shown one. The menu is rebuilt only when
     * visibility changes.
     */
    final void updateGotoItem() {
        boolean gotoVisible = false;
        if (gotoCurrentItem != null) {
            boolean isVisible = gotoCurrentItem.isVisible();
            gotoVisible = audioService != null && trackIndex != -1 && isAudioServicePlaying() && (playlist != null && playlist.getCurrentIndex() != trackIndex);
            if (isVisible != gotoVisible) {
                gotoCurrentItem.setVisible(gotoVisible);
                invalidateOptionsMenu();
            }
        }
    }

    private void setTotalTimeText(String time) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(time);
        }
    }

    /**
     * Keeps the download, cancel and delete items in step with the cache: download while
     * downloadable and allowed by canDownload, cancel while downloading, delete once cached. With
     * no cache service or playlist, all three are hidden. invalidateOptionsMenu runs once, only if
     * something changed, and leads to onPrepareOptionsMenu, which sets these items again by its
     * own rules.
     */
    final void updateMenuVisibility() {
        boolean changed = false;
        if (audioCache != null && playlist != null) {
            String url = getCurrentUrl();
            AudioItem selectedItem = playlist.getItem(trackIndex);
            boolean isDownloadable = selectedItem != null && selectedItem.isDownloadable() && !audioCache.isCached(url);
            if (downloadItem != null) {
                boolean isVisible = downloadItem.isVisible();
                boolean showDownload = isDownloadable && canDownload(url);
                if (isVisible != showDownload) {
                    downloadItem.setVisible(showDownload);
                    changed = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean isVisible = cancelDownloadItem.isVisible();
                // Only DOWNLOADING counts here; onPrepareOptionsMenu also shows cancel for QUEUED.
                boolean showCancel = isDownloadable && (audioCache != null && audioCache.getStatus(url) == CacheStatus.DOWNLOADING);
                if (isVisible != showCancel) {
                    cancelDownloadItem.setVisible(showCancel);
                    changed = true;
                }
            }
            if (deleteItem != null) {
                boolean isVisible = deleteItem.isVisible();
                boolean showDelete = selectedItem != null && selectedItem.isDownloadable() && audioCache.isCached(getCurrentUrl());
                if (isVisible != showDelete) {
                    deleteItem.setVisible(showDelete);
                    changed = true;
                }
            }
        } else {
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
        if (changed) {
            invalidateOptionsMenu();
        }
    }

    /**
     * Finds the current-time view on first use; startTicker depends on this having run.
     */
    final void setCurrentTimeText(String s) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(s);
        }
    }

    /**
     * Puts the seek bar and current time back to zero, as the receiver does when the player stops.
     */
    final void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Refreshes the seek bar, times and buttons from the player when it has the shown track
     * prepared; otherwise it uses the position saved in the cache. Does nothing until the audio
     * service is bound, or if the layout has no seek bar.
     */
    final void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean currentTrackPlaying = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) && audioService.getTrackIndex() == trackIndex;
            if (audioService.isPrepared() && currentTrackPlaying) {
                // Duration and position are in ms. For example, a duration of 180000 and a
                // position of 45000 set max 180000 and progress 45000.
                seekBar.setMax(audioService.getDuration());
                int pos = audioService.getPosition();
                if (pos > 0) {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.formatMillis(pos));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int duration = audioService.getDuration();
                if (duration > 0) {
                    setTotalTimeText(TimeFormatter.formatMillis(duration));
                } else {
                    setTotalTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    // Schedules ProgressUpdater, which calls back here, so the bar refreshes about
                    // once a second. Once playback stops, nothing reschedules it.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                // Not prepared, or on another track: show the position the cache saved for the
                // shown track, or 0.
                AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
                if (audioCache != null && item != null) {
                    int position = audioCache.getProgress(item.getUri());
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatMillis(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                } else {
                    seekBar.setProgress(0);
                }
            }
            // A new listener on each call replaces the previous one on the bar.
            seekBar.setOnSeekBarChangeListener(new SeekBarChangeListener(this));
            // The pause button shows only when the service is playing the shown track.
            boolean shouldBeChecked = audioService.isPlaying() && currentTrackPlaying;
            setPlayButtons(shouldBeChecked);
        }
    }

    final void stopTicker() {
        if (progressTicker != null) {
            progressTicker.stop();
        }
    }

    /**
     * Needs timeCurrentView, which only setCurrentTimeText sets, so the ticker does not start
     * before the time text has been written once.
     */
    final void startTicker() {
        if (progressTicker != null && timeCurrentView != null) {
            progressTicker.start();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Lets the lifecycle helper react before the activity finishes.
     */
    @Override
    public void onBackPressed() {
        LifecycleHelper.onBackPressed(this);
        finish();
    }

    /**
     * With no bound cache service, the download items fall back to starting it with a DOWNLOAD
     * intent that carries the URL and autoplay flag. Cancel has no such fallback.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
                if (audioCache != null) {
                    audioCache.download(getCurrentUrl(), false, true);
                } else {
                    Intent intent = new Intent("com.talsaza.pirith.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.talsaza.pirith.extra.FROM_URI", getCurrentUrl());
                    intent.putExtra("com.talsaza.pirith.extra.AUTOPLAY", true);
                    startService(intent);
                }
                break;
            case CONTEXT_MENU_DOWNLOAD:
                if (audioCache != null) {
                    audioCache.download(getCurrentUrl(), false, false);
                } else {
                    Intent intent = new Intent("com.talsaza.pirith.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.talsaza.pirith.extra.FROM_URI", getCurrentUrl());
                    intent.putExtra("com.talsaza.pirith.extra.AUTOPLAY", false);
                    startService(intent);
                }
                break;
            case CONTEXT_MENU_STREAM:
                playWithMode(PlayMode.STREAM);
                break;
            case CONTEXT_MENU_PLAY:
                playWithMode(playMode);
                break;
            case CONTEXT_MENU_PAUSE:
                if (isCurrentTrackPlaying()) {
                    pausePlayback();
                }
                break;
            case CONTEXT_MENU_STOP:
                if (isAudioServicePlaying()) {
                    Intent intent = new Intent("com.talsaza.pirith.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                break;
            case CONTEXT_MENU_CANCEL_DOWNLOAD:
                if (audioCache != null) {
                    audioCache.cancelDownload(getCurrentUrl());
                }
                break;
            case CONTEXT_MENU_REWIND:
                // Rewinds and clears the progress of the playlist's current item, which can differ
                // from the shown one; the bar resets only when they are the same.
                if (isAudioServicePlaying()) {
                    audioService.seekTo(0);
                    if (audioCache != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCache.setProgress(currentItem.getUri(), 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                break;
            case CONTEXT_MENU_DELETE:
                if (audioCache != null) {
                    audioCache.deleteFile(getCurrentUrl());
                } else {
                    Intent intent = new Intent("com.talsaza.pirith.AudioCache.action.DELETE", null, getApplicationContext(),
                            AudioCacheService.class);
                    intent.putExtra("com.talsaza.pirith.extra.FROM_URI", getCurrentUrl());
                    startService(intent);
                }
                break;
            default:
                handled = super.onContextItemSelected(item);
                break;
        }
        return handled;
    }

    /**
     * Sets up the layout, click and context-menu targets, the action bar and the background. The
     * playlist field is null on a fresh instance, so onStart is where the track gets shown.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.podcast_episode_podcast21897);
        TextView statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null) {
            try {
                // If ColorParser throws IllegalArgumentException, the status text keeps its layout
                // color.
                statusText.setTextColor(ColorParser.parseColor("#bebebe"));
            } catch (IllegalArgumentException e) {
            }
        }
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
        if (podcastId == -1) {
            // Looked up only while -1, by the podcast's class name.
            podcastId = MenuHelper.findTitleIndex(this, "com.talsaza.pirith.Podcast21897");
        }
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            MenuHelper.setupActionBar(bar, true, themeHelper.getStyle(this, "list"));
            if (podcastId >= 0) {
                MenuHelper.setTitle(bar, MenuHelper.getTitle(this, podcastId));
            } else {
                MenuHelper.setTitle(bar, getString(R.string.app_name));
            }
        }
        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null) {
            ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.podcast21897_background_image);
        }
        if (savedInstanceState != null) {
            // Restores the index saved under Track in onSaveInstanceState.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null) {
                if (trackIndex != -1) {
                    showTrack(trackIndex);
                }
            }
        }
        if (playlist != null) {
            if (trackIndex == -1) {
                Intent launchIntent = getIntent();
                if (launchIntent != null) {
                    int selectedTrack = launchIntent.getIntExtra("TRACK_INDEX", -1);
                    playlist = Podcast21897_PlaylistManager.getPlaylist();
                    showTrack(selectedTrack);
                }
            }
        }
        LifecycleHelper.onCreate(this);
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    /**
     * Built only when both the cache service and a playlist are present. Uncached downloadable
     * items offer download, cancel, stream, pause and stop, and other items offer play, pause and
     * stop. Rewind and delete depend on the seek position and cache state.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu != null) {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
            if (audioCache != null && playlist != null) {
                Playlist list = playlist;
                AudioItem selectedItem = list.getItem(trackIndex);
                // The download group applies only to downloadable items not yet cached.
                if (selectedItem != null && selectedItem.isDownloadable() && !audioCache.isCached(getCurrentUrl())) {
                    if (downloadsEnabled && canDownload(getCurrentUrl())) {
                        addMenuItem(menu, CONTEXT_MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                        addMenuItem(menu, CONTEXT_MENU_DOWNLOAD, R.string.audio_context_menu_download);
                    }
                    if (isQueuedOrDownloading(getCurrentUrl())) {
                        addMenuItem(menu, CONTEXT_MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
                    }
                    String url = getCurrentUrl();
                    boolean canStream = false;
                    if (audioCache != null) {
                        CacheStatus status = audioCache.getStatus(url);
                        // Streaming is offered only from states other than streaming, downloading,
                        // downloaded, playing and paused, e.g. NONE or ERROR.
                        canStream = status != CacheStatus.STREAMING && status != CacheStatus.DOWNLOADING &&
                                status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING &&
                                status != CacheStatus.PAUSED;
                    }
                    if (canStream) {
                        addMenuItem(menu, CONTEXT_MENU_STREAM, R.string.audio_context_menu_stream);
                    }
                    // isCurrentTrackPlaying is checked first, which also guarantees a bound
                    // service before isPlaying is called.
                    if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                        addMenuItem(menu, CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
                    }
                } else if (audioService != null) {
                    if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                        addMenuItem(menu, CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                        addMenuItem(menu, CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
                    }
                } else {
                    // Reached only with no audio service. isCurrentTrackPlaying is then false, so
                    // play is added and isPlaying is never called.
                    if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                        addMenuItem(menu, CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
                    }
                }
                // Uses the cached field, so rewind is left out when the seek bar has not been
                // looked up since onStop.
                if (seekBar != null && seekBar.getProgress() > 0) {
                    addMenuItem(menu, CONTEXT_MENU_REWIND, R.string.audio_context_menu_rewind);
                }
                if (audioCache.isCached(getCurrentUrl())) {
                    addMenuItem(menu, CONTEXT_MENU_DELETE, R.string.audio_context_menu_delete);
                }
            }
        }
    }

    /**
     * Dialog id 0 comes from DialogFactory; other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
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
     * Inflates the menu and keeps the items that updateGotoItem, updateMenuVisibility and
     * onPrepareOptionsMenu toggle.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        com.actionbarsherlock.view.MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoCurrentItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        if (shareEnabled) {
            com.actionbarsherlock.view.MenuItem shareItem = menu.findItem(R.id.share);
            ShareActionProvider mShareActionProvider = null;
            if (shareItem != null) {
                mShareActionProvider = (ShareActionProvider) shareItem.getActionProvider();
            }
            if (mShareActionProvider != null) {
                mShareActionProvider.setShareHistoryFileName("share_history.xml");
                String text = "";
                String activityTitle = getTitle().toString();
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        text = currentItem.getTitle();
                        String artist = currentItem.getArtist();
                        String album = currentItem.getAlbum();
                        String date = currentItem.getDate();
                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasDate = date != null && date.length() > 0;
                        // Share text is the title, then artist, album and a parsed date in
                        // parentheses joined by commas, then a space and the URI. For example,
                        // title T with only album A gives T (A) followed by the URI. A date that
                        // does not parse adds nothing inside the parentheses.
                        if (hasArtist || hasAlbum || hasDate) {
                            text += " (";
                        }
                        if (hasArtist) {
                            text += artist;
                            if (hasAlbum) {
                                text += ", " + album;
                            }
                            if (hasDate) {
                                Date d = DateParser.parse(date);
                                if (d != null) {
                                    text += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE
                                            | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                        } else if (hasAlbum) {
                            text += album;
                            if (hasDate) {
                                Date d = DateParser.parse(date);
                                if (d != null) {
                                    text += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE
                                            | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                        } else if (hasDate) {
                            Date d = DateParser.parse(date);
                            if (d != null) {
                                text += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE
                                        | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        }
                        if (hasArtist || hasAlbum || hasDate) {
                            text += ")";
                        }
                        text += " ";
                        text += currentItem.getUri();
                    }
                } else {
                    // Without a playlist, only the activity title is shared.
                    text = activityTitle;
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, text));
                mShareActionProvider.setShareIntent(shareIntent);
            }
        } else {
            // With sharing off, the share item is removed rather than hidden.
            menu.removeItem(R.id.share);
        }
        // Common items are added after the episode's own items.
        MenuHelper.addCommonItems(inflater, menu, true);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Drops the background drawables so the image view holds no reference to them once the
     * activity is gone.
     */
    @Override
    protected void onDestroy() {
        LifecycleHelper.onDestroy(this);
        super.onDestroy();
        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    /**
     * A new launch reuses this activity. The playlist is refreshed from the manager, keeping the
     * old one if the manager returns null, and a TRACK_INDEX extra switches the shown track.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            Playlist newPlaylist = Podcast21897_PlaylistManager.getPlaylist();
            if (newPlaylist != null) {
                playlist = newPlaylist;
            }
            int index = intent.getIntExtra("TRACK_INDEX", -1);
            if (index != -1) {
                showTrack(index);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                if (playlist != null) {
                    int currentIndex = playlist.getCurrentIndex();
                    // -1 means the playlist has no current track.
                    if (currentIndex != -1) {
                        showTrack(currentIndex);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.download:
                if (audioCache != null) {
                    audioCache.download(getCurrentUrl(), false, false);
                } else {
                    Intent intent = new Intent("com.talsaza.pirith.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.talsaza.pirith.extra.FROM_URI", getCurrentUrl());
                    intent.putExtra("com.talsaza.pirith.extra.AUTOPLAY", false);
                    startService(intent);
                }
                break;
            case R.id.cancel_download:
                if (audioCache != null) {
                    audioCache.cancelDownload(getCurrentUrl());
                }
                break;
            case R.id.delete:
                if (audioCache != null) {
                    audioCache.deleteFile(getCurrentUrl());
                } else {
                    Intent intent = new Intent("com.talsaza.pirith.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.talsaza.pirith.extra.FROM_URI", getCurrentUrl());
                    startService(intent);
                }
                break;
            // Stop and rewind act only when the service works on this playlist.
            case R.id.stop:
                if (isAudioServicePlaying()) {
                    Intent intent = new Intent("com.talsaza.pirith.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                break;
            case R.id.rewind:
                if (isAudioServicePlaying()) {
                    audioService.seekTo(0);
                    if (audioCache != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCache.setProgress(currentItem.getUri(), 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                break;
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                break;
            default:
                // Items not handled above go to the shared menu helper, then to the superclass.
                if (MenuHelper.handleMenuItem(this, item)) {
                    handled = true;
                } else {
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
     * Sets the items from scratch each time the menu is prepared. Download, cancel and delete show
     * only when downloadsEnabled is true and both the cache service and the playlist are present.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoCurrentItem != null) {
            if (playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                // Go-to needs a set current index that is not the shown one; -1 hides it.
                boolean notCurrentIndex = currentIndex != -1 && currentIndex != trackIndex;
                gotoCurrentItem.setVisible((samePlaylist && notCurrentIndex));
            } else {
                gotoCurrentItem.setVisible(false);
            }
        }
        if (downloadsEnabled && audioCache != null && playlist != null) {
            String url = getCurrentUrl();
            AudioItem currentItem = playlist.getItem(trackIndex);
            boolean isDownloadable = currentItem != null && currentItem.isDownloadable() && !audioCache.isCached(url);
            if (downloadItem != null) {
                boolean showDownload = isDownloadable && canDownload(url);
                downloadItem.setVisible(showDownload);
            }
            if (cancelDownloadItem != null) {
                boolean showCancel = isDownloadable && isQueuedOrDownloading(url);
                cancelDownloadItem.setVisible(showCancel);
            }
            if (deleteItem != null) {
                boolean showDelete = currentItem != null && currentItem.isDownloadable() && audioCache.isCached(getCurrentUrl());
                deleteItem.setVisible(showDelete);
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
        Object result = super.onRetainNonConfigurationInstance();
        return result;
    }

    /**
     * The index is read back under the same key in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("Track", trackIndex);
    }

    /**
     * Loads the playlist and shows the track from trackIndex or the launch intent. Then reloads
     * the play mode, binds both services, registers the three receivers and refreshes the playback
     * UI. onStop undoes the binding and registration, so they happen once per visible period.
     */
    @Override
    protected void onStart() {
        super.onStart();
        LifecycleHelper.onStart(this);
        if (playlist == null) {
            playlist = Podcast21897_PlaylistManager.getPlaylist();
            playlist = Podcast21897_PlaylistManager.getPlaylist();
            Playlist newPlaylist = playlist;
        }
        if (playlist != null) {
            if (trackIndex != -1) {
                showTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1) {
                        showTrack(index);
                    }
                }
            }
        }
        // Read on every start, so a preference change applies on return to the screen.
        playMode = PodcastPreferences.getDefaultPlayMode(this);
        // The binding flag keeps a second bind from starting while a connection is pending.
        if (!audioServiceBound && !audioServiceBinding) {
            audioServiceBinding = true;
            // This intent only binds, with BIND_AUTO_CREATE; starting the service is left to
            // startAudioService.
            Intent intent = new Intent("com.talsaza.pirith.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.talsaza.pirith.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound && !cacheServiceBinding) {
            cacheServiceBinding = true;
            Intent intent = new Intent("com.talsaza.pirith.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            bindService(intent, audioCacheConnection, BIND_AUTO_CREATE);
        }
        // Each receiver is registered only while its field is null. onStop unregisters and clears
        // it, so each start registers it once.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.talsaza.pirith.broadcast.STATE_CHANGED");
            filter.addAction("com.talsaza.pirith.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.talsaza.pirith.broadcast.POSITION_CHANGED");
            filter.addAction("com.talsaza.pirith.broadcast.TRACK_CHANGED");
            filter.addAction("com.talsaza.pirith.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Podcast21897_Episode$AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.talsaza.pirith.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.talsaza.pirith.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.talsaza.pirith.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.talsaza.pirith.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new Podcast21897_Episode$FileDownloaderReceiver(this);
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
            audioCacheReceiver = new Podcast21897_Episode$AudioCacheServiceReceiver(this);
            if (audioCacheReceiver != null) {
                registerReceiver(audioCacheReceiver, filter);
            }
        }
        // Does nothing unless the audio service is already bound; the connection callback calls it
        // again on connect.
        updatePlaybackUi();
    }

    /**
     * Saves the cache before unbinding, through the bound service or with a SAVE_CACHE intent when
     * unbound. Then unbinds both services and unregisters the receivers, so none of them updates
     * this screen while stopped.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (audioCache != null) {
            // Saves under the same file name the cache connection requests on connect.
            audioCache.saveCache("Podcast21897_cache.dat");
        } else {
            Intent intent = new Intent("com.talsaza.pirith.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.talsaza.pirith.extra.FILENAME", "Podcast21897_cache.dat");
            startService(intent);
        }
        if (audioServiceBound || audioServiceBinding) {
            // Unbinding also cancels a pending bind. The fields are cleared here because an
            // explicit unbind does not call onServiceDisconnected.
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
            audioService = null;
        }
        if (cacheServiceBound || cacheServiceBinding) {
            unbindService(audioCacheConnection);
            cacheServiceBound = false;
            cacheServiceBinding = false;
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
        // Cleared so the next start looks the views up again.
        statusView = null;
        seekBar = null;
        stopTicker();
        LifecycleHelper.onStop(this);
    }

    /**
     * On connect, stores the service, re-shows the saved track so it reflects the player state,
     * and refreshes the seek bar and buttons.
     */
    static class AudioServiceConnection implements ServiceConnection {
        private final Podcast21897_Episode episode;

        AudioServiceConnection(Podcast21897_Episode episode) {
            this.episode = episode;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            episode.audioService = ((LocalBinder<AudioService>) binder).getService();
            episode.audioServiceBound = true;
            if (episode.trackIndex >= 0) {
                episode.showTrack(episode.trackIndex);
            }
            episode.updatePlaybackUi();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            episode.audioService = null;
            episode.audioServiceBound = false;
        }
    }

    /**
     * On connect, stores the cache service and asks it to load this podcast's cache file. The
     * LOADED broadcast for that file then refreshes the menu items.
     */
    static class AudioCacheServiceConnection implements ServiceConnection {
        private final Podcast21897_Episode episode;

        AudioCacheServiceConnection(Podcast21897_Episode episode) {
            this.episode = episode;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            episode.audioCache = ((LocalBinder<AudioCacheService>) binder).getService();
            episode.cacheServiceBound = true;
            episode.audioCache.requestCache("Podcast21897_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            episode.audioCache = null;
            episode.cacheServiceBound = false;
        }
    }

    /**
     * Used by the play button, and by the button row while not playing; plays with the mode read
     * from preferences.
     */
    static class PlayClickListener implements View.OnClickListener {
        private final Podcast21897_Episode episode;

        PlayClickListener(Podcast21897_Episode episode, byte unused) {
            this.episode = episode;
        }

        @Override
        public void onClick(View view) {
            episode.playWithMode(episode.playMode);
        }
    }

    /**
     * Used by the pause button, and by the button row while playing; pauses the shown track.
     */
    static class PauseClickListener implements View.OnClickListener {
        private final Podcast21897_Episode episode;

        PauseClickListener(Podcast21897_Episode episode, byte unused) {
            this.episode = episode;
        }

        @Override
        public void onClick(View view) {
            episode.pausePlayback();
        }
    }

    /**
     * Shows the service's position in the time text while it plays the shown track.
     */
    static class ProgressTimerListener implements ProgressTicker.Callback {
        private final Podcast21897_Episode episode;

        ProgressTimerListener(Podcast21897_Episode episode) {
            this.episode = episode;
        }

        @Override
        public void onTick() {
            // isCurrentTrackPlaying checks the service for null before isPlaying is called.
            if (episode.isCurrentTrackPlaying() && episode.audioService.isPlaying()) {
                episode.setCurrentTimeText(TimeFormatter.formatMillis(episode.audioService.getPosition()));
            }
        }
    }

    /**
     * Refreshes the seek bar from the player; updatePlaybackUi posts it again while playing. Copies
     * posted by earlier calls are dropped first, so one refresh runs per second.
     */
    static class ProgressUpdater implements Runnable {
        private final Podcast21897_Episode episode;

        ProgressUpdater(Podcast21897_Episode episode) {
            this.episode = episode;
        }

        @Override
        public void run() {
            if (episode.seekBar != null) {
                episode.seekBar.removeCallbacks(this);
            }
            episode.updatePlaybackUi();
        }
    }

    /**
     * Dragging shows the chosen time; letting go seeks the player when it is on the shown track.
     * Otherwise the seek bar position is where the next play starts.
     */
    static class SeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {
        private final Podcast21897_Episode episode;

        SeekBarChangeListener(Podcast21897_Episode episode) {
            this.episode = episode;
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // fromUser leaves out setProgress calls made in code, so only dragging rewrites the
            // time here.
            if (fromUser) {
                episode.setCurrentTimeText(TimeFormatter.formatMillis(progress));
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            if (episode.isCurrentTrackPlaying()) {
                episode.audioService.seekTo(seekBar.getProgress());
            }
        }
    }
}
