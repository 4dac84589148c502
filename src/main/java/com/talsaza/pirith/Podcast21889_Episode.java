/*
 * Episode screen for one track of a podcast playlist. It shows the track's details, plays, pauses
 * and seeks it through the bound AudioService, and downloads, cancels or deletes its cached copy
 * through the bound AudioCacheService. onStart binds both services and registers three broadcast
 * receivers; onStop saves the cache, unbinds and unregisters, so the service fields are null
 * outside that window and most methods check them. Broadcasts come back through the receivers into
 * the static helpers here, which redraw the screen. currentTrack selects the shown item and is
 * compared with the service's playlist and track index to decide whether playback state belongs to
 * this screen.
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
 * The listeners, connections, runnables and the three receivers all hold this activity and reach
 * into its package-private fields and static helpers. Those members are the interface the
 * receivers depend on, and renaming them breaks the receiver classes.
 */
public class Podcast21889_Episode extends SherlockActivity {

    /**
     * Whether the download options are offered.
     */
    private static boolean downloadsEnabled = false;
    
    /**
     * Whether the share button is shown.
     */
    private boolean shareEnabled = false;

    /**
     * The file identifier to save the cache to.
     */
    static final String CACHE_FILE = "Podcast21889_cache.dat"; 

    /**
     * Used to access the theme resources.
     */
    private static ThemeHelper resourceHelper = new ThemeHelper();

    /**
     * Identifier used to look up the podcast's title; -1 until looked up.
     */
    int actionBarTitleId = -1;

    /**
     * The current playlist for this podcast.
     */
    Playlist playlist;
    
    /**
     * The current track for this podcast.
     */
    int currentTrack = -1;
    
    /**
     * Holds a reference to the options menus.
     */
    private MenuItem gotoCurrentItem;
    /**
     * These menu items are stored in onCreateOptionsMenu. They are null until the menu is first
     * created, so updateOptionsMenu and onPrepareOptionsMenu skip them before that.
     */
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * Package-visible so the static helpers updateDownloadProgress and hideDownloadProgress can
     * look it up once and keep it.
     */
    ProgressBar downloadProgress;
    
    /**
     * Shows the cache and playback status.
     */
    private TextView statusView;
    
    /**
     * Progress seek bar that displays the audio's progress.
     */
    SeekBar seekBar;
    
    /**
     * The UI components that display the current time and the total time.
     */
    TextView currentTimeView;
    /**
     * Found on first use by setTotalTimeText, the same lazy lookup used for the status view, seek
     * bar and current time view.
     */
    private TextView totalTimeView;
    
    /**
     * The background image view.
     */
    private ImageView backgroundImage;

    /**
     * The play button displayed while the audio is paused.
     */
    private ImageButton playButton;
    
    /**
     * The pause button displayed while the audio is playing.
     */
    private ImageButton pauseButton;
    
    /**
     * The layout holding the play and pause buttons.
     */
    private View buttonsView;
    
    /**
     * The play click listener.
     */
    private PlayClickListener playClickListener = new PlayClickListener(this, (byte) 0);

    /**
     * The pause click listener.
     */
    private PauseClickListener pauseClickListener = new PauseClickListener(this, (byte) 0);

    /**
     * Tells us if the service is bound.
     */
    boolean serviceBound;
    /**
     * Set when a bind is requested and cleared only in onStop. Together with serviceBound, it
     * stops onStart and startAndBind from binding twice, and it tells onStop that unbindService is
     * needed even if the connection never completed.
     */
    private boolean serviceBinding;
    
    /**
     * The audio service class - this is used to control the newer audio
     * service.
     */
    AudioService audioService;

    /**
     * Service connection callback for AudioService.
     */
    private ServiceConnection audioConnection = new AudioServiceConnection(this);

    /**
     * The audio receiver is used to receive messages from the audio service.
     */
    private Podcast21889_Episode$AudioServiceReceiver audioReceiver;

    /**
     * Tells us if the download service is bound.
     */
    boolean cacheServiceBound;
    /**
     * The same bind guard for the cache service. onStop unbinds when either flag is set, then
     * clears both.
     */
    private boolean cacheServiceBinding;
    
    /**
     * The cache service that manages the cached files.
     */
    AudioCacheService cacheService;
    
    /**
     * Service connection callback for AudioCacheService.
     */
    private ServiceConnection cacheConnection = new CacheServiceConnection(this);

    /**
     * Receivers for the file downloader and the audio cache service.
     */
    private Podcast21889_Episode$FileDownloaderReceiver downloaderReceiver;
    /**
     * Each receiver is created and registered in onStart only while its field is null, then
     * unregistered and reset to null in onStop. Each receiver is therefore registered at most once
     * per start.
     */
    private Podcast21889_Episode$AudioCacheServiceReceiver cacheReceiver;
    
    boolean extraFlag;
    
    /**
     * The last used play mode.
     */
    PlayMode playMode = PlayMode.STREAM;
    
    /**
     * Ticker that is started while playing and cancelled while paused.
     */
    private ProgressTicker progressTicker = new ProgressTicker(new TickerCallback(this));
    
    /**
     * Used to update the UI elements in a safe manner.
     */
    final Handler handler = new Handler();

    /**
     * Defines a Runnable to update the seekbar.
     */
    Runnable progressUpdater = new ProgressRunnable(this);
    
    /**
     * Returns a reference to the SeekBar. If we don't have one yet, look it up.
     * Returns null if the view can't be found.
     */
    final SeekBar getSeekBar() {
        // Keeps the lookup. onStop clears seekBar, so after a restart the view is looked up again
        // here.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * If the cache service is active, update the status otherwise
     * set it to the given default status.
     */
    final CacheStatus resolveStatus(String uri, CacheStatus defaultStatus) {
        // Starts at NONE so a missing cache service falls through to the default. Example while
        // playing: a track the cache marks DOWNLOADED shows DOWNLOADED, while one the cache
        // reports as NONE shows PLAYING.
        CacheStatus status = CacheStatus.NONE;
        if (cacheService != null) {
            status = cacheService.getStatus(uri);
        }
        
        if (status == CacheStatus.NONE) {
            return defaultStatus;
        }
        else {
            return status;
        }
    }
    
    /**
     * Updates the UI to reflect the given track.
     */
    private void showTrack(int index) {
        // Without a playlist or an item at index, nothing changes, including currentTrack. The
        // index is adopted only after its item is found.
        if (playlist == null) {
            return;
        }
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        currentTrack = index;
        
        String title = item.getTitle();
        String description = item.getDescription();
        String displayDate = "";
        // A parsable date is shown relative to now, abbreviated, with a one-minute resolution
        // (60000 ms). A date that does not parse is shown as given. A missing or empty date hides
        // the date view.
        if (item.getDate() != null && item.getDate().length() > 0) {
            Date parsedDate = DateParser.parse(item.getDate());
            final Date now = new Date();
            if (parsedDate != null) {
                CharSequence relDate = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(),
                        now.getTime(), 60000L,
                        DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
                displayDate = relDate.toString();
            }
            else {
                displayDate = item.getDate();
            }
        }
        
        TextView titleView = (TextView) findViewById(R.id.title_text);
        if (titleView != null) {
            titleView.setText(title);
        }
        TextView trackView = (TextView) findViewById(R.id.track_text);
        // The label is one-based: index 0 of a 12-item playlist fills the x_of_y string with 1 and
        // 12.
        if (currentTrack != -1 && playlist != null) {
            String trackLabel = getString(R.string.x_of_y, currentTrack + 1,
                    playlist.size());
            if (trackView != null) {
                trackView.setText(trackLabel);
                trackView.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (trackView != null) {
                trackView.setVisibility(View.GONE);
            }
        }
        TextView dateView = (TextView) findViewById(R.id.date_text);
        if (displayDate != null && displayDate.length() > 0) {
            if (dateView != null) {
                dateView.setText(displayDate);
                dateView.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (dateView != null) {
                dateView.setVisibility(View.GONE);
            }
        }
        // A null description shows no_description, so text from the previously shown track is not
        // left behind.
        TextView descriptionView = (TextView) findViewById(R.id.description_text);
        if (descriptionView != null) {
            if (description != null) {
                descriptionView.setText(description);
            }
            else {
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
        }
        else {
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
        
        // The cached status and resume position are shown first. If the audio service is bound,
        // the block below may replace them according to its player state.
        updateCacheStatus(item.getUri());
        updateSeekFromCache(item.getUri());
        // The duration is in seconds, but the seek bar counts milliseconds. A 95 s item gets the
        // formatSeconds(95) text and a max of 95000. Items without a positive duration keep the
        // previous max and total text.
        if (item.getDuration() > 0) {
            setTotalTimeText(TimeFormatter.formatSeconds(item.getDuration()));
            if (getSeekBar() != null) {
                seekBar.setMax(item.getDuration() * 1000);
            }
        }

        // Both menu updates are needed because changing currentTrack affects the goto item as well
        // as the download, cancel and delete items.
        updateMenuItems();
        updateOptionsMenu();
        
        // Follows the same steps as onPlayerStateChanged, but is driven by the service's current
        // state instead of a broadcast, so a screen opened mid-playback starts in the right state.
        if (audioService != null) {
            updatePlayButtons(audioService.isPlaying());
            
            PlayerState state = audioService.getState();
            if (state == PlayerState.Playing) {
                syncSeekBar();
                showPlayingTicker();
                showStatus(resolveStatus(getCurrentUri(), CacheStatus.PLAYING));
            }
            else if (state == PlayerState.Paused) {
                showPausedState();
                showStatus(CacheStatus.PAUSED);
            }
            else if (state == PlayerState.Stopped) {
                resetSeekBar();
                showPausedState();
                showStatus(resolveStatus(getCurrentUri(), CacheStatus.STOPPED));
            }
            else if (state == PlayerState.Preparing) {
                showPlayingTicker();
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(currentTrack);
                    // Buffering text appears only for a remote item the cache does not hold. Local
                    // and cached items keep the status set above.
                    if (currentItem != null && currentItem.isRemote()) {
                        // For non-local items only
                        if (cacheService == null || !cacheService.isCached(currentItem.getUri())) {
                            showStatusText(getString(R.string.buffering));
                        }
                    }
                }
            }
        }
        
        String analyticsLabel = "Podcast (" + MenuHelper.getTitle(this, actionBarTitleId) + ")";
    }
    
    /**
     * Start the AudioService and bind to it.
     */
    private void startAndBind(Intent intent) {
        // The service is started as well as bound, so it keeps running after onStop unbinds. The
        // PLAY intent is delivered through startService in both branches.
        startService(intent);
        // If a bind is already done, only the seek bar is resynced. Otherwise
        // AudioServiceConnection syncs it once the connection arrives.
        if (!serviceBound) {
            serviceBinding = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        else {
            syncSeekBar();
        }
    }
    
    /**
     * Static bridges like this one let the receivers reach private instance methods. Each one
     * forwards to the matching method of the given episode.
     */
    static void onTrackChanged(Podcast21889_Episode episode, int index) {
        episode.showTrack(index);
    }

    /**
     * Shows the download progress bar while the download is incomplete.
     */
    static void updateDownloadProgress(Podcast21889_Episode episode, int progress, int max) {
        // Example: 40 of 100 units shows the bar at 40. At 100 of 100 the bar is hidden, so the
        // last progress broadcast removes it without a separate call.
        if (episode.downloadProgress == null) {
            episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
        }
        if (episode.downloadProgress != null) {
            episode.downloadProgress.setMax(max);
            episode.downloadProgress.setProgress(progress);
            episode.downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
        }
    }

    static void startAudioService(Podcast21889_Episode episode, Intent intent) {
        episode.startAndBind(intent);
    }

    /**
     * Updates the buttons, seek bar, ticker and status for a new player state.
     */
    static void onPlayerStateChanged(Podcast21889_Episode episode, PlayerState state) {
        // Only Playing shows the pause button. Preparing starts the ticker but keeps the play
        // button visible.
        episode.updatePlayButtons(state == PlayerState.Playing);
        if (state == PlayerState.Playing) {
            episode.syncSeekBar();
            episode.showPlayingTicker();
            // Playing shows the cache's own status for the track when it has one, else PLAYING.
            // Stopped falls back to STOPPED in the same way, which showStatus renders as empty
            // text.
            episode.showStatus(episode.resolveStatus(episode.getCurrentUri(), CacheStatus.PLAYING));
        }
        else if (state == PlayerState.Paused) {
            episode.showPausedState();
            episode.showStatus(CacheStatus.PAUSED);
        }
        else if (state == PlayerState.Stopped) {
            episode.resetSeekBar();
            episode.showPausedState();
            episode.showStatus(episode.resolveStatus(episode.getCurrentUri(), CacheStatus.STOPPED));
        }
        else if (state == PlayerState.Preparing) {
            episode.showPlayingTicker();
            if (episode.playlist != null) {
                AudioItem currentItem = episode.playlist.getItem(episode.currentTrack);
                if (currentItem != null && currentItem.isRemote()
                        && (episode.cacheService == null || !episode.cacheService.isCached(currentItem.getUri()))) {
                    episode.showStatusText(episode.getString(R.string.buffering));
                }
            }
        }
    }

    static void updateStatus(Podcast21889_Episode episode, CacheStatus status) {
        episode.showStatus(status);
    }

    static void requestPlayback(Podcast21889_Episode episode, PlayMode mode) {
        episode.startPlayback(mode);
    }

    /**
     * Stores the given status in the cache, with the current playback
     * position if the audio service knows it.
     */
    static void saveCacheStatus(Podcast21889_Episode episode, String uri, CacheStatus status) {
        // Nothing is stored without a URI, a cache service and a playlist. Without a bound audio
        // service, progress stays -1 and only the status is stored. A -1 reported by the service
        // is treated the same way.
        if (uri != null && episode.cacheService != null && episode.playlist != null) {
            int progress;
            if (episode.audioService != null) {
                progress = episode.audioService.getPosition();
            }
            else {
                progress = -1;
            }
            if (progress != -1) {
                episode.cacheService.setProgressAndStatus(uri, progress, status);
            }
            else {
                episode.cacheService.setStatus(uri, status);
            }
        }
    }

    /**
     * Uses the same lazy lookup as updateDownloadProgress, so either method can run first.
     */
    static void hideDownloadProgress(Podcast21889_Episode episode) {
        if (episode.downloadProgress == null) {
            episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
        }
        if (episode.downloadProgress != null) {
            episode.downloadProgress.setVisibility(View.GONE);
        }
    }

    static void showPlayButton(Podcast21889_Episode episode) {
        episode.updatePlayButtons(false);
    }
    
    /**
     * Update the play buttons visibility, as well as the entire button
     * overlay clickability
     */
    private void updatePlayButtons(boolean isPlaying) {
        // Exactly one of play and pause is visible, and the click listener on the whole button
        // area follows it. While playing, a tap anywhere on it pauses; otherwise it starts
        // playback.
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
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener); 
        }
        
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }
    
    /**
     * Returns true if the menu may contain the download option for the
     * current track
     */
    private boolean isDownloadable(String uri) {
        // Returns false without a cache service. The statuses QUEUED, DOWNLOADING, DOWNLOADED and
        // PLAYING block a new download; any other, such as NONE, CANCELLED or ERROR, allows one.
        boolean canDownload = false;
        if (cacheService != null) {
            CacheStatus status = cacheService.getStatus(uri);
            
            if (
                    status != CacheStatus.QUEUED &&
                    status != CacheStatus.DOWNLOADING &&
                    status != CacheStatus.DOWNLOADED &&
                    status != CacheStatus.PLAYING) {
                canDownload = true;
            }
        }
        return canDownload;
    }
   
    /**
     * Returns true if the audio service is currently playing a playlist item.
     */
    private boolean isServiceOnPlaylist() {
        // Compares only the service's playlist id with this playlist. Unlike
        // isCurrentTrackPlaying, it accepts any track of the playlist.
        return audioService != null && playlist != null &&
        playlist.hasId(audioService.getPlaylistId()); 
    }

    /**
     * If true, the service is currently queued, or downloading a file this
     * item.
     */
    private boolean isQueuedOrDownloading(String uri) {
        // Backs the cancel options. A status of QUEUED or DOWNLOADING means there is something to
        // cancel.
        boolean isAqueued = false;
        if (cacheService != null) {
            CacheStatus status = cacheService.getStatus(uri);
            if (status == CacheStatus.QUEUED ||
                    status == CacheStatus.DOWNLOADING) {
                isAqueued = true;
            }
        }
        return isAqueued;
    }
    
    /**
     * Returns true if the service is on this playlist and at the track
     * index shown in this activity.
     */
    private boolean isCurrentTrackPlaying() {
        // Checks only the playlist id and the track index, not whether audio is running. Callers
        // add isPlaying or isPaused when they need that.
        if (audioService != null && playlist != null &&
                playlist.hasId(audioService.getPlaylistId()) &&
                audioService.getTrackIndex() == currentTrack) {
            return true;
        }
        return false;
    }
    
    /**
     * Returns true if the item has the same URI as the currently displayed
     * track item (user interface).
     */
    final boolean isCurrentTrack(String uri) {
        // Null or empty URIs never match, so broadcasts without a file, or arriving while no item
        // is shown, are ignored.
        return (uri != null && uri.length() > 0 &&
                uri.equals(getCurrentUri()));
    }
    
    /**
     * Pause the playback if the current track is playing.
     */
    final void pausePlayback() {
        // Does nothing unless the service is on this playlist and the shown track, so a tap here
        // cannot pause a different track. The cache records PAUSED before the PAUSE intent is
        // sent.
        if (audioService != null && playlist != null &&
                playlist.hasId(audioService.getPlaylistId()) &&
                audioService.getTrackIndex() == currentTrack) {
            if (cacheService != null) {
                String curUri = getCurrentUri();
                cacheService.setStatus(curUri, CacheStatus.PAUSED);
            }
            startService(new Intent("com.talsaza.pirith.audio.action.PAUSE", null,
                    getApplicationContext(),
                    AudioService.class));
        }
    }
    
    /**
     * Shows the status text if the TextView is visible.
     */
    final void showStatusText(String statusText) {
        // Free text such as buffering, byte counts or errors stays until the next showStatus or
        // showStatusText call replaces it.
        if (statusView == null) {
            statusView = (TextView) findViewById(R.id.status_text);
        }
        if (statusView != null) {
            statusView.setText(statusText);
        }
    }

    /**
     * Returns the seek bar's position, or 0 if there is no seek bar.
     */
    private int getSeekPosition() {
        // Returns the seek bar's position in milliseconds, the unit of its max. startPlayback
        // passes it straight into SEEK_TO and the cache.
        int seekPosition = 0;
        if (getSeekBar() != null) {
            seekPosition = seekBar.getProgress(); 
        }
        return seekPosition;
    }
    
    /**
     * Updates the cache status text.
     */
    final void updateCacheStatus(String item) {
        // Shows the cache's status as is, with no fallback. Without a cache service, the status
        // text is left unchanged.
        if (cacheService != null) {
            CacheStatus status = cacheService.getStatus(item);
            showStatus(status);
        }
    }

    /**
     * Updates the seek pointer from the cache, if the service exists.
     */
    final void updateSeekFromCache(String item) {
        // Only a positive stored position is applied. A position of 0 or a missing entry leaves
        // the seek bar where it was instead of resetting it.
        if (cacheService != null) {
            int progress = cacheService.getProgress(item);
            
            if (progress > 0 && getSeekBar() != null) {
                seekBar.setProgress(progress);
                setCurrentTimeText(TimeFormatter.formatMillis(progress));
            }
        }
    }
    
    /**
     * Get the current file URI.
     */
    final String getCurrentUri() {
        // Returns an empty string rather than null when no item sits at currentTrack, so callers
        // can call equals on the result. Callers that compare broadcast URIs also check for length
        // first.
        AudioItem item = (playlist != null) ? playlist.getItem(currentTrack) : null;
        return (item != null) ? item.getUri() : "";
    }
    
    /**
     * Displays the "Go to current track" menu item in the menu
     */
    final void updateMenuItems() {
        // The item is visible when the service is on this playlist and the playlist's current
        // index differs from the shown track. Example: current index 3 while track 5 is shown
        // makes it visible. The menu is rebuilt only when the visibility actually changes.
        if (gotoCurrentItem != null) {
            boolean oldValue = gotoCurrentItem.isVisible();
            boolean newValue = (audioService != null &&
                    currentTrack != -1 && 
                    isServiceOnPlaylist() &&
                    (playlist == null || (playlist.getCurrentIndex() != currentTrack))); 
            
            if (playlist != null && audioService != null) {
                if (oldValue != newValue) {
                    gotoCurrentItem.setVisible(newValue);
                    invalidateOptionsMenu();
                }
            }
            else {
                if (oldValue != newValue)  {
                    gotoCurrentItem.setVisible(newValue);
                    invalidateOptionsMenu();
                }
            }
        }
    }
    
    /**
     * Starts playback of the current track, streaming it, playing it from
     * the cache or downloading it, depending on the item and the play mode.
     */
    private void startPlayback(PlayMode playType) {
        // Nothing happens unless currentTrack is a valid index. A bound service is first given
        // this playlist, refreshed and put into manual control, then the PLAY intent carries the
        // track index.
        if (playlist != null && playlist.isValidIndex(currentTrack)) {
            Intent toService;
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.refresh();
                audioService.setManualControl(true);
            }
            AudioItem toPlay = playlist.getItem(currentTrack);
            if (toPlay == null) {
                return;
            }
            // Remote items that are neither local nor live either play from the cache, stream when
            // the mode is STREAM, or download with autoplay. Local and live items go to the last
            // branch and play directly.
            if (!toPlay.isLocal() && !toPlay.isLiveStream()) {
                if (!toPlay.isExternal() && toPlay.isRemote()) {
                    if (cacheService != null) {
                        if (cacheService.isCached(toPlay.getUri())) {
                            toService = new Intent("com.talsaza.pirith.audio.action.PLAY", null,
                                    getApplicationContext(), AudioService.class);
                            toService.putExtra("com.talsaza.pirith.extra.TRACK_INDEX", currentTrack);
                            toService.putExtra("com.talsaza.pirith.extra.PLAYER_TYPE", 2);
                            // The seek bar position is both sent as SEEK_TO and stored in the
                            // cache as the track's progress.
                            int seekPosition = getSeekPosition();
                            toService.putExtra("com.talsaza.pirith.extra.SEEK_TO", seekPosition);
                            cacheService.setProgress(toPlay.getUri(), seekPosition);
                            // For a cached file, STREAMING is shown only if the service is already
                            // streaming this same track; otherwise the status is PLAYING.
                            if (audioService != null && isCurrentTrack(audioService.getCurrentItem().getUri())
                                    && audioService.isStreaming()) {
                                showStatus(CacheStatus.STREAMING);
                            }
                            else {
                                showStatus(CacheStatus.PLAYING);
                            }
                            startAndBind(toService);
                        }
                        else if (playType == PlayMode.STREAM) {
                            toService = new Intent("com.talsaza.pirith.audio.action.PLAY", null,
                                    getApplicationContext(), AudioService.class);
                            toService.putExtra("com.talsaza.pirith.extra.TRACK_INDEX", currentTrack);
                            toService.putExtra("com.talsaza.pirith.extra.PLAYER_TYPE", 2);
                            int seekPosition = getSeekPosition();
                            toService.putExtra("com.talsaza.pirith.extra.SEEK_TO", seekPosition);
                            cacheService.setProgress(toPlay.getUri(), seekPosition);
                            // For a stream request, PLAYING is shown only if the service already
                            // plays this track from a local file; otherwise the status is
                            // STREAMING.
                            if (audioService != null && isCurrentTrack(audioService.getCurrentItem().getUri())
                                    && audioService.isPlayingLocal()) {
                                showStatus(CacheStatus.PLAYING);
                            }
                            else {
                                showStatus(CacheStatus.STREAMING);
                            }
                            startAndBind(toService);
                        }
                        else if (isDownloadable(toPlay.getUri())) {
                            // Not cached and not streamed: download it and play it when done
                            String uri = toPlay.getUri();
                            if (uri != null && uri.length() > 0) {
                                // A download needs external storage. Without it, a toast is shown
                                // and no status changes.
                                if (StorageChecker.isExternalStorageAvailable()) {
                                    cacheService.setProgress(toPlay.getUri(), getSeekPosition());
                                    // The third argument matches the AUTOPLAY extra the context
                                    // menu sends when it falls back to an intent. The cache
                                    // receiver therefore starts playback once this download
                                    // reports DOWNLOADED. The progress is stored first so the seek
                                    // position is kept.
                                    boolean success = cacheService.download(uri, false, true);
                                    if (!success) {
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
                // Local or live item: play it directly
                toService = new Intent("com.talsaza.pirith.audio.action.PLAY", null,
                        getApplicationContext(), AudioService.class);
                toService.putExtra("com.talsaza.pirith.extra.TRACK_INDEX", currentTrack);
                toService.putExtra("com.talsaza.pirith.extra.PLAYER_TYPE", 2);
                // Local and live items skip the cache check. A bound cache only records their seek
                // position.
                int seekPosition = getSeekPosition();
                toService.putExtra("com.talsaza.pirith.extra.SEEK_TO", seekPosition);
                if (cacheService != null) {
                    cacheService.setProgress(toPlay.getUri(), seekPosition);
                }
                showStatus(CacheStatus.PLAYING);
                startAndBind(toService);
            }
        }
    }
    
    /**
     * Synchronizes the seek bar with the service, if the service is playing
     * and we can display that on the current activity, otherwise resets it.
     */
    final void syncSeekBar() {
        // Looks the view up on every call, so the seek bar is found again after onStop clears the
        // field. Nothing happens without both the view and a bound audio service.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean sameTrack = playlist != null && playlist.hasId(audioService.getPlaylistId()) &&
                    audioService.getTrackIndex() == currentTrack;
            
            // Service values are used only when the service is prepared and on the shown track.
            // Its duration and position are milliseconds and replace the max that showTrack
            // derived from the item's seconds.
            if (audioService.isPrepared() && sameTrack) {
                seekBar.setMax(audioService.getDuration());
                int audioProgress = audioService.getPosition();
                if (audioProgress > 0) {
                    seekBar.setProgress(audioProgress);
                    setCurrentTimeText(TimeFormatter.formatMillis(audioProgress));
                }
                else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                    
                int duration = audioService.getDuration();
                if (duration > 0) {
                    setTotalTimeText(TimeFormatter.formatMillis(duration));
                }
                else {
                    setTotalTimeText("0:00");
                }
                
                // Start the progress updates only if the service is playing
                if (audioService.isPlaying()) {
                    // progressUpdater calls this method again, so this one-second refresh repeats
                    // only while the service is prepared, on this track and playing. Once playback
                    // pauses or moves away, the next pass no longer posts it.
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
                
            }
            else {
                // When the service's state cannot be shown, the cached resume point is used
                // instead, or 0 if there is none.
                AudioItem pairs = (playlist != null) ? playlist.getItem(currentTrack) : null;
                if (cacheService != null && pairs != null) {
                    // If we can't show the playing state, show the cached progress
                    int progress = cacheService.getProgress(pairs.getUri());
                    if (progress > 0) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.formatMillis(progress));
                    }
                    else {
                        seekBar.setProgress(0);    
                        setCurrentTimeText("0:00");
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
            }
            // The listener is attached on every sync, so a seek bar looked up again after a
            // restart also gets one.
            seekBar.setOnSeekBarChangeListener(new SeekBarListener(this));
            
            // Update play/ pause buttons
            updatePlayButtons(audioService.isPlaying() && sameTrack);
        }
    }
    
    /*
     * Set UI text to the given total time string.
     */
    private void setTotalTimeText(String timeStr) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeStr);
        }
    }
    
    /**
     * Update the options menu.
     */
    final void updateOptionsMenu() {
        // Without a cache service or playlist, all three items are hidden. isPlayable means remote
        // and not yet cached. Download needs that plus isDownloadable, and cancel needs that plus
        // a DOWNLOADING status. Delete needs a remote, cached item, so it never shows together
        // with the other two.
        boolean invalidate = false;
        
        if (cacheService != null && playlist != null) {
            String currentUri = getCurrentUri();
            AudioItem currentItem = playlist.getItem(currentTrack);
            boolean isPlayable = (currentItem != null && currentItem.isRemote())
            && !cacheService.isCached(currentUri);

            if (downloadItem != null) {
                boolean oldValue = downloadItem.isVisible();
                boolean newValue = isPlayable && isDownloadable(currentUri);
                
                if (oldValue != newValue) {
                    downloadItem.setVisible(newValue);
                    invalidate = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean oldValue = cancelDownloadItem.isVisible();
                boolean newValue = isPlayable &&
                        (cacheService != null && cacheService.getStatus(currentUri) == CacheStatus.DOWNLOADING);
                
                if (oldValue != newValue) {
                    cancelDownloadItem.setVisible(newValue);
                    invalidate = true;
                }
            }
            if (deleteItem != null) {
                boolean oldValue = deleteItem.isVisible();
                boolean newValue = currentItem != null && currentItem.isRemote() && cacheService.isCached(getCurrentUri());
                
                if (oldValue != newValue) {
                    deleteItem.setVisible(newValue);
                    invalidate = true;
                }
            }
        }
        else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                invalidate = true;
            }
            if (cancelDownloadItem != null &&
                    cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                invalidate = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                invalidate = true;
            }
        }
        
        // Only if an option was added or removed
        if (invalidate) {
            // The rebuild runs onPrepareOptionsMenu again, and that method sets the final
            // visibility, including the downloadsEnabled switch this method does not check.
            invalidateOptionsMenu();
        }
    }

    /**
     * Update the current time text.
     */
    final void setCurrentTimeText(String time) {
        // Looked up once and kept. showPlayingTicker relies on this field being set by an earlier
        // call.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }
    
    /**
     * Reset the seek bar's position and displayed
     */
    final void resetSeekBar() {
        // Keeps the max and resets only the position and the time text to zero.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Cancels the progress ticker while paused.
     */
    final void showPausedState() {
        // Only stops the ticker. The callers set the buttons and the status themselves.
        if (progressTicker != null) {
            progressTicker.stop();
        }
    }
    
    /**
     * Starts the progress ticker and shows the current time.
     */
    final void showPlayingTicker() {
        // Needs currentTimeView to be found already. Until setCurrentTimeText has run once, the
        // ticker is not started.
        if (progressTicker != null && currentTimeView != null) {
            progressTicker.start(); 
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Display the given status on the UI for the given podcast.
     */
    private void showStatus(CacheStatus status) {
        // STOPPED and READY clear the text instead of showing a label. Every other status shows
        // the text from getLabel.
        if (statusView == null) {
            statusView = (TextView) findViewById(R.id.status_text); 
        }
        
        if (statusView != null) {
            if (status != CacheStatus.STOPPED &&
                    status != CacheStatus.READY) {
                statusView.setText(status.getLabel(this));
            }
            else {
                statusView.setText("");
            }
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.podcast_episode_podcast21889);
        
        TextView statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null) {
            try {
                statusText.setTextColor(ColorParser.parseColor("#bebebe"));
            }
            catch (IllegalArgumentException ex) {
                // Keep the default color
            }
        }
        
        // View listeners
        if (playButton == null) {
            // The play and pause buttons get both click and context-menu handling. The surrounding
            // buttons view gets only the context menu here; updatePlayButtons sets its click
            // listener later.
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
  
        // -1 means the title has not been looked up yet. A negative result from findTitleIndex
        // makes the action bar fall back to app_name.
        if (actionBarTitleId == -1) {
            actionBarTitleId = MenuHelper.findTitleIndex(this, "com.talsaza.pirith.Podcast21889");
        }
        // Action Bar
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            MenuHelper.setupActionBar(actionBar, true, resourceHelper.getStyle(this, "list"));
            if (actionBarTitleId >= 0) {
                MenuHelper.setTitle(actionBar, MenuHelper.getTitle(this, actionBarTitleId));
            }
            else {
                MenuHelper.setTitle(actionBar, getString(R.string.app_name));
            }
        }
       
        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null) {
            ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.podcast21889_background_image);
        }
        /*
         * Populate fields with the saved state or the data from the Intent
         */
        if (savedInstanceState != null) {
            // The restored track is shown here only if a playlist is already set. Otherwise
            // onStart loads the playlist and shows currentTrack.
            currentTrack = savedInstanceState.getInt("Track");
            if (playlist != null && currentTrack != -1) {
                showTrack(currentTrack);
            }
        }
        
        if (playlist != null && currentTrack == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int track = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast21889_PlaylistManager.getPlaylist();
                showTrack(track);
            }
        }
        
        // Register for lifecycle events
        LifecycleHelper.onCreate(this);
        
        // Handle the volume keys and switch them to the media audio stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        
        // Register for lifecycle events
        LifecycleHelper.onStart(this);
        
        if (playlist == null) {
            playlist = Podcast21889_PlaylistManager.getPlaylist();
            playlist = Podcast21889_PlaylistManager.getPlaylist();
        }
        
        // A restored or already shown track wins over the intent. TRACK_INDEX is read only while
        // currentTrack is still -1.
        if (playlist != null) {
            if (currentTrack != -1) {
                showTrack(currentTrack);
            }
            else {
                Intent intent = getIntent();
                if (intent != null) {
                    int track = intent.getIntExtra("TRACK_INDEX", -1);
                    if (track != -1) {
                        showTrack(track);
                    }
                }
            }
        }

        // Set default play mode
        playMode = PodcastPreferences.getDefaultPlayMode(this);
        
        // The audio service is only bound here, not started. BIND_AUTO_CREATE creates it if
        // needed, and serviceBinding blocks a second request until onStop.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent toService = new Intent("com.talsaza.pirith.audio.action.START", null,
                    getApplicationContext(),
                    AudioService.class);
            toService.putExtra("com.talsaza.pirith.extra.PLAYER_TYPE", 2);
            bindService(toService, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound && !cacheServiceBinding) {
            cacheServiceBinding = true;
            // The cache connection arrives asynchronously, and cacheService stays null until then.
            // Once connected, it loads CACHE_FILE, and the LOADED broadcast that follows refreshes
            // the menu.
            Intent cacheServiceIntent = new Intent("com.talsaza.pirith.AudioCache.action.START", null, 
                    getApplicationContext(), AudioCacheService.class);
            bindService(cacheServiceIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }
        
        // Register listeners
        if (audioReceiver == null) {
            // Each filter must list every action its receiver handles. An action missing from the
            // filter never reaches onReceive.
            IntentFilter audioFilter = new IntentFilter("com.talsaza.pirith.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.talsaza.pirith.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.talsaza.pirith.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.talsaza.pirith.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.talsaza.pirith.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new Podcast21889_Episode$AudioServiceReceiver(this);
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, audioFilter);
            }
        }
        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.talsaza.pirith.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.talsaza.pirith.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.talsaza.pirith.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.talsaza.pirith.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new Podcast21889_Episode$FileDownloaderReceiver(this);
            if (downloaderReceiver != null) {
                registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }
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
            cacheReceiver = new Podcast21889_Episode$AudioCacheServiceReceiver(this);
            if (cacheReceiver != null) {
                registerReceiver(cacheReceiver, cacheFilter);
            }
        }
        
        // Runs again on each start, so the seek bar and its listener are restored from the
        // service's state as soon as one is available.
        syncSeekBar();
    }
    
    /**
     * Unregisters from lifecycle events and releases the background image.
     */
    @Override
    protected void onDestroy() {
        // Unregister from lifecycle events
        LifecycleHelper.onDestroy(this);
      
        // The background drawables are released after super.onDestroy, so this activity no longer
        // holds the background image.
        super.onDestroy();
        
        // Cleanup
        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }
    
    @Override
    public void onBackPressed() {
        // Informs LifecycleHelper first, then closes the screen with finish instead of the default
        // back handling.
        LifecycleHelper.onBackPressed(this);
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // A new intent replaces the playlist only if the manager returns one. It switches the
        // track only if TRACK_INDEX is present; otherwise the shown track stays.
        if (intent != null) {
            setIntent(intent);
            Playlist plist = Podcast21889_PlaylistManager.getPlaylist();
            if (plist != null) {
                playlist = plist;
            }
            int track = intent.getIntExtra("TRACK_INDEX", -1);
            if (track != -1) {
                showTrack(track);
            }
        }
    }
    
    /**
     * Save the index of the current track.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle){
        super.onSaveInstanceState(bundle);
        // onCreate reads this value back under the same "Track" key.
        bundle.putInt("Track", currentTrack);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }
    
    @Override
    public Object onRetainNonConfigurationInstance() {
        return super.onRetainNonConfigurationInstance();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        
        // Register for lifecycle events
        LifecycleHelper.onResume(this);
    }
    
    @Override
    protected void onPause() {
        // Unregister lifecycle events
        LifecycleHelper.onPause(this);
        
        super.onPause();
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        
        // The cache is saved while the service is still bound. If it is not bound, a SAVE_CACHE
        // intent asks the service, started for this purpose, to save the same file.
        if (cacheService != null) {
            cacheService.saveCache(CACHE_FILE);
        }
        else {
            Intent cacheServiceIntent = new Intent("com.talsaza.pirith.AudioCache.action.SAVE_CACHE", null, 
                    getApplicationContext(), AudioCacheService.class);
            cacheServiceIntent.putExtra("com.talsaza.pirith.extra.FILENAME", CACHE_FILE);
            startService(cacheServiceIntent);
        }
        
        // Unbinding also covers a bind that is still pending. The service field is cleared so
        // later calls see no service.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
            audioService = null;
        }
        if (cacheServiceBound || cacheServiceBinding) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheServiceBinding = false;
            cacheService = null;
        }
        // Receivers are unregistered only after unbinding. Each field is reset so onStart
        // registers a fresh receiver next time.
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
        
        // Cleanup
        showPausedState();
        statusView = null;
        seekBar = null;
        
        LifecycleHelper.onStop(this);
    }
    
    // ------------------------------------------------------------------------
    // Dialogs
    // ------------------------------------------------------------------------
    
    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog id 0 is built by DialogFactory. Any other id goes to the default handling.
        Dialog dialog = null;
        switch (id) {
        case 0:
            dialog = DialogFactory.create(this);
            break;
        default:
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
    }
    
    // ------------------------------------------------------------------------
    // Options Menu
    // ------------------------------------------------------------------------

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        
        // Store a reference to menu items we'll modify
        gotoCurrentItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        
        // When sharing is disabled, the share item is removed from the inflated menu.
        if (shareEnabled) {
            // Set the share intent and text
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                ShareActionProvider shareProvider = (ShareActionProvider) shareMenuItem.getActionProvider();
                if (shareProvider != null) {
                    shareProvider.setShareHistoryFileName("share_history.xml");
                    // With a playlist but no item at currentTrack, the shared text stays empty.
                    // Without a playlist, it is the activity title.
                    String sharedText = "", activityTitle = getTitle().toString();
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(currentTrack);
                        if (item != null) {
                            String title = item.getTitle();
                            String subtitle = item.getAlbum();
                            String author = item.getArtist();
                            String pubDate = item.getDate();
                            boolean hasSubtitle = (subtitle != null && subtitle.length() > 0);
                            boolean hasAuthor = (author != null && author.length() > 0);
                            boolean hasPubDate = (pubDate != null && pubDate.length() > 0);
                            // The title gets a parenthesised suffix, such as "title (album,
                            // artist, date)" or "title (artist, date)", followed by a space and
                            // the URI. A date that does not parse is left out, but the other parts
                            // remain.
                            if (hasSubtitle || hasAuthor || hasPubDate) {
                                title += " (";
                                if (hasSubtitle) {
                                    title += subtitle;
                                    if (hasAuthor) {
                                        title += ", " + author;
                                    }
                                    if (hasPubDate) {
                                        Date parsedDate = DateParser.parse(pubDate);
                                        if (parsedDate != null) {
                                            String finalDate = DateUtils.formatDateTime(this, parsedDate.getTime(),
                                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                            title += ", " + finalDate;
                                        }
                                    }
                                }
                                else if (hasAuthor) {
                                    title += author;
                                    if (hasPubDate) {
                                        Date parsedDate = DateParser.parse(pubDate);
                                        if (parsedDate != null) {
                                            String finalDate = DateUtils.formatDateTime(this, parsedDate.getTime(),
                                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                            title += ", " + finalDate;
                                        }
                                    }
                                }
                                else if (hasPubDate) {
                                    Date parsedDate = DateParser.parse(pubDate);
                                    if (parsedDate != null) {
                                        String finalDate = DateUtils.formatDateTime(this, parsedDate.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                        title += finalDate;
                                    }
                                }
                                title += ")";
                            }
                            sharedText = title + " ";
                            sharedText += item.getUri();
                        }
                    }
                    else {
                        sharedText = activityTitle;
                    }
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, 
                            getString(R.string.listening_to, sharedText));
                    shareProvider.setShareIntent(shareIntent);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        
        MenuHelper.addCommonItems(inflater, menu, true);
        
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The goto item shows when the service is on this playlist and the playlist's current
        // index is set and differs from the shown track. Current 2 with shown 4 shows it; current
        // 2 with shown 2 hides it.
        if (gotoCurrentItem != null) {
            if (playlist != null && audioService != null) {
                boolean playlistEquals = playlist.hasId(audioService.getPlaylistId());
                int currentServiceTrack = playlist.getCurrentIndex();
                gotoCurrentItem.setVisible(playlistEquals &&
                        currentServiceTrack != -1 &&
                        currentServiceTrack != currentTrack);
            }
            else {
                gotoCurrentItem.setVisible(false);
            }
        }

        // Download items appear only while downloadsEnabled is set. Here the cancel item also
        // shows for a QUEUED status, not just DOWNLOADING.
        if (downloadsEnabled && cacheService != null && playlist != null) {
            String uri = getCurrentUri();
            AudioItem item = playlist.getItem(currentTrack);
            boolean isDownloadable = item != null && item.isRemote() &&
            !cacheService.isCached(uri);
            if (downloadItem != null) {
                downloadItem.setVisible(isDownloadable && isDownloadable(uri));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(uri));
            }
            if (deleteItem != null) {
                boolean available = item != null && item.isRemote() && cacheService.isCached(getCurrentUri());
                deleteItem.setVisible(available);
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
    
    // ------------------------------------------------------------------------
    // Context Menu
    // ------------------------------------------------------------------------

    private static void addMenuItem(ContextMenu menu, int id, int titleId) {
        // Ids already present are skipped, so the same id added from two branches appears only
        // once.
        if (menu.findItem(id) == null) {
            menu.add(0, id, 0, titleId); 
        }
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu != null) {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
            // Without a cache service or playlist, the menu has only its header.
            if (cacheService != null && playlist != null) {
                AudioItem item = playlist.getItem(currentTrack);
                boolean isPlayable = item != null && item.isRemote() &&
                    !cacheService.isCached(getCurrentUri());
                
                // Remote, uncached tracks get the download, cancel, stream, pause and stop
                // options. Local or cached tracks, or a missing item, get play, pause and stop.
                if (isPlayable) {
                    // Download options
                    if (downloadsEnabled && isDownloadable(getCurrentUri())) {
                        addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                        addMenuItem(menu, 12, R.string.audio_context_menu_download);
                    }
                    if (isQueuedOrDownloading(getCurrentUri())) {
                        addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                    }

                    // Streaming is offered unless the cache already marks the track as STREAMING,
                    // DOWNLOADING, DOWNLOADED, PLAYING or PAUSED.
                    boolean canStreamAudio = false;
                    if (cacheService != null) {
                        String uri = getCurrentUri();
                        CacheStatus status = cacheService.getStatus(uri);
                        canStreamAudio = status != CacheStatus.STREAMING &&
                        status != CacheStatus.DOWNLOADING &&
                        status != CacheStatus.DOWNLOADED &&
                        status != CacheStatus.PLAYING &&
                        status != CacheStatus.PAUSED;
                    }
                    if (canStreamAudio) {
                        addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                    }

                    // Pause and stop menu options
                    if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
                else {
                    // Local audio options
                    if (audioService != null) {
                        if (!(isCurrentTrackPlaying() && audioService.isPlaying())) {
                            addMenuItem(menu, 15, R.string.audio_context_menu_play);
                        }
                        if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                            addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                        }
                        if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                            addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                        }
                    }
                    else if (!(isCurrentTrackPlaying() && audioService.isPlaying())) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                }
                
                // Add the rewind option.
                if (seekBar != null && seekBar.getProgress() > 0) {
                    addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
                }
                
                // Delete
                if (cacheService.isCached(getCurrentUri())) {
                    addMenuItem(menu, 19, R.string.audio_context_menu_delete);
                }
            }
        }
    }
    
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean handled = true;
        
        // These ids match onCreateContextMenu: 11 download and play, 12 download, 13 cancel, 14
        // stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete.
        switch (item.getItemId()) {
            case 11:
                {
                    // With a bound cache service, the download is requested directly. Otherwise
                    // the same request goes out as a DOWNLOAD intent with AUTOPLAY true, which the
                    // cache receiver later turns into playback.
                    if (cacheService != null) {
                        cacheService.download(getCurrentUri(), false, true);
                    }
                    else {
                        Intent toService = new Intent("com.talsaza.pirith.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        toService.putExtra("com.talsaza.pirith.extra.FROM_URI", getCurrentUri());
                        toService.putExtra("com.talsaza.pirith.extra.AUTOPLAY", true);
                        startService(toService);
                    }
                }
                break;
            case 12:
                {
                    if (cacheService != null) {
                        cacheService.download(getCurrentUri(), false, false);
                    }
                    else {
                        Intent toService = new Intent("com.talsaza.pirith.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        toService.putExtra("com.talsaza.pirith.extra.FROM_URI", getCurrentUri());
                        toService.putExtra("com.talsaza.pirith.extra.AUTOPLAY", false);
                        startService(toService);
                    }
                }
                break;
            case 13:
                {
                    // Cancel needs the bound cache service. If it is not bound, nothing is sent.
                    if (cacheService != null) {
                        cacheService.cancelDownload(getCurrentUri());
                    }
                }
                break;
            case 14:
                {
                    startPlayback(PlayMode.STREAM);
                }
                break;
            case 15:
                {
                    // Play uses the default play mode read in onStart. When that mode is not
                    // STREAM, an uncached remote track is downloaded rather than streamed.
                    startPlayback(playMode);
                }
                break;
            case 16:
                {
                    if (isCurrentTrackPlaying()) {
                        pausePlayback();
                    }
                }
                break;
            case 17:
                // Stop the audio from being played
                if (isServiceOnPlaylist()) {
                    Intent toService = new Intent("com.talsaza.pirith.audio.action.STOP", null, getApplicationContext(), 
                            AudioService.class);
                    startService(toService);
                }
                break;
            case 18:
                // Start at the beginning of the audio, i.e. set the seek
                // position to 0.
                if (isServiceOnPlaylist()) {
                    audioService.seekTo(0);
                    if (cacheService != null &&
                            playlist != null) {
                        AudioItem items2 = playlist.getCurrentItem();
                        if (items2 != null) {
                            cacheService.setProgress(items2.getUri(), 0);
                        }
                    }
                    if (getSeekBar() != null &&
                            isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                break;
            case 19:
                // Delete the file from disk.
                if (cacheService != null) {
                    // With a bound service, the file is deleted directly. Otherwise a DELETE
                    // intent carries the URI. Either way, the DELETED broadcast shows the message.
                    cacheService.deleteFile(getCurrentUri());
                }
                else {
                    Intent toService = new Intent("com.talsaza.pirith.AudioCache.action.DELETE",
                            null, getApplicationContext(), AudioCacheService.class);
                    toService.putExtra("com.talsaza.pirith.extra.FROM_URI", getCurrentUri());
                    startService(toService);
                }
                break;
            default:
                // Ids not listed here go to the default handling, whose result is returned.
                handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Handle the user's option menu selections.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.stop:
                // Stop the audio from being played.
                if (isServiceOnPlaylist()) {
                    Intent toService = new Intent("com.talsaza.pirith.audio.action.STOP", null, getApplicationContext(), 
                            AudioService.class);
                    startService(toService);
                }
                break;
            case R.id.preferences:
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;
            case R.id.download:
                // The options-menu download never autoplays. Download-and-play is available only
                // from the context menu.
                if (cacheService != null) {
                    cacheService.download(getCurrentUri(), false, false);
                }
                else {
                    Intent toService = new Intent("com.talsaza.pirith.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    toService.putExtra("com.talsaza.pirith.extra.FROM_URI", getCurrentUri());
                    toService.putExtra("com.talsaza.pirith.extra.AUTOPLAY", false);
                    startService(toService);
                }
                break;
            case R.id.cancel_download:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentUri());
                }
                break;
            case R.id.goto_current_track:
                // Display the current track specified by the playlist. If no
                // current track is found, display an error message.
                if (playlist != null) {
                    // Jumps to the playlist's current index. -1 means the playlist has no current
                    // track, and a toast is shown instead.
                    int currentServiceTrack = playlist.getCurrentIndex();
                    if (currentServiceTrack != -1) {
                        showTrack(currentServiceTrack);
                    }
                    else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.rewind:
                // Start at the beginning of the audio, i.e. set the seek
                // position to 0.
                if (isServiceOnPlaylist()) {
                    // Same steps as context item 18: the service and its current item's cached
                    // progress go to 0, and the seek bar follows only for the shown track.
                    audioService.seekTo(0);
                    if (cacheService != null &&
                            playlist != null) {
                        AudioItem items2 = playlist.getCurrentItem();
                        if (items2 != null) {
                            cacheService.setProgress(items2.getUri(), 0);
                        }
                    }
                    if (getSeekBar() != null &&
                            isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                break;
            case R.id.delete:
                // Delete the file from disk.
                if (cacheService != null) {
                    cacheService.deleteFile(getCurrentUri());
                }
                else {
                    Intent toService = new Intent("com.talsaza.pirith.AudioCache.action.DELETE",
                            null, getApplicationContext(), AudioCacheService.class);
                    toService.putExtra("com.talsaza.pirith.extra.FROM_URI", getCurrentUri());
                    startService(toService);
                }
                break;
            default:
                // Process the generic menu items
                if (!MenuHelper.handleMenuItem(this, item) && !super.onOptionsItemSelected(item)) {
                    result = false;
                }
        }
        
        return result;
    }

    /**
     * On connect, the stored service is used to redraw the shown track with its player state, then
     * the seek bar is synced. Disconnect clears the service but leaves serviceBinding set, so
     * onStart does not request another bind until onStop resets the flags.
     */
    static class AudioServiceConnection implements ServiceConnection {
        private final Podcast21889_Episode episode;

        AudioServiceConnection(Podcast21889_Episode episode) {
            this.episode = episode;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be the LocalBinder the service returns. Otherwise the cast throws
            // ClassCastException.
            episode.audioService = ((LocalBinder<AudioService>) binder).getService();
            episode.serviceBound = true;
            if (episode.currentTrack >= 0) {
                episode.showTrack(episode.currentTrack);
            }
            episode.syncSeekBar();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            episode.audioService = null;
            episode.serviceBound = false;
        }
    }

    static class CacheServiceConnection implements ServiceConnection {
        private final Podcast21889_Episode episode;

        CacheServiceConnection(Podcast21889_Episode episode) {
            this.episode = episode;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            episode.cacheService = ((LocalBinder<AudioCacheService>) binder).getService();
            episode.cacheServiceBound = true;
            // Asks the service to load CACHE_FILE. The result arrives as a LOADED broadcast for
            // that name, and the cache receiver then refreshes the menu.
            episode.cacheService.requestCache(CACHE_FILE);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            episode.cacheService = null;
            episode.cacheServiceBound = false;
        }
    }

    static class PlayClickListener implements View.OnClickListener {
        private final Podcast21889_Episode episode;

        PlayClickListener(Podcast21889_Episode episode, byte unused) {
            this.episode = episode;
        }

        @Override
        public void onClick(View v) {
            // Plays with the play mode read from preferences in onStart, not a fixed mode.
            episode.startPlayback(episode.playMode);
        }
    }

    static class PauseClickListener implements View.OnClickListener {
        private final Podcast21889_Episode episode;

        PauseClickListener(Podcast21889_Episode episode, byte unused) {
            this.episode = episode;
        }

        @Override
        public void onClick(View v) {
            // Delegates to pausePlayback, which ignores the tap unless the service is on the shown
            // track.
            episode.pausePlayback();
        }
    }

    /**
     * Shows the service's position in the time text while it plays the shown track.
     */
    static class TickerCallback implements ProgressTicker.Callback {
        private final Podcast21889_Episode episode;

        TickerCallback(Podcast21889_Episode episode) {
            this.episode = episode;
        }

        @Override
        public void onTick() {
            // Each tick moves only the time text. The seek bar advances separately through
            // progressUpdater.
            if (episode.isCurrentTrackPlaying() && episode.audioService.isPlaying()) {
                episode.setCurrentTimeText(TimeFormatter.formatMillis(episode.audioService.getPosition()));
            }
        }
    }

    static class ProgressRunnable implements Runnable {
        private final Podcast21889_Episode episode;

        ProgressRunnable(Podcast21889_Episode episode) {
            this.episode = episode;
        }

        @Override
        public void run() {
            // Posted by syncSeekBar while the service plays. Running it syncs again, and that sync
            // posts it once more.
            episode.syncSeekBar();
        }
    }

    /**
     * Dragging shows the new time. On release the service seeks there if it plays the shown
     * track; otherwise the position is where the next play starts.
     */
    static class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
        private final Podcast21889_Episode episode;

        SeekBarListener(Podcast21889_Episode episode) {
            this.episode = episode;
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags change the text here. setProgress calls from the sync code pass
            // fromUser as false and set the text themselves.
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
                // The position is in milliseconds, the same unit the service uses for getDuration
                // and getPosition in syncSeekBar.
                episode.audioService.seekTo(seekBar.getProgress());
            }
        }
    }
}
