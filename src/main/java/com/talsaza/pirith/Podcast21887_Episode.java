/*
 * Shows one track of the podcast's playlist and lets the user play, pause, stop, rewind, seek,
 * download, cancel and delete it. onStart loads the shared playlist, shows the track, binds to the
 * audio service and the audio cache service and registers the three broadcast receivers; onStop
 * saves the cache, unbinds and unregisters them, so the service fields are null while the activity
 * is stopped. Commands go out as direct calls on a bound service or, when the cache service is not
 * bound, as startService intents; results come back through the receivers, which call showStatus,
 * updateCacheMenuItems, updateSeekBar and showTrack. playlist and trackIndex are the shared state
 * from which getCurrentUri derives the URI most checks compare against.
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

public class Podcast21887_Episode extends SherlockActivity {
    /**
     * -1 until onCreate looks up this podcast's title index; showTrack and the action bar title
     * read it.
     */
    int podcastId;

    /**
     * Gates the download entries of the context menu and the cache items in onPrepareOptionsMenu;
     * while it is false those items stay hidden there.
     */
    private static boolean cacheMenuEnabled = false;
    /**
     * Supplies the "list" style for the action bar in onCreate.
     */
    private static ThemeHelper pageHelper = new ThemeHelper();
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;

    /**
     * Set just before bindService and cleared in onStop; together with serviceBound it keeps
     * onStart and startAndBind from binding a second time.
     */
    private boolean bindPending;
    /**
     * Set by AudioServiceConnection when the connection comes up and cleared on disconnect or in
     * onStop.
     */
    boolean serviceBound;
    /**
     * The bound audio service; null before the connection and after onStop, so every use checks it
     * or goes through isCurrentTrackActive.
     */
    AudioService audioService;

    /**
     * The bound cache service; null before the connection and after onStop, in which case several
     * commands fall back to startService intents.
     */
    AudioCacheService audioCache;
    private boolean cacheBindPending;
    boolean cacheServiceBound;
    boolean initialized;

    /**
     * The playlist shared through Podcast21887_PlaylistManager; trackIndex is the shown position
     * in it, with -1 meaning no track shown yet.
     */
    Playlist playlist;
    int trackIndex;
    /**
     * Set false in the constructor; while it is false onCreateOptionsMenu removes the share item.
     */
    private boolean shareEnabled;
    /**
     * These menu items are captured in onCreateOptionsMenu and stay null until the menu exists, so
     * every visibility update checks them first.
     */
    private MenuItem gotoCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * View references are looked up lazily with findViewById; statusText and seekBar are cleared
     * in onStop and looked up again after a restart.
     */
    private TextView statusText;
    ProgressBar downloadProgress;
    SeekBar seekBar;
    TextView currentTimeText;
    private TextView totalTimeText;

    /**
     * Created with the activity on the main thread and used to post the delayed status reset after
     * a file is deleted.
     */
    final Handler handler;

    private ImageView backgroundImage;

    //The helper classes
    private Podcast21887_Episode$AudioServiceReceiver audioServiceReceiver;
    /**
     * Each receiver is created and registered in onStart and unregistered and set to null in
     * onStop; the null checks keep a receiver from being registered twice.
     */
    private Podcast21887_Episode$FileDownloaderReceiver fileDownloaderReceiver;
    private Podcast21887_Episode$AudioCacheServiceReceiver audioCacheReceiver;

    private PlayButtonListener playClickListener;
    private PauseButtonListener pauseClickListener;
    private ServiceConnection audioConnection;
    private ServiceConnection cacheConnection;
    /**
     * Ticks AnimationTask to refresh the time text while playback runs.
     */
    private ProgressTicker statusAnimator;
    /**
     * Play mode used by the play button and context entry 15; it starts as STREAM and is reloaded
     * from the preferences on each onStart.
     */
    PlayMode streamMode;

    /**
     * Posted by updateSeekBar one second ahead while playing; each run calls updateSeekBar, which
     * posts it again, giving a once-per-second refresh.
     */
    Runnable progressUpdater;

    /**
     * Every listener, connection and task is built here with a back reference to this activity,
     * before any view exists.
     */
    public Podcast21887_Episode() {
        podcastId = -1;
        trackIndex = -1;
        shareEnabled = false;
        streamMode = PlayMode.STREAM;
        handler = new Handler();
        playClickListener = new PlayButtonListener(this);
        pauseClickListener = new PauseButtonListener(this);
        audioConnection = new AudioServiceConnection(this);
        cacheConnection = new CacheServiceConnection(this);
        statusAnimator = new ProgressTicker(new AnimationTask(this));
        progressUpdater = new ProgressUpdateTask(this);
    }

    /**
     * Returns the seek bar position in milliseconds, or 0 when the layout has no seek bar; play
     * requests use it as their start position.
     */
    private int getSeekProgress() {
        SeekBar seek = getSeekBar();
        if (seek != null) return seek.getProgress(); else return 0;
    }

    final SeekBar getSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);

        return seekBar;
    }

    /**
     * Without a bound cache nothing counts as downloadable, so download entries stay hidden until
     * the cache service connects.
     */
    private boolean isDownloadable(String uri) {
        if (audioCache != null) {
            CacheStatus status = audioCache.getStatus(uri);
            return status != CacheStatus.QUEUED && status != CacheStatus.DOWNLOADING && status != CacheStatus.DOWNLOADED
                    && status != CacheStatus.PLAYING;
        } else {
            return false;
        }
    }

    /**
     * NONE means the cache has no entry, and def is used instead. Example: while playing, a track
     * never cached shows PLAYING, but a downloaded one keeps showing DOWNLOADED.
     */
    final CacheStatus getStatusOrDefault(String uri, CacheStatus def) {
        CacheStatus status;

        if (audioCache != null) {
            status = audioCache.getStatus(uri);
        } else {
            status = CacheStatus.NONE;
        }

        if (status == CacheStatus.NONE) {
            status = def;
        }

        return status;
    }

    /**
     * True when the bound service plays any track of this same playlist, not necessarily the shown
     * one; stop and rewind use this wider test.
     */
    private boolean isPlayingFromPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Drives the Cancel Download context entry; false while the cache is not bound.
     */
    private boolean isQueuedOrDownloading(String uri) {
        boolean queued = false;

        if (audioCache != null) {
            CacheStatus status = audioCache.getStatus(uri);
            queued = status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING;
        }

        return queued;
    }

    /**
     * Stricter than isPlayingFromPlaylist: the service's track index must also equal the shown
     * trackIndex. A true result also means audioService is non-null.
     */
    private boolean isCurrentTrackActive() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                && audioService.getTrackIndex() == trackIndex);
    }

    final boolean isCurrentFile(String currentFile) {
        return (currentFile != null && currentFile.length() > 0 && currentFile.equals(getCurrentUri()));
    }

    // Returns the URI for the current track
    final String getCurrentUri() {
        // Returns an empty string when there is no playlist or no item at trackIndex.
        AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
        return item != null ? item.getUri() : "";
    }

    // Pause the active track, if any
    final void pausePlayback() {
        // Only pauses when the service holds the shown track. The PAUSED status is written to the
        // cache before the request, so a status read such as the context menu's reports PAUSED
        // even before the service answers.
        if (audioService != null && playlist != null && isCurrentTrackActive()) {
            // Record the paused status in the cache
            if (audioCache != null)
                audioCache.setStatus(getCurrentUri(), CacheStatus.PAUSED);

            startService(new Intent("com.talsaza.pirith.audio.action.PAUSE", null, getApplicationContext(),
                    AudioService.class));
        }
    }

    /**
     * Looks the status view up once and keeps it; a layout without that view makes this a no-op.
     */
    final void setStatusText(String text) {
        if (statusText == null)
            statusText = (TextView) findViewById(R.id.status_text);

        if (statusText != null)
            statusText.setText(text);
    }

    // Shows the status of the audio file to the user
    void showStatus(CacheStatus status) {
        if (statusText == null)
            statusText = (TextView) findViewById(R.id.status_text);

        if (statusText != null) {
            // STOPPED and READY clear the text instead of showing a label, so a track at rest
            // shows no status.
            if (status != CacheStatus.STOPPED && status != CacheStatus.READY) {
                statusText.setText(status.getLabel(this));
            } else {
                statusText.setText("");
            }
        }
    }

    // Updates the UI elements to show the status of the current file
    final void updateStatusFor(String currentFile) {
        // Without a cache nothing changes and the current text stays.
        if (audioCache != null)
            showStatus(audioCache.getStatus(currentFile));
    }

    // Shows the details of the given track
    void showTrack(int index) {
        // Returns before trackIndex changes when the playlist or the item is missing, so an index
        // without an item leaves the previous track on screen.
        if (playlist == null)
            return;

        AudioItem current = playlist.getItem(index);
        if (current == null)
            return;

        // trackIndex is updated first, so getCurrentUri and every later step in this method refer
        // to the new track.
        trackIndex = index;

        String title = current.getTitle();
        String trackTitle = "";
        String date = "";
        String artists = "";

        trackTitle = current.getDescription();

        if (current.getDate() != null && current.getDate().length() > 0) {
            // A date DateParser can read is shown relative to now, with abbreviated wording and
            // month names and minute resolution; a date it cannot read is shown as the raw text.
            Date d = DateParser.parse(current.getDate());
            Date now = new Date();

            if (d != null) {
                date = DateUtils.getRelativeTimeSpanString(d.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
                        DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            } else {
                date = current.getDate();
            }
        }

        TextView titleText = (TextView) findViewById(R.id.title_text);
        if (titleText != null)
            titleText.setText(title);

        TextView trackIndexText = (TextView) findViewById(R.id.track_text);
        // The label is 1-based: trackIndex 0 in a playlist of 12 shows as 1 of 12.
        if (trackIndex != -1 && playlist != null) {
            String trackIndexString = getString(R.string.x_of_y, Integer.valueOf(trackIndex + 1), Integer.valueOf(playlist.size()));
            if (trackIndexText != null) {
                trackIndexText.setText(trackIndexString);
                trackIndexText.setVisibility(View.VISIBLE);
            }
        } else {
            if (trackIndexText != null)
                trackIndexText.setVisibility(View.GONE);
        }

        TextView dateText = (TextView) findViewById(R.id.date_text);
        if (date != null && date.length() > 0) {
            if (dateText != null) {
                dateText.setText(date);
                dateText.setVisibility(View.VISIBLE);
            }
        } else {
            if (dateText != null)
                dateText.setVisibility(View.GONE);
        }

        TextView descriptionText = (TextView) findViewById(R.id.description_text);
        if (descriptionText != null) {
            // A null description shows the no_description text.
            if (trackTitle != null) {
                descriptionText.setText(trackTitle);
            } else {
                descriptionText.setText(getString(R.string.no_description));
            }
        }

        // Show the artist heading and text(s), if the item has them.
        // Hide them otherwise.
        TextView artistHeadingText = (TextView) findViewById(R.id.artist_heading);
        View artistLine = (View) findViewById(R.id.artist_line);
        TextView artistText = (TextView) findViewById(R.id.artist_text);

        if (artists.length() > 0) {
            if (artistHeadingText != null)
                artistHeadingText.setVisibility(View.VISIBLE);
            if (artistLine != null)
                artistLine.setVisibility(View.VISIBLE);
            if (artistText != null) {
                artistText.setText(artists);
                artistText.setVisibility(View.VISIBLE);
            }
        } else {
            if (artistHeadingText != null)
                artistHeadingText.setVisibility(View.GONE);
            if (artistLine != null)
                artistLine.setVisibility(View.GONE);
            if (artistText != null)
                artistText.setVisibility(View.GONE);
        }

        // Show the cache status
        updateStatusFor(current.getUri());

        // Restore the saved position
        restoreCachedPosition(current.getUri());

        // Show the duration, if available
        if (current.getDuration() > 0) {
            // Item durations are in seconds while the seek bar works in milliseconds, hence the
            // factor 1000: a 90 s item sets a maximum of 90000. Items without a positive duration
            // leave the total time and maximum as they were.
            setTotalTime(TimeFormatter.formatSeconds(current.getDuration()));
            if (getSeekBar() != null) {
                seekBar.setMax(current.getDuration() * 1000);
            }
        }

        // Update menu items
        updateGotoMenuItem();
        // Menu visibility depends on the new trackIndex, so both updates run after it is set.
        updateCacheMenuItems();

        // Update the playback buttons
        if (audioService != null) {
            // When the service is bound, its actual state overrides the cached status shown above,
            // with the same per-state steps the audio receiver uses for state changes.
            updatePlaybackButtons(audioService.isPlaying());

            // Read the current status and update the UI
            PlayerState state = audioService.getState();
            if (state == PlayerState.Playing) {
                updateSeekBar();
                startAnimating();
                showStatus(getStatusOrDefault(getCurrentUri(), CacheStatus.PLAYING));
            } else if (state == PlayerState.Paused) {
                stopAnimating();
                showStatus(CacheStatus.PAUSED);
            } else if (state == PlayerState.Stopped) {
                resetProgress();
                stopAnimating();
                showStatus(getStatusOrDefault(getCurrentUri(), CacheStatus.STOPPED));
            } else if (state == PlayerState.Preparing) {
                startAnimating();
                // Show "Buffering..." for a remote track that is not cached
                if (playlist != null) {
                    AudioItem buffering = playlist.getItem(trackIndex);
                    if (buffering != null && buffering.isRemote() && (audioCache == null || !audioCache.isCached(buffering.getUri()))) {
                        setStatusText(getString(R.string.buffering));
                    }
                }
            }
        }

        String activityName = "Podcast (" + MenuHelper.getTitle(this, podcastId) + ")";
    }

    /**
     * Starting the service before binding keeps it running after onStop unbinds. The first call
     * binds and marks the bind pending; the connection callback later refreshes the seek bar. When
     * already bound, the seek bar is refreshed at once.
     */
    void startAndBind(Intent intent) {
        startService(intent);
        if (!serviceBound) {
            bindPending = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    // Plays the current track from the cache, by streaming, or starts its download
    void startPlayback(PlayMode mode) {
        // Nothing happens unless trackIndex is a valid index in the playlist.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            if (audioService != null) {
                // The playlist is handed to the service first, so the TRACK_INDEX in the requests
                // below refers to this playlist.
                audioService.setPlaylist(playlist);
                audioService.refresh();
                audioService.setManualControl(true);
            }

            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                // Remote items that are not external go through the cache; local and asset items
                // are played directly in the else branch.
                if (!item.isLocal() && !item.isAsset()) {
                    if (!item.isExternal() && item.isRemote()) {
                        if (audioCache != null) {
                            // Already cached: plays from the seek bar position, which is also
                            // stored as the track's saved progress.
                            if (audioCache.isCached(item.getUri())) {
                                Intent intent = new Intent("com.talsaza.pirith.audio.action.PLAY", null,
                                        getApplicationContext(), AudioService.class);
                                intent.putExtra("com.talsaza.pirith.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("com.talsaza.pirith.extra.PLAYER_TYPE", 2);
                                int position = getSeekProgress();
                                intent.putExtra("com.talsaza.pirith.extra.SEEK_TO", position);
                                audioCache.setProgress(item.getUri(), position);
                                // If the service is already streaming this same file, the status
                                // reads STREAMING rather than PLAYING.
                                if (audioService != null && isCurrentFile(audioService.getCurrentItem().getUri())
                                        && audioService.isStreaming()) {
                                    showStatus(CacheStatus.STREAMING);
                                } else {
                                    showStatus(CacheStatus.PLAYING);
                                }
                                startAndBind(intent);
                            } else if (mode == PlayMode.STREAM) {
                                Intent intent = new Intent("com.talsaza.pirith.audio.action.PLAY", null,
                                        getApplicationContext(), AudioService.class);
                                intent.putExtra("com.talsaza.pirith.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("com.talsaza.pirith.extra.PLAYER_TYPE", 2);
                                int position = getSeekProgress();
                                intent.putExtra("com.talsaza.pirith.extra.SEEK_TO", position);
                                audioCache.setProgress(item.getUri(), position);
                                if (audioService != null && isCurrentFile(audioService.getCurrentItem().getUri())
                                        && audioService.isPlayingLocal()) {
                                    showStatus(CacheStatus.PLAYING);
                                } else {
                                    showStatus(CacheStatus.STREAMING);
                                }
                                startAndBind(intent);
                            } else if (isDownloadable(item.getUri())) {
                                String uri = item.getUri();
                                if (uri != null && uri.length() > 0) {
                                    // A download needs external storage; without it the user gets
                                    // a toast and nothing is queued.
                                    if (StorageChecker.isExternalStorageAvailable()) {
                                        audioCache.setProgress(item.getUri(), getSeekProgress());
                                        // download returns false when it cannot start the
                                        // download, which the user sees as a toast.
                                        if (!audioCache.download(uri, false, true)) {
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
                    // Local and asset items need no download, so they are played directly from the
                    // seek bar position.
                    Intent intent = new Intent("com.talsaza.pirith.audio.action.PLAY", null, getApplicationContext(),
                            AudioService.class);
                    intent.putExtra("com.talsaza.pirith.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.talsaza.pirith.extra.PLAYER_TYPE", 2);
                    int position = getSeekProgress();
                    intent.putExtra("com.talsaza.pirith.extra.SEEK_TO", position);
                    if (audioCache != null) {
                        audioCache.setProgress(item.getUri(), position);
                    }
                    showStatus(CacheStatus.PLAYING);
                    startAndBind(intent);
                }
            }
        }
    }

    /**
     * Adds with group 0 and order 0, skipping ids that are already present, so building the menu
     * more than once does not duplicate entries.
     */
    private static void addMenuItemIfMissing(ContextMenu menu, int itemId, int titleResourceId) {
        if (menu.findItem(itemId) == null) {
            menu.add(0, itemId, 0, titleResourceId);
        }
    }

    /**
     * Play and pause are shown one at a time, and a click on the button row follows the same
     * state: the pause listener while playing, the play listener otherwise.
     */
    void updatePlaybackButtons(boolean isPlaying) {
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);

        if (buttonsView != null)
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);

        if (playButton != null)
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        if (pauseButton != null)
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
    }

    void setCurrentTime(String value) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeText != null) {
            currentTimeText.setText(value);
        }
    }

    private void setTotalTime(String value) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeText != null) {
            totalTimeText.setText(value);
        }
    }

    /**
     * Puts the bar and the time text back to 0.
     */
    final void resetProgress() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null)
            seekBar.setProgress(0);

        setCurrentTime("0:00");
    }

    /**
     * Only a positive saved position moves the bar; 0 or no entry leaves it as it is.
     */
    final void restoreCachedPosition(String fileName) {
        if (audioCache != null) {
            int position = audioCache.getProgress(fileName);
            if (position > 0 && getSeekBar() != null) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.formatMillis(position));
            }
        }
    }

    final void updateSeekBar() {
        // Unlike getSeekBar, the view is looked up again on every call; without a seek bar or a
        // bound service the method returns without changes.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null || audioService == null)
            return;

        boolean isCurrent = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                && audioService.getTrackIndex() == trackIndex);

        // For the prepared current track, the bar takes the service's own duration and position in
        // milliseconds; a duration of 180000 sets the maximum to 180000.
        if (audioService != null && isCurrent && audioService.isPrepared()) {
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
            if (duration > 0)
                setTotalTime(TimeFormatter.formatMillis(duration));
            else
                setTotalTime("0:00");

            if (audioService != null && audioService.isPlaying()) {
                // While playing, progressUpdater calls this method again in 1 s and is reposted
                // from there, so the refresh runs until the service stops playing or the track is
                // no longer current.
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            // Not the service's current track, or not prepared: shows the position saved in the
            // cache for the shown track instead.
            AudioItem track = null;

            if (playlist != null) {
                track = playlist.getItem(trackIndex);
            }

            if (audioCache != null && track != null) {
                int position = audioCache.getProgress(track.getUri());
                if (position > 0) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.formatMillis(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            } else {
                seekBar.setProgress(0);
            }
        }

        // A new listener is attached on every call.
        seekBar.setOnSeekBarChangeListener(new SeekBarListener(this));

        boolean isPlaying = (audioService != null && audioService.isPlaying() && isCurrent);
        updatePlaybackButtons(isPlaying);
    }

    final void updateGotoMenuItem() {
        if (gotoCurrentTrackItem != null) {
            boolean currentVisible = gotoCurrentTrackItem.isVisible();

            // Shown only when the service plays this playlist and the playlist's current index
            // differs from the shown track.
            boolean showGotoTrackMenuItem = (audioService != null && trackIndex != -1 && isPlayingFromPlaylist()
                    && !(playlist != null && playlist.getCurrentIndex() == trackIndex));

            Playlist currentPlaylist = playlist;
            AudioService service = audioService;
            // The menu is invalidated only when visibility actually changes, so repeated state
            // broadcasts don't rebuild it each time.
            if (currentVisible != showGotoTrackMenuItem) {
                gotoCurrentTrackItem.setVisible(showGotoTrackMenuItem);
                invalidateOptionsMenu();
            }
        }
    }

    /**
     * Recomputes download, cancel and delete visibility from the cache and requests one menu
     * refresh if any changed; without cache or playlist all three are hidden.
     */
    final void updateCacheMenuItems() {
        boolean refreshMenu = false;

        if (audioCache != null && playlist != null) {
            String currentFile = getCurrentUri();
            boolean isDownloadable = false;
            AudioItem track = playlist.getItem(trackIndex);

            if (track != null) {
                // Here isDownloadable means remote and not yet cached; the download item also
                // needs a cache status that allows a new download.
                isDownloadable = track.isRemote() && !audioCache.isCached(currentFile);
            }

            if (downloadItem != null) {
                boolean currentVisible = downloadItem.isVisible();
                boolean showDownloadMenuItem = (isDownloadable && isDownloadable(currentFile));
                if (currentVisible != showDownloadMenuItem) {
                    downloadItem.setVisible(showDownloadMenuItem);
                    refreshMenu = true;
                }
            }

            if (cancelDownloadItem != null) {
                boolean currentVisible = cancelDownloadItem.isVisible();
                // Cancel is shown only while DOWNLOADING here, whereas onPrepareOptionsMenu also
                // shows it while QUEUED.
                boolean showCancelDownloadMenuItem = isDownloadable
                        && (audioCache != null && audioCache.getStatus(currentFile) == CacheStatus.DOWNLOADING);
                if (currentVisible != showCancelDownloadMenuItem) {
                    cancelDownloadItem.setVisible(showCancelDownloadMenuItem);
                    refreshMenu = true;
                }
            }

            if (deleteItem != null) {
                boolean currentVisible = deleteItem.isVisible();
                // Delete is offered only for remote tracks that have a cached copy.
                boolean showDeleteMenuItem = track != null && track.isRemote() && audioCache.isCached(getCurrentUri());
                if (currentVisible != showDeleteMenuItem) {
                    deleteItem.setVisible(showDeleteMenuItem);
                    refreshMenu = true;
                }
            }
        } else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                refreshMenu = true;
            }

            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                refreshMenu = true;
            }

            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                refreshMenu = true;
            }
        }

        if (refreshMenu)
            invalidateOptionsMenu();
    }

    final void stopAnimating() {
        if (statusAnimator != null)
            statusAnimator.stop();
    }

    final void startAnimating() {
        // Needs currentTimeText to have been looked up already, which setCurrentTime does; until
        // then the ticker is not started.
        if (statusAnimator != null && currentTimeText != null) {
            statusAnimator.start();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        // LifecycleHelper is told first, then the activity finishes.
        LifecycleHelper.onBackPressed(this);
        finish();
    }

    /**
     * Handles the entries added in onCreateContextMenu: 11 download and play, 12 download, 13
     * cancel download, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean ret = true;

        switch (item.getItemId()) {
        // Without a bound cache the delete request goes to the cache service as an intent carrying
        // the URI.
        case 19: {
            if (audioCache != null) {
                audioCache.deleteFile(getCurrentUri());
            } else {
                Intent intent = new Intent("com.talsaza.pirith.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.talsaza.pirith.extra.FROM_URI", getCurrentUri());
                startService(intent);
            }
            break;
        }
        case 11: {
            if (audioCache != null) {
                // true as the third argument here and AUTOPLAY true in the fallback intent both go
                // with download and play; entry 12 passes false in both places.
                audioCache.download(getCurrentUri(), false, true);
            } else {
                Intent intent = new Intent("com.talsaza.pirith.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.talsaza.pirith.extra.FROM_URI", getCurrentUri());
                intent.putExtra("com.talsaza.pirith.extra.AUTOPLAY", true);
                startService(intent);
            }
            break;
        }
        case 12: {
            if (audioCache != null) {
                audioCache.download(getCurrentUri(), false, false);
            } else {
                Intent intent = new Intent("com.talsaza.pirith.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.talsaza.pirith.extra.FROM_URI", getCurrentUri());
                intent.putExtra("com.talsaza.pirith.extra.AUTOPLAY", false);
                startService(intent);
            }
            break;
        }
        // Cancel needs a bound cache; unlike delete and download there is no intent fallback.
        case 13: {
            if (audioCache != null) {
                audioCache.cancelDownload(getCurrentUri());
            }
            break;
        }
        case 14:
            startPlayback(PlayMode.STREAM);
            break;
        case 15:
            // Just play the current program here.
            startPlayback(streamMode);
            break;
        case 16:
            if (isCurrentTrackActive()) {
                pausePlayback();
            }
            break;
        case 17:
            if (isPlayingFromPlaylist()) {
                startService(new Intent("com.talsaza.pirith.audio.action.STOP", null, getApplicationContext(),
                        AudioService.class));
            }
            break;
        case 18:
            // Rewinds whatever track the service plays from this playlist and clears the saved
            // position of the playlist's current track, which may differ from the shown one.
            if (isPlayingFromPlaylist()) {
                audioService.seekTo(0);

                // Reset the saved position of the playlist's current track
                if (audioCache != null && playlist != null) {
                    AudioItem track = playlist.getCurrentItem();
                    if (track != null) {
                        audioCache.setProgress(track.getUri(), 0);
                    }
                }

                // Show the seek position as 0 if the current track is on-screen.
                if (getSeekBar() != null && isCurrentTrackActive()) {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            }
            break;

        default:
            // Any other id goes to the superclass, which decides the return value.
            ret = super.onContextItemSelected(item);
        }

        return ret;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.podcast_episode_podcast21887);

        TextView statusView = (TextView) findViewById(R.id.status_text);
        if (statusView != null) {
            try {
                // A parse failure is ignored and the layout's own color stays.
                statusView.setTextColor(ColorParser.parseColor("#bebebe"));
            } catch (IllegalArgumentException ex) {}
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // Long-pressing play, pause or the button row opens the audio context menu built in
            // onCreateContextMenu.
            registerForContextMenu(playButton);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null)
            buttonsView = (View) findViewById(R.id.buttons);
        if (buttonsView != null)
            registerForContextMenu(buttonsView);

        if (podcastId == -1)
            podcastId = MenuHelper.findTitleIndex(this, "com.talsaza.pirith.Podcast21887");

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            MenuHelper.setupActionBar(actionBar, true, pageHelper.getStyle(this, "list"));
            // A negative index means the lookup failed, so the app name is used as the title.
            if (podcastId >= 0)
                MenuHelper.setTitle(actionBar, MenuHelper.getTitle(this, podcastId));
            else
                MenuHelper.setTitle(actionBar, getString(R.string.app_name));
        }

        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null)
            ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.podcast21887_background_image);

        // Get the current track index from instance state (if any)
        if (savedInstanceState != null) {
            // Bundle.getInt returns 0 when the "Track" key is absent.
            trackIndex = savedInstanceState.getInt("Track");
            // Show the saved track if the playlist is already available
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }

        // Show the track requested by the calling intent
        if (playlist != null && trackIndex == -1) {
            Intent callerIntent = getIntent();
            if (callerIntent != null) {
                // The caller passes the wanted index as TRACK_INDEX, with -1 when it is absent.
                int callerTrackIndex = callerIntent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast21887_PlaylistManager.getPlaylist();
                showTrack(callerTrackIndex);
            }
        }

        LifecycleHelper.onCreate(this);
        // Hardware volume keys control the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu != null) {
            menu.setHeaderTitle(R.string.audio_context_menu_title);

            // Entries are computed from the current state each time the menu opens; nothing is
            // added until both cache and playlist are available.
            if (audioCache != null && playlist != null) {
                AudioItem currentItem = playlist.getItem(trackIndex);
                boolean isUncachedRemote = (currentItem != null && currentItem.isRemote() && !audioCache.isCached(getCurrentUri()));

                // A remote item that is not cached gets the download and stream entries
                if (isUncachedRemote) {
                    if (cacheMenuEnabled && isDownloadable(getCurrentUri())) {
                        addMenuItemIfMissing(menu, 11, R.string.audio_context_menu_download_and_play);
                        addMenuItemIfMissing(menu, 12, R.string.audio_context_menu_download);
                    }

                    // Add "Cancel Download" item
                    if (isQueuedOrDownloading(getCurrentUri())) {
                        addMenuItemIfMissing(menu, 13, R.string.audio_context_menu_cancel_download);
                    }

                    // The Stream menu item is only available if the item is not streaming, downloading,
                    // downloaded, playing or paused
                    String currentUri = getCurrentUri();
                    CacheStatus status;
                    boolean isStreamable = false;
                    if (audioCache != null) {
                        status = audioCache.getStatus(currentUri);
                        // Example: a NONE or QUEUED track can be streamed, while a DOWNLOADED or
                        // PAUSED one cannot.
                        isStreamable = (status != CacheStatus.STREAMING && status != CacheStatus.DOWNLOADING
                                && status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING && status != CacheStatus.PAUSED);
                    }

                    // Add the Stream item
                    if (isStreamable)
                        addMenuItemIfMissing(menu, 14, R.string.audio_context_menu_stream);

                    // isCurrentTrackActive is true only with a bound service, so audioService is
                    // non-null when isPlaying is called.
                    if (isCurrentTrackActive() && audioService.isPlaying()) {
                        addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
                    }

                    if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
                    }
                } else {
                    if (audioService != null) {
                        // Add the Play item only if the item is not playing.
                        if (!isCurrentTrackActive() || !audioService.isPlaying())
                            addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);

                        if (isCurrentTrackActive() && audioService.isPlaying())
                            addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);

                        // Add the Stop item only if the item is being played or paused
                        if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                            addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
                        }
                    } else {
                        // In this branch audioService is null, so isCurrentTrackActive is false
                        // and the condition short-circuits: the play entry is always added.
                        if (!isCurrentTrackActive() || !audioService.isPlaying())
                            addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
                    }
                }

                // Rewind is offered whenever the seek bar shows a position past 0.
                if (seekBar != null && seekBar.getProgress() > 0) {
                    addMenuItemIfMissing(menu, 18, R.string.audio_context_menu_rewind);
                }
                if (audioCache.isCached(getCurrentUri())) {
                    addMenuItemIfMissing(menu, 19, R.string.audio_context_menu_delete);
                }
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        // Dialog id 0 is built by DialogFactory; other ids go to the superclass.
        case 0:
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

        // These items are kept so that updateGotoMenuItem, updateCacheMenuItems and
        // onPrepareOptionsMenu can change their visibility later.
        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (shareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                ShareActionProvider sap = (ShareActionProvider) shareItem.getActionProvider();
                if (sap != null) {
                    sap.setShareHistoryFileName("share_history.xml");

                    String whatToShare = "";
                    String pageTitle = getTitle().toString();
                    String singleItemSubject = "";
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null) {
                            String itemTitle = item.getTitle();
                            String itemArtist = item.getArtist();
                            String itemAlbum = item.getAlbum();
                            String itemDate = item.getDate();

                            boolean hasArtist = (itemArtist != null && itemArtist.length() > 0);
                            boolean hasAlbum = (itemAlbum != null && itemAlbum.length() > 0);
                            boolean hasDate = (itemDate != null && itemDate.length() > 0);

                            // Builds "Title (artist, album, date)" from whichever parts exist:
                            // artist A with a readable date gives "Ep (A, date)", album B alone
                            // gives "Ep (B)". A date DateParser cannot read adds nothing, so a
                            // date-only item then ends as "Ep ()".
                            if (hasArtist || hasAlbum || hasDate) {
                                itemTitle += " (";
                                if (hasArtist) {
                                    itemTitle = itemTitle + itemArtist;
                                    if (hasAlbum) {
                                        itemTitle = itemTitle + ", " + itemAlbum;
                                    }
                                    if (hasDate) {
                                        Date date = DateParser.parse(itemDate);
                                        if (date != null)
                                            itemTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                } else if (hasAlbum) {
                                    itemTitle += itemAlbum;
                                    if (hasDate) {
                                        Date date = DateParser.parse(itemDate);
                                        if (date != null)
                                            itemTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                } else if (hasDate) {
                                    Date date = DateParser.parse(itemDate);
                                    if (date != null)
                                        itemTitle += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                                itemTitle += ")";
                            }

                            singleItemSubject = itemTitle + " ";
                            // The shared subject is the decorated title, a space and the item's
                            // URI.
                            singleItemSubject = singleItemSubject + item.getUri();
                        }
                    } else {
                        // With no playlist the activity's title is shared.
                        singleItemSubject = pageTitle;
                    }

                    whatToShare = singleItemSubject;

                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    // The text is wrapped in the listening_to string before it becomes the share
                    // intent's EXTRA_TEXT.
                    intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, whatToShare));
                    sap.setShareIntent(intent);
                }
            }
        } else {
            // Remove the Share item when sharing is disabled
            menu.removeItem(R.id.share);
        }

        // Add the common menu items
        MenuHelper.addCommonItems(inflater, menu, true);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        LifecycleHelper.onDestroy(this);
        stopAnimating();
        super.onDestroy();

        // Drops both drawables and the view reference so the background image can be freed along
        // with the activity.
        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            // A playlist from the manager replaces the current one only if it is non-null, and a
            // track is shown only for an explicit index.
            final Playlist incomingPlaylist = Podcast21887_PlaylistManager.getPlaylist();
            if (incomingPlaylist != null) {
                playlist = incomingPlaylist;
            }
            int track = intent.getIntExtra("TRACK_INDEX", -1);
            if (track != -1) {
                showTrack(track);
            }
        }
    }

    // Handle options menu selections
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;

        switch (item.getItemId()) {
        case R.id.rewind:
            if (isPlayingFromPlaylist()) {
                // Same steps as context entry 18.
                audioService.seekTo(0);

                // Reset the saved position of the playlist's current track
                if (audioCache != null && playlist != null) {
                    AudioItem track = playlist.getCurrentItem();
                    if (track != null) {
                        audioCache.setProgress(track.getUri(), 0);
                    }
                }

                // Show the seek position as 0 if the current track is on-screen.
                if (getSeekBar() != null && isCurrentTrackActive()) {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            }
            break;
        case R.id.download:
            if (audioCache != null) {
                // Download only, the same as context entry 12.
                audioCache.download(getCurrentUri(), false, false);
            } else {
                Intent intent = new Intent("com.talsaza.pirith.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.talsaza.pirith.extra.FROM_URI", getCurrentUri());
                intent.putExtra("com.talsaza.pirith.extra.AUTOPLAY", false);
                startService(intent);
            }
            break;
        case R.id.cancel_download:
            if (audioCache != null) {
                audioCache.cancelDownload(getCurrentUri());
            }
            break;
        case R.id.delete:
            if (audioCache != null) {
                audioCache.deleteFile(getCurrentUri());
            } else {
                Intent intent = new Intent("com.talsaza.pirith.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.talsaza.pirith.extra.FROM_URI", getCurrentUri());
                startService(intent);
            }
            break;
        case R.id.stop:
            if (isPlayingFromPlaylist()) {
                startService(new Intent("com.talsaza.pirith.audio.action.STOP", null, getApplicationContext(),
                        AudioService.class));
            }
            break;

        case R.id.preferences:
            startActivity(new Intent(this, PodcastPreferences.class));
            break;

        // Jumps to the playlist's current track; -1 means it has none, which the user sees as a
        // toast.
        case R.id.goto_current_track:
            if (playlist != null) {
                int currentTrackIndex = playlist.getCurrentIndex();
                if (currentTrackIndex != -1) {
                    showTrack(currentTrackIndex);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            break;

        default:
            // Unhandled items go to MenuHelper first, then to the superclass; false is returned
            // only if both decline.
            if (!MenuHelper.handleMenuItem(this, item)) {
                if (!super.onOptionsItemSelected(item))
                    ret = false;
            }
            break;
        }

        return ret;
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
        // Runs before each display of the options menu and sets visibility directly, overriding
        // what updateGotoMenuItem and updateCacheMenuItems set. Here the goto item also requires a
        // current index other than -1.
        if (gotoCurrentTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean isCurrentTrackFromPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                boolean showGotoTrackMenuItem = (isCurrentTrackFromPlaylist && currentTrackIndex != -1 && currentTrackIndex != trackIndex);
                gotoCurrentTrackItem.setVisible(showGotoTrackMenuItem);
            } else {
                gotoCurrentTrackItem.setVisible(false);
            }
        }

        // Unlike updateCacheMenuItems, the cache items here also depend on cacheMenuEnabled, and
        // cancel shows while QUEUED as well as while DOWNLOADING.
        if (cacheMenuEnabled && audioCache != null && playlist != null) {
            String currentFile = getCurrentUri();
            boolean isDownloadable = false;

            AudioItem track = playlist.getItem(trackIndex);
            if (track != null) {
                isDownloadable = track.isRemote() && !audioCache.isCached(currentFile);
            }

            if (downloadItem != null) {
                boolean showDownloadMenuItem = isDownloadable && isDownloadable(currentFile);
                downloadItem.setVisible(showDownloadMenuItem);
            }
            if (cancelDownloadItem != null) {
                boolean showCancelDownloadMenuItem = isDownloadable && isQueuedOrDownloading(currentFile);
                cancelDownloadItem.setVisible(showCancelDownloadMenuItem);
            }
            if (deleteItem != null) {
                boolean showDeleteMenu = track != null && track.isRemote() && audioCache.isCached(getCurrentUri());
                deleteItem.setVisible(showDeleteMenu);
            }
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
        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under "Track", the key onCreate reads back.
        outState.putInt("Track", trackIndex);
    }

    @Override
    protected void onStart() {
        super.onStart();

        LifecycleHelper.onStart(this);

        // Load the playlist if there is none yet
        if (playlist == null) {
            // The shared playlist is fetched only while none is held, so a playlist taken in
            // onNewIntent or on an earlier start is kept.
            playlist = Podcast21887_PlaylistManager.getPlaylist();
            playlist = Podcast21887_PlaylistManager.getPlaylist();
            final Playlist incomingPlaylist = playlist;
        }

        if (playlist != null) {
            // An index already held from an earlier start or a restore wins over the caller's
            // TRACK_INDEX extra.
            if (trackIndex != -1) {
                showTrack(trackIndex);
            } else {
                Intent callerIntent = getIntent();
                if (callerIntent != null) {
                    int callerTrackIndex = callerIntent.getIntExtra("TRACK_INDEX", -1);
                    if (callerTrackIndex != -1) {
                        showTrack(callerTrackIndex);
                    }
                }
            }
        }

        streamMode = PodcastPreferences.getDefaultPlayMode(this);

        // Bind to the audio service
        if (!serviceBound && !bindPending) {
            // Only binds; BIND_AUTO_CREATE creates the service if needed, and startService is
            // called later by startAndBind when playback begins.
            bindPending = true;
            Intent intent = new Intent("com.talsaza.pirith.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.talsaza.pirith.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound && !cacheBindPending) {
            // Marked pending before binding so a second onStart before the connection arrives does
            // not bind again.
            cacheBindPending = true;

            Intent intent = new Intent("com.talsaza.pirith.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.talsaza.pirith.broadcast.STATE_CHANGED");
            filter.addAction("com.talsaza.pirith.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.talsaza.pirith.broadcast.POSITION_CHANGED");
            filter.addAction("com.talsaza.pirith.broadcast.TRACK_CHANGED");
            filter.addAction("com.talsaza.pirith.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Podcast21887_Episode$AudioServiceReceiver(this);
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
            fileDownloaderReceiver = new Podcast21887_Episode$FileDownloaderReceiver(this);
            if (fileDownloaderReceiver != null) {
                registerReceiver(fileDownloaderReceiver, filter);
            }
        }

        if (audioCacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.talsaza.pirith.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.talsaza.pirith.AudioCache.broadcast.LOADED");
            filter.addAction("com.talsaza.pirith.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.talsaza.pirith.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.talsaza.pirith.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.talsaza.pirith.AudioCache.broadcast.DELETED");
            filter.addAction("com.talsaza.pirith.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.talsaza.pirith.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new Podcast21887_Episode$AudioCacheServiceReceiver(this);
            if (audioCacheReceiver != null) {
                registerReceiver(audioCacheReceiver, filter);
            }
        }

        // Refreshes once now; if the services are not bound yet it returns early, and
        // AudioServiceConnection calls it again when the connection comes up.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Save the cache state
        if (audioCache != null) {
            // Saved under the same file name that CacheServiceConnection requests and the cache
            // receiver's LOADED branch checks.
            audioCache.saveCache("Podcast21887_cache.dat");
        } else {
            Intent intent = new Intent("com.talsaza.pirith.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.talsaza.pirith.extra.FILENAME", "Podcast21887_cache.dat");
            startService(intent);
        }

        // A pending bind is also unbound, because bindService was already called even if
        // onServiceConnected has not run yet.
        if (serviceBound || bindPending) {
            unbindService(audioConnection);
            serviceBound = false;
            bindPending = false;
            audioService = null;
        }

        if (cacheServiceBound || cacheBindPending) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheBindPending = false;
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

        // Dropping these view references makes the next start look them up again.
        statusText = null;
        seekBar = null;

        LifecycleHelper.onStop(this);
    }

    static class AudioServiceConnection implements ServiceConnection {
        private final Podcast21887_Episode episode;

        AudioServiceConnection(Podcast21887_Episode episode) {
            this.episode = episode;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast to the local binder of AudioService, so the service must run in
            // this process.
            episode.audioService = ((LocalBinder<AudioService>) binder).getService();
            episode.serviceBound = true;
            // Once the service is available the shown track is drawn again with the service's
            // state, and the seek bar reads its position.
            if (episode.trackIndex >= 0)
                episode.showTrack(episode.trackIndex);
            episode.updateSeekBar();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            episode.audioService = null;
            episode.serviceBound = false;
        }
    }

    static class CacheServiceConnection implements ServiceConnection {
        private final Podcast21887_Episode episode;

        CacheServiceConnection(Podcast21887_Episode episode) {
            this.episode = episode;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            episode.audioCache = ((LocalBinder<AudioCacheService>) binder).getService();
            episode.cacheServiceBound = true;
            // requestCache asks the service to load this podcast's cache file; the cache
            // receiver's LOADED broadcast then refreshes the cache menu items.
            episode.audioCache.requestCache("Podcast21887_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            episode.audioCache = null;
            episode.cacheServiceBound = false;
        }
    }

    static class PlayButtonListener implements View.OnClickListener {
        private final Podcast21887_Episode episode;

        PlayButtonListener(Podcast21887_Episode episode) {
            this.episode = episode;
        }

        @Override
        public void onClick(View v) {
            // The mode is read at click time, so a preference change picked up in onStart applies
            // to the next click.
            episode.startPlayback(episode.streamMode);
        }
    }

    static class PauseButtonListener implements View.OnClickListener {
        private final Podcast21887_Episode episode;

        PauseButtonListener(Podcast21887_Episode episode) {
            this.episode = episode;
        }

        @Override
        public void onClick(View v) {
            episode.pausePlayback();
        }
    }

    /**
     * Shows the service's position in the time text while it plays the shown track.
     */
    static class AnimationTask implements ProgressTicker.Callback {
        private final Podcast21887_Episode episode;

        AnimationTask(Podcast21887_Episode episode) {
            this.episode = episode;
        }

        @Override
        public void onTick() {
            // isCurrentTrackActive guarantees a bound service before isPlaying and getPosition are
            // called.
            if (episode.isCurrentTrackActive() && episode.audioService.isPlaying())
                episode.setCurrentTime(TimeFormatter.formatMillis(episode.audioService.getPosition()));
        }
    }

    static class ProgressUpdateTask implements Runnable {
        private final Podcast21887_Episode episode;

        ProgressUpdateTask(Podcast21887_Episode episode) {
            this.episode = episode;
        }

        @Override
        public void run() {
            // Runs on the seek bar's message queue because updateSeekBar posts it there.
            episode.updateSeekBar();
        }
    }

    /**
     * Dragging shows the new time. On release the service seeks there if it plays the shown
     * track; otherwise the position is where the next play starts.
     */
    static class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
        private final Podcast21887_Episode episode;

        SeekBarListener(Podcast21887_Episode episode) {
            this.episode = episode;
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags update the text; calls to setProgress made by this activity pass
            // fromUser as false and are ignored here.
            if (fromUser)
                episode.setCurrentTime(TimeFormatter.formatMillis(progress));
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // isCurrentTrackActive guarantees audioService is non-null before seekTo.
            if (episode.isCurrentTrackActive())
                episode.audioService.seekTo(seekBar.getProgress());
        }
    }
}
