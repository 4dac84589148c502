/*
 * Runs the screen for one podcast episode: it shows the track at trackIndex of the current
 * playlist and controls its playback through AudioService and its cached copy through
 * AudioCacheService. onStart fetches the playlist, loads the track, binds both services and
 * registers three broadcast receivers. onStop saves the cache file, unbinds and unregisters them,
 * so service references may be null and methods check before use. Commands go to a bound service
 * directly, otherwise as intents. Broadcasts and connection callbacks call back into loadTrack,
 * showStatus, updateSeekBar and updateDownloadItems to keep views and menus in step.
 */
package com.talsaza.pirith;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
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
 * Shows a single podcast episode and controls its playback.
 */
public class Podcast21883_Episode extends SherlockActivity {

    // Menu items
    private MenuItem gotoTrackItem;
    /**
     * Option-menu items found in onCreateOptionsMenu; they stay null until the menu is built, and
     * every visibility update checks for that.
     */
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    
    // Views
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private ImageView backgroundImage;
    /**
     * Package-visible views are written by the receivers as well; all views are looked up lazily,
     * and statusText and seekBar are dropped in onStop so the next use finds them again.
     */
    TextView currentTimeText;
    private TextView statusText;
    private TextView totalTimeText;
    SeekBar seekBar;
    ProgressBar downloadProgress;
    
    // Service binding and receiver
    boolean serviceBound = false;
    /**
     * serviceBinding is set before bindService and serviceBound when the connection arrives;
     * onStart binds only when both are false, and onStop unbinds when either is true.
     */
    private boolean serviceBinding = false;
    private ServiceConnection audioConnection = new AudioServiceConnection(this);
    AudioService audioService;
    private Podcast21883_Episode$AudioServiceReceiver audioServiceReceiver;
    
    /**
     * The cache service uses the same bound and binding pair of flags as the audio service.
     */
    boolean cacheServiceBound = false;
    private boolean cacheServiceBinding = false;
    private ServiceConnection cacheConnection = new AudioCacheServiceConnection(this);
    AudioCacheService cacheService;
    private Podcast21883_Episode$AudioCacheServiceReceiver cacheReceiver;
    private Podcast21883_Episode$FileDownloaderReceiver fileDownloaderReceiver;
    
    // State information
    Playlist playlist;
    /**
     * -1 means no track is shown; the value is saved under the Track key and read back in
     * onCreate.
     */
    int trackIndex = -1;
    /**
     * Index of this podcast's section, searched in onCreate and used for the action bar title; -1
     * means not searched yet.
     */
    int savedSectionIndex = -1;
    private boolean shareEnabled = false;
    /**
     * Static flag that gates the download and cancel context entries and all three download option
     * entries.
     */
    private static boolean downloadEnabled = false;
    /**
     * STREAM until onStart reads the default play mode from the preferences.
     */
    PlayMode playMode = PlayMode.STREAM;
    
    // Listeners
    private PlayClickListener playClickListener = new PlayClickListener(this, (byte) 0);
    private PauseClickListener pauseClickListener = new PauseClickListener(this, (byte) 0);
    
    // Seek bar tracking and buffering indicator
    final Handler handler = new Handler();
    /**
     * Posted by updateSeekBar one second ahead while playing; since it calls updateSeekBar again,
     * this forms a once-a-second refresh loop that ends when the player stops playing.
     */
    Runnable progressRunnable = new ProgressRunnable(this);
    /**
     * Ticks IndicatorCallback, which refreshes the time text while the shown track plays.
     */
    private ProgressTicker bufferingIndicator = new ProgressTicker(new IndicatorCallback(this));
    
    // Theme resolver
    private static ThemeHelper themeResolver = new ThemeHelper();

    /**
     * Looks the seek bar up only when the field is null; callers then use the field directly.
     */
    final SeekBar getSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }

        return this.seekBar;
    }

    /**
     * Prefers the cache service's status for the file and falls back to currentState when there is
     * no cache service or it reports NONE; for example PAUSED from the cache wins over PLAYING,
     * while NONE gives PLAYING back.
     */
    final CacheStatus resolveState(String filename, CacheStatus currentState) {
        CacheStatus resolved;
        if (this.cacheService != null) {
            resolved = this.cacheService.getStatus(filename);
        } else {
            resolved = CacheStatus.NONE;
        }

        return resolved == CacheStatus.NONE?currentState:resolved;
    }

    /**
     * Loads the specified audio track into the user interface.
     * 
     * @param trackIndex
     *            the index of the track to load
     */
    void loadTrack(int trackIndex) {
        if (this.playlist != null) {
            AudioItem track = this.playlist.getItem(trackIndex);
            // An index with no item leaves the screen and trackIndex unchanged.
            if (track != null) {
                this.trackIndex = trackIndex;
                String title = track.getTitle();
                String description = track.getDescription();
                String dateText = "";
                // A date DateParser can parse is shown relative to now, abbreviated and in minute
                // steps; any other non-empty text is shown as stored, and an empty date hides the
                // date view.
                if (track.getDate() != null && track.getDate().length() > 0) {
                    Date date = DateParser.parse(track.getDate());
                    Date now = new Date();
                    if (date != null) {
                        dateText = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        dateText = track.getDate();
                    }
                }

                // Each view lookup may return null and every view is checked before use, so a
                // layout without one of these views still loads.
                TextView textView = (TextView)this.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(title);
                }

                TextView trackText = (TextView)this.findViewById(R.id.track_text);
                if (this.trackIndex != -1 && this.playlist != null) {
                    // The position is shown 1-based: trackIndex 2 in a playlist of 5 passes 3 and
                    // 5 to the x_of_y string.
                    String trackTextStr = this.getString(R.string.x_of_y, this.trackIndex + 1, this.playlist.size());
                    if (trackText != null) {
                        trackText.setText(trackTextStr);
                        trackText.setVisibility(View.VISIBLE);
                    }
                } else if (trackText != null) {
                    trackText.setVisibility(View.GONE);
                }

                TextView dateTextView = (TextView)this.findViewById(R.id.date_text);
                if (dateText != null && dateText.length() > 0) {
                    if (dateTextView != null) {
                        dateTextView.setText(dateText);
                        dateTextView.setVisibility(View.VISIBLE);
                    }
                } else if (dateTextView != null) {
                    dateTextView.setVisibility(View.GONE);
                }

                TextView descriptionView = (TextView)this.findViewById(R.id.description_text);
                if (descriptionView != null) {
                    // A null description falls back to the no_description text.
                    if (description != null) {
                        descriptionView.setText(description);
                    } else {
                        descriptionView.setText(this.getString(R.string.no_description));
                    }
                }

                String artist = "";
                TextView artistTitleText = (TextView)this.findViewById(R.id.artist_heading);
                View artistSeparator = this.findViewById(R.id.artist_line);
                TextView artistText = (TextView)this.findViewById(R.id.artist_text);
                if (artist.length() > 0) {
                    if (artistTitleText != null) {
                        artistTitleText.setVisibility(View.VISIBLE);
                    }

                    if (artistSeparator != null) {
                        artistSeparator.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null) {
                        artistText.setText(artist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistTitleText != null) {
                        artistTitleText.setVisibility(View.GONE);
                    }

                    if (artistSeparator != null) {
                        artistSeparator.setVisibility(View.GONE);
                    }

                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                // Status and saved progress come from the cache service, so both are skipped while
                // it is not bound.
                this.updateStatusFor(track.getUri());
                this.restoreProgress(track.getUri());
                // Durations are in seconds while the seek bar works in milliseconds: 90 seconds
                // gives a maximum of 90000. A zero or negative duration leaves the previous
                // maximum.
                if (track.getDuration() > 0) {
                    this.setTotalTime(TimeFormatter.formatSeconds(track.getDuration()));
                    if (this.getSeekBar() != null) {
                        this.seekBar.setMax(track.getDuration() * 1000);
                    }
                }

                // Menu entries are refreshed after trackIndex changes because their visibility
                // depends on the shown track.
                this.updateGotoItem();
                this.updateDownloadItems();
                // With a bound player, the controls are set from its state the same way
                // AudioServiceReceiver handles a STATE_CHANGED broadcast.
                if (this.audioService != null) {
                    this.updatePlayPauseButtons(this.audioService.isPlaying());
                    PlayerState state = this.audioService.getState();
                    if (state == PlayerState.Playing) {
                        this.updateSeekBar();
                        this.startBufferingIndicator();
                        this.showStatus(this.resolveState(this.getCurrentUri(), CacheStatus.PLAYING));
                    } else if (state == PlayerState.Paused) {
                        this.stopBufferingIndicator();
                        this.showStatus(CacheStatus.PAUSED);
                    } else if (state == PlayerState.Stopped) {
                        this.resetProgress();
                        this.stopBufferingIndicator();
                        this.showStatus(this.resolveState(this.getCurrentUri(), CacheStatus.STOPPED));
                    } else if (state == PlayerState.Preparing) {
                        this.startBufferingIndicator();
                        if (this.playlist != null) {
                            AudioItem currentTrack = this.playlist.getItem(this.trackIndex);
                            if (currentTrack != null && currentTrack.isRemote() && (this.cacheService == null || !this.cacheService.isCached(currentTrack.getUri()))) {
                                this.setStatusText(this.getString(R.string.buffering));
                            }
                        }
                    }
                }

                String key = "Podcast (" + MenuHelper.getTitle(this, this.savedSectionIndex) + ")";
            }
        }
    }

    /**
     * Starts the service and binds if not yet bound. When it is already bound, onServiceConnected
     * will not run again, so the seek bar is refreshed here instead.
     */
    void startAudioService(Intent intent) {
        this.startService(intent);
        if (!this.serviceBound) {
            this.serviceBinding = true;
            this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            this.updateSeekBar();
        }
    }

    /**
     * Adds an entry only if its id is absent, so the same id never appears twice in one context
     * menu.
     */
    private static void addMenuItem(ContextMenu contextMenu, int id, int titleResId) {
        if (contextMenu.findItem(id) == null) {
            contextMenu.add(0, id, 0, titleResId);
        }
    }

    /**
     * Shows the current status.
     * 
     * @param status
     *            the status to show
     */
    void showStatus(CacheStatus status) {
        if (this.statusText == null) {
            this.statusText = (TextView)this.findViewById(R.id.status_text);
        }

        if (this.statusText != null) {
            // STOPPED and READY show an empty status line rather than a label.
            if (status == CacheStatus.STOPPED || status == CacheStatus.READY) {
                this.statusText.setText("");
            } else {
                this.statusText.setText(status.getLabel(this));
            }
        }
    }

    /**
     * Starts playback of the current track in the given play mode.
     */
    void playTrack(PlayMode playMode) {
        // Nothing happens without a playlist or when trackIndex is not a valid index.
        if (this.playlist != null && this.playlist.isValidIndex(this.trackIndex)) {
            // The service is given this screen's playlist and set to manual control before any
            // play intent is sent.
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.refresh();
                this.audioService.setManualControl(true);
            }

            AudioItem track = this.playlist.getItem(this.trackIndex);
            if (track != null) {
                // Local files and assets play directly; remote tracks that are not live streams go
                // through the cache service; a live stream or a track matching none of these is
                // not started here.
                if (!track.isLocalFile() && !track.isAsset()) {
                    if (!track.isLiveStream() && track.isRemote()) {
                        if (this.cacheService != null) {
                            if (this.cacheService.isCached(track.getUri())) {
                                // A cached track is played; the seek bar position becomes both the
                                // SEEK_TO extra and the stored progress.
                                Intent intent = new Intent("com.talsaza.pirith.audio.action.PLAY", (Uri)null, this.getApplicationContext(), AudioService.class);
                                intent.putExtra("com.talsaza.pirith.extra.TRACK_INDEX", this.trackIndex);
                                intent.putExtra("com.talsaza.pirith.extra.PLAYER_TYPE", 2);
                                int seekTo = this.getSeekPosition();
                                intent.putExtra("com.talsaza.pirith.extra.SEEK_TO", seekTo);
                                this.cacheService.setProgress(track.getUri(), seekTo);
                                // STREAMING is shown only if the player already has this file and
                                // reports streaming; otherwise PLAYING.
                                if (this.audioService != null && this.isCurrentFile(this.audioService.getCurrentItem().getUri()) && this.audioService.isStreaming() == true) {
                                    this.showStatus(CacheStatus.STREAMING);
                                } else {
                                    this.showStatus(CacheStatus.PLAYING);
                                }

                                this.startAudioService(intent);
                            } else if (playMode == PlayMode.STREAM) {
                                Intent intent = new Intent("com.talsaza.pirith.audio.action.PLAY", (Uri)null, this.getApplicationContext(), AudioService.class);
                                intent.putExtra("com.talsaza.pirith.extra.TRACK_INDEX", this.trackIndex);
                                intent.putExtra("com.talsaza.pirith.extra.PLAYER_TYPE", 2);
                                int seekTo = this.getSeekPosition();
                                intent.putExtra("com.talsaza.pirith.extra.SEEK_TO", seekTo);
                                this.cacheService.setProgress(track.getUri(), seekTo);
                                if (this.audioService != null && this.isCurrentFile(this.audioService.getCurrentItem().getUri()) && this.audioService.isPlayingLocal() == true) {
                                    this.showStatus(CacheStatus.PLAYING);
                                } else {
                                    this.showStatus(CacheStatus.STREAMING);
                                }

                                this.startAudioService(intent);
                            } else if (this.canDownload(track.getUri())) {
                                String fileName = track.getUri();
                                if (fileName != null && fileName.length() > 0) {
                                    if (StorageChecker.isExternalStorageAvailable()) {
                                        this.cacheService.setProgress(track.getUri(), this.getSeekPosition());
                                        if (!this.cacheService.download(fileName, false, true)) {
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
                    // Local files and assets need no cache; progress is stored only when the cache
                    // service is bound.
                    Intent intent = new Intent("com.talsaza.pirith.audio.action.PLAY", (Uri)null, this.getApplicationContext(), AudioService.class);
                    intent.putExtra("com.talsaza.pirith.extra.TRACK_INDEX", this.trackIndex);
                    intent.putExtra("com.talsaza.pirith.extra.PLAYER_TYPE", 2);
                    int seekTo = this.getSeekPosition();
                    intent.putExtra("com.talsaza.pirith.extra.SEEK_TO", seekTo);
                    if (this.cacheService != null) {
                        this.cacheService.setProgress(track.getUri(), seekTo);
                    }
                    this.showStatus(CacheStatus.PLAYING);
                    this.startAudioService(intent);
                }
            }
        }
    }

    /**
     * Updates the play and pause button visibility.
     * 
     * @param playing
     *            whether the player is currently playing
     */
    void updatePlayPauseButtons(boolean playing) {
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if (this.buttonsView == null) {
            this.buttonsView = this.findViewById(R.id.buttons);
        }

        if (this.buttonsView != null) {
            // The shared container's click does what the visible button offers: pause while
            // playing, play otherwise.
            this.buttonsView.setOnClickListener(playing ? this.pauseClickListener : this.playClickListener);
        }

        if (this.playButton != null) {
            this.playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Returns false without a cache service, and false when the file is queued, downloading,
     * downloaded or playing, so those states offer no new download.
     */
    private boolean canDownload(String filename) {
        boolean result = false;
        if (this.cacheService != null) {
            CacheStatus status = this.cacheService.getStatus(filename);
            if (status != CacheStatus.QUEUED && status != CacheStatus.DOWNLOADING && status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Returns whether the audio service is working on this playlist.
     * 
     * @return true if the audio service has this playlist, otherwise false
     */
    private boolean isPlaylistPlaying() {
        // True only when both the service and playlist exist and the service holds the same
        // playlist, whatever its track.
        return this.audioService == null || this.playlist == null ? false : this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    private boolean isQueuedOrDownloading(String fileName) {
        boolean result = false;
        if (this.cacheService != null) {
            CacheStatus cacheStatus = this.cacheService.getStatus(fileName);
            if (cacheStatus == CacheStatus.QUEUED || cacheStatus == CacheStatus.DOWNLOADING) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Returns whether the current track is the one loaded in the audio service.
     * 
     * @return true if the current track is loaded in the audio service, otherwise false
     */
    private boolean isCurrentTrackPlaying() {
        // Like isPlaylistPlaying but also requires the service's track index to equal trackIndex;
        // it does not check that audio is actually playing, and a true result means audioService
        // is set.
        return this.audioService == null || this.playlist == null ? false : this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.audioService.getTrackIndex() == this.trackIndex;
    }

    /**
     * Returns whether the specified file is currently loaded.
     * 
     * @param fileName
     *            the name of the file to check
     * @return true if the specified file is currently loaded, otherwise false
     */
    final boolean isCurrentFile(String fileName) {
        // getCurrentUri returns an empty string when no track is shown, and an empty name never
        // matches here.
        return fileName != null && fileName.length() > 0 && fileName.equals(this.getCurrentUri());
    }

    /**
     * Pauses playback.
     */
    final void pausePlayback() {
        // Pauses only when the service is on this playlist and track; the cache status is set to
        // PAUSED before the PAUSE intent goes out.
        if (this.audioService != null && this.playlist != null && (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.audioService.getTrackIndex() == this.trackIndex)) {
            if (this.cacheService != null) {
                this.cacheService.setStatus(this.getCurrentUri(), CacheStatus.PAUSED);
            }

            Intent intent = new Intent("com.talsaza.pirith.audio.action.PAUSE", (Uri)null, this.getApplicationContext(), AudioService.class);
            this.startService(intent);
        }
    }

    final void setStatusText(String status) {
        if (this.statusText == null) {
            this.statusText = (TextView)this.findViewById(R.id.status_text);
        }

        if (this.statusText != null) {
            this.statusText.setText(status);
        }
    }

    private int getSeekPosition() {
        // Returns 0 when there is no seek bar, so the SEEK_TO extra and stored progress become 0.
        return this.getSeekBar() != null ? this.seekBar.getProgress() : 0;
    }

    /**
     * Shows the cache status of the specified file.
     * 
     * @param fileName
     *            the name of the file to check
     */
    final void updateStatusFor(String fileName) {
        // Without a cache service the status line is left as it was.
        if (this.cacheService != null) {
            this.showStatus(this.cacheService.getStatus(fileName));
        }

    }

    /**
     * Returns "" without a playlist or without an item at trackIndex.
     */
    final String getCurrentUri() {
        // Returns an empty string when there is no playlist or no item at trackIndex.
        AudioItem item = this.playlist != null ? this.playlist.getItem(this.trackIndex) : null;
        return item != null ? item.getUri() : "";
    }

    /**
     * Restores seek progress from cache.
     * 
     * @param filename
     *            The audio file to check for progress
     */
    final void restoreProgress(String filename) {
        if (this.cacheService != null) {
            // Only positive progress is applied, so a stored 0 leaves the seek bar where it was.
            int progress = this.cacheService.getProgress(filename);
            if (progress > 0 && this.getSeekBar() != null) {
                this.seekBar.setProgress(progress);
                this.setCurrentTime(TimeFormatter.formatMillis(progress));
            }
        }
    }

    /**
     * Updates the "Go to current track" menu item visibility.
     */
    final void updateGotoItem() {
        if (this.gotoTrackItem != null) {
            boolean visible = this.gotoTrackItem.isVisible();
            // Shown when the player holds this playlist but its current index is not the shown
            // track; the menu is invalidated only when visibility actually changes.
            boolean newVisible = this.audioService != null && this.trackIndex != -1 && this.isPlaylistPlaying() && !(this.playlist != null && this.playlist.getCurrentIndex() == this.trackIndex);
            if (visible != newVisible) {
                this.gotoTrackItem.setVisible(newVisible);
                this.invalidateOptionsMenu();
            }
        }
    }

    private void setTotalTime(String time) {
        if (this.totalTimeText == null) {
            this.totalTimeText = (TextView)this.findViewById(R.id.time_total);
        }

        if (this.totalTimeText != null) {
            this.totalTimeText.setText(time);
        }
    }

    /**
     * Updates the visible state of the Download, Cancel Download, and Delete menu items.
     */
    final void updateDownloadItems() {
        boolean optionsChanged = false;
        if (this.cacheService != null && this.playlist != null) {
            String fileName = this.getCurrentUri();
            AudioItem currentTrack = this.playlist.getItem(this.trackIndex);
            // tempFile means the track is remote and not yet cached; Download and Cancel require
            // it, Delete requires a cached remote track.
            boolean tempFile = currentTrack != null && currentTrack.isRemote() && !this.cacheService.isCached(fileName);
            if (this.downloadItem != null) {
                boolean isVisible = this.downloadItem.isVisible();
                boolean newVisible = tempFile && this.canDownload(fileName);
                if (isVisible != newVisible) {
                    this.downloadItem.setVisible(newVisible);
                    optionsChanged = true;
                }
            }

            if (this.cancelDownloadItem != null) {
                boolean isVisible = this.cancelDownloadItem.isVisible();
                // Cancel follows the DOWNLOADING status only; onPrepareOptionsMenu applies its own
                // rules when the menu is next prepared.
                boolean newVisible = tempFile && this.cacheService != null && this.cacheService.getStatus(fileName) == CacheStatus.DOWNLOADING;
                if (isVisible != newVisible) {
                    this.cancelDownloadItem.setVisible(newVisible);
                    optionsChanged = true;
                }
            }

            if (this.deleteItem != null) {
                boolean isVisible = this.deleteItem.isVisible();
                boolean newVisible = currentTrack != null && currentTrack.isRemote() && this.cacheService.isCached(this.getCurrentUri());
                if (isVisible != newVisible) {
                    this.deleteItem.setVisible(newVisible);
                    optionsChanged = true;
                }
            }
        } else {
            // Without a cache service or playlist, all three entries are hidden.
            if (this.downloadItem != null && this.downloadItem.isVisible()) {
                this.downloadItem.setVisible(false);
                optionsChanged = true;
            }

            if (this.cancelDownloadItem != null && this.cancelDownloadItem.isVisible()) {
                this.cancelDownloadItem.setVisible(false);
                optionsChanged = true;
            }

            if (this.deleteItem != null && this.deleteItem.isVisible()) {
                this.deleteItem.setVisible(false);
                optionsChanged = true;
            }
        }

        // The menu is invalidated at most once however many entries changed.
        if (optionsChanged) {
            this.invalidateOptionsMenu();
        }

    }

    final void setCurrentTime(String time) {
        if (this.currentTimeText == null) {
            this.currentTimeText = (TextView)this.findViewById(R.id.time_current);
        }

        if (this.currentTimeText != null) {
            this.currentTimeText.setText(time);
        }
    }

    /**
     * Zeroes the seek bar and shows 0:00 without touching the player or the stored progress.
     */
    final void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }

        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }

        this.setCurrentTime("0:00");
    }

    /**
     * Updates the seek bar for the current track.
     */
    final void updateSeekBar() {
        // Unlike getSeekBar, this always looks the view up again.
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar != null && this.audioService != null) {
            int currentPosition;
            boolean forCurrentFile = this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.audioService.getTrackIndex() == this.trackIndex;
            // Player values are used only when it is prepared and on this playlist and track;
            // otherwise the stored cache progress is shown, or 0 when none is available.
            if (this.audioService.isPrepared() && forCurrentFile) {
                int duration = this.audioService.getDuration();
                // The player's duration is in milliseconds, matching the seek bar; it is read
                // again for the total-time label, where 0 or less shows as 0:00.
                this.seekBar.setMax(duration);
                currentPosition = this.audioService.getPosition();
                if (currentPosition > 0) {
                    this.seekBar.setProgress(currentPosition);
                    this.setCurrentTime(TimeFormatter.formatMillis(currentPosition));
                } else {
                    this.seekBar.setProgress(0);
                    this.setCurrentTime("0:00");
                }

                duration = this.audioService.getDuration();
                if (duration > 0) {
                    this.setTotalTime(TimeFormatter.formatMillis(duration));
                } else {
                    this.setTotalTime("0:00");
                }

                if (this.audioService.isPlaying()) {
                    // Reposting only while playing keeps the one-second loop with ProgressRunnable
                    // going; once the player is not playing the loop ends.
                    this.seekBar.postDelayed(this.progressRunnable, 1000L);
                }
            } else {
                AudioItem trackToUpdate = null;
                if (this.playlist != null) {
                    trackToUpdate = this.playlist.getItem(this.trackIndex);
                }

                if (this.cacheService != null && trackToUpdate != null) {
                    currentPosition = this.cacheService.getProgress(trackToUpdate.getUri());
                    if (currentPosition > 0) {
                        this.seekBar.setProgress(currentPosition);
                        this.setCurrentTime(TimeFormatter.formatMillis(currentPosition));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
            }

            // The listener is replaced on every refresh; the buttons show pause only when the
            // player is playing this very track.
            this.seekBar.setOnSeekBarChangeListener(new SeekListener(this));
            this.updatePlayPauseButtons(this.audioService.isPlaying() && forCurrentFile);
        }
    }

    final void stopBufferingIndicator() {
        if (this.bufferingIndicator != null) {
            this.bufferingIndicator.stop();
        }

    }

    final void startBufferingIndicator() {
        // Does nothing until setCurrentTime has looked up currentTimeText; starting also makes the
        // time text visible.
        if (this.bufferingIndicator != null && this.currentTimeText != null) {
            this.bufferingIndicator.start();
            this.currentTimeText.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onBackPressed() {
        LifecycleHelper.onBackPressed(this);
        this.finish();
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean handled = true;
        Intent intent;
        switch (item.getItemId()) {
        // Ids 11 to 19 are the ones onCreateContextMenu adds; any other id goes to the superclass.
        case 11:
            if (this.cacheService != null) {
                // Without a bound cache service the same request goes out as a DOWNLOAD intent
                // with AUTOPLAY true; entry 12 differs only in that flag being false.
                this.cacheService.download(this.getCurrentUri(), false, true);
            } else {
                intent = new Intent("com.talsaza.pirith.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.talsaza.pirith.extra.FROM_URI", this.getCurrentUri());
                intent.putExtra("com.talsaza.pirith.extra.AUTOPLAY", true);
                this.startService(intent);
            }
            break;
        case 12:
            if (this.cacheService != null) {
                this.cacheService.download(this.getCurrentUri(), false, false);
            } else {
                intent = new Intent("com.talsaza.pirith.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.talsaza.pirith.extra.FROM_URI", this.getCurrentUri());
                intent.putExtra("com.talsaza.pirith.extra.AUTOPLAY", false);
                this.startService(intent);
            }
            break;
        case 13:
            if (this.cacheService != null) {
                // Cancelling needs the bound cache service; without it this entry does nothing.
                this.cacheService.cancelDownload(this.getCurrentUri());
            }
            break;
        case 14:
            // Entry 14 always streams, entry 15 uses the preferred play mode.
            this.playTrack(PlayMode.STREAM);
            break;
        case 15:
            this.playTrack(this.playMode);
            break;
        case 16:
            if (this.isCurrentTrackPlaying()) {
                this.pausePlayback();
            }
            break;
        case 17:
            if (this.isPlaylistPlaying()) {
                intent = new Intent("com.talsaza.pirith.audio.action.STOP", (Uri)null, this.getApplicationContext(), AudioService.class);
                this.startService(intent);
            }
            break;
        case 18:
            if (this.isPlaylistPlaying()) {
                // isPlaylistPlaying being true means audioService is set. The player seeks to 0
                // and the stored progress of the playlist's current item is cleared, which may
                // differ from the shown track; the seek bar resets only if the player is on the
                // shown track.
                this.audioService.seekTo(0);
                if (this.cacheService != null && this.playlist != null) {
                    AudioItem nextTrack = this.playlist.getCurrentItem();
                    if (nextTrack != null) {
                        this.cacheService.setProgress(nextTrack.getUri(), 0);
                    }
                }

                if (this.getSeekBar() != null && this.isCurrentTrackPlaying()) {
                    this.seekBar.setProgress(0);
                    this.setCurrentTime("0:00");
                }
            }
            break;
        case 19:
            if (this.cacheService != null) {
                this.cacheService.deleteFile(this.getCurrentUri());
            } else {
                intent = new Intent("com.talsaza.pirith.AudioCache.action.DELETE", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.talsaza.pirith.extra.FROM_URI", this.getCurrentUri());
                this.startService(intent);
            }
            break;
        default:
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Called when the activity is starting.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.podcast_episode_podcast21883);
        TextView statusText = (TextView)this.findViewById(R.id.status_text);
        if (statusText != null) {
            try {
                // A colour the parser rejects leaves the layout's text colour.
                statusText.setTextColor(ColorParser.parseColor("#bebebe"));
            } catch (IllegalArgumentException ignored) {
                // Do Nothing
            }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this.playClickListener);
            // Long-pressing either button or their container opens the context menu built in
            // onCreateContextMenu.
            this.registerForContextMenu(this.playButton);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this.pauseClickListener);
            this.registerForContextMenu(this.pauseButton);
        }

        if (this.buttonsView == null) {
            this.buttonsView = this.findViewById(R.id.buttons);
        }

        if (this.buttonsView != null) {
            this.registerForContextMenu(this.buttonsView);
        }

        // The section is searched only once; a negative result leaves the app name as the title.
        if (this.savedSectionIndex == -1) {
            this.savedSectionIndex = MenuHelper.findTitleIndex(this, "com.talsaza.pirith.Podcast21883");
        }

        ActionBar ab = this.getSupportActionBar();
        if (ab != null) {
            MenuHelper.setupActionBar(ab, true, themeResolver.getStyle(this, "list"));
            if (this.savedSectionIndex >= 0) {
                MenuHelper.setTitle(ab, MenuHelper.getTitle(this, this.savedSectionIndex));
            } else {
                MenuHelper.setTitle(ab, this.getString(R.string.app_name));
            }
        }

        this.backgroundImage = (ImageView)this.findViewById(R.id.background_image);
        if (this.backgroundImage != null) {
            ImageLoader.loadImage(this.backgroundImage, this.getResources(), R.drawable.podcast21883_background_image);
        }

        if (savedInstanceState != null) {
            // Bundle.getInt gives 0 when the key is absent; the track itself is shown by onStart
            // once the playlist is fetched.
            this.trackIndex = savedInstanceState.getInt("Track");
            if (this.playlist != null && this.trackIndex != -1) {
                this.loadTrack(this.trackIndex);
            }
        }

        if (this.playlist != null && this.trackIndex == -1) {
            Intent intent = this.getIntent();
            if (intent != null) {
                int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                this.playlist = Podcast21883_PlaylistManager.getCurrentPlaylist();
                this.loadTrack(newTrackIndex);
            }
        }

        LifecycleHelper.onCreate(this);
        // Stream 3 is AudioManager.STREAM_MUSIC, so the volume keys change media volume on this
        // screen.
        this.setVolumeControlStream(3);
    }

    /**
     * Creates the context menu items.
     * 
     * @see android.app.Activity#onCreateContextMenu(android.view.ContextMenu, android.view.View, android.view.ContextMenu.ContextMenuInfo)
     */
    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, View v, ContextMenu.ContextMenuInfo contextMenuInfo) {
        super.onCreateContextMenu(contextMenu, v, contextMenuInfo);
        if (contextMenu != null) {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            // tempFile is true only for a remote track that is not yet cached; the entries offered
            // depend on it.
            boolean tempFile = false;
            if (this.cacheService != null && this.playlist != null) {
                AudioItem currentTrack = this.playlist.getItem(this.trackIndex);
                tempFile = currentTrack != null && currentTrack.isRemote() && !this.cacheService.isCached(this.getCurrentUri());
            } else {
                tempFile = false;
            }

            if (this.cacheService != null && this.playlist != null) {
                if (tempFile) {
                    if (downloadEnabled && this.canDownload(this.getCurrentUri())) {
                        Podcast21883_Episode.addMenuItem(contextMenu, 11, R.string.audio_context_menu_download_and_play);
                        Podcast21883_Episode.addMenuItem(contextMenu, 12, R.string.audio_context_menu_download);
                    }

                    if (this.isQueuedOrDownloading(this.getCurrentUri())) {
                        Podcast21883_Episode.addMenuItem(contextMenu, 13, R.string.audio_context_menu_cancel_download);
                    }

                    String fileName = this.getCurrentUri();
                    boolean showStream;
                    if (this.cacheService != null) {
                        CacheStatus cacheStatus = this.cacheService.getStatus(fileName);
                        // Stream is offered only when the file is in none of the streaming,
                        // downloading, downloaded, playing or paused states.
                        showStream = cacheStatus != CacheStatus.STREAMING && cacheStatus != CacheStatus.DOWNLOADING && cacheStatus != CacheStatus.DOWNLOADED && cacheStatus != CacheStatus.PLAYING && cacheStatus != CacheStatus.PAUSED;
                    } else {
                        showStream = false;
                    }

                    if (showStream) {
                        Podcast21883_Episode.addMenuItem(contextMenu, 14, R.string.audio_context_menu_stream);
                    }

                    // isCurrentTrackPlaying is true only with a bound service, so audioService is
                    // set whenever the second test runs.
                    if (this.isCurrentTrackPlaying() && this.audioService.isPlaying()) {
                        Podcast21883_Episode.addMenuItem(contextMenu, 16, R.string.audio_context_menu_pause);
                    }

                    if (this.isCurrentTrackPlaying() && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                        Podcast21883_Episode.addMenuItem(contextMenu, 17, R.string.audio_context_menu_stop);
                    }
                } else if (this.audioService != null) {
                    if (!this.isCurrentTrackPlaying() || !this.audioService.isPlaying()) {
                        Podcast21883_Episode.addMenuItem(contextMenu, 15, R.string.audio_context_menu_play);
                    }

                    if (this.isCurrentTrackPlaying() && this.audioService.isPlaying()) {
                        Podcast21883_Episode.addMenuItem(contextMenu, 16, R.string.audio_context_menu_pause);
                    }

                    if (this.isCurrentTrackPlaying() && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                        Podcast21883_Episode.addMenuItem(contextMenu, 17, R.string.audio_context_menu_stop);
                    }
                } else if (!this.isCurrentTrackPlaying() || !this.audioService.isPlaying()) {
                    Podcast21883_Episode.addMenuItem(contextMenu, 15, R.string.audio_context_menu_play);
                }

                // Rewind appears only once the seek bar has moved past 0.
                if (this.seekBar != null && this.seekBar.getProgress() > 0) {
                    Podcast21883_Episode.addMenuItem(contextMenu, 18, R.string.audio_context_menu_rewind);
                }

                // Delete is offered whenever the cache holds the file, whether the track is shown
                // as remote or not.
                if (this.cacheService.isCached(this.getCurrentUri())) {
                    Podcast21883_Episode.addMenuItem(contextMenu, 19, R.string.audio_context_menu_delete);
                }
            }
        }

    }

    /**
     * Creates the dialog with the given id.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        case 0:
            // Id 0 is the only dialog built here.
            dialog = DialogFactory.create(this);
            break;
        default:
            dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getSupportMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        // The four items are kept for later visibility updates by updateGotoItem,
        // updateDownloadItems and onPrepareOptionsMenu.
        this.gotoTrackItem = menu.findItem(R.id.goto_current_track);
        this.downloadItem = menu.findItem(R.id.download);
        this.cancelDownloadItem = menu.findItem(R.id.cancel_download);
        this.deleteItem = menu.findItem(R.id.delete);
        // shareEnabled starts false, and while it is false the share item is removed from the
        // inflated menu.
        if (shareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                ShareActionProvider provider = (ShareActionProvider) shareItem.getActionProvider();
                if (provider != null) {
                    String historyFileName = "share_history.xml";
                    provider.setShareHistoryFileName(historyFileName);
                    String subject = "";
                    String titleText = this.getTitle().toString();
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(this.trackIndex);
                        if (item != null) {
                            String title = item.getTitle();
                            String writer = item.getAlbum();
                            String speaker = item.getArtist();
                            String date = item.getDate();
                            boolean hasWriter = writer != null && writer.length() > 0;
                            boolean hasSpeaker = speaker != null && speaker.length() > 0;
                            boolean hasDate = date != null && date.length() > 0;
                            // The share text is the title, then any of album, artist and date in
                            // parentheses joined by commas, then the URI: title Talk, album A,
                            // artist B and a parseable date give Talk (A, B, date) followed by a
                            // space and the URI.
                            if (hasWriter || hasSpeaker || hasDate) {
                                title = title + " (";
                                if (hasWriter) {
                                    title = title + writer;
                                    if (hasSpeaker) {
                                        title = title + ", " + speaker;
                                    }

                                    if (hasDate) {
                                        Date d = DateParser.parse(date);
                                        // A date DateParser cannot parse is left out of the text.
                                        if (d != null) {
                                            title = title + ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                        }
                                    }
                                } else if (hasSpeaker) {
                                    title = title + speaker;
                                    if (hasDate) {
                                        Date d = DateParser.parse(date);
                                        if (d != null) {
                                            title = title + ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                        }
                                    }
                                } else if (hasDate) {
                                    Date d = DateParser.parse(date);
                                    if (d != null) {
                                        title = title + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }

                                title = title + ")";
                            }

                            title = title + " ";
                            title = title + item.getUri();
                            subject = title;
                        }
                    } else {
                        // Without a playlist the activity title is shared; with a playlist but no
                        // item at trackIndex the subject stays empty.
                        subject = titleText;
                    }

                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(android.content.Intent.EXTRA_TEXT, this.getString(R.string.listening_to, subject));
                    provider.setShareIntent(intent);
                }

            }
        } else {
            menu.removeItem(R.id.share); 
        }
        
        // Common entries are added after the share handling, so they are present whatever
        // shareEnabled is.
        MenuHelper.addCommonItems(inflater, menu, true);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // Stops the buffering indicator before the screen goes away, then clears the background
        // image's drawables and drops the view.
        LifecycleHelper.onDestroy(this);
        this.stopBufferingIndicator();
        super.onDestroy();
        if (this.backgroundImage != null) {
            this.backgroundImage.setImageDrawable(null);
            this.backgroundImage.setBackgroundDrawable(null);
            this.backgroundImage = null;
        }

    }

    @Override
    protected void onNewIntent(Intent intent) {
        if (intent != null) {
            this.setIntent(intent);
            // A null playlist from the manager keeps the current one, and an intent without
            // TRACK_INDEX leaves the shown track.
            Playlist newPlaylist = Podcast21883_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
                this.playlist = newPlaylist;
            }

            int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (newTrackIndex != -1) {
                this.loadTrack(newTrackIndex);
            }
        }
    }

    /**
     * Responds to the user's selection of one of the options menu items.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        Intent intent;
        switch (item.getItemId()) {
        case R.id.stop:
            // Stop is sent only when the player holds this playlist.
            if (this.isPlaylistPlaying()) {
                intent = new Intent("com.talsaza.pirith.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
                this.startService(intent);
            }
            break;
        case R.id.preferences:
            intent = new Intent(this, PodcastPreferences.class);
            this.startActivity(intent);
            break;
        case R.id.download:
            if (this.cacheService != null) {
                // Download from the options menu never autoplays: both the third argument and the
                // AUTOPLAY extra are false.
                this.cacheService.download(this.getCurrentUri(), false, false);
            } else {
                intent = new Intent("com.talsaza.pirith.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.talsaza.pirith.extra.FROM_URI", this.getCurrentUri());
                intent.putExtra("com.talsaza.pirith.extra.AUTOPLAY", false);
                this.startService(intent);
            }
            break;
        case R.id.cancel_download:
            if (this.cacheService != null) {
                this.cacheService.cancelDownload(this.getCurrentUri());
            }
            break;
        case R.id.goto_current_track:
            if (this.playlist != null) {
                // Jumps to the player's current track on this playlist; -1 means there is none,
                // and a toast says so.
                int currentTrackIndex = this.playlist.getCurrentIndex();
                if (currentTrackIndex != -1) {
                    this.loadTrack(currentTrackIndex);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            break;
        case R.id.rewind:
            if (this.isPlaylistPlaying()) {
                // Same steps as the rewind context entry, id 18.
                this.audioService.seekTo(0);
                if (this.cacheService != null && this.playlist != null) {
                    AudioItem nextTrack = this.playlist.getCurrentItem();
                    if (nextTrack != null) {
                        this.cacheService.setProgress(nextTrack.getUri(), 0);
                    }
                }

                if (this.getSeekBar() != null && this.isCurrentTrackPlaying()) {
                    this.seekBar.setProgress(0);
                    this.setCurrentTime("0:00");
                }
            }
            break;
        case R.id.delete:
            if (this.cacheService != null) {
                this.cacheService.deleteFile(this.getCurrentUri());
            } else {
                intent = new Intent("com.talsaza.pirith.AudioCache.action.DELETE", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.talsaza.pirith.extra.FROM_URI", this.getCurrentUri());
                this.startService(intent);
            }
            break;
        default:
            // Items MenuHelper handles count as handled; others go to the superclass.
            if (!MenuHelper.handleMenuItem(this, item)) {
                handled = super.onOptionsItemSelected(item);
            }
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

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Go to current track is shown when the service holds this playlist and its current index
        // is set and differs from trackIndex.
        if (this.gotoTrackItem != null) {
            if (this.playlist != null && this.audioService != null) {
                boolean playlistPlaying = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                int currentTrackIndex = this.playlist.getCurrentIndex();
                boolean visible = playlistPlaying && currentTrackIndex != -1 && currentTrackIndex != this.trackIndex;
                this.gotoTrackItem.setVisible(visible);
            } else {
                this.gotoTrackItem.setVisible(false);
            }
        }

        boolean tempFile;
        // All three download entries are hidden unless downloadEnabled is set and both the cache
        // service and playlist exist; then Download needs an uncached remote track that
        // canDownload allows, Cancel one that is queued or downloading, and Delete a cached remote
        // track.
        if (downloadEnabled && this.cacheService != null && this.playlist != null) {
            String fileName = this.getCurrentUri();
            AudioItem currentTrack = this.playlist.getItem(this.trackIndex);
            tempFile = currentTrack != null && currentTrack.isRemote() && !this.cacheService.isCached(fileName);
            if (this.downloadItem != null) {
                this.downloadItem.setVisible(tempFile && this.canDownload(fileName));
            }

            if (this.cancelDownloadItem != null) {
                this.cancelDownloadItem.setVisible(tempFile && this.isQueuedOrDownloading(fileName));
            }

            if (this.deleteItem != null) {
                this.deleteItem.setVisible(currentTrack != null && currentTrack.isRemote() && this.cacheService.isCached(this.getCurrentUri()));
            }
        } else {
            if (this.downloadItem != null) {
                this.downloadItem.setVisible(false);
            }

            if (this.cancelDownloadItem != null) {
                this.cancelDownloadItem.setVisible(false);
            }

            if (this.deleteItem != null) {
                this.deleteItem.setVisible(false);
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
        return super.onRetainNonConfigurationInstance();
    }

    /**
     * Saves the activity's state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The key matches the one onCreate reads back.
        outState.putInt("Track", this.trackIndex);
    }

    @Override
    protected void onStart() {
        super.onStart();
        LifecycleHelper.onStart(this);
        // The playlist is fetched from the manager only when none is held yet, so a playlist set
        // by onNewIntent is kept across a stop and start.
        if (this.playlist == null) {
            this.playlist = Podcast21883_PlaylistManager.getCurrentPlaylist();
            this.playlist = Podcast21883_PlaylistManager.getCurrentPlaylist();
            Playlist intentPlaylist = this.playlist;
        }

        Intent intent;
        int newTrackIndex;
        if (this.playlist != null) {
            // A remembered track wins over the launching intent's TRACK_INDEX.
            if (this.trackIndex != -1) {
                this.loadTrack(this.trackIndex);
            } else {
                intent = this.getIntent();
                if (intent != null) {
                    newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (newTrackIndex != -1) {
                        this.loadTrack(newTrackIndex);
                    }
                }
            }
        }

        this.playMode = PodcastPreferences.getDefaultPlayMode(this);
        // Binding is skipped while a bind is pending or done, so a repeated onStart does not bind
        // twice; the START intent carries player type 2, the same value as this screen's PLAY
        // intents.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            intent = new Intent("com.talsaza.pirith.audio.action.START", (Uri)null, this.getApplicationContext(), AudioService.class);
            intent.putExtra("com.talsaza.pirith.extra.PLAYER_TYPE", 2);
            this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!this.cacheServiceBound && !this.cacheServiceBinding) {
            this.cacheServiceBinding = true;
            intent = new Intent("com.talsaza.pirith.AudioCache.action.START", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
            this.bindService(intent, this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        IntentFilter intentFilter;
        // Each receiver is created and registered only if absent; onStop unregisters and nulls all
        // three so the next onStart registers them again.
        if (this.audioServiceReceiver == null) {
            intentFilter = new IntentFilter("com.talsaza.pirith.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.talsaza.pirith.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.talsaza.pirith.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.talsaza.pirith.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.talsaza.pirith.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new Podcast21883_Episode$AudioServiceReceiver(this);
            if (this.audioServiceReceiver != null) {
                this.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }

        if (this.fileDownloaderReceiver == null) {
            intentFilter = new IntentFilter("com.talsaza.pirith.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.talsaza.pirith.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.talsaza.pirith.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.talsaza.pirith.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.fileDownloaderReceiver = new Podcast21883_Episode$FileDownloaderReceiver(this);
            if (this.fileDownloaderReceiver != null) {
                this.registerReceiver(this.fileDownloaderReceiver, intentFilter);
            }
        }

        if (this.cacheReceiver == null) {
            intentFilter = new IntentFilter("com.talsaza.pirith.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.talsaza.pirith.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.talsaza.pirith.AudioCache.broadcast.DOWNLOADING");
            intentFilter.addAction("com.talsaza.pirith.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.talsaza.pirith.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.talsaza.pirith.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.talsaza.pirith.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.talsaza.pirith.AudioCache.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.cacheReceiver = new Podcast21883_Episode$AudioCacheServiceReceiver(this);
            if (this.cacheReceiver != null) {
                this.registerReceiver(this.cacheReceiver, intentFilter);
            }
        }

        // Does nothing until the audio service is bound; the audio connection calls it again once
        // it is.
        this.updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The cache is saved under the same file name the cache connection requests, through the
        // bound service or a SAVE_CACHE intent.
        if (this.cacheService != null) {
            this.cacheService.saveCache("Podcast21883_cache.dat");
        } else {
            Intent intent = new Intent("com.talsaza.pirith.AudioCache.action.SAVE_CACHE", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.talsaza.pirith.extra.FILENAME", "Podcast21883_cache.dat");
            this.startService(intent);
        }

        // Unbinding also covers a pending bind; the flags and service reference are reset so the
        // next onStart binds again.
        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
            this.audioService = null;
        }

        if (this.cacheServiceBound || this.cacheServiceBinding) {
            this.unbindService(this.cacheConnection);
            this.cacheServiceBound = false;
            this.cacheServiceBinding = false;
            this.cacheService = null;
        }

        if (this.audioServiceReceiver != null) {
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.fileDownloaderReceiver != null) {
            this.unregisterReceiver(this.fileDownloaderReceiver);
            this.fileDownloaderReceiver = null;
        }

        if (this.cacheReceiver != null) {
            this.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }

        // Dropping these views makes their next use look them up again.
        this.statusText = null;
        this.seekBar = null;
        LifecycleHelper.onStop(this);
    }

    static class AudioServiceConnection implements ServiceConnection {
        private final Podcast21883_Episode episode;

        AudioServiceConnection(Podcast21883_Episode episode) {
            this.episode = episode;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Once the player is bound the shown track is reloaded so buttons, status and seek bar
            // reflect its state.
            this.episode.audioService = ((LocalBinder<AudioService>) binder).getService();
            this.episode.serviceBound = true;
            if (this.episode.trackIndex >= 0) {
                this.episode.loadTrack(this.episode.trackIndex);
            }
            this.episode.updateSeekBar();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            this.episode.audioService = null;
            this.episode.serviceBound = false;
        }
    }

    static class AudioCacheServiceConnection implements ServiceConnection {
        private final Podcast21883_Episode episode;

        AudioCacheServiceConnection(Podcast21883_Episode episode) {
            this.episode = episode;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            this.episode.cacheService = ((LocalBinder<AudioCacheService>) binder).getService();
            this.episode.cacheServiceBound = true;
            // Asks the cache service for this podcast's cache file; the LOADED broadcast naming
            // that file makes AudioCacheServiceReceiver refresh the download entries.
            this.episode.cacheService.requestCache("Podcast21883_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            this.episode.cacheService = null;
            this.episode.cacheServiceBound = false;
        }
    }

    static class PlayClickListener implements View.OnClickListener {
        private final Podcast21883_Episode episode;

        PlayClickListener(Podcast21883_Episode episode, byte unused) {
            this.episode = episode;
        }

        @Override
        public void onClick(View view) {
            // Plays the shown track in the preferred play mode.
            this.episode.playTrack(this.episode.playMode);
        }
    }

    static class PauseClickListener implements View.OnClickListener {
        private final Podcast21883_Episode episode;

        PauseClickListener(Podcast21883_Episode episode, byte unused) {
            this.episode = episode;
        }

        @Override
        public void onClick(View view) {
            this.episode.pausePlayback();
        }
    }

    /**
     * Dragging shows the chosen time; letting go seeks the player when it is on the shown track.
     * Otherwise the seek bar position is where the next play starts.
     */
    static class SeekListener implements SeekBar.OnSeekBarChangeListener {
        private final Podcast21883_Episode episode;

        SeekListener(Podcast21883_Episode episode) {
            this.episode = episode;
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // fromUser skips the setProgress calls made by updateSeekBar and the receivers, which
            // set the time text themselves.
            if (fromUser) {
                this.episode.setCurrentTime(TimeFormatter.formatMillis(progress));
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            if (this.episode.isCurrentTrackPlaying()) {
                // A true isCurrentTrackPlaying guarantees audioService is set before seekTo is
                // called.
                this.episode.audioService.seekTo(seekBar.getProgress());
            }
        }
    }

    static class ProgressRunnable implements Runnable {
        private final Podcast21883_Episode episode;

        ProgressRunnable(Podcast21883_Episode episode) {
            this.episode = episode;
        }

        @Override
        public void run() {
            // Each run refreshes the seek bar, and updateSeekBar reposts this runnable while the
            // player is playing.
            this.episode.updateSeekBar();
        }
    }

    /**
     * While the shown track plays, each tick shows the player's position.
     */
    static class IndicatorCallback implements ProgressTicker.Callback {
        private final Podcast21883_Episode episode;

        IndicatorCallback(Podcast21883_Episode episode) {
            this.episode = episode;
        }

        @Override
        public void onTick() {
            // isCurrentTrackPlaying is checked first, which also guarantees audioService is set
            // before it is read.
            if (this.episode.isCurrentTrackPlaying() && this.episode.audioService.isPlaying()) {
                this.episode.setCurrentTime(TimeFormatter.formatMillis(this.episode.audioService.getPosition()));
            }
        }
    }
}
