/*
 * Shows one episode of the current podcast playlist and controls its playback and download.
 * onStart binds AudioService and AudioCacheService and registers three broadcast receivers. onStop
 * saves the cache file, unbinds both services and unregisters the receivers, so audioService and
 * audioCache are non-null only between a connection callback and onStop. playlist, currentTrack
 * and the bound services are shared with the receivers and connection classes, which call back
 * into showTrack, showStatus, updateSeekBar and the menu updaters. Play, pause, seek and download
 * requests reach the services as intents or direct calls, and the services answer with broadcasts
 * that drive the screen.
 */
package com.talsaza.pirith;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Resources;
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

public class Podcast15971_Episode extends SherlockActivity {

    /**
     * View fields here are filled lazily: each user finds its view on first use and keeps it.
     */
    private View buttonsView;
    private ImageView backgroundImage;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Set by AudioServiceConnection; cleared on disconnect and in onStop. It is null until bound.
     */
    AudioService audioService;
    /**
     * Cache service from AudioCacheConnection; while it is null, most methods skip their cache
     * work.
     */
    AudioCacheService audioCache;
    Playlist playlist;
    /**
     * Index of the displayed item in playlist, or -1 until a track is shown. It is saved under
     * "Track" across recreation.
     */
    int currentTrack = -1;
    /**
     * Found once in onCreate; a negative value means no title entry, and the app name becomes the
     * title.
     */
    int titleIndex = -1;
    TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Shared with the two download receivers, which find it lazily and hide it when a download
     * ends.
     */
    ProgressBar downloadProgress;
    private TextView statusView;
    /**
     * ClearStatusTask is posted onto this handler to clear the status line after a delay.
     */
    final Handler handler = new Handler();
    boolean ready;

    /**
     * Replaced in onStart by the preference default; used by the play button and context item 15.
     */
    PlayMode playMode = PlayMode.STREAM;

    private MenuItem gotoCurrentItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    private PlayClickListener playClickListener = new PlayClickListener(this);
    private PauseClickListener pauseClickListener = new PauseClickListener(this);

    /**
     * serviceBound is set on connection and serviceBinding when bindService is called. onStop
     * clears both, and every bind checks them to avoid binding twice.
     */
    boolean serviceBound;
    private boolean serviceBinding;
    private ServiceConnection serviceConnection = new AudioServiceConnection(this);
    private Podcast15971_Episode$AudioServiceReceiver serviceReceiver;
    private Podcast15971_Episode$FileDownloaderReceiver downloadReceiver;
    boolean cacheBound;
    private boolean cacheBinding;
    private ServiceConnection cacheConnection = new AudioCacheConnection(this);
    private Podcast15971_Episode$AudioCacheServiceReceiver cacheReceiver;

    /**
     * animator drives TickerAction's time text; progressUpdater is reposted every second by
     * updateSeekBar while playing.
     */
    private ProgressTicker animator = new ProgressTicker(new TickerAction(this));
    Runnable progressUpdater = new ProgressUpdater(this);

    private boolean showShareMenu = false;

    SeekBar seekBar;
    /**
     * Finds the seek bar on first use; onStop clears the field, so the next call looks it up
     * again.
     */
    final SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Example: a NONE status, or no bound cache, returns def; DOWNLOADED returns DOWNLOADED.
     */
    final CacheStatus getStateOrDefault(String uri, CacheStatus def) {
        CacheStatus status =
                audioCache != null
                ? audioCache.getStatus(uri)
                : CacheStatus.NONE;
        return status != CacheStatus.NONE ? status : def;
    }

    /**
     * Does nothing unless the playlist has an item at track, and only then does currentTrack
     * change. After filling the text views, it restores the status and saved progress from the
     * cache. When the service is bound, it then applies the service's state the same way
     * AudioServiceReceiver does.
     */
    void showTrack(int track) {
        if (playlist != null) {
            AudioItem item = playlist.getItem(track);
            if (item != null) {
                currentTrack = track;
                String title = item.getTitle();
                String author = "";
                String date = "";

                String description = item.getDescription();
                if (item.getDate() != null) {
                    if (item.getDate().length() > 0) {
                        // An unparsable date is shown as its raw string; a parsed one is shown
                        // relative to now, abbreviated, at minute granularity.
                        Date d = DateParser.parse(item.getDate());
                        Date now = new Date();
                        date = d != null
                                ? DateUtils.getRelativeTimeSpanString(
                                    d.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
                                    DateUtils.FORMAT_ABBREV_RELATIVE
                                    | DateUtils.FORMAT_ABBREV_MONTH).toString()
                                : item.getDate();
                    }
                }

                // Each view is checked for null on its own, so the layout may leave out any of
                // them.
                TextView titleView = (TextView)findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(title);
                }

                TextView trackView = (TextView)findViewById(R.id.track_text);
                if (currentTrack != -1 && playlist != null) {
                    // Shown one-based: index 2 in a 7-item playlist passes 3 and 7.
                    String trackTitle = getString(
                            R.string.x_of_y,
                            currentTrack + 1,
                            playlist.size());
                    if (trackView != null) {
                        trackView.setText(trackTitle);
                        trackView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackView != null) {
                        trackView.setVisibility(View.GONE);
                    }
                }

                // An empty date hides the date view.
                TextView dateView = (TextView)findViewById(R.id.date_text);
                if (date != null && date.length() > 0) {
                    if (dateView != null) {
                        dateView.setText(date);
                        dateView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (dateView != null) {
                        dateView.setVisibility(View.GONE);
                    }
                }

                TextView descriptionView = (TextView)findViewById(R.id.description_text);
                if (descriptionView != null) {
                    if (description != null) {
                        descriptionView.setText(description);
                    } else {
                        descriptionView.setText(getString(R.string.no_description));
                    }
                }

                TextView authorLabel = (TextView)findViewById(R.id.artist_heading);
                View authorLine = findViewById(R.id.artist_line);
                TextView authorView = (TextView)findViewById(R.id.artist_text);

                if (author.length() > 0) {
                    if (authorLabel != null) {
                        authorLabel.setVisibility(View.VISIBLE);
                    }
                    if (authorLine != null) {
                        authorLine.setVisibility(View.VISIBLE);
                    }
                    if (authorView != null) {
                        authorView.setText(author);
                        authorView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (authorLabel != null) {
                        authorLabel.setVisibility(View.GONE);
                    }
                    if (authorLine != null) {
                        authorLine.setVisibility(View.GONE);
                    }
                    if (authorView != null) {
                        authorView.setVisibility(View.GONE);
                    }
                }

                // Status first, then the progress the cache saved for this URI, so a paused or
                // stopped episode reopens at its old place.
                refreshStatus(item.getUri());
                refreshProgress(item.getUri());

                // Duration is counted in seconds here: 90 shows via formatSeconds and sets max
                // 90000, matching the formatMillis positions the bar holds elsewhere.
                if (item.getDuration() > 0) {
                    setTotalTimeText(TimeFormatter.formatSeconds(item.getDuration()));
                    if (getSeekBar() != null) {
                        seekBar.setMax(item.getDuration() * 1000);
                    }
                }
                // The menu items may still be null before onCreateOptionsMenu; both updaters skip
                // null items.
                updateGotoMenuItem();
                updateDownloadMenuItems();

                // When the service is not bound yet, AudioServiceConnection calls showTrack again
                // once it connects.
                if (audioService != null) {
                    updatePlayButtons(audioService.isPlaying());

                    // Same branches as AudioServiceReceiver, so the screen looks the same whether
                    // the state arrives by broadcast or is read at display time.
                    PlayerState playerState = audioService.getState();
                    if (playerState == PlayerState.Playing) {
                        updateSeekBar();
                        startAnimation();
                        showStatus(getStateOrDefault(getCurrentUri(), CacheStatus.PLAYING));
                    } else if (playerState == PlayerState.Paused) {
                        stopAnimation();
                        showStatus(CacheStatus.PAUSED);
                    } else if (playerState == PlayerState.Stopped) {
                        resetProgress();
                        stopAnimation();
                        showStatus(getStateOrDefault(getCurrentUri(), CacheStatus.STOPPED));
                    } else if (playerState == PlayerState.Preparing) {
                        startAnimation();
                        if (playlist != null) {
                            AudioItem i = playlist.getItem(currentTrack);
                            if (i != null && i.isRemote() && (audioCache == null || !audioCache.isCached(i.getUri()))) {
                                showStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                }

                String pageName = "Podcast (" + MenuHelper.getTitle(this, titleIndex) + ")";
            }
        }
    }

    /**
     * Starting the service before binding keeps it running after onStop unbinds. If it is already
     * bound, no connection callback will follow, so the seek bar is refreshed here instead.
     */
    void startAndBindService(Intent intent) {
        startService(intent);
        if (!serviceBound) {
            serviceBinding = true;
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    /**
     * Gates the download entries in both the context menu and the options menu.
     */
    private static boolean downloadsEnabled = false;

    private static ThemeHelper styler = new ThemeHelper();

    /**
     * Adds the entry only once, so a repeated id does not create a duplicate.
     */
    private static void addMenuItem(ContextMenu menu, int id, int title) {
        if (menu.findItem(id) == null) {
            menu.add(0, id, 0, title);
        }
    }

    /**
     * STOPPED and READY clear the line; every other status shows its getLabel text.
     */
    void showStatus(CacheStatus status) {
        if (statusView == null) {
            statusView = (TextView)findViewById(R.id.status_text);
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
     * Plays or downloads the displayed item, depending on where it lives. Local and asset items
     * play at once. Remote, non-external items need the bound cache: a cached copy plays, STREAM
     * mode streams, and any other mode queues a download with autoplay. External items match no
     * branch, and an invalid currentTrack does nothing.
     */
    void startPlayback(PlayMode playMode) {
        if (playlist != null && playlist.isValidIndex(currentTrack)) {
            // Hands the service this playlist before the PLAY intent, so TRACK_INDEX refers to it.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.refresh();
                audioService.setManualControl(true);
            }

            AudioItem item = playlist.getItem(currentTrack);
            if (item != null) {

                // Local files and bundled assets need no cache.
                if (item.isLocal() || item.isAsset() ) {
                    Intent i = new Intent("com.talsaza.pirith.audio.action.PLAY", null,
                            getApplicationContext(), AudioService.class);
                    i.putExtra("com.talsaza.pirith.extra.TRACK_INDEX", currentTrack);
                    i.putExtra("com.talsaza.pirith.extra.PLAYER_TYPE", 2);
                    // The seek bar's position becomes the start point and is also stored as the
                    // item's saved progress.
                    int progress = getSeekPosition();
                    i.putExtra("com.talsaza.pirith.extra.SEEK_TO", progress);
                    if (audioCache != null) {
                        audioCache.setProgress(item.getUri(), progress);
                    }
                    showStatus(CacheStatus.PLAYING);
                    startAndBindService(i);
                } else if (!item.isExternal() && item.isRemote()) {
                    if (audioCache != null) {
                        if (audioCache.isCached(item.getUri())) {
                            Intent i = new Intent("com.talsaza.pirith.audio.action.PLAY", null,
                                    getApplicationContext(), AudioService.class);
                            i.putExtra("com.talsaza.pirith.extra.TRACK_INDEX", currentTrack);
                            i.putExtra("com.talsaza.pirith.extra.PLAYER_TYPE", 2);
                            int progress = getSeekPosition();
                            i.putExtra("com.talsaza.pirith.extra.SEEK_TO", progress);
                            audioCache.setProgress(item.getUri(), progress);
                            // The label follows what the service already does with this URI:
                            // STREAMING if it streams it, PLAYING otherwise.
                            if (audioService != null
                                    && isCurrentUri(audioService.getCurrentItem().getUri())
                                    && audioService.isStreaming())
                            {
                                showStatus(CacheStatus.STREAMING);
                            } else {
                                showStatus(CacheStatus.PLAYING);
                            }
                            startAndBindService(i);
                        } else if (playMode == PlayMode.STREAM) {
                            // Not cached, STREAM mode: play without waiting for a download.
                            Intent i = new Intent("com.talsaza.pirith.audio.action.PLAY", null,
                                    getApplicationContext(), AudioService.class);
                            i.putExtra("com.talsaza.pirith.extra.TRACK_INDEX", currentTrack);
                            i.putExtra("com.talsaza.pirith.extra.PLAYER_TYPE", 2);
                            int progress = getSeekPosition();
                            i.putExtra("com.talsaza.pirith.extra.SEEK_TO", progress);
                            audioCache.setProgress(item.getUri(), progress);

                            // The reverse case: if the service plays a local copy of this URI the
                            // label says PLAYING, otherwise STREAMING.
                            if (audioService != null
                                    && isCurrentUri(audioService.getCurrentItem().getUri())
                                    && audioService.isPlayingLocal())
                            {
                                showStatus(CacheStatus.PLAYING);
                            } else {
                                showStatus(CacheStatus.STREAMING);
                            }
                            startAndBindService(i);
                        } else if (isDownloadable(item.getUri())) {

                            // it's downloadable and the play mode is not streaming, so
                            // trigger a download
                            String uri = item.getUri();
                            if (uri != null && uri.length() > 0) {
                                // Downloads need external storage; without it, a long toast
                                // explains why nothing started.
                                if (StorageChecker.isExternalStorageAvailable()) {
                                    audioCache.setProgress(item.getUri(), getSeekPosition());
                                    // The third argument true matches AUTOPLAY true in context
                                    // item 11's intent; a false return is reported to the user.
                                    if (!audioCache.download(uri, false, true)) {
                                        Toast.makeText(Podcast15971_Episode.this,
                                                R.string.error_unable_to_start_download,
                                                Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    Toast.makeText(Podcast15971_Episode.this,
                                        R.string.error_external_storage_not_available,
                                        Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    } else {
                        // A remote item can be neither played nor downloaded without the bound
                        // cache.
                        Toast.makeText(Podcast15971_Episode.this, R.string.error_unable_to_access_cache,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * The strip's click follows the state: pause while playing, play otherwise. Exactly one of the
     * two buttons is visible.
     */
    void updatePlayButtons(boolean isPlaying) {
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
            buttonsView.setOnClickListener(
                    isPlaying ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Example: QUEUED, DOWNLOADING, DOWNLOADED or PLAYING give false; NONE or CANCELLED give true.
     * Without a bound cache, nothing counts as downloadable.
     */
    private boolean isDownloadable(String uri) {
        if (audioCache != null) {
            CacheStatus status = audioCache.getStatus(uri);
            return status != CacheStatus.QUEUED
                    && status != CacheStatus.DOWNLOADING
                    && status != CacheStatus.DOWNLOADED
                    && status != CacheStatus.PLAYING;
        } else {
            return false;
        }
    }

    /**
     * True when the service holds this screen's playlist, whatever track it is on.
     */
    private boolean isPlaylistPlaying() {
        if (audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist()))
        {
            return true;
        }
        return false;
    }

    private boolean isQueuedOrDownloading(String uri) {
        if (audioCache != null) {
            CacheStatus status = audioCache.getStatus(uri);
            return status == CacheStatus.QUEUED
                    || status == CacheStatus.DOWNLOADING;
        } else {
            return false;
        }
    }

    /**
     * Stricter than isPlaylistPlaying: the service's track must also be the displayed one. A true
     * result implies audioService is non-null.
     */
    private boolean isPlayingCurrentTrack() {
        if (audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist())
                && audioService.getTrackIndex() == currentTrack)
        {
            return true;
        }
        return false;
    }

    /**
     * Null and empty URIs never match, so an empty current URI never equals an empty broadcast
     * field.
     */
    final boolean isCurrentUri(String uri) {
        if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
            return true;
        }
        return false;
    }

    /**
     * Acts only when the service is on the displayed track; the cache is marked PAUSED before the
     * PAUSE intent is sent.
     */
    final void pausePlayback() {
        if (audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist())
                && audioService.getTrackIndex() == currentTrack)
        {
            if (audioCache != null) {
                audioCache.setStatus(getCurrentUri(), CacheStatus.PAUSED);
            }
            startService(new Intent("com.talsaza.pirith.audio.action.PAUSE", null,
                    getApplicationContext(), AudioService.class));
        }
    }

    final void showStatusMessage(String message) {
        if (statusView == null) {
            statusView = (TextView)findViewById(R.id.status_text);
        }
        if (statusView != null) {
            statusView.setText(message);
        }
    }

    /**
     * Position the next play starts from; 0 when the layout has no seek bar.
     */
    private int getSeekPosition() {
        return getSeekBar() != null
                ? seekBar.getProgress()
                : 0;
    }

    /**
     * Without a bound cache, the status line is left unchanged.
     */
    final void refreshStatus(String uri) {
        if (audioCache != null) {
            showStatus(audioCache.getStatus(uri));
        }
    }

    /**
     * Returns an empty string, never null, when there is no playlist or no item at currentTrack.
     */
    final String getCurrentUri() {
        AudioItem item = playlist != null ? playlist.getItem(currentTrack) : null;
        return item != null ? item.getUri() : "";
    }

    /**
     * A saved progress of 0 or less leaves the bar where it is.
     */
    final void refreshProgress(String uri) {
        if (audioCache != null) {
            int progress = audioCache.getProgress(uri);
            if (progress > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.formatMillis(progress));
                }
            }
        }
    }

    /**
     * Shows the goto item while the service plays this playlist at an index other than the
     * displayed one. invalidateOptionsMenu runs only when visibility changes, and
     * onPrepareOptionsMenu then applies its own rule.
     */
    final void updateGotoMenuItem() {
        if (gotoCurrentItem != null) {
            boolean visible = gotoCurrentItem.isVisible();
            boolean enabled = audioService != null
                    && currentTrack != -1
                    && isPlaylistPlaying()
                    && playlist != null
                    && playlist.getCurrentIndex() != currentTrack;
            if (visible != enabled) {
                gotoCurrentItem.setVisible(enabled);
                invalidateOptionsMenu();
            }
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Download shows for an uncached remote item not already in progress, cancel only while
     * DOWNLOADING, and delete when a cached copy exists. All three hide if the cache or playlist
     * is missing. The menu is rebuilt once, and only if some item changed.
     */
    final void updateDownloadMenuItems() {
        boolean refresh = false;
        if (audioCache != null && playlist != null) {
            String uri = getCurrentUri();
            AudioItem item = playlist.getItem(currentTrack);
            // Covers a remote item with no cached copy; each item below adds its own status test.
            boolean downloadable =
                    item != null && item.isRemote() && !audioCache.isCached(uri);

            if (downloadItem != null) {
                boolean b = downloadItem.isVisible();
                boolean c = downloadable && isDownloadable(uri);
                if (b != c) {
                    downloadItem.setVisible(c);
                    refresh = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean b = cancelDownloadItem.isVisible();
                // Only DOWNLOADING counts here, while onPrepareOptionsMenu also counts QUEUED.
                boolean c = downloadable && audioCache.getStatus(uri) == CacheStatus.DOWNLOADING;
                if (b != c) {
                    cancelDownloadItem.setVisible(c);
                    refresh = true;
                }
            }
            if (deleteItem != null) {
                boolean b = deleteItem.isVisible();
                boolean c = item != null && item.isRemote() && audioCache.isCached(getCurrentUri());
                if (b != c) {
                    deleteItem.setVisible(c);
                    refresh = true;
                }
            }
        } else {
            if (downloadItem != null) {
                if (downloadItem.isVisible()) {
                    downloadItem.setVisible(false);
                    refresh = true;
                }
            }
            if (cancelDownloadItem != null) {
                if (cancelDownloadItem.isVisible()) {
                    cancelDownloadItem.setVisible(false);
                    refresh = true;
                }
            }
            if (deleteItem != null) {
                if (deleteItem.isVisible()) {
                    deleteItem.setVisible(false);
                    refresh = true;
                }
            }
        }
        if (refresh) {
            invalidateOptionsMenu();
        }
    }

    final void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Zeroes the bar and the time text but not the progress saved in the cache.
     */
    final void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Always looks the seek bar up again and does nothing until the service is bound. With a
     * prepared service on the displayed track, it shows the service's duration and position.
     * Otherwise it shows the progress the cache saved for the displayed item.
     */
    final void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null
                && audioService != null)
        {
            boolean isCurrentTrack =
                audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist())
                && audioService.getTrackIndex() == currentTrack;

            if (audioService.isPrepared() && isCurrentTrack) {
                seekBar.setMax(audioService.getDuration());
                int currentPosition = audioService.getPosition();
                if (currentPosition > 0) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.formatMillis(currentPosition));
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
                    // progressUpdater calls back into this method, forming a one-second loop that
                    // ends once the service is no longer playing.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                AudioItem item = null;
                if (playlist != null) {
                    item = playlist.getItem(currentTrack);
                }
                if (audioCache != null && item != null) {
                    int progress = audioCache.getProgress(item.getUri());
                    if (progress > 0) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.formatMillis(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                } else {
                    seekBar.setProgress(0);
                }
            }

            // Set here rather than in onCreate, so seeking is wired only after this has run with a
            // bound service.
            seekBar.setOnSeekBarChangeListener(new SeekListener(this));

            // The play button shows while the service plays another track or playlist.
            updatePlayButtons(audioService.isPlaying() && isCurrentTrack);
        }
    }

    final void stopAnimation() {
        if (animator != null) {
            animator.stop();
        }
    }

    /**
     * currentTimeView is assigned only by setCurrentTimeText, so the ticker starts only after some
     * time text has been shown.
     */
    final void startAnimation() {
        if (animator != null && currentTimeView != null) {
            animator.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        // LifecycleHelper is notified before the activity finishes.
        LifecycleHelper.onBackPressed(this);
        finish();
    }

    /**
     * Handles ids 11 to 19 added in onCreateContextMenu; other ids go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) 
        {
        // Download and play. Without the bound cache, a DOWNLOAD intent with AUTOPLAY true is
        // sent, which AudioCacheServiceReceiver acts on once the file is in.
        case 11:
        {
            if (audioCache != null) {
                audioCache.download(getCurrentUri(), false, true);
            } else {
                Intent i = new Intent("com.talsaza.pirith.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(), AudioCacheService.class);
                i.putExtra("com.talsaza.pirith.extra.FROM_URI", getCurrentUri());
                i.putExtra("com.talsaza.pirith.extra.AUTOPLAY", true);
                startService(i);
            }
            break;
        }
        // Download only: the same two paths with autoplay off.
        case 12:
        {
            if (audioCache != null) {
                audioCache.download(getCurrentUri(), false, false);
            } else {
                Intent i = new Intent("com.talsaza.pirith.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(), AudioCacheService.class);
                i.putExtra("com.talsaza.pirith.extra.FROM_URI", getCurrentUri());
                i.putExtra("com.talsaza.pirith.extra.AUTOPLAY", false);
                startService(i);
            }
            break;
        }
        // Cancel needs the bound cache; while unbound, nothing is sent.
        case 13:
        {
            if (audioCache != null) {
                audioCache.cancelDownload(getCurrentUri());
            }
            break;
        }
        case 14:
        {
            // Streams regardless of the preferred play mode.
            startPlayback(PlayMode.STREAM);
            break;
        }
        case 15:
        {
            // Uses the preferred play mode read in onStart.
            startPlayback(playMode);
            break;
        }
        case 16:
        {
            if (isPlayingCurrentTrack()) {
                pausePlayback();
            }
            break;
        }
        case 17:
        {
            if (isPlaylistPlaying()) {
                startService(new Intent("com.talsaza.pirith.audio.action.STOP", null,
                        getApplicationContext(), AudioService.class));
            }
            break;
        }
        case 18:
        {
            // Rewinds the service's current item and clears that item's saved progress; the bar
            // resets only if that item is the displayed one.
            if (isPlaylistPlaying()) {
                audioService.seekTo(0);
                if (audioCache != null && playlist != null) {
                    AudioItem i = playlist.getCurrentItem();
                    if (i != null) {
                        audioCache.setProgress(i.getUri(), 0);
                    }
                }
                if (getSeekBar() != null && isPlayingCurrentTrack()) {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
            }
            break;
        }
        case 19:
        {
            // Without the cache bound, a DELETE intent carries the URI instead.
            if (audioCache != null) {
                audioCache.deleteFile(getCurrentUri());
            } else {
                Intent i = new Intent("com.talsaza.pirith.AudioCache.action.DELETE", null,
                        getApplicationContext(), AudioCacheService.class);
                i.putExtra("com.talsaza.pirith.extra.FROM_URI", getCurrentUri());
                startService(i);
            }
            break;
        }
        default: 
            result = super.onContextItemSelected(item);
            break;
        }

        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent;
        final Resources resources = getResources();

        // The layout must be set before the view lookups below.
        setContentView(R.layout.podcast_episode_podcast15971);

        TextView statusText = (TextView)findViewById(R.id.status_text);
        if (statusText != null) {
            // A color the parser rejects leaves the layout's color in place.
            try {
                statusText.setTextColor(ColorParser.parseColor("#bebebe"));
            } catch (IllegalArgumentException e) { }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // Long-pressing play, pause or the button strip opens the menu built in
            // onCreateContextMenu.
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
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

        // Looked up only once per instance.
        if (titleIndex == -1) {
            titleIndex = MenuHelper.findTitleIndex(this, "com.talsaza.pirith.Podcast15971");
        }
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            MenuHelper.setupActionBar(actionBar, true, styler.getStyle(this, "list"));
            if (titleIndex >= 0) {
                MenuHelper.setTitle(actionBar, MenuHelper.getTitle(this, titleIndex));
            } else {
                MenuHelper.setTitle(actionBar, getString(R.string.app_name));
            }
        }

        backgroundImage = (ImageView)findViewById(R.id.background_image);
        if (backgroundImage != null) {
            ImageLoader.loadImage(backgroundImage, resources, R.drawable.podcast15971_background_image);
        }

        if (savedInstanceState != null) {
            // Restores the displayed track index stored by onSaveInstanceState.
            currentTrack = savedInstanceState.getInt("Track");
            if (playlist != null && currentTrack != -1) {
                showTrack(currentTrack);
            }
        }

        if (playlist != null && currentTrack == -1) {
            intent = getIntent();
            if (intent != null) {
                int index = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast15971_PlaylistManager.getCurrentPlaylist();
                showTrack(index);
            }
        }

        LifecycleHelper.onCreate(this);
        // Volume keys adjust media volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    /**
     * Entries depend on the item's state. An uncached remote item may offer download, cancel,
     * stream, pause and stop. A local or cached item offers play, pause and stop. Rewind needs a
     * nonzero bar, and delete needs a cached copy. Nothing is added while the cache or playlist is
     * missing.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, android.view.View v,
            ContextMenu.ContextMenuInfo menuInfo) 
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu != null) {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
            if (audioCache != null && playlist != null) {
                AudioItem item = playlist.getItem(currentTrack);
                if (item != null && item.isRemote() && !audioCache.isCached(getCurrentUri())) {
                    // Requires downloadsEnabled, and the item must not already be queued,
                    // downloading, downloaded or playing.
                    if (downloadsEnabled && isDownloadable(getCurrentUri())) {
                        addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                        addMenuItem(menu, 12, R.string.audio_context_menu_download);
                    }
                    if (isQueuedOrDownloading(getCurrentUri())) {
                        addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                    }
                    // streaming is offered only while the file is not already in use
                    String uri = getCurrentUri();
                    boolean streamable = false;
                    if (audioCache != null) {
                        CacheStatus status = audioCache.getStatus(uri);
                        streamable = status != CacheStatus.STREAMING
                                && status != CacheStatus.DOWNLOADING
                                && status != CacheStatus.DOWNLOADED
                                && status != CacheStatus.PLAYING
                                && status != CacheStatus.PAUSED;
                    }
                    if (streamable) {
                        addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                    }
                    // isPlayingCurrentTrack is true only with a bound service, so audioService is
                    // non-null when isPlaying is called.
                    if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if (isPlayingCurrentTrack()
                            && (audioService.isPlaying() || audioService.isPaused()))
                    {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                } else {
                    if (audioService != null) {
                        // Play shows unless the displayed track is already playing.
                        if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                            addMenuItem(menu, 15, R.string.audio_context_menu_play);
                        }
                        if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                            addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                        }
                        if (isPlayingCurrentTrack()
                                && (audioService.isPlaying() || audioService.isPaused()))
                        {
                            addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                        }
                    } else {
                        // With no service, isPlayingCurrentTrack is false, so the negation
                        // short-circuits and play is added without touching audioService.
                        if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                            addMenuItem(menu, 15, R.string.audio_context_menu_play);
                        }
                    }
                }
                // Reads the field, not getSeekBar, so rewind is not offered while the field is
                // null.
                if (seekBar != null && (seekBar.getProgress() > 0)) {
                    addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
                }
                // audioCache is non-null here because of the outer check.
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
        case 0: {
            // Id 0 is built by DialogFactory; other ids use the default.
            dialog = DialogFactory.create(this);
        }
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

        // Kept so the updaters can toggle visibility later; any of them may be null if the menu
        // resource lacks it.
        gotoCurrentItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // Share text is the item title, then in parentheses whichever of album, artist and
        // formatted date are present, separated by commas, then the item URI. For example, a title
        // with only an artist gives "Title (Artist) uri". Without a playlist, the activity title
        // is shared.
        if (showShareMenu) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                ShareActionProvider provider =
                    (ShareActionProvider)item.getActionProvider();
                if (provider != null) {
                    provider.setShareHistoryFileName("share_history.xml");
                    String text = "";
                    String heading = getTitle().toString();
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(currentTrack);
                        if (currentItem != null) {
                            text = currentItem.getTitle();
                            String podcastName = currentItem.getAlbum();
                            String group = currentItem.getArtist();
                            String date = currentItem.getDate();

                            boolean hasPodcast = podcastName != null && podcastName.length() > 0;
                            boolean hasGroup = group != null && group.length() > 0;
                            boolean hasDate = date != null && date.length() > 0;

                            if (hasPodcast || hasGroup || hasDate) {
                                text += " (";
                                if (hasPodcast) {
                                    text += podcastName;
                                    if (hasGroup) {
                                        text += ", " + group;
                                    }
                                    if (hasDate) {
                                        Date d = DateParser.parse(date);
                                        if (d != null) {
                                            text += ", "
                                                + DateUtils.formatDateTime(this, d.getTime(),
                                                    DateUtils.FORMAT_ABBREV_ALL
                                                    | DateUtils.FORMAT_SHOW_DATE);
                                        }
                                    }
                                } else if (hasGroup) {
                                    text += group;
                                    if (hasDate) {
                                        Date d = DateParser.parse(date);
                                        if (d != null) {
                                            text += ", "
                                                + DateUtils.formatDateTime(this, d.getTime(),
                                                    DateUtils.FORMAT_ABBREV_ALL
                                                    | DateUtils.FORMAT_SHOW_DATE);
                                        }
                                    }
                                }
                                // With a date alone, no comma is added because nothing precedes
                                // it.
                                if (hasDate && !hasPodcast && !hasGroup) {
                                    Date d = DateParser.parse(date);
                                    if (d != null) {
                                        text += DateUtils.formatDateTime(this, d.getTime(),
                                            DateUtils.FORMAT_ABBREV_ALL
                                            | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                                text += ")";
                            }
                            text += " ";
                            text += currentItem.getUri();
                        }
                    } else {
                        text = heading;
                    }
                    // Sent as plain text, wrapped in the listening_to string.
                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_TEXT,
                            getString(R.string.listening_to, text));
                    provider.setShareIntent(sendIntent);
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
        LifecycleHelper.onDestroy(this);
        // The ticker stops before teardown, and the background drawable references are dropped
        // after super.onDestroy.
        stopAnimation();
        super.onDestroy();
        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // The activity is reused. The playlist is replaced only if the manager has one, and an
        // absent TRACK_INDEX (-1) keeps the current track.
        if (intent != null) {
            // Later getIntent calls, such as the one in onStart, see this intent.
            setIntent(intent);

            Playlist p = Podcast15971_PlaylistManager.getCurrentPlaylist();
            if (p != null) {
                playlist = p;
            }

            int index = intent.getIntExtra("TRACK_INDEX", -1);
            if (index != -1) {
                showTrack(index);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) 
        {
        case R.id.stop:
        {
            // Stops only if the service holds this playlist.
            if (isPlaylistPlaying()) {
                startService(new Intent("com.talsaza.pirith.audio.action.STOP", null,
                        getApplicationContext(), AudioService.class));
            }
            break;
        }
        case R.id.preferences:
        {
            Intent i = new Intent(this, PodcastPreferences.class);
            startActivity(i);
            break;
        }
        case R.id.download:
        {
            // Same as context item 12: the bound cache is called directly, otherwise a DOWNLOAD
            // intent with AUTOPLAY false is sent.
            if (audioCache != null) {
                audioCache.download(getCurrentUri(), false, false);
            } else {
                Intent i = new Intent("com.talsaza.pirith.AudioCache.action.DOWNLOAD", null,
                    getApplicationContext(), AudioCacheService.class);
                i.putExtra("com.talsaza.pirith.extra.FROM_URI", getCurrentUri());
                i.putExtra("com.talsaza.pirith.extra.AUTOPLAY", false);
                startService(i);
            }
            break;
        }
        case R.id.cancel_download:
        {
            if (audioCache != null) {
                audioCache.cancelDownload(getCurrentUri());
            }
            break;
        }
        case R.id.goto_current_track:
        {
            if (playlist != null) {
                // -1 means the playlist has no current track, and a toast says so.
                int current = playlist.getCurrentIndex();
                if (current != -1) {
                    showTrack(current);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            break;
        }
        case R.id.rewind:
        {
            // Same steps as context item 18.
            if (isPlaylistPlaying()) {
                audioService.seekTo(0);
                if (audioCache != null && playlist != null) {
                    AudioItem i = playlist.getCurrentItem();
                    if (i != null) {
                        audioCache.setProgress(i.getUri(), 0);
                    }
                }
                if (getSeekBar() != null && isPlayingCurrentTrack()) {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
            }
            break;
        }
        case R.id.delete:
        {
            if (audioCache != null) {
                audioCache.deleteFile(getCurrentUri());
            } else {
                Intent i = new Intent("com.talsaza.pirith.AudioCache.action.DELETE", null,
                        getApplicationContext(), AudioCacheService.class);
                i.putExtra("com.talsaza.pirith.extra.FROM_URI", getCurrentUri());
                startService(i);
            }
            break;
        }
        default:
            // MenuHelper handles the shared items; only the ones it does not handle reach the
            // superclass.
            if (!MenuHelper.handleMenuItem(this, item)) {
                result = super.onOptionsItemSelected(item);
            }
            break;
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

    /**
     * Runs on first display and after each invalidateOptionsMenu, so the visibility set here
     * overrides the updaters' values. Unlike updateDownloadMenuItems, cancel also shows while
     * QUEUED, and all three download items stay hidden while downloadsEnabled is off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoCurrentItem != null) {
            if (playlist != null && audioService != null) {
                // Example: the service on this playlist at index 4 while index 2 is shown gives
                // true; a current index of -1 or 2 gives false.
                boolean visibility =
                        playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.getCurrentIndex() != -1
                        && playlist.getCurrentIndex() != currentTrack;
                gotoCurrentItem.setVisible(visibility);
            } else {
                gotoCurrentItem.setVisible(false);
            }
        }
        if (downloadsEnabled && audioCache != null && playlist != null) {
            String uri = getCurrentUri();
            AudioItem item = playlist.getItem(currentTrack);
            boolean downloadable =
                    item != null && item.isRemote() && !audioCache.isCached(uri);

            if (downloadItem != null) {
                downloadItem.setVisible(downloadable && isDownloadable(uri));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(uri));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(item != null && item.isRemote() && audioCache.isCached(getCurrentUri()));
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
        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Read back in onCreate to restore the displayed track.
        outState.putInt("Track", currentTrack);
    }

    /**
     * Order of steps: pick up the playlist and show the track, read the play mode, bind each
     * service unless it is bound or binding, register each receiver once, then refresh the seek
     * bar. The bindings complete later through the connection callbacks.
     */
    @Override
    protected void onStart() {
        super.onStart();
        LifecycleHelper.onStart(this);
        Intent intent;
        if (playlist == null) {
            playlist = Podcast15971_PlaylistManager.getCurrentPlaylist();
            playlist = Podcast15971_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            if (currentTrack != -1) {
                showTrack(currentTrack);
            } else {
                intent = getIntent();
                if (intent != null) {
                    int index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1) {
                        showTrack(index);
                    }
                }
            }
        }

        // Re-read on every start, so a changed preference applies when the screen returns.
        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // The binding flag prevents a second bind before the first connection arrives.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            intent = new Intent("com.talsaza.pirith.audio.action.START", null,
                    getApplicationContext(), AudioService.class);
            // Player type 2 matches the check in AudioServiceReceiver.
            intent.putExtra("com.talsaza.pirith.extra.PLAYER_TYPE", 2);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;
            bindService(new Intent("com.talsaza.pirith.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created only when its field is null; onStop unregisters and clears
        // them, so each start registers a fresh set.
        if (serviceReceiver == null) {
            final IntentFilter filter =
                    new IntentFilter("com.talsaza.pirith.broadcast.STATE_CHANGED");
            filter.addAction("com.talsaza.pirith.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.talsaza.pirith.broadcast.POSITION_CHANGED");
            filter.addAction("com.talsaza.pirith.broadcast.TRACK_CHANGED");
            filter.addAction("com.talsaza.pirith.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            serviceReceiver = new Podcast15971_Episode$AudioServiceReceiver(this);
            if (serviceReceiver != null) {
                registerReceiver(serviceReceiver, filter);
            }
        }

        if (downloadReceiver == null) {
            final IntentFilter filter =
                    new IntentFilter("com.talsaza.pirith.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.talsaza.pirith.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.talsaza.pirith.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.talsaza.pirith.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloadReceiver = new Podcast15971_Episode$FileDownloaderReceiver(this);
            if (downloadReceiver != null) {
                registerReceiver(downloadReceiver, filter);
            }
        }

        // The filter covers every action AudioCacheServiceReceiver handles.
        if (cacheReceiver == null) {
            final IntentFilter filter =
                    new IntentFilter("com.talsaza.pirith.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.talsaza.pirith.AudioCache.broadcast.LOADED");
            filter.addAction("com.talsaza.pirith.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.talsaza.pirith.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.talsaza.pirith.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.talsaza.pirith.AudioCache.broadcast.DELETED");
            filter.addAction("com.talsaza.pirith.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.talsaza.pirith.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new Podcast15971_Episode$AudioCacheServiceReceiver(this);
            if (cacheReceiver != null) {
                registerReceiver(cacheReceiver, filter);
            }
        }

        // Does nothing while audioService is null; AudioServiceConnection calls it again after
        // binding.
        updateSeekBar();
    }

    /**
     * Saves the cache under the same name AudioCacheConnection loads, either directly or by a
     * SAVE_CACHE intent when unbound. Unbinding also covers a bind still in progress. statusView
     * and seekBar are cleared so the next lookup finds the current views.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (audioCache != null) {
            audioCache.saveCache("Podcast15971_cache.dat");
        } else {
            Intent i = new Intent("com.talsaza.pirith.AudioCache.action.SAVE_CACHE", null,
                    getApplicationContext(), AudioCacheService.class);
            i.putExtra("com.talsaza.pirith.extra.FILENAME", "Podcast15971_cache.dat");
            startService(i);
        }
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);

            serviceBound = false;
            serviceBinding = false;
            audioService = null;
        }
        if (cacheBound || cacheBinding) {
            unbindService(cacheConnection);

            cacheBound = false;
            cacheBinding = false;
            audioCache = null;
        }

        if (serviceReceiver != null) {
            unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }

        if (downloadReceiver != null) {
            unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }

        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        statusView = null;
        seekBar = null;
        LifecycleHelper.onStop(this);
    }

    /**
     * Stores the bound AudioService and redraws the displayed track and seek bar with its state.
     */
    static class AudioServiceConnection implements ServiceConnection {
        private final Podcast15971_Episode episode;

        AudioServiceConnection(Podcast15971_Episode episode) {
            this.episode = episode;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be a LocalBinder for AudioService; any other type makes the cast
            // throw ClassCastException.
            episode.audioService = ((LocalBinder<AudioService>)binder).getService();
            episode.serviceBound = true;
            if (episode.currentTrack >= 0) {
                episode.showTrack(episode.currentTrack);
            }
            episode.updateSeekBar();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the field and serviceBound are cleared; serviceBinding stays set, so onStart
            // does not rebind until onStop resets it.
            episode.audioService = null;
            episode.serviceBound = false;
        }
    }

    /**
     * On connection, asks the cache to load its saved file; AudioCacheServiceReceiver refreshes
     * the menu when the LOADED broadcast for that file name arrives.
     */
    static class AudioCacheConnection implements ServiceConnection {
        private final Podcast15971_Episode episode;

        AudioCacheConnection(Podcast15971_Episode episode) {
            this.episode = episode;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            episode.audioCache = ((LocalBinder<AudioCacheService>)binder).getService();
            episode.cacheBound = true;
            episode.audioCache.requestCache("Podcast15971_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            episode.audioCache = null;
            episode.cacheBound = false;
        }
    }

    static class PlayClickListener implements View.OnClickListener {
        private final Podcast15971_Episode episode;

        PlayClickListener(Podcast15971_Episode episode) {
            this.episode = episode;
        }

        @Override
        public void onClick(View v) {
            episode.startPlayback(episode.playMode);
        }
    }

    static class PauseClickListener implements View.OnClickListener {
        private final Podcast15971_Episode episode;

        PauseClickListener(Podcast15971_Episode episode) {
            this.episode = episode;
        }

        @Override
        public void onClick(View v) {
            episode.pausePlayback();
        }
    }

    /**
     * Shows the service's position in the time text while it plays the track on screen.
     */
    static class TickerAction implements ProgressTicker.Callback {
        private final Podcast15971_Episode episode;

        TickerAction(Podcast15971_Episode episode) {
            this.episode = episode;
        }

        @Override
        public void onTick() {
            // isPlayingCurrentTrack ensures audioService is non-null before it is used.
            if (episode.isPlayingCurrentTrack() && episode.audioService.isPlaying()) {
                episode.setCurrentTimeText(TimeFormatter.formatMillis(episode.audioService.getPosition()));
            }
        }
    }

    /**
     * Posted by updateSeekBar; each run calls updateSeekBar, which posts it again while the
     * service is still playing.
     */
    static class ProgressUpdater implements Runnable {
        private final Podcast15971_Episode episode;

        ProgressUpdater(Podcast15971_Episode episode) {
            this.episode = episode;
        }

        @Override
        public void run() {
            episode.updateSeekBar();
        }
    }

    /**
     * Dragging shows the new time. On release the service seeks there if it plays the track on
     * screen; otherwise the position is where the next play starts.
     */
    static class SeekListener implements SeekBar.OnSeekBarChangeListener {
        private final Podcast15971_Episode episode;

        SeekListener(Podcast15971_Episode episode) {
            this.episode = episode;
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Code that moves the bar sets the time text itself, so only user drags are handled
            // here.
            if (fromUser) {
                episode.setCurrentTimeText(TimeFormatter.formatMillis(progress));
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // isPlayingCurrentTrack ensures a bound service before seekTo is called.
            if (episode.isPlayingCurrentTrack()) {
                episode.audioService.seekTo(seekBar.getProgress());
            }
        }
    }
}
