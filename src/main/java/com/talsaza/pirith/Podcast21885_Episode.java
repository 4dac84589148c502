/*
 * Shows one episode of a podcast playlist and controls its playback and download through two bound
 * services: an audio player service and an audio cache service. onStart binds both services and
 * registers three broadcast receivers. onStop saves the cache file, unbinds, unregisters and
 * clears the service fields, so audioService and audioCache are null before the connection
 * callbacks arrive and after a stop. playTrack fills the screen for a track index, then matches
 * buttons, seek bar and status to the player state. The receivers repeat that matching as the
 * services broadcast state, position, track, download and cache changes. Button, context-menu and
 * options-menu actions reach the services either as direct calls on the bound objects or as
 * intents started on the service classes. Most of this relies on the shared trackIndex, playlist
 * and the two service references.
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

public class Podcast21885_Episode extends SherlockActivity {
    /**
     * Options-menu items looked up in onCreateOptionsMenu and then shown or hidden by
     * updateGotoItem, updateDownloadItems and onPrepareOptionsMenu. They stay null until the menu
     * is first built, and each use checks for that.
     */
    private MenuItem deleteItem;
    private MenuItem downloadItem;
    private MenuItem gotoItem;
    /**
     * Gates the download entries of the context menu and the download, cancel and delete items in
     * onPrepareOptionsMenu. Being static, one value covers every instance of this screen.
     */
    private static boolean downloadEnabled = false;
	private ImageView backgroundImage;
	private View buttonsView;
	TextView currentTimeView;
    /**
     * Shared by all instances; onCreate asks it for the "list" style passed to the action bar
     * setup.
     */
    private static ThemeHelper themeHelper = new ThemeHelper();

    /**
     * When false, onCreateOptionsMenu removes the share item instead of building a share intent.
     */
    private boolean shareEnabled = false;
    private TextView statusText;
    private TextView totalTimeView;

    /**
     * Key for the track index in play intents and in TRACK_CHANGED broadcasts. Intents that open
     * this screen use the plain "TRACK_INDEX" key instead, read in onCreate, onStart and
     * onNewIntent.
     */
    private static final String EXTRA_TRACK_INDEX = "com.talsaza.pirith.extra.TRACK_INDEX";

    /**
     * Each receiver is created and registered in onStart only while its field is null, and
     * unregistered and set back to null in onStop, so one start never registers it twice.
     */
    private AudioCacheServiceReceiver audioCacheReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Actions started on AudioService with startService; the service, not this screen, carries
     * them out.
     */
    private static final String PLAY_ACTION = "com.talsaza.pirith.audio.action.PLAY";
    private static final String PAUSE_ACTION = "com.talsaza.pirith.audio.action.PAUSE";
    private static final String STOP_ACTION = "com.talsaza.pirith.audio.action.STOP";

    /**
     * Every play and start intent from this screen puts 2 under this key, and AudioServiceReceiver
     * acts on STATE_CHANGED only when the broadcast carries the same value.
     */
    private static final String EXTRA_PLAYER_TYPE = "com.talsaza.pirith.extra.PLAYER_TYPE";
    /**
     * Carries the seek bar progress, in milliseconds, so playback starts where the bar stands.
     */
    private static final String EXTRA_SEEK_TO = "com.talsaza.pirith.extra.SEEK_TO";

    /**
     * -1 means not looked up yet; onCreate fills it in, and a negative value after the lookup
     * makes the action bar fall back to the app name.
     */
    int titleResId = -1;
    AudioService audioService;
    /**
     * Zero-based index of the shown track, -1 when none is shown. onSaveInstanceState stores it
     * under "Track" and onCreate reads it back.
     */
    int trackIndex = -1;
    Playlist playlist;
    /**
     * Set when bindService is called and cleared only in onStop, so onStart does not bind a second
     * time while a connection is pending or held.
     */
    private boolean serviceBinding;
    /**
     * Runs the delayed ClearStatusTask after a deleted-file broadcast.
     */
    final Handler handler = new Handler();
    
    private ImageButton playButton;
    private ImageButton pauseButton;
	SeekBar seekBar;
    
    /**
     * STREAM until onStart loads the preferred mode; the play button and context id 15 pass it to
     * startPlayback.
     */
    PlayMode playMode = PlayMode.STREAM;
    /**
     * Looks the seek bar up on first use and keeps it. onStop clears the field, so the view is
     * found again after a restart.
     */
    final SeekBar getSeekBar() {
    	if (seekBar == null)
    		seekBar = (SeekBar)findViewById(R.id.seekbar);
    	
    	return seekBar;
    }
    
    /**
     * Returns the cache's status for the item, or orStatus when no cache is bound or the cache
     * reports NONE. With orStatus PLAYING, a cache answer of DOWNLOADED gives DOWNLOADED, while
     * NONE gives PLAYING.
     */
    final CacheStatus getCacheStatusOr(String item, CacheStatus orStatus) {
    	CacheStatus result = null;
    	
		if (audioCache != null)
			result = audioCache.getStatus(item);
		else 
			result = CacheStatus.NONE;
		
		if (result == CacheStatus.NONE)
			result = orStatus;
		
		return result;
    }
    
    /**
     * Fills the title, track number, date, description and artist rows for the given index, then
     * the status, saved progress, duration, menu items and player-state views. It is the one
     * routine that switches the shown track; onStart, onNewIntent, the goto item, TRACK_CHANGED
     * and the audio service connection all go through it.
     */
    private void playTrack(int track) {
        if (playlist != null) {
            AudioItem item = playlist.getItem(track);
            // An index the playlist has no item for changes nothing, not even trackIndex, so the
            // previous track stays on screen.
            if (item != null) {
                trackIndex = track;
                String title = item.getTitle();
                String description = item.getDescription();
                String date = "";
                if (item.getDate() != null && item.getDate().length() > 0) {
                    // A date the parser understands is shown relative to now with minute
                    // resolution and abbreviated months. Any other non-empty date string is shown
                    // as it stands.
                    Date d = DateParser.parse(item.getDate());
                    Date now = new Date();
                    if (d != null)
                        date = DateUtils.getRelativeTimeSpanString(d.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_RELATIVE).toString();
                    else
                        date = item.getDate();
                }
                TextView titleText = (TextView)findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(title);
                }
                TextView trackText = (TextView)findViewById(R.id.track_text);
                if (trackIndex != -1 && playlist != null) {
                    // trackIndex is zero-based, so index 0 in a 12-item playlist passes 1 and 12
                    // to the "x of y" string.
                    String trackString = getString(R.string.x_of_y, trackIndex+1, playlist.size());
                    if (trackText != null) {
                        trackText.setText(trackString);
                        trackText.setVisibility(View.VISIBLE);
                    }
                }
                else if (trackText != null)
                    trackText.setVisibility(View.GONE);
                TextView dateText = (TextView)findViewById(R.id.date_text);
                // The date row is hidden when no date text came out of the steps above, so an item
                // without a date leaves no empty line.
                if (date != null && date.length() > 0) {
                    if (dateText != null) {
                        dateText.setText(date);
                        dateText.setVisibility(View.VISIBLE);
                    }
                }
                else if (dateText != null)
                    dateText.setVisibility(View.GONE);
                TextView descText = (TextView)findViewById(R.id.description_text);
                if (descText != null) {
                    // A null description shows the no_description string rather than leaving the
                    // previous track's text.
                    if (description != null)
                        descText.setText(description);
                    else
                        descText.setText(getString(R.string.no_description));
                }
                // The artist heading, divider line and artist text share one visibility, so the
                // section shows or hides as a block.
                TextView label = (TextView)findViewById(R.id.artist_heading);
                View line = findViewById(R.id.artist_line);
                TextView artistText = (TextView)findViewById(R.id.artist_text);
                if ("".length() > 0) {
                    if (label != null)
                        label.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText("");
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (label != null)
                        label.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }
                
            	// Cache status and saved progress are applied first; the player-state branches
            	// below may then replace them when the service is bound.
            	refreshStatus(item.getUri());
                updateProgressFromCache(item.getUri());
            	// Item durations are in seconds and the seek bar works in milliseconds: 95 seconds
            	// gives a maximum of 95000. A duration of 0 leaves the previous total time and
            	// maximum in place.
            	if (item.getDuration() > 0) {
            		String total = TimeFormatter.formatSeconds(item.getDuration());
            		setTotalTime(total);
            		if (getSeekBar() != null)
            			seekBar.setMax(item.getDuration()*1000);
            	}
            	 // Menu visibility depends on trackIndex and the cache status, both just set, so
            	 // these updates come after them.
            	 updateGotoItem();
                 updateDownloadItems();
                 // Same branches as the STATE_CHANGED handling in AudioServiceReceiver: the play
                 // or pause button follows isPlaying, and the ticker, seek bar and status follow
                 // the player state.
                 if (audioService != null) {
                 	boolean bPlaying = audioService.isPlaying();
                 	setPlayButtons(bPlaying);
                 	PlayerState state = audioService.getState();
                 	if (state == PlayerState.Playing) {
                 		updateSeekBar();
                 		startTicker();
                 		setStatusText(getCacheStatusOr(getCurrentItemId(), CacheStatus.PLAYING));
                 	}
                 	else if (state == PlayerState.Paused) {
                 		stopTicker();
                 		setStatusText(CacheStatus.PAUSED);
                 	}
                 	else if (state == PlayerState.Stopped) {
                 		resetSeekBar();
                 		stopTicker();
                 		setStatusText(getCacheStatusOr(getCurrentItemId(), CacheStatus.STOPPED));
                 	}
                 	else if (state == PlayerState.Preparing) {
                 		startTicker();
                 		if (playlist != null) {
                 			item = playlist.getItem(trackIndex);
                 			if (item != null) {
                 				if (item.isDownloadable() && (audioCache == null || !audioCache.isCached(item.getUri()))) {
                 					setStatusMessage(getString(R.string.buffering));
                 				}
                 			}
                 		}
                 	}
                 }
                 String title2 = "Podcast (" + MenuHelper.getTitle(this, titleResId) + ")";
            }
        }
    }
    
    /**
     * The service is always started, so it keeps running apart from this binding. Binding happens
     * only when not yet bound; if already bound, the seek bar is refreshed here, otherwise
     * AudioServiceConnection refreshes it once the connection arrives.
     */
    private void startAndBindService(Intent intent) {
    	startService(intent);
    	if (serviceBound == false) {
    		serviceBinding = true;
    		bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    	}
    	else
    		updateSeekBar();
    }
    
    /**
     * Turns a broadcast state name into a PlayerState. Null and unknown names both give null, so
     * the caller can ignore the broadcast rather than throw.
     */
    private static PlayerState parsePlayerState(String state) {
        if (state == null)
            return null;
        try {
            return PlayerState.valueOf(state);
        }
        catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Skips an id the menu already holds, so a second add of the same entry is ignored.
     */
    private static void addMenuItem(ContextMenu menu, int id, int resourceId) {
        if (menu.findItem(id) == null)
            menu.add(Menu.NONE, id, Menu.NONE, resourceId);
    }

    /**
     * STOPPED and READY clear the text; any other status shows its label. The view is looked up
     * lazily because onStop drops it.
     */
    private void setStatusText(CacheStatus status) {
    	if (statusText == null)
    		statusText = (TextView)findViewById(R.id.status_text);
    	if (statusText != null) {
    		if (status == CacheStatus.STOPPED || status == CacheStatus.READY) {
    			statusText.setText("");
    		}
    		else {
	    		String text = status.getLabel(this);
	    		statusText.setText(text);
    		}
    	}
    }
    
    /**
     * Starts the shown track by one of four paths. Local or live items play at once. Cached
     * downloadable items play from the cache. Uncached downloadable items stream in STREAM mode
     * and otherwise start a download. An item that matches none of these leaves playback
     * unchanged. Nothing happens without a playlist or with an index the playlist rejects.
     */
    private void startPlayback(PlayMode mode) {
    	if (playlist != null && playlist.isValidIndex(trackIndex)) {
    		// The service may not be bound yet; the playlist is then passed only through the play
    		// intent's track index.
    		if (audioService != null) {
    			audioService.setPlaylist(playlist);
    			audioService.refresh();
    			audioService.setManualControl(true);
    		}
        	AudioItem item = playlist.getItem(trackIndex);
        	if (item != null) {
        		if (item.isLocal() || item.isLiveStream()) {
        			Intent intent = new Intent(PLAY_ACTION, null, getApplicationContext(), AudioService.class);
            		intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
            		intent.putExtra(EXTRA_PLAYER_TYPE, 2);
            		// The seek bar position, in milliseconds, goes both into the intent and into
            		// the cache's saved progress, so a later return to this track restarts from
            		// the same point.
            		int seekPos = getSeekPosition();
            		intent.putExtra(EXTRA_SEEK_TO, seekPos);
            		if (audioCache != null)
            			audioCache.setProgress(item.getUri(), seekPos);
            		setStatusText(CacheStatus.PLAYING);
            		startAndBindService(intent);
        		}
        		else if (!item.isStreamOnly() && item.isDownloadable()) {
        			if (audioCache != null) {
        				if (audioCache.isCached(item.getUri())) {
        					Intent intent = new Intent(PLAY_ACTION, null, getApplicationContext(), AudioService.class);
		            		intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
		            		intent.putExtra(EXTRA_PLAYER_TYPE, 2);
		            		int seekPos = getSeekPosition();
		            		intent.putExtra(EXTRA_SEEK_TO, seekPos);
		            		audioCache.setProgress(item.getUri(), seekPos);
		            		// STREAMING is shown only when the service is already on this track
		            		// and streaming it; any other case shows PLAYING for the cached copy.
		            		if (audioService == null || (!isCurrentTrack(audioService.getCurrentItem().getUri())) || !audioService.isStreaming())
		            			setStatusText(CacheStatus.PLAYING);
		            		else
		            			setStatusText(CacheStatus.STREAMING);
		            		startAndBindService(intent);
        				}
        				else if (mode == PlayMode.STREAM) {
		            		Intent intent = new Intent(PLAY_ACTION, null, getApplicationContext(), AudioService.class);
		            		intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
		            		intent.putExtra(EXTRA_PLAYER_TYPE, 2);
		            		int seekPos = getSeekPosition();
		            		intent.putExtra(EXTRA_SEEK_TO, seekPos);
		            		audioCache.setProgress(item.getUri(), seekPos);
		            		// The reverse of the cached case: PLAYING only when the service is
		            		// already on this track and playing it locally, otherwise STREAMING.
		            		if (audioService == null || (!isCurrentTrack(audioService.getCurrentItem().getUri())) || !audioService.isPlayingLocal())
		            			setStatusText(CacheStatus.STREAMING);
		            		else
		            			setStatusText(CacheStatus.PLAYING);
		            		startAndBindService(intent);
        				}
        				else {
		            		// Download path. It runs only when canDownload allows, stores the seek
		            		// position first, and calls download with the same arguments as the
		            		// download-and-play context entry (id 11).
		            		if (canDownload(item.getUri())) {
	    	                    String uri = item.getUri();
	    	                    if (uri != null && uri.length() > 0) {
	    	                        int mediaNotAvailableError = R.string.error_external_storage_not_available;
	    	                        if (StorageChecker.isExternalStorageAvailable()) {
	    	                        	audioCache.setProgress(item.getUri(), getSeekPosition());
	    	                            // A false return means the cache did not start the
	    	                            // download, and the user gets a toast instead of a silent
	    	                            // failure.
	    	                            if (!audioCache.download(uri, false, true)) {
	    	                                String msg = getString(R.string.error_unable_to_start_download);
	    	                            	Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	    	                            }
	    	                        }
	    	                        else
	    	                        	Toast.makeText(this, mediaNotAvailableError, Toast.LENGTH_LONG).show();
	    	                    }
		            		}
        				}
        			}
        			else
        				Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
        		}
        	}
    	}
    }
    
    /**
     * Shows exactly one of play and pause and swaps the container's click listener to match. With
     * playing true, play is hidden, pause is visible, and a tap on the container pauses.
     */
    private void setPlayButtons(boolean playing) {
    	if (playButton == null)
    		playButton = (ImageButton)findViewById(R.id.play);
    	if (pauseButton == null)
    		pauseButton = (ImageButton)findViewById(R.id.pause);
    	
    	if (buttonsView == null)
    		buttonsView = findViewById(R.id.buttons);
    	if (buttonsView != null) {
    		buttonsView.setOnClickListener(playing ? pauseClick : playClick);
    	}
    	if (playButton != null)
    		playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
    	if (pauseButton != null)
    		pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
    }
    
    /**
     * Tap handlers built once as fields, so setPlayButtons can swap between the same two
     * instances.
     */
    private class PlayClickListener implements View.OnClickListener {
    	@Override
		public void onClick(View v) {
            startPlayback(playMode);
		}
    }
    private class PauseClickListener implements View.OnClickListener {
    	@Override
		public void onClick(View v) {
            pausePlayback();
		}
    }
    /**
     * True only when a cache is bound and the item is not QUEUED, DOWNLOADING, DOWNLOADED or
     * PLAYING. Any other status, such as NONE, CANCELLED or ERROR, allows a new download.
     */
    private boolean canDownload(String item) {
        boolean result = false;

        if (audioCache != null) {
	        CacheStatus status = audioCache.getStatus(item);
	        if (status != CacheStatus.QUEUED && status != CacheStatus.DOWNLOADING && status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING)
	        	result = true;
        }
        
        return result;
    }
    /**
     * True when the service holds this screen's playlist, whatever track it is on; the stop and
     * rewind actions use it.
     */
    private boolean isPlayingPlaylistItem() {
        if (audioService != null && playlist != null)
            return playlist.isSamePlaylist(audioService.getPlaylist());
        else
            return false;
    }
    /**
     * False whenever no cache is bound, since no status can be read.
     */
    private boolean isQueuedOrDownloading(String item) {
        boolean result = false;
        if (audioCache != null) {
	        CacheStatus status = audioCache.getStatus(item);
	        result = (status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING);
        }
        
        return result;
    }
    /**
     * True when the service holds this playlist and is on the shown index. The player state is not
     * checked, so a paused or stopped track also counts.
     */
    private boolean isCurrentTrackPlaying() {
        boolean result = false;
        if (audioService != null && playlist != null)
            if (playlist.isSamePlaylist(audioService.getPlaylist()))
                if (audioService.getTrackIndex() == trackIndex)
                    result = true;
        
        return result;
    }
    /**
     * Matches a broadcast's file against the shown item's URI. An empty or null value never
     * matches, and neither does anything when no item is shown, because getCurrentItemId then
     * returns an empty string.
     */
    final boolean isCurrentTrack(String uri) {
        return (uri != null && uri.length() > 0 && uri.equals(getCurrentItemId()));
    }

    /**
     * Acts only when the service is on the shown track. The cache is marked PAUSED before the
     * PAUSE intent goes out, so a status read in between already reads paused.
     */
    final void pausePlayback() {
    	boolean bPlayingTrack = false;
        if (audioService != null && playlist != null)
            if (playlist.isSamePlaylist(audioService.getPlaylist()))
                if (audioService.getTrackIndex() == trackIndex)
                    bPlayingTrack = true;
        if (bPlayingTrack) {
        	if (audioCache != null)
        		audioCache.setStatus(getCurrentItemId(), CacheStatus.PAUSED);
        	
        	Intent intent = new Intent(PAUSE_ACTION, null, getApplicationContext(), AudioService.class);
        	startService(intent);
    	}
    }

    /**
     * Writes raw text, unlike setStatusText, which maps a CacheStatus to its label.
     */
    final void setStatusMessage(String message) {
    	if (statusText == null)
    		statusText = (TextView)findViewById(R.id.status_text);
    	if (statusText != null) {
    		statusText.setText(message);
    	}
    }

    /**
     * Seek bar progress in milliseconds, or 0 when the layout has no seek bar.
     */
    private int getSeekPosition() {
    	int result = 0;
    	if (getSeekBar() != null)
    		result = seekBar.getProgress();
    	
    	return result;
    }

    /**
     * Does nothing without a bound cache, leaving the status text as it was.
     */
    final void refreshStatus(String item) {
    	if (audioCache != null) {
			CacheStatus status = audioCache.getStatus(item);
			setStatusText(status);		                		
    	}
    }
    
    /**
     * URI of the shown item, used as the cache key and to match broadcasts; an empty string when
     * no playlist or no item exists for trackIndex.
     */
    final String getCurrentItemId() {
    	String result = "";
    	
    	if (playlist != null && playlist.getItem(trackIndex) != null) {
    		result = playlist.getItem(trackIndex).getUri();
    	}
    	
    	return result;
    }
    
    /**
     * Only positive saved progress is applied: 65000 moves the bar to 65000 ms and shows that
     * time, while 0 leaves the bar where it was.
     */
    final void updateProgressFromCache(String item) {
        if (audioCache != null) {
        	int progress = audioCache.getProgress(item);
        	if (progress > 0 && getSeekBar() != null) {
        		seekBar.setProgress(progress);
        		setCurrentTime(TimeFormatter.formatMillis(progress));
        	}
        }
    }

    /**
     * The goto item is visible only when the service is bound, a track is shown, the service holds
     * this playlist, and the playlist's current index differs from the shown track. With current
     * index 3 and shown index 5 it appears. The menu is invalidated only when visibility changes.
     */
    final void updateGotoItem() {
    	boolean bEnabled = false;
        if (gotoItem != null) {
        	bEnabled = gotoItem.isVisible();
        	
        	if (audioService == null || trackIndex == -1 || !isPlayingPlaylistItem() || (playlist != null && playlist.getCurrentIndex() == trackIndex))
        		bEnabled = false;
        	else
        		bEnabled = true;
        	
        	if (bEnabled != gotoItem.isVisible()) {
        		gotoItem.setVisible(bEnabled);
            	invalidateOptionsMenu();
        	}
        }
    }
    
    /**
     * Lazy lookup, like the other text views, so the method works before and after onStop clears
     * cached views.
     */
    private void setTotalTime(String time) {
    	if (totalTimeView == null)
    		totalTimeView = (TextView)findViewById(R.id.time_total);
    	
    	if (totalTimeView != null) {
    		totalTimeView.setText(time);
    	}
    }
    
    /**
     * Sets the download, cancel and delete items from the cache status of the shown item, and
     * calls invalidateOptionsMenu at most once, and only when some item changed.
     */
    final void updateDownloadItems() {
        boolean needInvalidate = false;
        if (audioCache != null && playlist != null) {
            String item = getCurrentItemId();
            AudioItem audioItem = playlist.getItem(trackIndex);

            // "Downloadable" here means the item allows downloading and has no cached copy yet.
            boolean downloadable = false;
            if (audioItem != null && audioItem.isDownloadable() && !audioCache.isCached(item))
            	downloadable = true;

            if (downloadItem != null) {
                boolean enableDownload = false;
                boolean enabled = downloadItem.isVisible();
                if (downloadable && canDownload(item))
                	enableDownload = true;
                if (enabled != enableDownload) {
                    downloadItem.setVisible(enableDownload);
                    needInvalidate = true;
                }
            }

            // Cancel shows here only while the status is DOWNLOADING; onPrepareOptionsMenu also
            // shows it for QUEUED.
            if (cancelDownloadItem != null) {
                boolean enableDownload = false;
                boolean enabled = cancelDownloadItem.isVisible();
                if (downloadable && audioCache != null && audioCache.getStatus(item) == CacheStatus.DOWNLOADING)
                	enableDownload = true;
                if (enabled != enableDownload) {
                    cancelDownloadItem.setVisible(enableDownload);
                    needInvalidate = true;
                }
            }

            // Delete is offered for a downloadable item that already has a cached copy.
            if (deleteItem != null) {
                boolean enableDeleteItem = false;
                boolean enabled = deleteItem.isVisible();
                if (audioItem != null && audioItem.isDownloadable() && audioCache.isCached(getCurrentItemId())) {
                	enableDeleteItem = true;
                }
                if (enabled != enableDeleteItem) {
                    deleteItem.setVisible(enableDeleteItem);
                    needInvalidate = true;
                }
            }
        } else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                needInvalidate = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                needInvalidate = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                needInvalidate = true;
            }
        }
        if (needInvalidate)
            invalidateOptionsMenu();
    }

	/**
	 * Lazily looks up the current-time view. startTicker depends on this lookup having happened.
	 */
	final void setCurrentTime(String time) {
    	if (currentTimeView == null)
    		currentTimeView = (TextView)findViewById(R.id.time_current);
    	
    	if (currentTimeView != null) {
    		currentTimeView.setText(time);
    	}
	}
	
	/**
	 * Posted to run 1000 ms later by updateSeekBar while the service plays. Each run calls
	 * updateSeekBar again, which posts it again, giving a once-a-second refresh that ends when
	 * playback stops.
	 */
	Runnable positionUpdater = new PositionUpdater(this);
	boolean cacheBound;
	
	/**
	 * Puts the bar and the time text back to zero, as for a stopped player or a broadcast for
	 * another track.
	 */
	final void resetSeekBar() {
		if (seekBar == null) 
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTime("0:00");
	}
	
	/**
	 * Always looks the seek bar up again, then takes one of two paths. If the service is not
	 * prepared or is on another track, the bar shows the cache's saved progress. Otherwise it
	 * mirrors the service's duration and position and schedules the next refresh. Nothing happens
	 * until the service is bound.
	 */
	final void updateSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			boolean bPlayingTrack = false;
	        if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
	            if (audioService.getTrackIndex() == trackIndex)
	                bPlayingTrack = true;
			// Example: the service plays track 2 while track 4 is shown with 30000 saved, so the
			// bar and time show 30000 ms.
			if (!audioService.isPrepared() || !bPlayingTrack) {
				AudioItem item = null;
				if (playlist != null)
					item = playlist.getItem(trackIndex);
				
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
					seekBar.setProgress(0);
				}
					
			}
			else {
				// The service's duration in milliseconds replaces the maximum playTrack derived
				// from the item's seconds.
				seekBar.setMax(audioService.getDuration());
				int progress = audioService.getPosition();
				if (progress > 0) {
					seekBar.setProgress(progress);
					setCurrentTime(TimeFormatter.formatMillis(progress));
				}
				else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				int total = audioService.getDuration();
				if (total > 0)
					setTotalTime(TimeFormatter.formatMillis(total));
				else
					setTotalTime("0:00");
	        	// Only a playing service reschedules the updater, so pausing ends the
	        	// once-a-second loop.
	        	if (audioService.isPlaying())
	        		seekBar.postDelayed(positionUpdater, 1000);
			}
			// A new listener is set on each call; the bar may be a freshly looked-up view after
			// onStop cleared the old one.
			seekBar.setOnSeekBarChangeListener(new SeekListener(this));
        	// Pause shows only when the service is playing and is on the shown track.
        	setPlayButtons(audioService.isPlaying() && bPlayingTrack);
		}
	}

	/**
	 * Ticks drive BlinkTarget, which refreshes the current-time text while the shown track plays.
	 */
	private ProgressTicker progressTicker = new ProgressTicker(new BlinkTarget(this));
	/**
	 * Stops the playback timer. 
	 */
    final void stopTicker() {
    	if (progressTicker != null)
    		progressTicker.stop();
    }

    /**
     * Starts only once currentTimeView has been looked up through setCurrentTime; before that the
     * call does nothing.
     */
    final void startTicker() {
    	if (progressTicker != null && currentTimeView != null) {
	    	progressTicker.start();
			currentTimeView.setVisibility(View.VISIBLE);
    	}
    }
    
    /**
     * Set by AudioServiceConnection when the binder arrives, and cleared on disconnect or in
     * onStop.
     */
    boolean serviceBound;
    private boolean cacheBinding;
    boolean audioCacheStarted;
    /**
     * Bound cache service, or null; most cache actions fall back to intents or do nothing when it
     * is null.
     */
    AudioCacheService audioCache;
    private PlayClickListener playClick = new PlayClickListener();
    private PauseClickListener pauseClick = new PauseClickListener();
    /**
     * Each connection holds this activity and writes its service field and bound flag.
     */
    private ServiceConnection audioConnection = new AudioServiceConnection(this);
    private ServiceConnection cacheConnection = new CacheServiceConnection(this);
    @Override
    public void onBackPressed() {
        // The lifecycle helper sees the back press before finish closes the screen.
        LifecycleHelper.onBackPressed(this);
        finish();
    }
    /**
     * Handles the context entries 11 to 19 added in onCreateContextMenu; any other id goes to the
     * superclass. The result is true for every handled id.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
    	boolean result = true;
    	
        switch (item.getItemId()) {
	    // Download and play. Without a bound cache, the same request goes to the cache service as
	    // a DOWNLOAD intent with AUTOPLAY true.
	    case 11:
	        if (audioCache != null)
	            audioCache.download(getCurrentItemId(), false, true);
	        else {
	            Intent intent = new Intent("com.talsaza.pirith.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
	            intent.putExtra("com.talsaza.pirith.extra.FROM_URI", getCurrentItemId());
	            intent.putExtra("com.talsaza.pirith.extra.AUTOPLAY", true);
	            startService(intent);
	        }
	    	break;
	    // Download only: the same as id 11 but without autoplay.
	    case 12:
	        if (audioCache != null)
	            audioCache.download(getCurrentItemId(), false, false);
	        else {
	            Intent intent = new Intent("com.talsaza.pirith.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
	            intent.putExtra("com.talsaza.pirith.extra.FROM_URI", getCurrentItemId());
	            intent.putExtra("com.talsaza.pirith.extra.AUTOPLAY", false);
	            startService(intent);
	        }
	    	break;
	    // Cancel needs the bound cache and does nothing without one.
	    case 13:
	        if (audioCache != null)
	            audioCache.cancelDownload(getCurrentItemId());
	    	break;
	    // Streams no matter which play mode is preferred.
	    case 14:
            startPlayback(PlayMode.STREAM);
	    	break;
	    // Plays in the preferred mode, like the play button.
	    case 15:
            startPlayback(playMode);
	    	break;
	    // Pause is sent only when the service is on the shown track.
	    case 16:
	    	if (isCurrentTrackPlaying())
	    		pausePlayback();
	    	break;
	    // Stop is sent whenever the service holds this playlist, whatever track is playing.
	    case 17:
            if (isPlayingPlaylistItem()) {
                Intent intent = new Intent(STOP_ACTION, null, getApplicationContext(), AudioService.class);
                startService(intent);
            }
	    	break;
	    // Rewind seeks the service to 0 and clears the saved progress of the playlist's current
	    // item, which may not be the shown track. The seek bar is reset only when the service is
	    // on the shown track.
	    case 18:
	    	if (isPlayingPlaylistItem()) {
	    		audioService.seekTo(0);
	    		if (audioCache != null && playlist != null) {
	    			AudioItem audioItem = playlist.getCurrentItem();
	    			if (audioItem != null)
	    				audioCache.setProgress(audioItem.getUri(), 0);
	    		}
	    		if (getSeekBar() != null && isCurrentTrackPlaying()) {
	    			seekBar.setProgress(0);
	    			setCurrentTime("0:00");
	    		}
	    	}
	    	break;
	    // Delete goes straight to the bound cache, or to the cache service as a DELETE intent.
	    case 19:
	        if (audioCache != null)
	            audioCache.deleteFile(getCurrentItemId());
	        else {
	            Intent intent = new Intent("com.talsaza.pirith.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
	            intent.putExtra("com.talsaza.pirith.extra.FROM_URI", getCurrentItemId());
	            startService(intent);
	        }
	    	break;
    	default:
    		result = super.onContextItemSelected(item);
        }

        return result;
    }
    
    /**
     * Sets up the layout, status colour, buttons, title and background. On a fresh instance
     * playlist is still null here, so both track blocks below are skipped and onStart shows the
     * track from the restored trackIndex or the intent's TRACK_INDEX.
     */
    @Override
    public void onCreate(Bundle state) {
    	super.onCreate(state);
        setContentView(R.layout.podcast_episode_podcast21885);
        TextView statusText = (TextView)findViewById(R.id.status_text);
        if (statusText != null) {
            try {
                // A colour the parser rejects leaves the layout's colour in place.
                statusText.setTextColor(ColorParser.parseColor("#bebebe"));
            }
            catch (IllegalArgumentException e) { }
        }
    	// Play, pause and their container all open the same context menu on long press.
    	if (playButton == null)
    		playButton = (ImageButton)findViewById(R.id.play);
    	if (playButton != null) {
    		playButton.setOnClickListener(playClick);
    		registerForContextMenu(playButton);
    	}
    	if (pauseButton == null)
    		pauseButton = (ImageButton)findViewById(R.id.pause);
    	if (pauseButton != null) {
    		pauseButton.setOnClickListener(pauseClick);
    		registerForContextMenu(pauseButton);
    	}

    	if (buttonsView == null)
    		buttonsView = findViewById(R.id.buttons);
    	if (buttonsView != null)
    		registerForContextMenu(buttonsView);
    	
        if (titleResId == -1)
            titleResId = MenuHelper.findTitleIndex(this, "com.talsaza.pirith.Podcast21885");
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            // The action bar gets the theme's "list" style; the title is the looked-up entry, or
            // the app name when the lookup found nothing.
            MenuHelper.setupActionBar(bar, true, themeHelper.getStyle(this, "list"));
            if (titleResId >= 0)
	            MenuHelper.setTitle(bar, MenuHelper.getTitle(this, titleResId));
            else
 	            MenuHelper.setTitle(bar, getString(R.string.app_name));
        }
        backgroundImage = (ImageView)findViewById(R.id.background_image);
        if (backgroundImage != null)
            ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.podcast21885_background_image);
        if (state != null) {
            // Restores the track saved by onSaveInstanceState; a missing key reads as 0.
            trackIndex = state.getInt("Track");
            if (playlist != null && trackIndex != -1)
                playTrack(trackIndex);
        }
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int track = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast21885_PlaylistManager.getCurrentPlaylist();
                playTrack(track);
            }
        }
        LifecycleHelper.onCreate(this);
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }
	
    /**
     * Builds the playback menu only when both a cache and a playlist are present. An uncached
     * downloadable item gets download, cancel, stream, pause and stop entries. Any other item gets
     * play, pause and stop when the service is bound, and just play otherwise. Rewind and delete
     * depend on the seek bar and cache state.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu != null) {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        	if (audioCache != null && playlist != null) {
        		AudioItem item = playlist.getItem(trackIndex);
        		if (item != null && item.isDownloadable() && !audioCache.isCached(getCurrentItemId())) {
		            if (Podcast21885_Episode.downloadEnabled && canDownload(getCurrentItemId())) {
		                addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
		                addMenuItem(menu, 12, R.string.audio_context_menu_download);
		            }
		
		            if (isQueuedOrDownloading(getCurrentItemId()))
		                addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download); 
		
		            boolean enabled = false;
		            String uri = getCurrentItemId();
		            if (audioCache != null) {
			        	// Stream is offered only while the item is not already streaming,
			        	// downloading, downloaded, playing or paused in the cache.
			        	CacheStatus status = audioCache.getStatus(uri);
		            	if (status != CacheStatus.STREAMING && status != CacheStatus.DOWNLOADING && status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING && status != CacheStatus.PAUSED)
		        			enabled = true;
		            }
		
		        	if (enabled)
		        		addMenuItem(menu, 14, R.string.audio_context_menu_stream);
	
		        	if (isCurrentTrackPlaying()) {
	        			if (audioService.isPlaying())
	        				addMenuItem(menu, 16, R.string.audio_context_menu_pause);
		        	}
		        	if (isCurrentTrackPlaying()) {
	        			if (audioService.isPlaying() || audioService.isPaused())
	        				addMenuItem(menu, 17, R.string.audio_context_menu_stop);
		        	}
            	}
            	else if (audioService != null) {
	            	// Play is offered unless the shown track is the one currently playing.
	            	if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
	            		addMenuItem(menu, 15, R.string.audio_context_menu_play);
	            	}

	            	if (isCurrentTrackPlaying() && audioService != null && audioService.isPlaying()) 
		        		addMenuItem(menu, 16, R.string.audio_context_menu_pause);
	
	            	if (isCurrentTrackPlaying() && audioService != null && (audioService.isPlaying() || audioService.isPaused())) 
	        			addMenuItem(menu, 17, R.string.audio_context_menu_stop);
            	}
        		else if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
            		addMenuItem(menu, 15, R.string.audio_context_menu_play);
        		}
        		
        		// Uses the seek bar field as last set; rewind appears only once some progress is
        		// shown.
        		if (seekBar != null && seekBar.getProgress() > 0)
        			addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
        		
        		// Delete appears for any item the cache holds a copy of.
        		if (audioCache.isCached(getCurrentItemId()))
		            addMenuItem(menu, 19, R.string.audio_context_menu_delete);
        	}
        }
    }
    @Override
    protected Dialog onCreateDialog(int id) {
    	Dialog result = null;
    	
        switch(id) {
        // Dialog 0 is built by DialogFactory; other ids go to the superclass.
        case 0:
        	result = DialogFactory.create(this);
            break;
        default:
        	result = super.onCreateDialog(id);
        }
        return result;
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        // Keeps the item references that the visibility updaters and onPrepareOptionsMenu change
        // later.
        gotoItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
    	// Builds the share text as title, optional details in parentheses, then the URI. Title
    	// "Ep", artist "A" and album "B" give "Ep (A, B) uri". A date that fails to parse is left
    	// out of the details.
    	if (shareEnabled) {
	        MenuItem shareItem = menu.findItem(R.id.share);
	        if (shareItem != null) {
	            ShareActionProvider shareProvider = (ShareActionProvider)shareItem.getActionProvider();
	            if (shareProvider != null) {
	                shareProvider.setShareHistoryFileName("share_history.xml");
	                String text = "";
	                final String def = getTitle().toString();
	                // Without a playlist the activity title is shared; with a playlist but no item
	                // for trackIndex, the text stays empty.
	                if (playlist != null) {
	                    AudioItem item = playlist.getItem(trackIndex);
	                    if (item != null) {
	                        text = item.getTitle();
	                        String artist = item.getArtist();
	                        String album = item.getAlbum();
	                        String date = item.getDate();
	                        boolean hasArtist = (artist != null && artist.length() > 0);
	                        boolean hasAlbum = (album != null && album.length() > 0);
	                        boolean hasDate = (date != null && date.length() > 0);
	                        if (hasArtist || hasAlbum || hasDate) {
	                            text += " (";
	                            if (hasArtist) {
	                                text += artist;
	                                if (hasAlbum)
	                                    text += ", "+album;
	                                if (hasDate) {
	                                    Date dt = DateParser.parse(date);
	                                    String dateText = null;
	                                    if (dt != null) {
	                                        dateText = DateUtils.formatDateTime(this, dt.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
	                                        text += ", "+dateText;
	                                    }
	                                }
	                            } else if (hasAlbum) {
	                                text += album;
	                                if (hasDate) {
	                                    Date dt = DateParser.parse(date);
	                                    String dateText = null;
	                                    if (dt != null) {
	                                        dateText = DateUtils.formatDateTime(this, dt.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
	                                        text += ", "+dateText;
	                                    }
	                                }
	                            } else if (hasDate) {
	                                Date dt = DateParser.parse(date);
	                                String dateText = null;
	                                if (dt != null) {
	                                    dateText = DateUtils.formatDateTime(this, dt.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
	                                    text += dateText;
	                                }
	                            }
	                            text += ")";
	                        }
	                        text += " ";
	                        text += item.getUri();
	                    }
	                } else 
	                    text = def;
	
	                Intent intent = new Intent(Intent.ACTION_SEND);
	                intent.setType("text/plain");
	                // The composed text is wrapped in the listening_to string as a plain-text send
	                // intent.
	                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, text));
	                shareProvider.setShareIntent(intent);
	            }
	        }
    	}
    	else
            menu.removeItem(R.id.share);
        // Common items are added after this screen's own items.
        MenuHelper.addCommonItems(inflater, menu, true);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Applies download progress, cancel and error broadcasts to the status line, progress bar and
     * menu items, but only for the URI of the shown item.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
    	public void onReceive(Context context, Intent intent) {
        	String action = intent.getAction();
        	if ("com.talsaza.pirith.FileDownloader.broadcast.PROGRESS".equals(action)) {
        		String uri = intent.getStringExtra("com.talsaza.pirith.extra.FROM_URI");
        		if (uri != null && uri.length()> 0 && uri.equals(getCurrentItemId())) {
        			long progress = intent.getLongExtra("com.talsaza.pirith.extra.PROGRESS_BYTES", 0);
        			long total = intent.getLongExtra("com.talsaza.pirith.extra.TOTAL_BYTES", 0);
        			if (total > 0) {
        		        String progressText = TimeFormatter.formatProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize));
                    	setStatusMessage(progressText);
            			// Byte counts are converted to progress units for the int-based bar, and
            			// the bar hides once progress reaches the total.
            			int prog = TimeFormatter.toProgressUnits(progress);
            			int t = TimeFormatter.toProgressUnits(total);
                    	if (downloadProgress == null)
                    		downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                    	if (downloadProgress != null) {
                    		downloadProgress.setMax(t);
                    		downloadProgress.setProgress(prog);
                			downloadProgress.setVisibility(prog < t ?  View.VISIBLE : View.GONE);
                    	}
        			}
        			else {
        				String progressText = TimeFormatter.formatSize(context, progress, context.getString(R.string.downloading_x_bytesize));
                    	setStatusMessage(progressText);
        			}
                	updateDownloadItems();
        		}
        	}
        	else if ("com.talsaza.pirith.FileDownloader.broadcast.CANCELLED".equals(action)) {
        		String uri = intent.getStringExtra("com.talsaza.pirith.extra.FROM_URI");
        		if (uri != null && uri.length()> 0 && uri.equals(getCurrentItemId())) {
        	    	setStatusText(CacheStatus.CANCELLED);
                	if (downloadProgress == null)
                		downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                	if (downloadProgress != null)
            			downloadProgress.setVisibility(View.GONE);
                	
                	updateDownloadItems();
        		}
        	}
        	else if ("com.talsaza.pirith.FileDownloader.broadcast.ERROR".equals(action)) {
        		String uri = intent.getStringExtra("com.talsaza.pirith.extra.FROM_URI");
        		if (uri != null && uri.length()> 0 && uri.equals(getCurrentItemId())) {
        			String error = intent.getStringExtra("com.talsaza.pirith.extra.ERROR_MESSAGE");
        			// A non-empty message from the broadcast is shown formatted; otherwise the
        			// generic ERROR label is used.
        			if (error != null && error.length() > 0) {
        		        String progressText = context.getString(R.string.error_message, error);
                    	setStatusMessage(progressText);
        			}
        			else 
                    	setStatusText(CacheStatus.ERROR);

                	if (downloadProgress == null)
                		downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                	if (downloadProgress != null)
            			downloadProgress.setVisibility(View.GONE);
                	
                	updateDownloadItems();
        		}
        	}
    	}
    }

    /**
     * Applies cache broadcasts for this screen: load of its cache file, download start and finish,
     * deletion, cancel, error and status changes. Each is filtered to the shown item's URI.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
    	public void onReceive(Context context, Intent intent) {
        	String action = intent.getAction();
        	if ("com.talsaza.pirith.AudioCache.broadcast.LOADED".equals(action)) {
        		String cacheFile = intent.getStringExtra("com.talsaza.pirith.extra.FILENAME");
        		// Only a load of this screen's cache file name triggers a refresh.
        		if (cacheFile != null && cacheFile.equals("Podcast21885_cache.dat")) {
            	    updateDownloadItems();
        		}
        	}
        	else if ("com.talsaza.pirith.AudioCache.broadcast.DOWNLOADING".equals(action)) {
        		String uri = intent.getStringExtra("com.talsaza.pirith.extra.FROM_URI");
        		if (uri != null && uri.length() > 0 && uri.equals(getCurrentItemId())) {
            	    updateDownloadItems();
            	}
        	}
        	else if ("com.talsaza.pirith.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.talsaza.pirith.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
        		String uri = intent.getStringExtra("com.talsaza.pirith.extra.FROM_URI");
        		if (uri != null && uri.length() > 0 && uri.equals(getCurrentItemId())) {
                	if (downloadProgress == null)
            			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                	if (downloadProgress != null)
            			downloadProgress.setVisibility(View.GONE);
            	    updateDownloadItems();
        		    boolean autoPlay = intent.getBooleanExtra("com.talsaza.pirith.extra.AUTOPLAY", false);
                    if (autoPlay) {
                    	Intent playIntent = new Intent(PLAY_ACTION, null, getApplicationContext(), AudioService.class);
                    	setStatusText(CacheStatus.PLAYING);
                    	if (audioCache != null && playlist != null) {
                    		// -1 means no bound service; the cache then gets only the new status,
                    		// not a position.
                    		int audioPos = -1;
                    		
                    		if (audioService != null)
                    			audioPos = audioService.getPosition();
                    		if (audioPos != -1)
                    			audioCache.setProgressAndStatus(uri, audioPos, CacheStatus.PLAYING);
                    		else
                    			audioCache.setStatus(uri, CacheStatus.PLAYING);
                    	}
                    	// Unlike startPlayback, no seek extra is added to this play intent.
                    	playIntent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
                        playIntent.putExtra(EXTRA_PLAYER_TYPE, 2);
                        startAndBindService(playIntent);
                    }
                    else {
                    	setStatusText(CacheStatus.DOWNLOADED);
                    	if (audioCache != null && playlist != null) {
                    		int audioPos = -1;
                    		
                    		if (audioService != null)
                    			audioPos = audioService.getPosition();
                    		if (audioPos != -1)
                    			audioCache.setProgressAndStatus(uri, audioPos, CacheStatus.DOWNLOADED);
                    		else
                    			audioCache.setStatus(uri, CacheStatus.DOWNLOADED);
                    	}
                    }
        		}
        	}
            else if ("com.talsaza.pirith.AudioCache.broadcast.DELETED".equals(action)) {
        		String uri = intent.getStringExtra("com.talsaza.pirith.extra.FROM_URI");
        		if (uri != null && uri.length() > 0 && uri.equals(getCurrentItemId())) {
    				// The deleted message is cleared by ClearStatusTask 4500 ms later, and a toast
    				// reports the deletion.
    				setStatusMessage(context.getString(R.string.status_deleted));
    			    if (handler != null)
    			    	handler.postDelayed(new ClearStatusTask(this), 4500);
    				Toast.makeText(Podcast21885_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
        		}
            }
            else if ("com.talsaza.pirith.AudioCache.broadcast.CANCELLED".equals(action)) {
        		String uri = intent.getStringExtra("com.talsaza.pirith.extra.FROM_URI");
        		if (uri != null && uri.length() > 0 && uri.equals(getCurrentItemId())) {
            	    setStatusText(CacheStatus.CANCELLED);
            	    updateDownloadItems();
            	}
            }
            else if ("com.talsaza.pirith.AudioCache.broadcast.ERROR".equals(action)) {
        		String uri = intent.getStringExtra("com.talsaza.pirith.extra.FROM_URI");
        		if (uri != null && uri.length() > 0 && uri.equals(getCurrentItemId())) {
        		    String error = intent.getStringExtra("com.talsaza.pirith.extra.ERROR_MESSAGE");
        		    if (error != null && error.length() > 0) {
        				error = context.getString(R.string.error_message, error);
        				setStatusMessage(error);
        		    }
        		    else
                		setStatusText(CacheStatus.ERROR);
                    updateDownloadItems();
        		}
            }
            else if ("com.talsaza.pirith.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
        		String item = intent.getStringExtra("com.talsaza.pirith.extra.FILE");
        		if (item != null && item.length() > 0 && item.equals(getCurrentItemId())) {
                	String status = intent.getStringExtra("com.talsaza.pirith.extra.STATUS");
                	if (status != null) {
                		CacheStatus st;
                		try {
                			st = CacheStatus.valueOf(status);
                		}
                		catch (IllegalArgumentException e) {
                			return;
                		}
                    	setStatusText(st);
                		updateDownloadItems();
                	}
            	}
            }
        }
    }
    
    /**
     * Applies player broadcasts: state, position, track change and error. State changes follow the
     * same branches playTrack uses when it reads the service directly.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
    	
    	@Override
    	public void onReceive(Context context, Intent intent) {
        	String action = intent.getAction();
        	if ("com.talsaza.pirith.broadcast.STATE_CHANGED".equals(action)) {
        		String state = intent.getStringExtra("com.talsaza.pirith.extra.STATE");
        		int playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
        		AudioItem currentItem = intent.getParcelableExtra("com.talsaza.pirith.extra.CURRENT_ITEM");
        		// STATE_CHANGED is applied only when all of these hold: player type 2, a playlist,
        		// a current item in the broadcast, the playlist's current index equal to the shown
        		// track, and that item matching the playlist's current item. Any other broadcast
        		// puts the screen in its idle look: seek bar at zero, play button shown, ticker
        		// running.
        		if (!(playerType == 2 && playlist != null && currentItem != null && playlist.getCurrentIndex() == trackIndex &&
        				currentItem.isSameItem(playlist.getCurrentItem()))) {
        			resetSeekBar();
                    setPlayButtons(false);
                    stopTicker();
        		}
        		else {
	            	// A missing or unknown state name leaves the screen unchanged.
	            	PlayerState playerState = parsePlayerState(state);
	            	if (playerState == null)
	            		return;
	            	setPlayButtons(playerState == PlayerState.Playing);
	            	if (playerState == PlayerState.Playing) {
	            		updateSeekBar();
	            		startTicker();
	            		setStatusText(getCacheStatusOr(getCurrentItemId(), CacheStatus.PLAYING));
	            	}
	            	else if (playerState == PlayerState.Paused) {
	            		stopTicker();
	            		setStatusText(CacheStatus.PAUSED);
	            	}
	            	else if (playerState == PlayerState.Stopped) {
	            		resetSeekBar();
	            		stopTicker();
	            		setStatusText(getCacheStatusOr(getCurrentItemId(), CacheStatus.STOPPED));
	            	}
	            	else if (playerState == PlayerState.Preparing) {
	            		startTicker();
	                    if (playlist != null) {
	                        AudioItem item = playlist.getItem(trackIndex);
	                        if (item != null) {
	                            if (item.isDownloadable() && (audioCache == null || !audioCache.isCached(item.getUri()))) {
	                                setStatusMessage(getString(R.string.buffering));
	                            }
	                        }
	                    }
	            	}
	            	
	            	// Only a move into Playing refreshes the goto item, since the playlist's
	            	// current index may just have changed.
	            	if (playerState == PlayerState.Playing)
	            		updateGotoItem();
        		}
            }
        	else if ("com.talsaza.pirith.broadcast.POSITION_CHANGED".equals(action)) {
        		String item = intent.getStringExtra("com.talsaza.pirith.extra.FILE");
        		if (isCurrentTrack(item)) {
	        		int position = intent.getIntExtra("com.talsaza.pirith.extra.SEEK_POSITION", 0);
	        		if (getSeekBar() != null) {
	    	        	seekBar.setProgress(position);
	    	    		setCurrentTime(TimeFormatter.formatMillis(position));
	        		}
	        		
	        		if (audioCache != null) {
	        			audioCache.setProgress(item, position);
	        		}
        		}
        	}
        	else if ("com.talsaza.pirith.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        		// nothing to update for this screen
        	}
        	else if ("com.talsaza.pirith.broadcast.TRACK_CHANGED".equals(action)) {
        		int newIndex = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        		// Only a different index redraws the screen, so repeated broadcasts for the same
        		// track cost nothing.
        		if (newIndex != trackIndex) {
        			playTrack(newIndex); 
        		}
        	}
            else if ("com.talsaza.pirith.broadcast.ERROR".equals(action)) {
                // Errors are shown only while the service is bound.
                if (audioService != null) {
                    setStatusText(CacheStatus.ERROR);
                }
            }
        }
    }
	
	@Override
	protected void onDestroy() {
        LifecycleHelper.onDestroy(this);
        stopTicker();
		super.onDestroy();
		// Drops the background drawables so the image is not held after the screen is destroyed.
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}
	
	/**
	 * A new launch intent replaces the playlist when the manager has one and shows its
	 * TRACK_INDEX. A missing index (-1) keeps the current track.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		if (intent != null) {
		    setIntent(intent);
		    Playlist pl = Podcast21885_PlaylistManager.getCurrentPlaylist();
		    if (pl != null)
		    	playlist = pl;
            int track = intent.getIntExtra("TRACK_INDEX", -1);
	        if (track != -1)
	        	playTrack(track);
		}
	}
	
	/**
	 * The download, cancel, delete, stop and rewind items do the same work as context ids 12, 13,
	 * 19, 17 and 18. Goto shows the playlist's current track, and preferences opens the settings
	 * screen.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		
	    switch (item.getItemId()) {
	    case R.id.download:
	        if (audioCache != null)
	            audioCache.download(getCurrentItemId(), false, false);
            else {
	            Intent intent = new Intent("com.talsaza.pirith.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
	            intent.putExtra("com.talsaza.pirith.extra.FROM_URI", getCurrentItemId());
	            intent.putExtra("com.talsaza.pirith.extra.AUTOPLAY", false);
	            startService(intent);
            }
	    	break;
	    case R.id.cancel_download:
	        if (audioCache != null)
	            audioCache.cancelDownload(getCurrentItemId());
	    	break;
	    case R.id.delete:
	        if (audioCache != null)
	            audioCache.deleteFile(getCurrentItemId());
            else {
	            Intent intent = new Intent("com.talsaza.pirith.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
	            intent.putExtra("com.talsaza.pirith.extra.FROM_URI", getCurrentItemId());
	            startService(intent);
            }
	    	break;
	    case R.id.stop:
            if (isPlayingPlaylistItem()) {
                Intent intent = new Intent(STOP_ACTION, null, getApplicationContext(), AudioService.class);
                startService(intent);
	    	}
	    	break;
	    case R.id.rewind:
	    	if (isPlayingPlaylistItem()) {
	    		audioService.seekTo(0);
	    		if (audioCache != null && playlist != null) {
	    			AudioItem audioItem = playlist.getCurrentItem();
	    			if (audioItem != null)
	    				audioCache.setProgress(audioItem.getUri(), 0);
	    		}
	    		if (getSeekBar() != null && isCurrentTrackPlaying()) {
	    			seekBar.setProgress(0);
	    			setCurrentTime("0:00");
	    		}
	    	}
	    	break;
	    case R.id.goto_current_track:
	        if (playlist != null) {
	            int currentIndex = playlist.getCurrentIndex();
	            // -1 means the playlist has no current track, reported with a toast rather than
	            // changing the shown track.
	            if (currentIndex != -1) {
	                playTrack(currentIndex);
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
	    default:
	    	// Unhandled ids try MenuHelper first and then the superclass; false is returned only
	    	// when neither handles the item.
	    	if (!MenuHelper.handleMenuItem(this, item) && !super.onOptionsItemSelected(item)) {
	    		result = false;
	    	}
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
	 * Recomputes the goto and download items each time the menu is prepared. Goto is visible when
	 * the service holds this playlist with a current index that is neither -1 nor the shown track.
	 * The download items require downloadEnabled and a bound cache.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
    	boolean bEnabled = false;
        if (gotoItem != null) {
            bEnabled = gotoItem.isVisible();
        	if (playlist == null || audioService == null) {
        		bEnabled = false;
        	}
        	else {
        		bEnabled = playlist.isSamePlaylist(audioService.getPlaylist());
        		int currentIndex = playlist.getCurrentIndex();
        		
        		bEnabled = bEnabled && currentIndex != -1;
        		if (audioService != null) {
        			bEnabled = bEnabled && currentIndex != trackIndex;
        		}
        	}
        	gotoItem.setVisible(bEnabled);
        }
        if (Podcast21885_Episode.downloadEnabled && audioCache != null && playlist != null) {
            String item = getCurrentItemId();
            AudioItem audioItem = playlist.getItem(trackIndex);

            boolean downloadable = false;
            if (audioItem != null && audioItem.isDownloadable() && !audioCache.isCached(item))
            	downloadable = true;
            if (downloadItem != null)
                downloadItem.setVisible(downloadable && canDownload(item));
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(item));
            if (deleteItem != null)
                deleteItem.setVisible( audioItem != null && audioItem.isDownloadable() && audioCache.isCached(getCurrentItemId()));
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
	protected void onRestoreInstanceState(Bundle savedState) {
		super.onRestoreInstanceState(savedState);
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
		// Read back under "Track" in onCreate to restore the shown track.
		outState.putInt("Track", trackIndex);
	}

	/**
	 * Finds the playlist and shows the track, reads the preferred play mode, binds both services,
	 * registers the three receivers and refreshes the seek bar. Binding is asynchronous, so player
	 * and cache details arrive later through the connection callbacks.
	 */
	@Override
	protected void onStart() {
		super.onStart();
        LifecycleHelper.onStart(this);
        if (playlist == null) {
            playlist = (Podcast21885_PlaylistManager.getCurrentPlaylist());
            playlist = (Podcast21885_PlaylistManager.getCurrentPlaylist());
        }
        if (playlist != null) {
            // A known trackIndex (restored or kept from before a stop) wins over the intent's
            // TRACK_INDEX.
            if (trackIndex != -1)
                playTrack(trackIndex);
            else {
                Intent intent = getIntent();
                if (intent != null) {
                    int track = intent.getIntExtra("TRACK_INDEX", -1);
            	    if (track != -1)
                	    playTrack(track);
                }
            }
        }
        // Read on every start, so a change made in the preferences screen applies on return.
        playMode = PodcastPreferences.getDefaultPlayMode(this);

		// The bound and binding flags together keep the service from being bound twice.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent serviceIntent = new Intent("com.talsaza.pirith.audio.action.START", null, getApplicationContext(), AudioService.class);
			serviceIntent.putExtra(EXTRA_PLAYER_TYPE, 2);
			bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
			
		if (!cacheBound && !cacheBinding) {
			cacheBinding = true;
			bindService(new Intent("com.talsaza.pirith.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class),
				cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// Each filter adds the default category, so broadcasts must match both action and category
		// to arrive.
		if (audioServiceReceiver == null) {
		    IntentFilter filter = new IntentFilter("com.talsaza.pirith.broadcast.STATE_CHANGED");
		    filter.addAction("com.talsaza.pirith.broadcast.NOW_PLAYING_TEXT_CHANGED");
		    filter.addAction("com.talsaza.pirith.broadcast.POSITION_CHANGED");
		    filter.addAction("com.talsaza.pirith.broadcast.TRACK_CHANGED");
		    filter.addAction("com.talsaza.pirith.broadcast.ERROR");
		    filter.addCategory(Intent.CATEGORY_DEFAULT);
		    audioServiceReceiver = new AudioServiceReceiver();
		    if (audioServiceReceiver != null)
		        registerReceiver(audioServiceReceiver, filter);
		}
		if (downloaderReceiver == null) {
		    IntentFilter filter = new IntentFilter("com.talsaza.pirith.FileDownloader.broadcast.DOWNLOADED");
		    filter.addAction("com.talsaza.pirith.FileDownloader.broadcast.PROGRESS");
		    filter.addAction("com.talsaza.pirith.FileDownloader.broadcast.CANCELLED");
		    filter.addAction("com.talsaza.pirith.FileDownloader.broadcast.ERROR");
		    filter.addCategory(Intent.CATEGORY_DEFAULT);
		    downloaderReceiver = new FileDownloaderReceiver();
		    if (downloaderReceiver != null)
		        registerReceiver(downloaderReceiver, filter);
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
		    audioCacheReceiver = new AudioCacheServiceReceiver();
		    if (audioCacheReceiver != null)
		        registerReceiver(audioCacheReceiver, filter);
		}
		// Has effect only when audioService is already set; otherwise AudioServiceConnection calls
		// it once the binding completes.
		updateSeekBar();
	}
	/**
	 * Saves the cache under this screen's file name, through the bound service or a SAVE_CACHE
	 * intent. It then unbinds, clears both service fields and all three receivers, and drops
	 * cached views so they are looked up again after a restart.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (audioCache != null) {
			audioCache.saveCache("Podcast21885_cache.dat");
		}
		else {
		    Intent intent = new Intent("com.talsaza.pirith.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
		    intent.putExtra("com.talsaza.pirith.extra.FILENAME", "Podcast21885_cache.dat");
		    startService(intent);
		}
		// The binding flag is checked too, since an unfinished bind still has to be undone.
		if (serviceBound || serviceBinding) {
			unbindService(audioConnection);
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
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (audioCacheReceiver != null) {
			unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}

		// These views are looked up again on next use; updateSeekBar and the lazy getters handle
		// the null.
		statusText = null;
		seekBar = null;

        LifecycleHelper.onStop(this);
	}
	/**
	 * Looked up lazily by the receivers, which show it during downloads and hide it when one ends.
	 */
	ProgressBar downloadProgress;
	private MenuItem cancelDownloadItem;

    /**
     * Keeps an explicit reference to the screen instead of being an inner class. On connect it
     * stores the service, re-runs playTrack so the screen reflects the player, and refreshes the
     * seek bar. serviceBinding stays set until onStop.
     */
    static class AudioServiceConnection implements ServiceConnection {
        private final Podcast21885_Episode episode;

        AudioServiceConnection(Podcast21885_Episode episode) {
            this.episode = episode;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            episode.audioService = ((LocalBinder<AudioService>) binder).getService();
            episode.serviceBound = true;
            if (episode.trackIndex >= 0)
                episode.playTrack(episode.trackIndex);
            episode.updateSeekBar();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            episode.audioService = null;
            episode.serviceBound = false;
        }
    }

    /**
     * On connect it stores the cache service and asks it for this screen's cache file; a LOADED
     * broadcast for that file name refreshes the menu items.
     */
    static class CacheServiceConnection implements ServiceConnection {
        private final Podcast21885_Episode episode;

        CacheServiceConnection(Podcast21885_Episode episode) {
            this.episode = episode;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            episode.audioCache = ((LocalBinder<AudioCacheService>) binder).getService();
            episode.cacheBound = true;
            episode.audioCache.requestCache("Podcast21885_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            episode.audioCache = null;
            episode.cacheBound = false;
        }
    }

    /**
     * Dragging shows the chosen time; letting go seeks the player when it is on the shown track.
     * Otherwise the seek bar position is where the next play starts.
     */
    static class SeekListener implements SeekBar.OnSeekBarChangeListener {
        private final Podcast21885_Episode episode;

        SeekListener(Podcast21885_Episode episode) {
            this.episode = episode;
        }

        /**
         * Only user drags update the time text here; code that moves the bar sets the text itself.
         */
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser)
                episode.setCurrentTime(TimeFormatter.formatMillis(progress));
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        /**
         * isCurrentTrackPlaying ignores the player state, so letting go also seeks a paused track.
         */
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            if (episode.isCurrentTrackPlaying())
                episode.audioService.seekTo(seekBar.getProgress());
        }
    }

    /**
     * Each run calls updateSeekBar, which posts this runnable again while the service plays.
     */
    static class PositionUpdater implements Runnable {
        private final Podcast21885_Episode episode;

        PositionUpdater(Podcast21885_Episode episode) {
            this.episode = episode;
        }

        @Override
        public void run() {
            episode.updateSeekBar();
        }
    }

    /**
     * While the shown track plays, each tick shows the player's position.
     */
    static class BlinkTarget implements ProgressTicker.Callback {
        private final Podcast21885_Episode episode;

        BlinkTarget(Podcast21885_Episode episode) {
            this.episode = episode;
        }

        @Override
        public void onTick() {
            // Nothing is shown while the service plays another track or is paused.
            if (episode.isCurrentTrackPlaying() && episode.audioService.isPlaying())
                episode.setCurrentTime(TimeFormatter.formatMillis(episode.audioService.getPosition()));
        }
    }

    /**
     * Clears the "deleted" message from the status text.
     */
    private class ClearStatusTask implements Runnable {
        ClearStatusTask(AudioCacheServiceReceiver receiver) {
        }

        @Override
        public void run() {
            setStatusMessage("");
        }
    }
}
