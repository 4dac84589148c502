/*
 * An Android activity that shows one podcast episode from the shared playlist and lets the user
 * play, stream, download, cancel, rewind or delete it. It binds to an audio playback service and
 * an audio cache service in onStart and unbinds in onStop, and registers three broadcast receivers
 * for the same span. Until a binding connects, its service field is null, so actions fall back to
 * sending intents or do nothing. loadTrack fills the views for a playlist index and aligns the
 * buttons, seek bar and status with the player. The seek bar holds milliseconds and is saved per
 * URI as cache progress.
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

public class Podcast21882_Episode extends SherlockActivity 
{
	private static ThemeHelper themeHelper = new ThemeHelper();

	/**
	 * Index of this screen's title for MenuHelper; it stays -1 until onCreate looks it up, and a
	 * negative result makes the action bar show the app name.
	 */
	int titleResId = -1;
    /**
     * Playlist index shown on screen, or -1 for none. It is separate from the playlist's own
     * current index, which follows the track the player is on.
     */
    int currentTrackIndex = -1;
    Playlist playlist;
    /**
     * Set by AudioServiceConnection when binding completes and cleared in onStop or on disconnect;
     * broadcasts and clicks can arrive before binding, so every use checks for null.
     */
    AudioService audioService;
    boolean audioServiceBound;
    /**
     * Set before bindService and cleared in onStop, so that onStart does not bind a second time
     * while a connection is still pending.
     */
    private boolean audioServiceConnecting;
    private ServiceConnection audioServiceConnection;
    private Podcast21882_Episode$AudioServiceReceiver audioServiceReceiver;
    private Podcast21882_Episode$FileDownloaderReceiver fileDownloaderReceiver;
    private Podcast21882_Episode$AudioCacheServiceReceiver cacheServiceReceiver;
    private MenuItem goToCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * Set by AudioCacheServiceConnection and cleared in onStop; while it is null, the download and
     * delete actions send intents to the service instead.
     */
    AudioCacheService cacheService;
    boolean cacheServiceBound;
    boolean cacheServiceBinding;
    private boolean cacheServiceConnecting;
    private ServiceConnection cacheServiceConnection;
    ProgressBar downloadProgressBar;
    /**
     * Never set to true in this class, so onCreateOptionsMenu removes the share item.
     */
    private boolean shareMenuEnabled = false;
    /**
     * Overwritten in onStart with the user's default from PodcastPreferences; used by the play
     * button and by context item 15.
     */
    PlayMode playbackMode = PlayMode.STREAM;
    /**
     * Never set to true in this class, so the context menu offers no download items and
     * onPrepareOptionsMenu hides the options-menu download, cancel and delete items.
     */
    private static boolean downloadAndPlayEnabled = false;
    
    // Widgets
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private ImageView backgroundImage;
    SeekBar seekBar;
    TextView currentTimeText;
    private TextView totalTimeText;
    private TextView statusText;
    
    // Handlers
    final Handler handler = new Handler();
    
    // Listeners
    private final PlayClickListener playClickListener = new PlayClickListener(this);
    private final PauseClickListener pauseClickListener = new PauseClickListener(this);
    
    // Others
    private ProgressTicker progressTicker;
    /**
     * Posted on the seek bar by updateSeekBar; it calls updateSeekBar again, which reposts it one
     * second later while the shown track is prepared and playing.
     */
    Runnable seekUpdater;
    
    /**
     * The connections, listeners and ticker callback all hold this activity; they are created
     * once, so the same connection objects are passed to bindService and unbindService.
     */
    public Podcast21882_Episode()
    {
        super();
        this.audioServiceConnection = new AudioServiceConnection(this);
        this.cacheServiceConnection = new AudioCacheServiceConnection(this);
        this.progressTicker = new ProgressTicker(new TickRunnable(this));
        this.seekUpdater = new SeekUpdateRunnable(this);
    }
    
    /**
     * Keeps the lookup result; onStop clears the field, so the next call looks it up again.
     */
    final SeekBar getSeekBar ()
    {
        if (this.seekBar == null)
        {
            this.seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        return this.seekBar;
    }
    
    /**
     * Returns the cache service's status for the URI unless that status is NONE or the service is
     * unbound, in which case defaultStatus is returned; for example, a cache status of DOWNLOADED
     * is returned even when PLAYING is passed.
     */
    final CacheStatus resolveCacheStatus(String uri, CacheStatus defaultStatus)
    {
        CacheStatus status = this.cacheService != null ? this.cacheService.getStatus(uri) : CacheStatus.NONE;
        return status == CacheStatus.NONE ? defaultStatus : status;
    }
    
    /**
     * Makes trackIndex the shown track if the playlist has an item there, then fills the views,
     * the cache status, the stored seek position and the duration, and refreshes the menu state.
     * When the audio service is bound, it also matches the buttons, ticker and status to the
     * player's state. With no playlist or no item it returns without changing anything.
     */
    void loadTrack(int trackIndex)
    {
        if (this.playlist == null)
        {
            return;
        }
        
        AudioItem item = this.playlist.getItem(trackIndex);
        if (item == null)
        {
            return;
        }
        
        this.currentTrackIndex = trackIndex;
        
        String title = item.getTitle();
        String description = item.getDescription();
        String date = "";
        // A date that DateParser can read becomes an abbreviated span relative to now, at minute
        // resolution; an unreadable date is shown as its raw text.
        if (item.getDate() != null && item.getDate().length() > 0)
        {
            Date d = DateParser.parse(item.getDate());
            Date now = new Date();
            
            if (d != null)
            {
                date = DateUtils.getRelativeTimeSpanString(d.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
                        DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            }
            else
            {
                date = item.getDate();
            }
        }
        
        TextView view;
        
        view = (TextView)findViewById(R.id.title_text);
        if (view != null)
            view.setText(title);

        view = (TextView)findViewById(R.id.track_text);
        if (this.currentTrackIndex != -1 && this.playlist != null)
        {
            // The text is 1-based; for example, index 2 in a 10-item playlist passes 3 and 10 to
            // the x_of_y string.
            String trackText = getString(R.string.x_of_y, this.currentTrackIndex + 1, this.playlist.size());
            if (view != null)
            {
                view.setText(trackText);
                view.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if (view != null)
                view.setVisibility(View.GONE);
        }

        view = (TextView)findViewById(R.id.date_text);
        if (date != null && date.length() > 0)
        {
            if (view != null)
            {
                view.setText(date);
                view.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if (view != null)
                view.setVisibility(View.GONE);
        }
        
        view = (TextView)findViewById(R.id.description_text);
        if (view != null)
        {
            if (description != null)
                view.setText(description);
            else
                view.setText(getString(R.string.no_description));
        }
        
        String artist = "";
        
        TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);
        TextView artistText = (TextView)findViewById(R.id.artist_text);
        
        if (artist != null && artist.length() > 0)
        {
            if (artistHeading != null)
                artistHeading.setVisibility(View.VISIBLE);
            if (artistLine != null)
                artistLine.setVisibility(View.VISIBLE);
            if (artistText != null)
            {
                artistText.setText(artist);
                artistText.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if (artistHeading != null)
                artistHeading.setVisibility(View.GONE);
            if (artistLine != null)
                artistLine.setVisibility(View.GONE);
            if (artistText != null)
                artistText.setVisibility(View.GONE);
        }

        // Both calls do nothing while the cache service is unbound, and the player state block
        // below can overwrite the status they set.
        showCacheStatus(item.getUri());
        
        // Update the position
        updateSeekFromCache(item.getUri());
        
        // Item duration is in seconds and the seek bar works in milliseconds, so a 125-second item
        // gives a max of 125000 and a total text from formatSeconds(125).
        if (item.getDuration() > 0)
        {
            setTotalTimeText(TimeFormatter.formatSeconds(item.getDuration()));
            if (getSeekBar() != null)
            {
                this.seekBar.setMax(item.getDuration() * 1000);
            }
        }
        
        // Menu visibility depends on currentTrackIndex, so it is refreshed only after the index
        // has changed.
        updateGotoTrackItem();
        updateMenuItems();
        
        // Applies the same state handling as the audio service receiver, so the screen is correct
        // when a track is loaded without a new broadcast.
        if (audioService != null)
        {
            boolean isPlaying = audioService.isPlaying();
            
            updatePlayPauseButtons(isPlaying);
            
            PlayerState state = audioService.getState();
            if (state == PlayerState.Playing)
            {
                updateSeekBar();
                startProgressTicker();
    
                showStatus(resolveCacheStatus(getCurrentUri(), CacheStatus.PLAYING));
            }
            else if (state == PlayerState.Paused)
            {
                pauseProgressTicker();
    
                showStatus(CacheStatus.PAUSED);
            }
            else if (state == PlayerState.Stopped)
            {
                resetSeekBar();
                pauseProgressTicker();
    
                showStatus(resolveCacheStatus(getCurrentUri(), CacheStatus.STOPPED));
            }
            else if (state == PlayerState.Preparing)
            {
                startProgressTicker();
                if (this.playlist != null)
                {
                    AudioItem currentItem = this.playlist.getItem(this.currentTrackIndex);
                    if (currentItem != null && currentItem.isRemote() 
                            && (this.cacheService == null || !this.cacheService.isCached(currentItem.getUri())))
                    {
                        setStatusText(getString(R.string.buffering));
                    }
                }
            }
        }
        
        String title2 = "Podcast (" + MenuHelper.getTitle(this, this.titleResId) + ")";
    }

    /**
     * startService keeps the player started independently of this activity's binding. The service
     * is bound only when not already bound, with flag 1 (BIND_AUTO_CREATE), and the connection
     * then loads the track and updates the seek bar. When it is already bound, the seek bar is
     * refreshed at once.
     */
    void startAndBindAudioService(Intent intent)
    {
        startService(intent);
        if (!this.audioServiceBound)
        {
            this.audioServiceConnecting = true;
            bindService(intent, this.audioServiceConnection, 1);
        }
        else
        {
            updateSeekBar();
        }
    }

    /**
     * Ids already present in the menu are skipped, so calling this twice for one action adds a
     * single item.
     */
    private static void addMenuItem(ContextMenu menu, int action, int resId)
    {
        if (menu.findItem(action) == null)
        {
            menu.add(0, action, 0, resId);
        }
    }

    /**
     * Shows exactly one of play and pause and points the buttons container's click at the matching
     * listener, so a tap on the container pauses while playing and plays otherwise.
     */
    void updatePlayPauseButtons(boolean isPlaying)
    {
        if (this.playButton == null)
            this.playButton = (ImageButton)findViewById(R.id.play);
        if (this.pauseButton == null)
            this.pauseButton = (ImageButton)findViewById(R.id.pause);
        if (this.buttonsView == null)
            this.buttonsView = findViewById(R.id.buttons);
        
        if (this.buttonsView != null)
        {
            this.buttonsView.setOnClickListener(isPlaying ? this.pauseClickListener : this.playClickListener);
        }
        if (this.playButton != null)
        {
            this.playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (this.pauseButton != null)
        {
            this.pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    void showStatus(CacheStatus status)
    {
        if (this.statusText == null)
        {
            this.statusText = (TextView)findViewById(R.id.status_text);
        }
        
        if (this.statusText != null)
        {
            // STOPPED and READY leave the status line empty; every other status shows its label.
            if (status == CacheStatus.STOPPED || status == CacheStatus.READY)
            {
                this.statusText.setText("");
            }
            else
            {
                this.statusText.setText(status.getLabel(this));
            }
        }
    }

    /**
     * Local files and assets play at once. Remote, non-external items play from the cache if
     * cached; otherwise they stream or download depending on playMode. Each play path sends the
     * seek bar position as SEEK_TO and saves it as cache progress, so the player and cache share
     * one starting point. Items of any other kind do nothing, and an invalid index returns
     * silently.
     */
    private void startPlayback(PlayMode playMode)
    {
        if (this.playlist == null || !this.playlist.isValidIndex(this.currentTrackIndex))
        {
            return;
        }
        
        // The bound service receives this playlist and is switched to manual control before any
        // play intent is sent.
        if (audioService != null)
        {
            audioService.setPlaylist(this.playlist);
            audioService.refresh();
            audioService.setManualControl(true);
        }
        
        AudioItem currentItem = this.playlist.getItem(this.currentTrackIndex);
        if (currentItem == null)
        {
            return;
        }
        
        if (currentItem.isLocalFile() || currentItem.isAsset())
        {
            Intent playIntent = new Intent("com.talsaza.pirith.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            playIntent.putExtra("com.talsaza.pirith.extra.TRACK_INDEX", this.currentTrackIndex);
            playIntent.putExtra("com.talsaza.pirith.extra.PLAYER_TYPE", 2);
            
            int seekPosition = getSeekPosition();
            playIntent.putExtra("com.talsaza.pirith.extra.SEEK_TO", seekPosition);
            if (this.cacheService != null)
            {
                this.cacheService.setProgress(currentItem.getUri(), seekPosition);
            }
            
            showStatus(CacheStatus.PLAYING);
            startAndBindAudioService(playIntent);
        }
        else if (!currentItem.isExternal() && currentItem.isRemote())
        {
            // Online audio:
            if (this.cacheService != null)
            {
                if (this.cacheService.isCached(currentItem.getUri()))
                {
                    // File is in cache: Play it!
                    Intent playIntent = new Intent("com.talsaza.pirith.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    playIntent.putExtra("com.talsaza.pirith.extra.TRACK_INDEX", this.currentTrackIndex);
                    playIntent.putExtra("com.talsaza.pirith.extra.PLAYER_TYPE", 2);
                    
                    int seekPosition = getSeekPosition();
                    playIntent.putExtra("com.talsaza.pirith.extra.SEEK_TO", seekPosition);
                    this.cacheService.setProgress(currentItem.getUri(), seekPosition);
                    
                    // The label is STREAMING when the player is already streaming this same file,
                    // and PLAYING otherwise.
                    if (this.audioService != null && isCurrentFile(this.audioService.getCurrentItem().getUri())
                            && audioService.isStreaming())
                    {
                        showStatus(CacheStatus.STREAMING);
                    }
                    else
                    {
                        showStatus(CacheStatus.PLAYING);
                    }
                    
                    startAndBindAudioService(playIntent);
                    return;
                }
                
                // An uncached remote item streams in STREAM mode; in any other mode it is
                // downloaded instead.
                if (playMode == PlayMode.STREAM)
                {
                    // Stream current file:
                    Intent playIntent = new Intent("com.talsaza.pirith.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    playIntent.putExtra("com.talsaza.pirith.extra.TRACK_INDEX", this.currentTrackIndex);
                    playIntent.putExtra("com.talsaza.pirith.extra.PLAYER_TYPE", 2);
                    
                    int seekPosition = getSeekPosition();
                    playIntent.putExtra("com.talsaza.pirith.extra.SEEK_TO", seekPosition);
                    this.cacheService.setProgress(currentItem.getUri(), seekPosition);
                    
                    if (this.audioService != null && isCurrentFile(this.audioService.getCurrentItem().getUri())
                            && audioService.isPlayingLocal())
                    {
                        showStatus(CacheStatus.PLAYING);
                    }
                    else
                    {
                        showStatus(CacheStatus.STREAMING);
                    }
                    startAndBindAudioService(playIntent);
                }
                else
                {
                    // Download current file:
                    if (canDownload(currentItem.getUri()))
                    {
                        // Storage available?
                        String audioUri = currentItem.getUri();
                        if (audioUri != null && audioUri.length() > 0)
                        {
                            if (StorageChecker.isExternalStorageAvailable())
                            {
                                this.cacheService.setProgress(currentItem.getUri(), getSeekPosition());
                                // The third argument matches the AUTOPLAY extra that
                                // onContextItemSelected uses on its intent path, so this download
                                // is requested with autoplay; the cache receiver's DOWNLOADED
                                // branch then starts playback.
                                if (!this.cacheService.download(audioUri, false, true))
                                {
                                    Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                }
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Returns false while the cache service is unbound. Otherwise it returns true for every status
     * except QUEUED, DOWNLOADING, DOWNLOADED and PLAYING; for example, NONE or ERROR allow a new
     * download.
     */
    private boolean canDownload(String uri)
    {
        if (this.cacheService != null)
        {
            CacheStatus status = this.cacheService.getStatus(uri);
            return !(status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING 
                    || status == CacheStatus.DOWNLOADED || status == CacheStatus.PLAYING);
        }
        return false;
    }
    
    /**
     * True when the bound service holds the same playlist as this screen, whichever track it is
     * on.
     */
    private boolean isServicePlayingPlaylist()
    {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }
    
    private boolean isQueuedOrDownloading(String uri)
    {
        if (this.cacheService != null)
        {
            CacheStatus status = this.cacheService.getStatus(uri);
            return status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING;
        }
        return false;
    }
    
    /**
     * Stricter than isServicePlayingPlaylist: the service's track index must also equal the shown
     * index.
     */
    private boolean isCurrentTrackActive()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) 
                && audioService.getTrackIndex() == this.currentTrackIndex;
    }
    
    final boolean isCurrentFile(String uri)
    {
        return uri != null && uri.length() > 0 && uri.equals(getCurrentUri());
    }
    
    /**
     * Pauses only when the service is on the shown track, and writes PAUSED to the cache before
     * the pause intent is sent.
     */
    final void pausePlayback()
    {
        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) 
                && audioService.getTrackIndex() == this.currentTrackIndex)
        {
            if (cacheService != null)
            {
                cacheService.setStatus(getCurrentUri(), CacheStatus.PAUSED);
            }
            Intent pauseIntent = new Intent("com.talsaza.pirith.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(pauseIntent);
        }
    }
    
    final void setStatusText(String text)
    {
        if (this.statusText == null)
        {
            this.statusText = (TextView)findViewById(R.id.status_text);
        }
        if (this.statusText != null)
        {
            this.statusText.setText(text);
        }
    }
    
    private int getSeekPosition()
    {
        // Falls back to 0 when the layout has no seek bar.
        return getSeekBar() != null ? this.seekBar.getProgress() : 0;
    }
    
    final void showCacheStatus(String uri)
    {
        // Leaves the status text unchanged while the cache service is unbound.
        if (this.cacheService != null)
        {
            showStatus(this.cacheService.getStatus(uri));
        }
    }
    
    /**
     * Never returns null: with no playlist, or no item at the index, the result is an empty
     * string, which the URI equality checks rely on.
     */
    final String getCurrentUri()
    {
        AudioItem item = this.playlist != null ? this.playlist.getItem(this.currentTrackIndex) : null;
        return item != null ? item.getUri() : "";
    }
    
    final void updateSeekFromCache(String uri)
    {
        if (this.cacheService != null)
        {
            int position = this.cacheService.getProgress(uri);
            // A stored position of 0 or less leaves the seek bar where it was.
            if (position > 0 && getSeekBar() != null)
            {
                this.seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.formatMillis(position));
            }
        }
    }
    
    /**
     * The item is hidden unless the service is bound and playing this playlist, a track is shown,
     * and the playlist's current index points at a different track. The menu is invalidated only
     * when the visibility actually changes.
     */
    final void updateGotoTrackItem()
    {
        if (this.goToCurrentTrackItem != null)
        {
            boolean wasVisible = this.goToCurrentTrackItem.isVisible();
            boolean visible = true;
            if (this.audioService == null || this.currentTrackIndex == -1 || !isServicePlayingPlaylist()
                    || (this.playlist != null && this.playlist.getCurrentIndex() == this.currentTrackIndex))
            {
                visible = false;
            }
            if (wasVisible != visible)
            {
                this.goToCurrentTrackItem.setVisible(visible);
                invalidateOptionsMenu();
            }
        }
    }
    
    private void setTotalTimeText(String text)
    {
        if (this.totalTimeText == null)
        {
            this.totalTimeText = (TextView)findViewById(R.id.time_total);
        }
        if (this.totalTimeText != null)
        {
            this.totalTimeText.setText(text);
        }
    }
    
    /**
     * Computes download, cancel and delete visibility from the current URI's cache state, and
     * invalidates the menu only when one of them changed, so frequent calls from progress
     * broadcasts do not redraw it each time. isRemote means the item is remote and not yet cached;
     * delete needs a remote item that is cached. Without a cache service or playlist, all three
     * items are hidden.
     */
    final void updateMenuItems()
    {
        boolean changed = false;
        if (this.cacheService != null && this.playlist != null)
        {
            String audioUri = getCurrentUri();
            AudioItem currentItem = this.playlist.getItem(this.currentTrackIndex);
            boolean isRemote = currentItem != null && currentItem.isRemote() && !this.cacheService.isCached(audioUri);
            
            if (this.downloadItem != null)
            {
                boolean wasVisible = this.downloadItem.isVisible();
                boolean visible = isRemote && canDownload(audioUri);
                if (wasVisible != visible)
                {
                    this.downloadItem.setVisible(visible);
                    changed = true;
                }
            }
            if (this.cancelDownloadItem != null)
            {
                boolean wasVisible = this.cancelDownloadItem.isVisible();
                boolean visible = isRemote && this.cacheService != null
                        && this.cacheService.getStatus(audioUri) == CacheStatus.DOWNLOADING;
                if (wasVisible != visible)
                {
                    this.cancelDownloadItem.setVisible(visible);
                    changed = true;
                }
            }
            if (this.deleteItem != null)
            {
                boolean wasVisible = this.deleteItem.isVisible();
                boolean visible = currentItem != null && currentItem.isRemote() && this.cacheService.isCached(getCurrentUri());
                if (wasVisible != visible)
                {
                    this.deleteItem.setVisible(visible);
                    changed = true;
                }
            }
        }
        else
        {
            if (this.downloadItem != null && this.downloadItem.isVisible())
            {
                this.downloadItem.setVisible(false);
                changed = true;
            }
            if (this.cancelDownloadItem != null && this.cancelDownloadItem.isVisible())
            {
                this.cancelDownloadItem.setVisible(false);
                changed = true;
            }
            if (this.deleteItem != null && this.deleteItem.isVisible())
            {
                this.deleteItem.setVisible(false);
                changed = true;
            }
        }
        if (changed)
        {
            invalidateOptionsMenu();
        }
    }
    
    final void setCurrentTimeText(String text)
    {
        if (this.currentTimeText == null)
        {
            this.currentTimeText = (TextView)findViewById(R.id.time_current);
        }
        if (this.currentTimeText != null)
        {
            this.currentTimeText.setText(text);
        }
    }
    
    final void resetSeekBar()
    {
        if (this.seekBar == null)
        {
            this.seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (this.seekBar != null)
        {
            this.seekBar.setProgress(0);
        }
        // The time text is reset even when the layout has no seek bar.
        setCurrentTimeText("0:00");
    }
    
    /**
     * Does nothing while the audio service is unbound or the layout lacks a seek bar. When the
     * service has prepared this screen's track, the bar takes the player's duration and position
     * and, if playing, schedules seekUpdater; otherwise it shows the cache's stored progress, or
     * 0. A new change listener is attached on every call.
     */
    final void updateSeekBar()
    {
        // The seek bar is looked up again on every call rather than read from the field.
        this.seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (this.seekBar != null && this.audioService != null)
        {
            boolean isCurrent = this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                    && this.audioService.getTrackIndex() == this.currentTrackIndex;
            
            if (this.audioService.isPrepared() && isCurrent)
            {
                // Take position and duration from the player
                this.seekBar.setMax(this.audioService.getDuration());
                int position = this.audioService.getPosition();
                if (position > 0)
                {
                    this.seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.formatMillis(position));
                }
                else
                {
                    this.seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int duration = this.audioService.getDuration();
                if (duration > 0)
                {
                    setTotalTimeText(TimeFormatter.formatMillis(duration));
                }
                else
                {
                    setTotalTimeText("0:00");
                }
                if (this.audioService.isPlaying())
                {
                    this.seekBar.postDelayed(this.seekUpdater, 1000L);
                }
            }
            else
            {
                // Take the last known position from the cache
                AudioItem item = this.playlist != null ? this.playlist.getItem(this.currentTrackIndex) : null;
                if (this.cacheService != null && item != null)
                {
                    int position = this.cacheService.getProgress(item.getUri());
                    if (position > 0)
                    {
                        this.seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatMillis(position));
                    }
                    else
                    {
                        this.seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                else
                {
                    // With no cache service or item, only the bar is zeroed and the time text is
                    // left as it was.
                    this.seekBar.setProgress(0);
                }
            }
            this.seekBar.setOnSeekBarChangeListener(new SeekBarChangeListener(this));
            // Pause is shown only when the service is playing this screen's own track.
            updatePlayPauseButtons(this.audioService.isPlaying() && isCurrent);
        }
    }
    
    final void pauseProgressTicker()
    {
        if (this.progressTicker != null)
        {
            this.progressTicker.stop();
        }
    }
    
    final void startProgressTicker()
    {
        // currentTimeText is only assigned inside setCurrentTimeText, so the ticker does not start
        // until some time text has been written.
        if (this.progressTicker != null && this.currentTimeText != null)
        {
            this.progressTicker.start();
            this.currentTimeText.setVisibility(View.VISIBLE);
        }
    }
    
    @Override
    public void onBackPressed()
    {
        LifecycleHelper.onBackPressed(this);
        finish();
    }
    
    /**
     * Handles the ids added in onCreateContextMenu; only ids outside that set go to the
     * superclass, and only those can return false.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item)
    {
        switch (item.getItemId())
        {
            case 15: // Play
                startPlayback(playbackMode);
                break;
            case 14: // Stream
                startPlayback(PlayMode.STREAM);
                break;
            case 11: // Download and play
                if (this.cacheService != null)
                {
                    // While the cache service is unbound, the same request goes out as a DOWNLOAD
                    // intent with AUTOPLAY true, matching the third argument of download here.
                    this.cacheService.download(getCurrentUri(), false, true);
                }
                else
                {
                    Intent downloadIntent = new Intent("com.talsaza.pirith.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.talsaza.pirith.extra.FROM_URI", getCurrentUri());
                    downloadIntent.putExtra("com.talsaza.pirith.extra.AUTOPLAY", true);
                    startService(downloadIntent);
                }
                break;
            case 12: // Download
                if (this.cacheService != null)
                {
                    this.cacheService.download(getCurrentUri(), false, false);
                }
                else
                {
                    Intent downloadIntent = new Intent("com.talsaza.pirith.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.talsaza.pirith.extra.FROM_URI", getCurrentUri());
                    downloadIntent.putExtra("com.talsaza.pirith.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                break;
            case 16: // Pause
                // Pause needs this exact track to be active, while stop below only needs the
                // service to be on this playlist.
                if (isCurrentTrackActive())
                {
                    pausePlayback();
                }
                break;
            case 17: // Stop
                if (isServicePlayingPlaylist())
                {
                    // Stop playback:
                    Intent stopIntent = new Intent("com.talsaza.pirith.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                break;
            case 18: // Rewind
                if (isServicePlayingPlaylist())
                {
                    // The saved progress cleared here belongs to the playlist's current item,
                    // which can differ from the shown track; the seek bar is reset only when the
                    // shown track is the active one.
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null)
                    {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null)
                        {
                            cacheService.setProgress(currentItem.getUri(), 0);
                        }
                    }
                    if (getSeekBar() != null)
                    {
                        if (isCurrentTrackActive())
                        {
                            this.seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    }
                }
                break;
            case 13: // Cancel download
                if (this.cacheService != null)
                {
                    this.cacheService.cancelDownload(getCurrentUri());
                }
                break;
            case 19: // Delete
                if (this.cacheService != null)
                {
                    this.cacheService.deleteFile(getCurrentUri());
                }
                else
                {
                    Intent deleteIntent = new Intent("com.talsaza.pirith.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.talsaza.pirith.extra.FROM_URI", getCurrentUri());
                    startService(deleteIntent);
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Sets up views, listeners and the action bar; services and receivers are connected later, in
     * onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.podcast_episode_podcast21882);
        
        final TextView statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null)
        {
            try
            {
                // If ColorParser throws IllegalArgumentException, the layout's own colour is kept.
                statusText.setTextColor(ColorParser.parseColor("#bebebe"));
            }
            catch (IllegalArgumentException e)
            {
                /* Nothing */
            }
        }
        
        if (this.playButton == null)
        {
            this.playButton = (ImageButton)findViewById(R.id.play);
        }
        if (this.playButton != null)
        {
            this.playButton.setOnClickListener(this.playClickListener);
            // Play, pause and the buttons container all open the context menu built by
            // onCreateContextMenu.
            registerForContextMenu(this.playButton);
        }
        
        if (this.pauseButton == null)
        {
            this.pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (this.pauseButton != null)
        {
            this.pauseButton.setOnClickListener(this.pauseClickListener);
            registerForContextMenu(this.pauseButton);
        }
        
        if (this.buttonsView == null)
        {
            this.buttonsView = findViewById(R.id.buttons);
        }
        if (this.buttonsView != null)
        {
            registerForContextMenu(this.buttonsView);
        }
        
        if (this.titleResId == -1)
        {
            this.titleResId = MenuHelper.findTitleIndex(this, "com.talsaza.pirith.Podcast21882");
        }
        
        /* Initialize the action bar */
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            MenuHelper.setupActionBar(actionBar, true, themeHelper.getStyle(this, "list"));
            if (this.titleResId >= 0)
                MenuHelper.setTitle(actionBar, MenuHelper.getTitle(this, this.titleResId));
            else
                MenuHelper.setTitle(actionBar, getString(R.string.app_name));
        }
        
        this.backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (this.backgroundImage != null)
        {
            ImageLoader.loadImage(this.backgroundImage, getResources(), R.drawable.podcast21882_background_image);
        }
        
        if (savedInstanceState != null)
        {
            // A missing key reads as 0. onStart later loads the restored index through loadTrack
            // once it has the playlist.
            this.currentTrackIndex = savedInstanceState.getInt("Track");
            if (this.playlist != null && this.currentTrackIndex != -1)
            {
                loadTrack(this.currentTrackIndex);
            }
        }
        
        if (this.playlist != null && this.currentTrackIndex == -1)
        {
            final Intent intent = getIntent();
            if (intent != null)
            {
                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                this.playlist = Podcast21882_PlaylistManager.getCurrentPlaylist();
                loadTrack(trackIndex);
            }
        }
        
        LifecycleHelper.onCreate(this);
        // The hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }
    
    /**
     * Nothing is added until both the cache service and the playlist are available. For a remote
     * item that is not cached, the download, cancel and stream entries follow the cache status.
     * For cached or local items, play, pause and stop follow the player. Rewind needs a seek
     * position above zero, and delete needs a cached file.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        
        if (menu == null)
        {
            return;
        }
       
        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (this.cacheService != null && this.playlist != null)
        {
            AudioItem currentItem = this.playlist.getItem(this.currentTrackIndex);
            
            if (currentItem != null && currentItem.isRemote() && !this.cacheService.isCached(getCurrentUri()))
            {
                // Online file
                if (downloadAndPlayEnabled && canDownload(getCurrentUri()))
                {
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentUri()))
                {
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }
                String audioUri = getCurrentUri();
                boolean stream = false;
                if (this.cacheService != null)
                {
                    CacheStatus status = this.cacheService.getStatus(audioUri);
                    // Stream is offered only when the status is none of STREAMING, DOWNLOADING,
                    // DOWNLOADED, PLAYING or PAUSED; for example, NONE or ERROR.
                    stream = !(status == CacheStatus.STREAMING || status == CacheStatus.DOWNLOADING || status == CacheStatus.DOWNLOADED
                                || status == CacheStatus.PLAYING || status == CacheStatus.PAUSED);
                }
                if (stream)
                {
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }
                if (isCurrentTrackActive() && audioService.isPlaying())
                {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused()))
                {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            }
            else if (this.audioService != null)
            {
                // Local or cached file
                if (!isCurrentTrackActive() || !audioService.isPlaying())
                {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
                if (isCurrentTrackActive() && audioService.isPlaying())
                {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused()))
                {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            }
            else
            {
                // audioService is null in this branch and isCurrentTrackActive is then false, so
                // Play is added and isPlaying is never reached.
                if (!isCurrentTrackActive() || !audioService.isPlaying())
                {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
            }
            
            // Reads the seek bar field directly; after onStop that field is null until something
            // looks it up again.
            if (this.seekBar != null && this.seekBar.getProgress() > 0)
            {
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }
            
            // Delete
            if (this.cacheService.isCached(getCurrentUri()))
            {
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }
    
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case 0:
                // Dialog id 0 is built by DialogFactory; other ids use the default.
                dialog = DialogFactory.create(this);
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getSupportMenuInflater();
        menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);
        
        // These references let updateMenuItems and onPrepareOptionsMenu change item visibility
        // later without searching the menu again.
        this.goToCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        this.downloadItem = menu.findItem(R.id.download);
        this.cancelDownloadItem = menu.findItem(R.id.cancel_download);
        this.deleteItem = menu.findItem(R.id.delete);
        
        // Set up share menu item.
        if (this.shareMenuEnabled)
        {
            MenuItem shareItem = (MenuItem)menu.findItem(R.id.share);
            if (shareItem != null)
            {
                ShareActionProvider actionProvider = (ShareActionProvider)shareItem.getActionProvider();
                if (actionProvider != null)
                {
                    actionProvider.setShareHistoryFileName("share_history.xml");

                    String shareString = "";
    
                    String shareTitle = getTitle().toString();
                    if (this.playlist != null)
                    {
                        AudioItem currentItem = this.playlist.getItem(this.currentTrackIndex);
                        if (currentItem != null)
                        {
                            String title = currentItem.getTitle();
                            String trackInfo = currentItem.getArtist();
                            boolean hasTrack = trackInfo != null && trackInfo.length() > 0;
                            String album = currentItem.getAlbum();
                            boolean hasAlbum = album != null && album.length() > 0;
                            String date = currentItem.getDate();
                            boolean hasDate = date != null && date.length() > 0;
                            // The title becomes "title (artist, album, date)" with missing parts
                            // left out; for example, artist and date give "title (artist, date)",
                            // and a date alone gives "title (date)". A date DateParser cannot read
                            // leaves its slot empty, and the URI follows after a space.
                            if (hasTrack || hasAlbum || hasDate)
                            {
                                shareTitle = title + " (";
                                if (hasTrack)
                                {
                                    shareTitle += trackInfo;
                                    if (hasAlbum)
                                    {
                                        shareTitle += ", " + album;
                                    }
                                    if (hasDate)
                                    {
                                        Date dateObj = DateParser.parse(date);
                                        if (dateObj != null)
                                        {
                                            shareTitle += ", " + DateUtils.formatDateTime(this, dateObj.getTime(), DateUtils.FORMAT_SHOW_DATE
                                                    | DateUtils.FORMAT_ABBREV_ALL);
                                        }
                                    }
                                }
                                else
                                {
                                    if (hasAlbum)
                                    {
                                        shareTitle += album;
                                        if (hasDate)
                                        {
                                            Date dateObj = DateParser.parse(date);
                                            if (dateObj != null)
                                            {
                                                shareTitle += ", " + DateUtils.formatDateTime(this, dateObj.getTime(), DateUtils.FORMAT_SHOW_DATE
                                                        | DateUtils.FORMAT_ABBREV_ALL);
                                            }
                                        }
                                    }
                                }
                                if (hasDate && !hasTrack && !hasAlbum)
                                {
                                    Date dateObj = DateParser.parse(date);
                                    if (dateObj != null)
                                    {
                                        shareTitle += DateUtils.formatDateTime(this, dateObj.getTime(), DateUtils.FORMAT_SHOW_DATE
                                                | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                                shareTitle += ")";
                            }
                            else
                            {
                                shareTitle = title;
                            }
                            shareTitle += " ";
                            shareString = shareTitle;
                            shareString += currentItem.getUri();
                        }                    
                    }
                    else
                    {
                        // With no playlist, the share text is the activity title; with a playlist
                        // but no item at the index, it stays empty.
                        shareString = shareTitle;
                    }
    
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareString));
                    actionProvider.setShareIntent(shareIntent);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        
        MenuHelper.addCommonItems(menuInflater, menu, true);
        
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    protected void onDestroy()
    {
        LifecycleHelper.onDestroy(this);
        // The ticker is stopped and the background drawables are dropped, so the view no longer
        // references them.
        pauseProgressTicker();
        super.onDestroy();
        
        if (this.backgroundImage != null)
        {
            this.backgroundImage.setImageDrawable(null);
            this.backgroundImage.setBackgroundDrawable(null);
            this.backgroundImage = null;
        }
    }
    
    @Override
    protected void onNewIntent(final Intent intent)
    {
        // Reuses this screen for a new track: the shared playlist replaces the current one only if
        // it exists, and only a TRACK_INDEX other than -1 is loaded; setIntent keeps getIntent
        // current for later onStart calls.
        if (intent != null)
        {
            setIntent(intent);
            
            Playlist playlist = Podcast21882_PlaylistManager.getCurrentPlaylist();
            if (playlist != null)
            {
                this.playlist = playlist;
            }
            
            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1)
            {
                loadTrack(trackIndex);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = true;
        switch (item.getItemId())
        {
            case R.id.stop:
                if (isServicePlayingPlaylist())
                {
                    // Stop playback:
                    Intent stopIntent = new Intent("com.talsaza.pirith.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                break;
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                break;
            case R.id.download:
                if (this.cacheService != null)
                {
                    this.cacheService.download(getCurrentUri(), false, false);
                }
                else
                {
                    Intent downloadIntent = new Intent("com.talsaza.pirith.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.talsaza.pirith.extra.FROM_URI", getCurrentUri());
                    downloadIntent.putExtra("com.talsaza.pirith.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                break;
            case R.id.cancel_download:
                if (this.cacheService != null)
                {
                    this.cacheService.cancelDownload(getCurrentUri());
                }
                break;
            case R.id.goto_current_track:
                if (playlist != null)
                {
                    // Loads the track the playlist marks as current, or shows a toast when that
                    // index is -1.
                    int currentTrackIndex = playlist.getCurrentIndex();
                    if (currentTrackIndex != -1)
                    {
                        loadTrack(currentTrackIndex);
                    }
                    else
                    {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.rewind:
                if (isServicePlayingPlaylist())
                {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null)
                    {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null)
                        {
                            cacheService.setProgress(currentItem.getUri(), 0);
                        }
                    }
                    if (getSeekBar() != null)
                    {
                        if (isCurrentTrackActive())
                        {
                            this.seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    }
                }
                break;
            case R.id.delete:
                if (this.cacheService != null)
                {
                    this.cacheService.deleteFile(getCurrentUri());
                }
                else
                {
                    Intent deleteIntent = new Intent("com.talsaza.pirith.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.talsaza.pirith.extra.FROM_URI", getCurrentUri());
                    startService(deleteIntent);
                }
                break;
            default:
                if (!MenuHelper.handleMenuItem(this, item) && !super.onOptionsItemSelected(item))
                {
                    result = false;
                }
        }
        return result;
    }
    
    @Override
    protected void onPause()
    {
        LifecycleHelper.onPause(this);
        super.onPause();
    }
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
    }
    
    /**
     * Runs before the menu is shown and after invalidateOptionsMenu. Go-to-track is shown when
     * this playlist is playing a track other than the shown one. Download, cancel and delete
     * follow the cache state only while downloadAndPlayEnabled is set; otherwise they are hidden,
     * overriding what updateMenuItems set.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        if (this.goToCurrentTrackItem != null)
        {
            if (playlist != null && audioService != null)
            {
                boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                
                this.goToCurrentTrackItem.setVisible(playingPlaylist && currentIndex != -1 
                                                        && currentIndex != this.currentTrackIndex);
            }
            else
            {
                this.goToCurrentTrackItem.setVisible(false);
            }
        }
        
        if (Podcast21882_Episode.downloadAndPlayEnabled && this.cacheService != null && this.playlist != null)
        {
            String audioUri = getCurrentUri();
            AudioItem currentItem = this.playlist.getItem(this.currentTrackIndex);
            boolean isRemote = currentItem != null && currentItem.isRemote() && !this.cacheService.isCached(audioUri);
            
            if (this.downloadItem != null)
            {
                this.downloadItem.setVisible(isRemote && canDownload(audioUri));
            }
            if (this.cancelDownloadItem != null)
            {
                this.cancelDownloadItem.setVisible(isRemote && isQueuedOrDownloading(audioUri));
            }
            if (this.deleteItem != null)
            {
                this.deleteItem.setVisible(currentItem != null && currentItem.isRemote() && this.cacheService.isCached(getCurrentUri()));
            }
        }
        else
        {
            if (this.downloadItem != null)
            {
                this.downloadItem.setVisible(false);
            }
            if (this.cancelDownloadItem != null)
            {
                this.cancelDownloadItem.setVisible(false);
            }
            if (this.deleteItem != null)
            {
                this.deleteItem.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        LifecycleHelper.onResume(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance()
    {
        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The shown index is saved under "Track" and read back in onCreate.
        outState.putInt("Track", this.currentTrackIndex);
    }

    /**
     * Fetches the shared playlist if none is held, shows the track, reads the default play mode,
     * starts binding both services and registers the three receivers; onStop undoes the bindings
     * and registrations. The connecting flags prevent a second bind while one is pending.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        LifecycleHelper.onStart(this);
        
        if (this.playlist == null)
        {
            this.playlist = Podcast21882_PlaylistManager.getCurrentPlaylist();
            this.playlist = Podcast21882_PlaylistManager.getCurrentPlaylist();
        }
        
        if (this.playlist != null)
        {
            // An index kept from saved state or an earlier start takes priority over the intent's
            // TRACK_INDEX.
            if (this.currentTrackIndex != -1)
            {
                loadTrack(this.currentTrackIndex);
            }
            else
            {
                // Load the track index from intent:
                final Intent intent = getIntent();
                if (intent != null)
                {
                    int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1)
                    {
                        loadTrack(trackIndex);
                    }
                }
            }
        }
        
        this.playbackMode = PodcastPreferences.getDefaultPlayMode(this);
        
        // Start the audio service, if it's not already running:
        if (!this.audioServiceBound && !this.audioServiceConnecting)
        {
            this.audioServiceConnecting = true;
            Intent startIntent = new Intent("com.talsaza.pirith.audio.action.START", null, getApplicationContext(), AudioService.class);
            startIntent.putExtra("com.talsaza.pirith.extra.PLAYER_TYPE", 2);
            // The START action is bound with BIND_AUTO_CREATE, so the service is created if
            // needed; playback is started separately by the PLAY intents sent through
            // startService.
            bindService(startIntent, this.audioServiceConnection, BIND_AUTO_CREATE);
        }

        // Start cache service
        if (!this.cacheServiceBound && !this.cacheServiceConnecting)
        {
            this.cacheServiceConnecting = true;
            Intent startIntent = new Intent("com.talsaza.pirith.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            bindService(startIntent, this.cacheServiceConnection, BIND_AUTO_CREATE);
        }
        
        // Create status receivers:
        if (this.audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.talsaza.pirith.broadcast.STATE_CHANGED");
            filter.addAction("com.talsaza.pirith.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.talsaza.pirith.broadcast.POSITION_CHANGED");
            filter.addAction("com.talsaza.pirith.broadcast.TRACK_CHANGED");
            filter.addAction("com.talsaza.pirith.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new Podcast21882_Episode$AudioServiceReceiver(this);
            if (this.audioServiceReceiver != null)
            {
                registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.fileDownloaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.talsaza.pirith.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.talsaza.pirith.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.talsaza.pirith.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.talsaza.pirith.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.fileDownloaderReceiver = new Podcast21882_Episode$FileDownloaderReceiver(this);
            if (this.fileDownloaderReceiver != null)
            {
                registerReceiver(this.fileDownloaderReceiver, filter);
            }
        }
        if (this.cacheServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.talsaza.pirith.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.talsaza.pirith.AudioCache.broadcast.LOADED");
            filter.addAction("com.talsaza.pirith.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.talsaza.pirith.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.talsaza.pirith.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.talsaza.pirith.AudioCache.broadcast.DELETED");
            filter.addAction("com.talsaza.pirith.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.talsaza.pirith.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.cacheServiceReceiver = new Podcast21882_Episode$AudioCacheServiceReceiver(this);
            if (this.cacheServiceReceiver != null)
            {
                registerReceiver(this.cacheServiceReceiver, filter);
            }
        }
        
        // The audio service connects later and AudioServiceConnection refreshes the seek bar again
        // at that point.
        updateSeekBar();
    }

    /**
     * Saves the cache file, unbinds both services and unregisters the receivers so that no
     * callback reaches the stopped screen. The view fields are cleared so they are looked up again
     * after a restart.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        
        // Save cache and dispose it
        if (this.cacheService != null)
        {
            // This is the same file name that is requested on connect and matched by the cache
            // receiver's LOADED branch.
            this.cacheService.saveCache("Podcast21882_cache.dat");
        }
        else
        {
            final Intent saveCacheIntent = new Intent("com.talsaza.pirith.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
            saveCacheIntent.putExtra("com.talsaza.pirith.extra.FILENAME", "Podcast21882_cache.dat");
            startService(saveCacheIntent);
        }
        
        // A connection that is still pending is unbound as well, because bindService has already
        // been called for it.
        if (this.audioServiceBound || this.audioServiceConnecting)
        {
            unbindService(this.audioServiceConnection);
            this.audioServiceBound = false;
            this.audioServiceConnecting = false;
            this.audioService = null;
        }
        if (this.cacheServiceBound || this.cacheServiceConnecting)
        {
            unbindService(this.cacheServiceConnection);
            this.cacheServiceBound = false;
            this.cacheServiceConnecting = false;
            this.cacheService = null;
        }
        
        // Unregister status receivers:
        if (this.audioServiceReceiver != null)
        {
            unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.fileDownloaderReceiver != null)
        {
            unregisterReceiver(this.fileDownloaderReceiver);
            this.fileDownloaderReceiver = null;
        }
        if (this.cacheServiceReceiver != null)
        {
            unregisterReceiver(this.cacheServiceReceiver);
            this.cacheServiceReceiver = null;
        }
        
        this.statusText = null;
        this.seekBar = null;
        
        LifecycleHelper.onStop(this);
    }

    /**
     * Stores the bound service on the episode, then reloads the shown track and the seek bar so
     * they reflect the player's state at connect time.
     */
    static class AudioServiceConnection implements ServiceConnection
    {
        private final Podcast21882_Episode episode;

        AudioServiceConnection(Podcast21882_Episode episode)
        {
            this.episode = episode;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            episode.audioService = ((LocalBinder<AudioService>) binder).getService();
            episode.audioServiceBound = true;
            if (episode.currentTrackIndex >= 0)
            {
                episode.loadTrack(episode.currentTrackIndex);
            }
            episode.updateSeekBar();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            episode.audioService = null;
            episode.audioServiceBound = false;
        }
    }

    /**
     * Once connected, asks the cache service to load the episode's cache file; the resulting
     * LOADED broadcast refreshes the menu.
     */
    static class AudioCacheServiceConnection implements ServiceConnection
    {
        private final Podcast21882_Episode episode;

        AudioCacheServiceConnection(Podcast21882_Episode episode)
        {
            this.episode = episode;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            episode.cacheService = ((LocalBinder<AudioCacheService>) binder).getService();
            episode.cacheServiceBound = true;
            episode.cacheService.requestCache("Podcast21882_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            episode.cacheService = null;
            episode.cacheServiceBound = false;
        }
    }

    /**
     * Starts playback in the user's default mode, the same path that context item 15 uses.
     */
    static class PlayClickListener implements View.OnClickListener
    {
        private final Podcast21882_Episode episode;

        PlayClickListener(Podcast21882_Episode episode)
        {
            this.episode = episode;
        }

        @Override
        public void onClick(View view)
        {
            episode.startPlayback(episode.playbackMode);
        }
    }

    static class PauseClickListener implements View.OnClickListener
    {
        private final Podcast21882_Episode episode;

        PauseClickListener(Podcast21882_Episode episode)
        {
            this.episode = episode;
        }

        @Override
        public void onClick(View view)
        {
            episode.pausePlayback();
        }
    }

    /**
     * Dragging shows the chosen time; letting go seeks the player when it is on the shown track.
     * Otherwise the seek bar position is where the next play starts.
     */
    static class SeekBarChangeListener implements SeekBar.OnSeekBarChangeListener
    {
        private final Podcast21882_Episode episode;

        SeekBarChangeListener(Podcast21882_Episode episode)
        {
            this.episode = episode;
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
        {
            if (fromUser)
            {
                episode.setCurrentTimeText(TimeFormatter.formatMillis(progress));
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar)
        {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar)
        {
            if (episode.isCurrentTrackActive())
            {
                // seekTo receives milliseconds, the unit the seek bar uses.
                episode.audioService.seekTo(seekBar.getProgress());
            }
        }
    }

    static class SeekUpdateRunnable implements Runnable
    {
        private final Podcast21882_Episode episode;

        SeekUpdateRunnable(Podcast21882_Episode episode)
        {
            this.episode = episode;
        }

        @Override
        public void run()
        {
            episode.updateSeekBar();
        }
    }

    // While the shown track plays, each tick shows the player's position
    static class TickRunnable implements ProgressTicker.Callback
    {
        private final Podcast21882_Episode episode;

        TickRunnable(Podcast21882_Episode episode)
        {
            this.episode = episode;
        }

        @Override
        public void onTick()
        {
            // isCurrentTrackActive checks that audioService is not null before isPlaying is
            // called.
            if (episode.isCurrentTrackActive() && episode.audioService.isPlaying())
            {
                episode.setCurrentTimeText(TimeFormatter.formatMillis(episode.audioService.getPosition()));
            }
        }
    }
}
