/*
 * Shows one playlist episode and controls its playback and download through two bound services, an
 * audio player service and an audio cache service. onStart binds both services and registers three
 * broadcast receivers; onStop saves the cache, unbinds and unregisters, so after onStop both
 * service references are null. The receivers, service connections and listeners call back into the
 * package-visible methods here, such as loadTrack, showStatus, updateDownloadMenu and
 * updateSeekBar, to keep views, menus and status text in step. currentTrack indexes the playlist,
 * and getCurrentUri turns it into the URI that incoming broadcasts are matched against.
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
import android.os.Build;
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

public class Podcast21886_Episode extends SherlockActivity {
/**
 * Created and registered in onStart, unregistered and set to null in onStop; a null field means
 * the receiver is not registered.
 */
private Podcast21886_Episode$AudioServiceReceiver audioServiceReceiver;
private Podcast21886_Episode$FileDownloaderReceiver fileDownloaderReceiver;
private Podcast21886_Episode$AudioCacheServiceReceiver cacheReceiver;
    /**
     * Fetched from the playlist manager in onStart or onNewIntent; most methods treat null as
     * nothing to show and return early.
     */
    Playlist playlist = null;
    int themeId = -1;
    /**
     * Index of the shown item in playlist, -1 when none is shown; loadTrack sets it only for an
     * index the playlist has an item for, and it is saved under "Track" across recreation.
     */
    int currentTrack = -1;
    /**
     * Static and false here; while it is false, onPrepareOptionsMenu hides the download, cancel
     * and delete items and the context menu adds no download entries.
     */
    private static boolean downloadsEnabled = false;
    private boolean shareEnabled = false;

    /**
     * Mode used by the play button and the Play context item; reread from preferences in every
     * onStart.
     */
    PlayMode streamMode = PlayMode.STREAM;

    /**
     * Main-thread handler on which the cache receiver posts its delayed status reset.
     */
    final Handler handler = new Handler();
    private PlayClickListener playClickListener = new PlayClickListener(this);
    private PauseClickListener pauseClickListener = new PauseClickListener(this);

    private ImageButton playButton = null;
    private ImageButton pauseButton = null;
    private View buttonsView = null;
    /**
     * Package-visible so the receivers can write to it; looked up on first use and cleared in
     * onStop.
     */
    SeekBar seekBar = null;
    TextView currentTimeText = null;
    private TextView totalTimeText = null;
    private TextView statusText = null;
    ProgressBar downloadProgress = null;
    private ImageView backgroundImage = null;

    /**
     * Set by the audio connection and cleared on disconnect or in onStop; serviceBinding marks a
     * bind request already made, so onStart does not bind twice.
     */
    AudioService audioService = null;
    boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Same lifecycle as audioService, for the cache service, with cacheServiceBinding playing the
     * pending-bind role.
     */
    AudioCacheService audioCache = null;
    boolean cacheReady = false;
    boolean cacheServiceBound = false;
    private boolean cacheServiceBinding = false;


    /**
     * Each tick runs TimerTickListener, which rewrites the current time text while the service
     * plays the shown track.
     */
    private ProgressTicker timerHelper = new ProgressTicker(new TimerTickListener(this));


    /**
     * Found in onCreateOptionsMenu and null until the menu exists, so every visibility update
     * checks them first.
     */
    private MenuItem
        gotoCurrentTrackItem = null,
        downloadItem = null,
        cancelDownloadItem = null,
        deleteItem = null;

    private static ThemeHelper helper = new ThemeHelper();



    /**
     * Finds the seek bar on first use and keeps it; after onStop nulls the field the next call
     * looks it up again.
     */
    final SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }

        return seekBar;
    }


    /**
     * Prefers the cache's status for uri and returns proposed only when the cache reports NONE or
     * is not bound; for example, if the cache has DOWNLOADED, resolveState(uri, PLAYING) returns
     * DOWNLOADED, and with NONE it returns PLAYING.
     */
    final CacheStatus resolveState(String uri, CacheStatus proposed) {
        CacheStatus status = audioCache != null ? audioCache.getStatus(uri) : CacheStatus.NONE;
        if (status == CacheStatus.NONE) {
            status = proposed;
        }

        return status;
    }


    /**
     * Shows the playlist item at index: sets currentTrack, fills the text views, restores status
     * and seek progress from the cache, refreshes both menus and mirrors the bound service's
     * player state. Without a playlist or an item at index nothing changes, currentTrack included.
     */
    void loadTrack(int index) {
        String title = "";
        String description = "";
        String date  = "";

        if (playlist != null) {
            AudioItem item = playlist.getItem(index);

            if (item != null) {
                title = item.getTitle();
                description = item.getDescription();
                // Parseable dates are shown relative to now at minute resolution with abbreviated
                // units; an unparseable date string is shown as it is.
                if (item.getDate() != null && item.getDate().length() > 0) {
                    Date dt = DateParser.parse(item.getDate());
                    Date nw = new Date();
                    if (dt != null) {
                        date = DateUtils.getRelativeTimeSpanString(
                            dt.getTime(),
                            nw.getTime(),
                            DateUtils.MINUTE_IN_MILLIS,
                            DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH
                        ).toString();
                    }
                    else {
                        date = item.getDate();
                    }
                }

                // Set before the views are filled because getCurrentUri, the menu updates and the
                // state mirroring below all read it.
                currentTrack = index;


                TextView titleText = (TextView)findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(title);
                }

                TextView trackText = (TextView)findViewById(R.id.track_text);
                if (currentTrack == -1 || playlist == null) {
                    if (trackText != null) {
                        trackText.setVisibility(View.GONE);
                    }
                }
                else {
                    // Shown one-based: index 0 of a 12-item playlist passes 1 and 12 to the x_of_y
                    // format.
                    String t = getString(R.string.x_of_y, currentTrack + 1, playlist.size());
                    if (trackText != null) {
                        trackText.setText(t);
                        trackText.setVisibility(View.VISIBLE);
                    }
                }

                TextView dateText = (TextView)findViewById(R.id.date_text);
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

                TextView descriptionText = (TextView)findViewById(R.id.description_text);
                if (descriptionText != null) {
                    // A null description shows the no_description text instead of leaving the
                    // previous track's text.
                    if (description != null) {
                        descriptionText.setText(description);
                    }
                    else {
                        descriptionText.setText(getString(R.string.no_description));
                    }
                }

                TextView artistHeadingText = (TextView)findViewById(R.id.artist_heading);
                View artistLine = (View)findViewById(R.id.artist_line);
                TextView artistText = (TextView)findViewById(R.id.artist_text);

                String artist = "";
                if (artist.length() > 0) {
                    if (artistHeadingText != null) {
                        artistHeadingText.setVisibility(View.VISIBLE);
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
                    if (artistHeadingText != null) {
                        artistHeadingText.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }


                // Status comes from the cache and stays unchanged without a bound cache; the seek
                // bar takes the stored progress only when it is above 0.
                refreshDownloadState(item.getUri());
                syncSeekProgress(item.getUri());

                // The item's duration is in seconds while the seek bar counts milliseconds, so 90
                // s sets max 90000; a duration of 0 keeps the previous max and total text.
                if (item.getDuration() > 0) {
                    setTotalTime(TimeFormatter.formatSeconds(item.getDuration()));
                    if (getSeekBar() != null) {
                        seekBar.setMax(item.getDuration() * 1000);
                    }
                }

                updateGotoMenu();
                updateDownloadMenu();


                // Mirrors the service's current state with the same steps the audio receiver uses
                // for STATE_CHANGED, so a freshly loaded track shows the player state without
                // waiting for a broadcast.
                if (audioService != null) {
                    boolean isPlaying = audioService.isPlaying();
                    updatePlayPauseButtons(isPlaying);
                    PlayerState state = audioService.getState();
                    if (state == PlayerState.Playing) {
                        updateSeekBar();
                        resumeTimer();
                        showStatus(resolveState(getCurrentUri(), CacheStatus.PLAYING));
                    }
                    else if (state == PlayerState.Paused) {
                        pauseTimer();
                        showStatus(CacheStatus.PAUSED);
                    }
                    else if (state == PlayerState.Stopped) {
                        // Stopped resets the seek bar to 0 and pauses the timer.
                        resetSeek();
                        pauseTimer();
                        showStatus(resolveState(getCurrentUri(), CacheStatus.STOPPED));
                    }
                    else if (state == PlayerState.Preparing) {
                        resumeTimer();
                        if (playlist != null) {
                            AudioItem i = playlist.getItem(currentTrack);
                            if (i != null && i.isRemote() && (audioCache == null || !audioCache.isCached(i.getUri()))) {
                                setStatusText(getString(R.string.buffering));
                            }
                        }
                    }

                }


                String pageTitle = "Podcast (" + MenuHelper.getTitle(this, this.themeId) + ")";
            }

        }

    }


    /**
     * Starting the service before binding keeps it running after this screen unbinds; when already
     * bound no connection callback follows, so the seek bar is refreshed at once.
     */
    void startAudioService(Intent intent) {
        startService(intent);
        if (!serviceBound) {
            serviceBinding = true;
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        else {
            updateSeekBar();
        }
    }


    /**
     * Android 13 (API 33) added the export flag for runtime receivers; these are registered
     * RECEIVER_NOT_EXPORTED so broadcasts from other apps don't reach them, and older versions
     * take no flag.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
        else {
            registerReceiver(receiver, filter);
        }
    }


    /**
     * Adds the entry only if its id is not in the menu yet, so adding one id twice leaves a single
     * entry.
     */
    private static void addMenuItem(
        ContextMenu menu,
        int id,
        int resourceId
    ) {
        if (menu.findItem(id) == null) {
            menu.add(0, id, 0, resourceId);
        }
    }


    /**
     * STOPPED and READY clear the status text; every other status shows its label.
     */
    void showStatus(CacheStatus status) {
        if (statusText == null) {
            statusText = (TextView)findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(
                status == CacheStatus.STOPPED || status == CacheStatus.READY ?
                    ""
                    :
                    status.getLabel(this)
            );
        }
    }


    /**
     * Local files and assets play directly. Remote, non-live items play directly when cached or
     * when playMode is STREAM, and otherwise a download with autoplay is requested from the cache.
     * Each direct play passes the seek bar position as the start point and stores it in the cache.
     * Nothing happens without a playlist, a valid currentTrack or an item, and remote live streams
     * match no branch.
     */
    void startPlayback(PlayMode playMode) {
        String uri = null;
        AudioItem item = null;

        if (
            playlist == null
                ||
            !playlist.isValidIndex(currentTrack)
        ) {
            return;
        }

        // The bound service is handed this playlist before the PLAY intent so TRACK_INDEX refers
        // to an entry in it.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.refresh();
            audioService.setManualControl(true);
        }

        Intent intent = null;

        item = playlist.getItem(currentTrack);
        if (item == null) {
            return;
        }
        if (item.isLocal() || item.isAsset()) {
            intent = new Intent("com.talsaza.pirith.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.talsaza.pirith.extra.TRACK_INDEX", currentTrack);
            intent.putExtra("com.talsaza.pirith.extra.PLAYER_TYPE", 2);
            int progress = getSeekPosition();
            intent.putExtra("com.talsaza.pirith.extra.SEEK_TO", progress);
            if (audioCache != null) {
                audioCache.setProgress(item.getUri(), progress);
            }
            showStatus(CacheStatus.PLAYING);
            startAudioService(intent);
        }
        else if (!item.isLiveStream() && item.isRemote()) {
            uri = item != null ? item.getUri() : null;

            // Without a bound cache the item's cache state cannot be checked, so only a toast is
            // shown.
            if (audioCache == null) {
                Toast.makeText(
                    this,
                    R.string.error_unable_to_access_cache,
                    Toast.LENGTH_LONG)
                .show();
            }
            else if (audioCache.isCached(item.getUri())) {
                intent = new Intent("com.talsaza.pirith.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                intent.putExtra("com.talsaza.pirith.extra.TRACK_INDEX", currentTrack);
                intent.putExtra("com.talsaza.pirith.extra.PLAYER_TYPE", 2);
                int progress = getSeekPosition();
                intent.putExtra("com.talsaza.pirith.extra.SEEK_TO", progress);
                audioCache.setProgress(item.getUri(), progress);
                // A cached item still shows STREAMING when the service is already streaming this
                // same item.
                if (audioService != null
                    && isCurrentItem(audioService.getCurrentItem().getUri())
                    && audioService.isStreaming()) {
                    showStatus(CacheStatus.STREAMING);
                }
                else {
                    showStatus(CacheStatus.PLAYING);
                }
                startAudioService(intent);
            }
            else {
                if (playMode == PlayMode.STREAM) {
                    intent = new Intent("com.talsaza.pirith.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.talsaza.pirith.extra.TRACK_INDEX", currentTrack);
                    intent.putExtra("com.talsaza.pirith.extra.PLAYER_TYPE", 2);
                    int progress = getSeekPosition();
                    intent.putExtra("com.talsaza.pirith.extra.SEEK_TO", progress);
                    audioCache.setProgress(item.getUri(), progress);
                    // An uncached item shows PLAYING instead of STREAMING when the service reports
                    // it is already playing this item from a local file.
                    if (audioService != null
                        && isCurrentItem(audioService.getCurrentItem().getUri())
                        && audioService.isPlayingLocal()) {
                        showStatus(CacheStatus.PLAYING);
                    }
                    else {
                        showStatus(CacheStatus.STREAMING);
                    }
                    startAudioService(intent);
                }
                else {
                    // Download path: canDownload refuses items already queued, downloading,
                    // downloaded or playing, and external storage must be available. The third
                    // argument to download matches the AUTOPLAY extra used when the cache is
                    // unbound, so true asks for playback once the file arrives.
                    if (canDownload(item.getUri())) {
                        if (uri != null && uri.length() > 0) {
                            if (!StorageChecker.isExternalStorageAvailable()) {
                                Toast.makeText(
                                    this,
                                    R.string.error_external_storage_not_available,
                                    Toast.LENGTH_LONG
                                )
                                .show();
                            }
                            else {
                                audioCache.setProgress(item.getUri(), getSeekPosition());
                                if (!audioCache.download(uri, false, true)) {
                                    Toast.makeText(this,
                                        R.string.error_unable_to_start_download,
                                        Toast.LENGTH_LONG
                                    )
                                    .show();
                                }
                            }
                        }
                    }
                }
            }

        }
    }


    /**
     * Shows exactly one of play and pause and points the buttons view at the matching listener, so
     * tapping that area pauses while playing and plays otherwise.
     */
    void updatePlayPauseButtons(boolean isPlaying) {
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
                isPlaying ?
                pauseClickListener
                    :
                playClickListener
            );
        }

        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }


    /**
     * True only when the bound service plays from this playlist, matched by id, at the shown
     * index.
     */
    private boolean isServiceOnCurrentTrack() {
        return
            audioService != null
                &&
            playlist != null
                &&
            playlist.hasId(audioService.getPlaylistId())
                &&
            audioService.getTrackIndex() == currentTrack;
    }


    /**
     * Same test as isServiceOnCurrentTrack without the index: the service plays some track of this
     * playlist.
     */
    private boolean isServicePlayingPlaylistTrack() {
        return
            audioService != null
                &&
            playlist != null
                &&
            playlist.hasId(audioService.getPlaylistId());
    }


    /**
     * Null, empty and different URIs give false; the empty check matters because getCurrentUri
     * returns "" when nothing is shown.
     */
    final boolean isCurrentItem(String uri) {
        return
            uri != null
                &&
            uri.length() > 0
                &&
            uri.equals(getCurrentUri())
        ;
    }


    /**
     * False without a bound cache; true only for QUEUED or DOWNLOADING.
     */
    private boolean isQueuedOrDownloading(String uri) {
        boolean result = false;

        if (audioCache != null) {
            CacheStatus status = audioCache.getStatus(uri);
            if (status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING) {
                result = true;
            }
        }

        return result;
    }


    /**
     * True only with a bound cache and a status outside QUEUED, DOWNLOADING, DOWNLOADED and
     * PLAYING; for example NONE, CANCELLED or ERROR allow a new download.
     */
    private boolean canDownload(String uri) {
        boolean result = false;

        if (audioCache != null) {
            CacheStatus status = audioCache.getStatus(uri);
            if (
                    status != CacheStatus.QUEUED
                        &&
                    status != CacheStatus.DOWNLOADING
                        &&
                    status != CacheStatus.DOWNLOADED
                        &&
                    status != CacheStatus.PLAYING
            ) {
                result = true;
            }
        }

        return result;
    }


    /**
     * Acts only when the service plays the shown track, and marks the cache entry PAUSED before
     * the PAUSE intent goes out.
     */
    final void pausePlayback() {
        if (audioService == null || playlist == null || !isServiceOnCurrentTrack()) {
            return;
        }

        if (audioCache != null) {
            audioCache.setStatus(getCurrentUri(), CacheStatus.PAUSED);
        }
        startService(
            new Intent("com.talsaza.pirith.audio.action.PAUSE", null, getApplicationContext(), AudioService.class)
        );
    }


    final void setStatusText(String text) {
        if (statusText == null) {
            statusText = (TextView)findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(text);
        }
    }


    /**
     * Seek bar progress in milliseconds, or 0 without a seek bar; used as the start point for
     * playback.
     */
    private int getSeekPosition() {
        return getSeekBar() != null ? seekBar.getProgress() : 0;
    }


    final void refreshDownloadState(String uri) {
        if (audioCache != null) {
            showStatus(audioCache.getStatus(uri));
        }
    }


    /**
     * Returns "" without a playlist or without an item at currentTrack.
     */
    final String getCurrentUri() {
        AudioItem item = playlist != null ? playlist.getItem(currentTrack) : null;
        return item != null ? item.getUri() : "";
    }


    /**
     * Progress 0 or a missing cache leaves the seek bar as it is, so a track with no stored
     * progress keeps the value already shown.
     */
    final void syncSeekProgress(String uri) {
        if (audioCache == null) return;

        int progress = audioCache.getProgress(uri);
        if (progress > 0 && getSeekBar() != null) {
            seekBar.setProgress(progress);
            setCurrentTime(TimeFormatter.formatMillis(progress));
        }
    }


    /**
     * Shows goto-current-track only when the service plays this playlist and the playlist's
     * current index differs from the shown track, and invalidates the menu only when visibility
     * actually changes.
     */
    final void updateGotoMenu() {
        if (gotoCurrentTrackItem != null) {
            boolean isVisible = gotoCurrentTrackItem.isVisible();
            boolean result =
                audioService != null
                    &&
                currentTrack != -1
                    &&
                isServicePlayingPlaylistTrack()
                    &&
                    (
                        playlist != null
                            &&
                        playlist.getCurrentIndex() != currentTrack
                    )
                ;
            if (isVisible != result) {
                gotoCurrentTrackItem.setVisible(result);
                invalidateOptionsMenu();
            }
        }
    }


    private void setTotalTime(String value) {
        if (totalTimeText == null) {
            totalTimeText = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(value);
        }
    }


    /**
     * Without a cache or playlist all three items are hidden. Otherwise download needs a remote,
     * uncached item that canDownload accepts, cancel needs a remote, uncached item with status
     * DOWNLOADING, and delete needs a remote item the cache holds. The menu is invalidated once,
     * and only if some item changed.
     */
    final void updateDownloadMenu() {
        boolean isCachable = false;
        boolean invalidate = false;

        if (
            audioCache == null
                ||
            playlist == null
        ) {
            if (downloadItem != null) {
                if (downloadItem.isVisible()) {
                    downloadItem.setVisible(false);
                    invalidate = true;
                }
            }
            if (cancelDownloadItem != null) {
                if (cancelDownloadItem.isVisible()) {
                    cancelDownloadItem.setVisible(false);
                    invalidate = true;
                }
            }
            if (deleteItem != null) {
                if (deleteItem.isVisible()) {
                    deleteItem.setVisible(false);
                    invalidate = true;
                }
            }
        }
        else {

            String uri = getCurrentUri();
            AudioItem item = playlist.getItem(currentTrack);
            // The item and URI both come from currentTrack, so the checks below concern the shown
            // item only.
            isCachable = item != null && item.isRemote() && !audioCache.isCached(uri);

            if (downloadItem != null) {
                boolean visible = downloadItem.isVisible();
                boolean result = isCachable && canDownload(uri);
                if (visible != result) {
                    downloadItem.setVisible(result);
                    invalidate = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean visible = cancelDownloadItem.isVisible();
                boolean result =
                    isCachable
                        &&
                    audioCache != null
                        &&
                    audioCache.getStatus(uri) == CacheStatus.DOWNLOADING;
                if (visible != result) {
                    cancelDownloadItem.setVisible(result);
                    invalidate = true;
                }
            }
            if (deleteItem != null) {
                boolean visible = deleteItem.isVisible();
                boolean result =
                    item != null && item.isRemote()
                        &&
                    audioCache.isCached(getCurrentUri());
                if (visible != result) {
                    deleteItem.setVisible(result);
                    invalidate = true;
                }
            }
        }

        if (invalidate) {
            invalidateOptionsMenu();
        }
    }


    final void setCurrentTime(String value) {
        if (currentTimeText == null) {
            currentTimeText = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(value);
        }
    }


    /**
     * The time text is reset to "0:00" even when no seek bar is found.
     */
    final void resetSeek() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }


    /**
     * The seek bar is always looked up again, replacing the kept field. Nothing happens without a
     * seek bar or a bound service.
     */
    final void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null && audioService != null) {
            boolean isCurrentItem =
                playlist != null
                    &&
                playlist.hasId(audioService.getPlaylistId())
                    &&
                audioService.getTrackIndex() == currentTrack;

            // Only a prepared service on the shown track supplies max, position and total, all in
            // milliseconds; otherwise the bar shows the cache's stored progress for the shown
            // item.
            if (audioService.isPrepared() && isCurrentItem) {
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
                int duration = audioService.getDuration();
                if (duration > 0) {
                    setTotalTime(TimeFormatter.formatMillis(duration));
                }
                else {
                    setTotalTime("0:00");
                }

                if (audioService.isPlaying()) {
                    // progressUpdater calls this method again, so the refresh repeats every second
                    // while the service keeps playing the shown track.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                // not playing this track: show the progress remembered by the cache
                AudioItem item = playlist != null ? playlist.getItem(currentTrack) : null;
                if (audioCache != null && item != null) {
                    int progress = audioCache.getProgress(item.getUri());
                    if (progress > 0) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.formatMillis(progress));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                else {
                    // Without a cache or an item the time text is left unchanged and only the bar
                    // is cleared.
                    seekBar.setProgress(0);
                }
            }
            // Each call installs a new SeekListener in place of the previous one.
            seekBar.setOnSeekBarChangeListener(new SeekListener(this));

            // Buttons show pause only while the service plays the shown track.
            updatePlayPauseButtons(
                audioService.isPlaying()
                    &&
                isCurrentItem
            );
        }
    }


    final void pauseTimer() {
        // Stopping does not hide or clear the time text.
        if (timerHelper != null) timerHelper.stop();
    }


    /**
     * Does nothing until setCurrentTime has found the time view, so the timer stays off before the
     * first time update.
     */
    final void resumeTimer() {
        if (timerHelper != null && currentTimeText != null) {
            timerHelper.start();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }



///////////////////////////////////////////////////////////////////////// Runnables


    Runnable progressUpdater = new ProgressRunnable(this);


/////////////////////////////////////////////////////////////////// Event listeners

    private ServiceConnection audioConnection = new AudioServiceConnection(this);
    /**
     * Both connections are bound in onStart and unbound in onStop, and they set the service fields
     * and bound flags.
     */
    private ServiceConnection cacheConnection = new AudioCacheConnection(this);


    @Override
    public void onBackPressed() {
        // The helper runs before finish so it sees the activity before it closes.
        LifecycleHelper.onBackPressed(this);

        finish();
    }


    /**
     * Handles the ids added in onCreateContextMenu. Download actions go to the bound cache or,
     * when it is unbound, to a start intent carrying the URI and AUTOPLAY flag; cancel does
     * nothing without a bound cache. Known ids return true and unknown ones go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(
        android.view.MenuItem item
    ) {
        boolean result = true;
        switch (item.getItemId()) {
            case Menu.NONE + 11:  // Download + play
                if (audioCache != null) {
                    audioCache.download(getCurrentUri(), false, true);
                }
                else {
                    Intent intent = new Intent("com.talsaza.pirith.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.talsaza.pirith.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.talsaza.pirith.extra.AUTOPLAY", true);
                    startService(intent);
                }
                break;
            case Menu.NONE + 12:  // Download
                if (audioCache != null) {
                    audioCache.download(getCurrentUri(), false, false);
                }
                else {
                    Intent intent = new Intent("com.talsaza.pirith.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.talsaza.pirith.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.talsaza.pirith.extra.AUTOPLAY", false);
                    startService(intent);
                }
                break;
            case Menu.NONE + 13:  // Cancel download
                    if (audioCache != null) {
                        audioCache.cancelDownload(getCurrentUri());
                    }
                break;
            // Seeks the service to 0 and clears the stored progress of the playlist's current
            // item; the seek bar is reset only when the service is also on the shown track.
            case Menu.NONE + 18:  // Rewind
                if (isServicePlayingPlaylistTrack()) {
                    audioService.seekTo(0);
                    if (audioCache != null && playlist != null) {
                        AudioItem firstItem = playlist.getCurrentItem();
                        if (firstItem != null) {
                            audioCache.setProgress(firstItem.getUri(), 0);
                        }
                    }
                    if (getSeekBar() != null) {
                        if (isServiceOnCurrentTrack()) {
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        }
                    }
                }
                break;
            case Menu.NONE + 14: // Stream
                startPlayback(PlayMode.STREAM);
                break;
            case Menu.NONE + 15: // Play
                // Play uses the preferred mode, while Stream always forces STREAM.
                startPlayback(streamMode);
                break;
            case Menu.NONE + 16:  // Pause
                if (isServiceOnCurrentTrack()) {
                    pausePlayback();
                }
                break;
            case Menu.NONE + 17:  // Stop
                if (isServicePlayingPlaylistTrack()) {
                    startService(
                        new Intent("com.talsaza.pirith.audio.action.STOP", null, getApplicationContext(), AudioService.class)
                    );
                }
                break;
            case Menu.NONE + 19: // Delete
                if (audioCache != null) {
                    audioCache.deleteFile(getCurrentUri());
                }
                else {
                    Intent intent = new Intent("com.talsaza.pirith.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.talsaza.pirith.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                break;
            default:
                result = super.onContextItemSelected(item);
                break;
        }

        return result;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.podcast_episode_podcast21886);

        // Local lookup only; the statusText field is filled later by showStatus or setStatusText.
        // An unparseable color is ignored and the default color stays.
        TextView statusText = (TextView)findViewById(R.id.status_text);
        if (statusText != null) {
            try {
                statusText.setTextColor(ColorParser.parseColor("#bebebe"));
            }
            catch (IllegalArgumentException ex) {
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // Long-pressing play, pause or the buttons view opens the menu built in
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
            buttonsView = (View)findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // Title index for the action bar; a value below 0 falls back to the app name.
        if (themeId == -1) {
            themeId = MenuHelper.findTitleIndex(this, "com.talsaza.pirith.Podcast21886");
        }

        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            MenuHelper.setupActionBar(actionBar, true, helper.getStyle(this, "list"));

            if (themeId >= 0) {
                MenuHelper.setTitle(actionBar, MenuHelper.getTitle(this, themeId));
            }
            else {
                MenuHelper.setTitle(actionBar, getString(R.string.app_name));
            }
        }

        backgroundImage = (ImageView)findViewById(R.id.background_image);

        if (backgroundImage != null) {
            // The background image is loaded from a drawable resource here and released in
            // onDestroy.
            ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.podcast21886_background_image);
        }

        // A recreated activity takes back the index saved under "Track"; onStart loads it once the
        // playlist is fetched.
        if (savedInstanceState != null) {
            currentTrack = savedInstanceState.getInt("Track");

            if (playlist != null) {
                if (currentTrack != -1) {
                    loadTrack(currentTrack);
                }
            }
        }

        if (playlist != null) {
            if (currentTrack == -1) {
                Intent intent = this.getIntent();
                if (intent != null) {
                    int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    playlist = Podcast21886_PlaylistManager.getCurrentPlaylist();

                    loadTrack(trackIndex);
                }
            }
        }

        LifecycleHelper.onCreate(this);

        // Volume keys adjust music volume while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }


    /**
     * Nothing beyond the header is added without a bound cache and a playlist. Remote uncached
     * items get download, cancel, stream, pause and stop entries as their status allows, and other
     * items get play, pause and stop. Rewind appears when the seek bar is past 0 and delete when
     * the cache holds the item.
     */
    @Override
    public void onCreateContextMenu(
        ContextMenu menu,
        View v,
        ContextMenu.ContextMenuInfo menuInfo
    ) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu != null) {
            menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (audioCache == null || playlist == null) return;
            AudioItem item = playlist.getItem(currentTrack);
            boolean isCachable = (item != null && item.isRemote() && !audioCache.isCached(getCurrentUri()));

            if (isCachable) {
                if (downloadsEnabled) {
                    if (canDownload(getCurrentUri())) {
                        addMenuItem(menu, Menu.NONE + 11, R.string.audio_context_menu_download_and_play);
                        addMenuItem(menu, Menu.NONE + 12, R.string.audio_context_menu_download);
                    }
                }
                if (isQueuedOrDownloading(getCurrentUri())) {
                        addMenuItem(menu, Menu.NONE + 13, R.string.audio_context_menu_cancel_download);
                }
                String uri = getCurrentUri();
                CacheStatus status;
                // Stream is offered only when the status is none of STREAMING, DOWNLOADING,
                // DOWNLOADED, PLAYING and PAUSED; the assignment inside the condition reads the
                // status once.
                boolean canPlay =
                    audioCache != null
                        &&
                    (
                        (status = audioCache.getStatus(uri)) != CacheStatus.STREAMING
                            &&
                        status != CacheStatus.DOWNLOADING
                            &&
                        status != CacheStatus.DOWNLOADED
                            &&
                        status != CacheStatus.PLAYING
                            &&
                        status != CacheStatus.PAUSED
                    )
                ;
                if (canPlay) {
                    addMenuItem(menu, Menu.NONE + 14, R.string.audio_context_menu_stream);
                }
                if (isServiceOnCurrentTrack() && audioService.isPlaying()) {
                    addMenuItem(menu, Menu.NONE + 16, R.string.audio_context_menu_pause);
                }
                if (isServiceOnCurrentTrack()
                    &&
                    (
                        (audioService.isPlaying() || audioService.isPaused())
                    )) {
                    addMenuItem(menu, Menu.NONE + 17, R.string.audio_context_menu_stop);
                }
            }
            else if (audioService != null) {
                if (!isServiceOnCurrentTrack() || !audioService.isPlaying()) {
                    addMenuItem(menu, Menu.NONE + 15, R.string.audio_context_menu_play);
                }

                if (isServiceOnCurrentTrack() && audioService.isPlaying()) {
                    addMenuItem(menu, Menu.NONE + 16, R.string.audio_context_menu_pause);
                }

                if (isServiceOnCurrentTrack()
                    &&
                    (
                        (audioService.isPlaying() || audioService.isPaused())
                    )) {
                    addMenuItem(menu, Menu.NONE + 17, R.string.audio_context_menu_stop);
                }
            }
            else if (!isServiceOnCurrentTrack() || !audioService.isPlaying()) {
                addMenuItem(menu, Menu.NONE + 15, R.string.audio_context_menu_play);
            }

            // Reads the kept field without a lookup, so while onStop's cleared value stands no
            // rewind entry appears.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItem(menu, Menu.NONE + 18, R.string.audio_context_menu_rewind);
            }

            if (audioCache.isCached(getCurrentUri())) {
                addMenuItem(menu, Menu.NONE + 19, R.string.audio_context_menu_delete);
            }
        }
    }


    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 0 comes from DialogFactory; other ids go to the superclass.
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
     * Keeps the four items for later visibility updates. With sharing on, the shared text is the
     * episode title, then artist, album and date in parentheses where present, then a space and
     * the item URI, for example "Title (Artist, Album) uri"; without a playlist the activity title
     * is used.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoCurrentTrackItem = (MenuItem)menu.findItem(R.id.goto_current_track);
        downloadItem = (MenuItem)menu.findItem(R.id.download);
        cancelDownloadItem = (MenuItem)menu.findItem(R.id.cancel_download);
        deleteItem = (MenuItem)menu.findItem(R.id.delete);
        if (shareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                ShareActionProvider provider = (ShareActionProvider)shareItem.getActionProvider();
                if (provider != null) {
                    provider.setShareHistoryFileName("share_history.xml");
                    String title = getTitle().toString();
                    String episodeName = "";
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(currentTrack);
                        if (item != null) {
                            episodeName = item.getTitle();
                            String artist = item.getArtist();
                            String album = item.getAlbum();
                            String dateString = item.getDate();
                            boolean hasArtist = artist != null && artist.length() > 0;
                            boolean hasAlbum = album != null && album.length() > 0;
                            boolean hasDate = dateString != null && dateString.length() > 0;
                            if (hasArtist || hasAlbum || hasDate) {
                                episodeName += " (";
                                if (hasArtist) {
                                    episodeName += artist;
                                    if (hasAlbum) {
                                        episodeName += ", " + album;
                                    }
                                    // The date is added only when it parses; an unparseable date
                                    // adds nothing.
                                    if (hasDate) {
                                        Date date = DateParser.parse(dateString);
                                        if (date != null) {
                                            episodeName += ", " + DateUtils.formatDateTime(
                                                this,
                                                date.getTime(),
                                                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE
                                            );
                                        }
                                    }
                                }
                                else if (hasAlbum) {
                                    episodeName += album;
                                    if (hasDate) {
                                        Date date = DateParser.parse(dateString);
                                        if (date != null) {
                                            episodeName += ", " + DateUtils.formatDateTime(
                                                this,
                                                date.getTime(),
                                                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE
                                            );
                                        }
                                    }
                                }
                                else if (hasDate) {
                                    Date date = DateParser.parse(dateString);
                                    if (date != null) {
                                        episodeName += DateUtils.formatDateTime(
                                            this,
                                            date.getTime(),
                                            DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE
                                        );
                                    }
                                }
                                episodeName += ")";
                            }
                            // The URI is appended after a space even when no details were added.
                            episodeName += " ";
                            episodeName += item.getUri();
                        }
                    }
                    else {
                        episodeName = title;
                    }

                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, episodeName));
                    provider.setShareIntent(intent);
                }
            }
        }
        else {
            // The share item is removed while sharing is off.
            menu.removeItem(R.id.share);
        }
        MenuHelper.addCommonItems(inflater, menu, true);

        return super.onCreateOptionsMenu(menu);
    }


    @Override
    protected void onDestroy() {
        // The timer is stopped, and the background image's drawables and view reference are
        // dropped after the superclass call.
        LifecycleHelper.onDestroy(this);
        pauseTimer();
        super.onDestroy();

        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }


    @Override
    protected void onNewIntent(Intent intent) {
        // A new launch intent replaces the stored one, swaps in the manager's playlist if it has
        // one and loads TRACK_INDEX when present; -1 keeps the shown track.
        if (intent != null) {
            setIntent(intent);

            Playlist newPlaylist = Podcast21886_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
                playlist = newPlaylist;
            }

            int trackNumber = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackNumber != -1) {
                loadTrack(trackNumber);
            }
        }
    }


    /**
     * Menu actions match the context menu's; goto loads the playlist's current index, with a toast
     * when there is no playlist or no current track.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                if (playlist == null) {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                else {
                    int curtrack = playlist.getCurrentIndex();
                    if (curtrack == -1) {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                    else {
                        loadTrack(curtrack);
                    }
                }
                break;
            case R.id.download:
                if (audioCache != null) {
                    audioCache.download(getCurrentUri(), false, false);
                }
                else {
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
                }
                else {
                    Intent intent = new Intent("com.talsaza.pirith.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.talsaza.pirith.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                break;
            case R.id.rewind:
                if (isServicePlayingPlaylistTrack()) {
                    audioService.seekTo(0);
                    if (audioCache != null && playlist != null) {
                        AudioItem firstItem = playlist.getCurrentItem();
                        if (firstItem != null) {
                            audioCache.setProgress(firstItem.getUri(), 0);
                        }
                    }
                    if (getSeekBar() != null) {
                        if (isServiceOnCurrentTrack()) {
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        }
                    }
                }
                break;
            case R.id.stop:
                if (isServicePlayingPlaylistTrack()) {
                    startService(
                        new Intent("com.talsaza.pirith.audio.action.STOP", null, getApplicationContext(), AudioService.class)
                    );
                }
                break;
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                break;
            default:
                if (!MenuHelper.handleMenuItem(this, item)) {
                    result = super.onOptionsItemSelected(item);
                }
                break;
        }

        return result;
    }


    // called when the activity is going to the background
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
     * Recomputes visibility on each menu rebuild. Goto shows when the service plays this playlist
     * and its current index is set and differs from the shown track. Download items stay hidden
     * unless downloadsEnabled, a cache and a playlist are all present; cancel here also covers
     * QUEUED as well as DOWNLOADING.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = true;

        boolean visible;
        if (gotoCurrentTrackItem != null) {
            if (playlist == null || audioService == null) {
                visible = false;
            }
            else {
                boolean isPlaying =
                    playlist.hasId(audioService.getPlaylistId());
                int curTrack =
                    playlist.getCurrentIndex();
                visible =
                    isPlaying
                        &&
                    curTrack != -1
                        &&
                    curTrack != currentTrack;
            }
            gotoCurrentTrackItem.setVisible(visible);
        }

        if (!downloadsEnabled || audioCache == null || playlist == null) {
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
        else {

            String uri = getCurrentUri();
            AudioItem item = playlist.getItem(currentTrack);
            boolean isCachable = item != null && item.isRemote() && !audioCache.isCached(uri);

            if (downloadItem != null) {
                visible = isCachable && canDownload(uri);
                downloadItem.setVisible(visible);
            }
            if (cancelDownloadItem != null) {
                visible =
                    isCachable &&
                    isQueuedOrDownloading(uri);
                cancelDownloadItem.setVisible(visible);
            }
            if (deleteItem != null) {
                visible =
                    item != null && item.isRemote()
                        &&
                    audioCache.isCached(getCurrentUri());
                deleteItem.setVisible(visible);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }


    // called when the activity is coming to the foreground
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

        // Read back in onCreate so the same track is shown after recreation.
        outState.putInt("Track", currentTrack);
    }


    // called when the activity is starting to become visible
    @Override
    protected void onStart() {
        // Fetches the playlist, loads the saved or requested track, rereads the play mode, then
        // binds both services and registers the receivers. Binding is asynchronous: the service
        // fields stay null until the connections report, and the audio connection then reloads the
        // track.
        super.onStart();

        LifecycleHelper.onStart(this);

        if (playlist == null) {
            playlist = Podcast21886_PlaylistManager.getCurrentPlaylist();
            playlist = Podcast21886_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
            if (currentTrack != -1) {
                loadTrack(currentTrack);
            }
            else {
                Intent intent = this.getIntent();
                if (intent != null) {
                    int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1) {
                        loadTrack(trackIndex);
                    }
                }
            }

        }

        streamMode = PodcastPreferences.getDefaultPlayMode(this);

        // The START intent carries player type 2; serviceBinding keeps a pending bind from being
        // repeated.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.talsaza.pirith.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.talsaza.pirith.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound && !cacheServiceBinding) {
            cacheServiceBinding = true;

            Intent cacheIntent = new Intent("com.talsaza.pirith.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only while its field is null, so a repeated
        // onStart does not register it twice.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.talsaza.pirith.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.talsaza.pirith.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.talsaza.pirith.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.talsaza.pirith.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.talsaza.pirith.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new Podcast21886_Episode$AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                registerAppReceiver(audioServiceReceiver, intentFilter);
            }
		}

        if (fileDownloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.talsaza.pirith.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.talsaza.pirith.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.talsaza.pirith.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.talsaza.pirith.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new Podcast21886_Episode$FileDownloaderReceiver(this);
            if (fileDownloaderReceiver != null) {
                registerAppReceiver(fileDownloaderReceiver, intentFilter);
            }
        }

        if (cacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.talsaza.pirith.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.talsaza.pirith.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.talsaza.pirith.AudioCache.broadcast.DOWNLOADING");
            intentFilter.addAction("com.talsaza.pirith.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.talsaza.pirith.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.talsaza.pirith.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.talsaza.pirith.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.talsaza.pirith.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new Podcast21886_Episode$AudioCacheServiceReceiver(this);
            if (cacheReceiver != null) {
                registerAppReceiver(cacheReceiver, intentFilter);
            }
        }

        // Shows what is known now; the audio connection calls it again once the service is bound.
        updateSeekBar();
    }


    // called when the activity is no longer visible
    @Override
    protected void onStop() {
        // Saves the cache file through the bound cache or, when unbound, through a SAVE_CACHE
        // start intent, then unbinds both services and unregisters the receivers. Clearing the
        // flags with the unbind lets the next onStart bind again.
        super.onStop();

        if (audioCache != null) {
            audioCache.saveCache("Podcast21886_cache.dat");
        }
        else {
            Intent saveCacheInt = new Intent("com.talsaza.pirith.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
            saveCacheInt.putExtra("com.talsaza.pirith.extra.FILENAME", "Podcast21886_cache.dat");
            startService(saveCacheInt);
        }

        // Also unbinds while a bind is still pending, since the bind request was already made.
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

		if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // These views are looked up again on next use.
        statusText = null;
        seekBar = null;
        LifecycleHelper.onStop(this);
    }


    /**
     * Stores the service and marks it bound, reloads the shown track so the views reflect the
     * service state, and refreshes the seek bar. serviceBinding stays set until onStop clears it.
     */
    static class AudioServiceConnection implements ServiceConnection {
        private final Podcast21886_Episode episode;

        AudioServiceConnection(Podcast21886_Episode episode) {
            this.episode = episode;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast to LocalBinder, so the service has to run in this process.
            episode.audioService = ((LocalBinder<AudioService>)binder).getService();
            episode.serviceBound = true;
            if (episode.currentTrack >= 0) {
                episode.loadTrack(episode.currentTrack);
            }
            episode.updateSeekBar();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            episode.audioService = null;
            episode.serviceBound = false;
        }
    }


    /**
     * After binding, asks the cache to load this screen's cache file; the cache receiver's LOADED
     * branch then refreshes the download menu for that file name.
     */
    static class AudioCacheConnection implements ServiceConnection {
        private final Podcast21886_Episode episode;

        AudioCacheConnection(Podcast21886_Episode episode) {
            this.episode = episode;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            episode.audioCache = ((LocalBinder<AudioCacheService>)binder).getService();
            episode.cacheServiceBound = true;
            episode.audioCache.requestCache("Podcast21886_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            episode.audioCache = null;
            episode.cacheServiceBound = false;
        }
    }


    static class PlayClickListener implements View.OnClickListener {
        private final Podcast21886_Episode episode;

        PlayClickListener(Podcast21886_Episode episode) {
            this.episode = episode;
        }

        @Override
        public void onClick(View v) {
            // Plays with the mode read from preferences in onStart.
            episode.startPlayback(episode.streamMode);
        }
    }


    static class PauseClickListener implements View.OnClickListener {
        private final Podcast21886_Episode episode;

        PauseClickListener(Podcast21886_Episode episode) {
            this.episode = episode;
        }

        @Override
        public void onClick(View v) {
            // pausePlayback does nothing unless the service plays the shown track.
            episode.pausePlayback();
        }
    }


    /**
     * Shows the service's position in the time text while it plays the shown track.
     */
    static class TimerTickListener implements ProgressTicker.Callback {
        private final Podcast21886_Episode episode;

        TimerTickListener(Podcast21886_Episode episode) {
            this.episode = episode;
        }

        @Override
        public void onTick() {
            // Updates only the time text; the seek bar itself is moved by updateSeekBar's
            // one-second loop and position broadcasts.
            if (episode.isServiceOnCurrentTrack() && episode.audioService.isPlaying()) {
                episode.setCurrentTime(TimeFormatter.formatMillis(episode.audioService.getPosition()));
            }
        }
    }


    /**
     * Running it calls updateSeekBar, which posts it again while playback continues, forming the
     * once-a-second refresh loop.
     */
    static class ProgressRunnable implements Runnable {
        private final Podcast21886_Episode episode;

        ProgressRunnable(Podcast21886_Episode episode) {
            this.episode = episode;
        }

        @Override
        public void run() {
            episode.updateSeekBar();
        }
    }


    /**
     * Dragging shows the new time. On release the service seeks there if it plays the shown
     * track; otherwise the position is where the next play starts.
     */
    static class SeekListener implements SeekBar.OnSeekBarChangeListener {
        private final Podcast21886_Episode episode;

        SeekListener(Podcast21886_Episode episode) {
            this.episode = episode;
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags update the time text; programmatic setProgress calls set it
            // themselves.
            if (fromUser) {
                episode.setCurrentTime(TimeFormatter.formatMillis(progress));
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            if (episode.isServiceOnCurrentTrack()) {
                episode.audioService.seekTo(seekBar.getProgress());
            }
        }
    }
}
