/*
 * Shows one podcast's track list and lets the user play, download, delete, share, inspect or set
 * tracks as ring tones, while an audio service, an audio cache service and a playlist manager
 * service do the work. In onCreate the playlist is either built at once from string-array
 * resources or, for an expandable list, requested from the playlist manager, whose broadcasts
 * later install it; onStart binds the two services and registers four receivers, and onStop
 * unbinds and unregisters them. The receivers, service connections and nested callback classes
 * share the package-private fields such as playlist, audioService, audioCacheService and the
 * track-info strings. Track info flows from a context item through the progress dialog's
 * onPrepareDialog, which starts a background lookup, to a callback that fills the fields and shows
 * the info dialog. Instance state keeps dialogs, status text and refresh state across recreation.
 */
package com.talsaza.pirith;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

public class Podcast15971 extends SherlockListActivity implements View.OnClickListener {

	/**
	 * Ids passed to showDialog and switched on in onCreateDialog and onPrepareDialog.
	 */
	private static final int DIALOG_OK = 0;
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Gates the download and download-and-play items that onCreateContextMenu offers for remote
     * tracks not yet cached.
     */
    private static boolean downloadEnabled = false;
	private static ThemeHelper themeHelper = new ThemeHelper();
	
	/**
	 * Item whose track info is being looked up; non-null from the context item until a result,
	 * error or cancel clears it. It is saved as "GettingTrackInfo", so after recreation onCreate
	 * knows a lookup was in flight and the restored progress dialog's onPrepareDialog can start it
	 * again.
	 */
	AudioItem currentItem;
	/**
	 * The running lookup task, cancelled when the progress dialog is cancelled and in onDestroy.
	 */
	TrackInfoTask currentTask;
	/**
	 * URI of the last live stream whose metadata came back empty; isNewHtml compares against it,
	 * and it is saved across recreation.
	 */
	volatile String lastBadHtml;
	/**
	 * True from when the info dialog is shown until OK or cancel; onPrepareDialog fills the dialog
	 * only while it is set.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll of the info text, saved in onSaveInstanceState, reset to 0 for each new
	 * lookup and applied by ScrollToEndRunnable.
	 */
	int trackInfoScrollY;
	/**
	 * Cache check started by the cache receiver once this list's cache file has loaded; onStop
	 * cancels it.
	 */
	MetadataLoadTask metadataTask;
	
	/**
	 * Whether the track resources describe a list the playlist manager must expand; it decides
	 * between loading and building in onCreate, reloading in onRestart and saving in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next refreshList with a bound service starts track 0 if the service is
	 * stopped, or paused on another list, and then clears it.
	 */
	boolean needsSync;	
	/**
	 * The refresh action item, null until onCreateOptionsMenu finds it and for lists without a
	 * refresh action.
	 */
	private MenuItem refreshItem;
	/**
	 * A spinner was requested before the refresh item existed; onCreateOptionsMenu shows it once
	 * the item is there.
	 */
	private boolean progressPending;
	/**
	 * Whether the options menu keeps the refresh item; set in onCreate for expandable lists and
	 * saved with the instance state.
	 */
	private boolean needRefreshAction;
	/**
	 * Added to list positions to get playlist indexes in the click and context-menu handlers.
	 */
	private int listOffset;
	
	/**
	 * -1 until onCreate fills it with the theme id, which picks the action bar look and the title
	 * used in share text.
	 */
	int selectedIndex = -1;
	
	/**
	 * Refreshed from the preferences on each onStart.
	 */
	private PlayMode playbackMode = PlayMode.STREAM;
	
	Playlist playlist;
	
	/**
	 * Reused by setRepeatMode, so quick taps replace the shown text instead of queuing new toasts.
	 */
	private Toast toast = null;
	
	/** Flag indicating whether we have called bind on the service. */
    boolean serviceBound = false;
    /**
     * Set just before bindService is called; with serviceBound it keeps startAudioService from
     * binding twice and tells onStop to unbind.
     */
    private boolean serviceBinding = false;
    
    /**
     * Set by AudioServiceConnection; null before binding completes, after a disconnect and after
     * onDestroy, so each use checks it.
     */
    AudioService audioService;
    PlaybackListener playlistListener;
    
    /**
     * Set by AudioCacheConnection and cleared on disconnect; the adapter gets it for drawing
     * download state.
     */
    AudioCacheService audioCacheService;
    boolean audioCacheBound;
    /**
     * Like serviceBinding, for the cache service connection.
     */
    private boolean audioCacheBinding;
    
    /**
     * Position target for the audio receiver; when null, position updates are dropped.
     */
    SeekBar seekBar;
    TextView timeCurrentView;
    
    private Podcast15971$AudioServiceReceiver audioServiceReceiver;
    private Podcast15971$PlaylistManagerReceiver playlistManagerReceiver;
    private Podcast15971$SetRingtoneReceiver setRingtoneReceiver;
    private Podcast15971$AudioCacheServiceReceiver audioCacheReceiver;    
    
	/**
	 * These gate the ring-tone, notification and alarm context actions; canShare gates the share
	 * context item and shareEnabled the share action in the options menu.
	 */
	private boolean canSetRingtone = false;
	private boolean canSetNotification = false;
	private boolean canSetAlarm = false;
	private boolean canShare = true;
	private boolean shareEnabled = false;
	
	private ImageView backgroundImage;

    boolean infoLoaded = false;
	
	/**
	 * A Handler built with no looper argument uses the creating thread's looper, the main one for
	 * an activity, so runnables posted here change dialogs on the UI thread.
	 */
	private final Handler uiHandler = new Handler();
	
	/**
	 * Display rotation read at the end of onCreate; -1 until then.
	 */
	private int rotation = -1;
	
	/**
	 * The same connection object must reach unbindService in onStop as reached bindService.
	 */
	private ServiceConnection audioServiceConnection = new AudioServiceConnection(this);
	
	/**
	 * Redraws the rows; StatusListener runs it on each ticker tick.
	 */
	Runnable updateRunnable = new UpdateRunnable(this);
    
    /**
     * Handles the transport buttons and the shuffle and repeat indicators, chosen by view id.
     */
    @Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// The service first gets this playlist so that TRACK_INDEX means a position in
					// it; without a playlist track 0 is requested, otherwise its current index,
					// e.g. 3 for the fourth row.
					audioService.setPlaylist(playlist);
	    	    	audioService.refresh();
					final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackIndex = 0;
					if (playlist != null) {
						trackIndex = playlist.getCurrentIndex();
					}
					intent.putExtra("com.talsaza.pirith.extra.TRACK_INDEX", trackIndex);
					// Player type 2 is the same value startAudioService and the cache receiver
					// send.
					intent.putExtra("com.talsaza.pirith.extra.PLAYER_TYPE", 2);
					startService(intent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// When the service is on this list it changes tracks itself; otherwise only the
				// playlist's current index moves and the rows redraw, with nothing played.
				if (isPlayingPlaylist()) {
					final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					final BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
    	    		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    	    	}
			} else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.next(AdvanceReason.MANUAL);
					final BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
    	    		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    	    	}
			} else if (id == R.id.indicator_shuffle_box) {
				final ShuffleMode shuffleMode = getShuffleMode();
				ShuffleMode newShuffleMode;
				String toastText;
				// Only SEQUENTIAL turns into SHUFFLE; any other mode goes back to SEQUENTIAL. The
				// mode is not written to preferences, and with no playlist nothing changes and no
				// toast shows.
				if (shuffleMode == ShuffleMode.SEQUENTIAL) {
					newShuffleMode = ShuffleMode.SHUFFLE;
					toastText = getString(R.string.audio_shuffle_is_on);
				} else {
					newShuffleMode = ShuffleMode.SEQUENTIAL;
					toastText = getString(R.string.audio_shuffle_is_off);
				}
				if (playlist != null) {
					playlist.setShuffleMode(newShuffleMode);
					Toast.makeText(this, toastText, Toast.LENGTH_SHORT).show();
				}
			} else if (id == R.id.indicator_repeat_box) {
				// The cycle OFF, ONE_TRACK, ALL_TRACKS, OFF starts from the mode saved in
				// preferences rather than the playlist's, so it follows the last stored choice; a
				// stored name that isn't a RepeatMode constant makes valueOf throw.
				final RepeatMode repeatMode = RepeatMode.valueOf(getSharedPreferences("com.talsaza.pirith.SoundBoardActivity", Context.MODE_PRIVATE)
						.getString("REPEAT_MODE", RepeatMode.OFF.name()));
				RepeatMode newRepeatMode;
		    	String toastText;
				switch (repeatMode) {
					case OFF:
						newRepeatMode = RepeatMode.ONE_TRACK;
						toastText = getString(R.string.repeating_current_song);
						setRepeatMode(newRepeatMode, toastText);
						break;
					case ONE_TRACK:
						newRepeatMode = RepeatMode.ALL_TRACKS;
						toastText = getString(R.string.repeating_all_songs);
			    		setRepeatMode(newRepeatMode, toastText);
						break;
					case ALL_TRACKS:
						newRepeatMode = RepeatMode.OFF;
						toastText = getString(R.string.repeat_is_off);
			    		setRepeatMode(newRepeatMode, toastText);
						break;
				}
			}
		}
	}
    
    /**
     * Applies the mode to the service and the playlist when present and stores its enum name under
     * REPEAT_MODE, the key PlaylistManagerReceiver reads back for a newly loaded list; commit
     * writes synchronously before the toast. A null or empty text, as the options-menu items pass,
     * sets the mode silently.
     */
    private void setRepeatMode(final RepeatMode repeatMode, final String toastText) {
    	if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(repeatMode);
		}
		final SharedPreferences prefs = getSharedPreferences("com.talsaza.pirith.SoundBoardActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			if (toastText != null && toastText.length() > 0) {
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(toastText);
					toast.show();
				}
			}
		}
    }
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.audio_list);

    	// Fills selectedIndex, which starts at -1 in each new instance, with the theme id used for
    	// the action bar here and later for share text.
    	if (selectedIndex == -1) {
    		selectedIndex = MenuHelper.getThemeId(this);
    	}
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
	    	MenuHelper.setupActionBar(actionBar, false, themeHelper.getStyle(this, "list"));
	    	MenuHelper.applyTheme(this, actionBar, selectedIndex);
		}
		ListView listView = getListView();
    	// Long presses on rows now reach onCreateContextMenu.
    	registerForContextMenu(listView);    	
    	
    	backgroundImage = (ImageView)findViewById(R.id.background_image);
    	if (backgroundImage != null) {
    		ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.podcast15971_background_image);
    	}    	
    	
    	// Set when the previous instance had a lookup in flight or the info dialog open.
    	boolean trackInfoPending = false;
    	
    	if (savedInstanceState != null) {
    		showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
    		lastBadHtml = savedInstanceState.getString("LastBad7Html");
			String msg = "got mLastBad7Html: " + lastBadHtml;
    		currentItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
    		// A saved item means a lookup was in flight; otherwise it follows whether the info
    		// dialog was showing.
    		trackInfoPending = (currentItem != null) ? true : showingTrackInfo;
    		trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
    		trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
    		trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
    		trackInfoYear = savedInstanceState.getString("TrackInfoYear");
    		trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
    		trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
    		trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
    		statusText = savedInstanceState.getString("StatusText");
    		// Reapplies a saved title, such as an error text from the audio service.
    		if (statusText != null) {
    			setTrackTitle(statusText);
    		}
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    	}
    	
    	needsSync = false;
    	
		// While the manager is already loading or expanding, for example after a rotation, no
		// second request goes out; the manager's broadcast will install the playlist.
		if (!Podcast15971_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, 
				R.array.Podcast15971_track_types, R.array.Podcast15971_track_files);
	    	if (playlistExpandable) {
	    		needRefreshAction = true;
	    		long maxAgeMsecs = 86400000L; //one day
	    		// With track info pending or shown, the age limit passed to the manager drops from
	    		// one day to 0.
	    		if (showingTrackInfo || trackInfoPending) {
	    			maxAgeMsecs = 0;
	    		}
	    		loadPlaylist(maxAgeMsecs);
	    	} else {
		    	// A fixed list is built at once from the string arrays, so refreshList can show it
		    	// before any service is bound; it starts with repeat OFF and the current shuffle
		    	// mode.
		    	playlist = new PlaylistBuilder(this)
		    		.setPath("Podcast15971/podcast_playlist_522861_352275_15971")
		    		.setTracks(this, R.array.Podcast15971_track_files, 
		    				R.array.Podcast15971_track_titles, R.array.Podcast15971_track_descriptions,
		    				R.array.Podcast15971_track_types)
		    		.setType(PlaylistType.MANUAL)
		    		.setShuffleMode(getShuffleMode())
		    		.setRepeatMode(RepeatMode.OFF)
		    		.setActivityClassName(Podcast15971_Episode.class.getName())
		    		.build();
		    	refreshList(listView);
	    	}
		} else {
			// After recreation these flags were restored above, so they are worked out only on a
			// fresh start.
			if (savedInstanceState == null) {
		    	playlistExpandable = Playlist.isExpandable(this, 
		    		R.array.Podcast15971_track_types, R.array.Podcast15971_track_files);
		    	needRefreshAction = playlistExpandable;
			}
			// The spinner is for expansion only; showRefreshProgress defers it if the menu is not
			// built yet.
			if (Podcast15971_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

    	// Volume keys adjust music playback while this screen is in front.
    	setVolumeControlStream(AudioManager.STREAM_MUSIC);
    	
        LifecycleHelper.onCreate(this, (LinearLayout)findViewById(R.id.contentLayout));
        
        ThemeHelper2.apply(this);
        
        WindowManager window = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = window.getDefaultDisplay();
        if (display != null) {
        	rotation = display.getRotation();
        }
    }
    
    /**
     * Asks the playlist manager to load this list's JSON file, passing maxAgeMsecs through; the
     * answer arrives at PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMsecs) {
		Intent intent = new Intent("com.talsaza.pirith.Podcast15971.PlaylistManager.action.LOAD", null, this, Podcast15971_PlaylistManager.class);
    	intent.putExtra("com.talsaza.pirith.PlaylistManager.extra.FILENAME", "Podcast15971_playlist.json");
    	intent.putExtra("com.talsaza.pirith.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMsecs);
    	startService(intent);
    }
    
    /**
     * Puts the current playlist into the list, restores the saved scroll position and, if
     * needsSync is set, starts playback.
     */
    void refreshList(ListView listView) {
        if (listView != null) {
        	ListAdapter listAdapter = getListAdapter();
        	// The first call creates the adapter; later calls swap the playlist into the existing
        	// one, so the ListView keeps its adapter. The cache service may still be null here, in
        	// which case AudioCacheConnection hands it over once bound.
        	if (listAdapter == null) {
        		listAdapter = new PlaylistAdapter(this, playlist, audioCacheService, R.layout.podcast_list_row_podcast15971);
        		setListAdapter(listAdapter);
        	} else {
        		PlaylistAdapter ad = (PlaylistAdapter)listAdapter;
        		if (ad != null) {
        			ad.setPlaylist(playlist);
            		if (audioCacheService != null) {
            			ad.setCacheService(audioCacheService);
            		}
        		}
        	}
        	// Restores what savePositionState stored in this activity's private preferences,
        	// defaulting to row 0 at offset 0.
        	SharedPreferences prefs = getPreferences(MODE_PRIVATE);
	    	if (prefs != null) {
	        	int listIndex = prefs.getInt("listIndex", 0);
	        	int listTop = prefs.getInt("listTop", 0);
	        	listView = getListView();
	        	listView.setSelectionFromTop(listIndex, listTop);
	        }
	    	if (needsSync && playlist != null && audioService != null) {
	    		boolean audioServicePlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
	    		if (audioService.isStopped()
	    		|| (audioService.isPaused() && !audioServicePlayingThisPlaylist)) {
	    			playTrackAt(0);
	    		}
				needsSync = false;
	    	}
        }
    }
    
    /**
     * Clears the in-flight markers at once, then posts the dialog change through uiHandler so it
     * runs on the main thread whatever thread calls this.
     */
    void showTrackInfo(AudioItem item, StreamMetadata metadata) {
		currentTask = null;
		currentItem = null;
		if (uiHandler != null) {
			uiHandler.post(new ShowTrackInfoRunnable(this, item, metadata));
    	}
    }
    
    void setTrackInfo(AudioItem item, StreamMetadata metadata) {
    	// Compared by identity with the shared empty instance; null or empty metadata leaves just
    	// the item's title and no stream section.
    	if (metadata != null && metadata != StreamMetadata.empty()) {
    		String lineSeparator = System.getProperty("line.separator");
    		if (metadata.getSongTitle().length() > 0) {
    			// For an item titled "Live" with song "Song" the title becomes "Live", two line
    			// separators, then "Song".
    			trackInfoTitle = item.getTitle() + lineSeparator + lineSeparator + metadata.getSongTitle();
    		} else {
    			trackInfoTitle = item.getTitle();
    		}
    		// A nonzero status reads as online. The block has five lines: status, current and
    		// unique listeners, peak, maximum and bitrate.
    		trackInfoShoutcast = new StringBuilder()
    			.append(metadata.getStatus() != 0 ? getString(R.string.metadata_status_online)
    					: getString(R.string.metadata_status_offline)).append(lineSeparator)
    			.append(getString(R.string.metadata_current_listeners,
    					Integer.valueOf(metadata.getCurrentListeners()),
    					Integer.valueOf(metadata.getUniqueListeners()))).append(lineSeparator)
    			.append(getString(R.string.metadata_peak_listeners,
    					Integer.valueOf(metadata.getPeakListeners()))).append(lineSeparator)
    			.append(getString(R.string.metadata_max_listeners,
    					Integer.valueOf(metadata.getMaxListeners()))).append(lineSeparator)
    			.append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.getBitrate())))
    			.toString();
    	} else {
    		trackInfoTitle = item.getTitle();
    		trackInfoShoutcast = "";
    	}
    	// Tag fields don't apply to streams, so they are cleared and onPrepareDialog hides their
    	// sections.
    	trackInfoArtist = "";
    	trackInfoAlbum = "";
    	trackInfoYear = "";
    	trackInfoDescription = item.getDescription();
    }
    
    /**
     * True only with a bound cache service, a non-empty URI and an existing file at the cache's
     * local path; MetadataLoadTask calls it from its background thread.
     */
    boolean isFileDownloaded(String uri) {
    	return audioCacheService != null && uri != null && uri.length() > 0
    		&& new File(audioCacheService.getLocalPath(uri)).exists();
    }

    /**
     * False for null and for the URI whose metadata last came back empty, e.g. lastBadHtml "x" and
     * html "x" give false, so onPrepareDialog shows empty info without asking the stream again.
     */
    boolean isNewHtml(String html) {
    	boolean ok = false;
    	if (html != null) {
    		if (!html.equals(lastBadHtml)) {
    			ok = true;
    		}
    	}
    	return ok;
    }
    
    void playTrackAt(int trackIndex) {
		if (playlist != null) {
			// Marking the index first lets the rows show the choice even when no service is bound.
			playlist.setCurrentIndex(trackIndex);
		}
		AudioItem item = (AudioItem)getListAdapter().getItem(trackIndex);
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.refresh();
				// Manual control is set along with the playlist, as in the cache receiver's
				// autoplay path.
				audioService.setManualControl(true);
				final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.talsaza.pirith.extra.TRACK_INDEX", trackIndex);
				if (audioCacheService != null) {
					// A saved progress of 0 or more becomes SEEK_TO so playback resumes there; a
					// negative value adds nothing.
					int seekTo = audioCacheService.getProgress(item.getUri());
					if (seekTo >= 0) {
						intent.putExtra("com.talsaza.pirith.extra.SEEK_TO", seekTo);
					}
				}
				startService(intent);
				// Dropped so the next setTrackTitle looks the view up again.
				trackTitleView = null;
				// When not yet bound, the PLAY intent also binds; serviceBinding is set so onStop
				// unbinds.
				if (serviceBound == false) {
					serviceBinding = true;
					bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				}
			}
		}
	}
    
    // Hands the new playlist to the audio service, carrying over its current track.
    void syncWithAudioService(Playlist newPlaylist) {
    	if (audioService != null && newPlaylist != null) {
    		final Playlist audioServicePlaylist = audioService.getPlaylist();
    		// A service without a playlist gets the new one directly, without index or state
    		// carry-over.
    		if (audioServicePlaylist != null) {
    			Playlist.syncState();
    			// Every caller passes the playlist field itself, so this compares the service's
    			// list with the new one; an identical list skips the index fix and only copies the
    			// player state.
    			if (!audioServicePlaylist.isIdentical(playlist)) {
    				// A service on some other playlist keeps it: the method returns before handing
    				// anything over.
    				if (!audioServicePlaylist.isSamePlaylist(newPlaylist)) {
    					return;
    				}
    				int currentIndex = audioServicePlaylist.getCurrentIndex();
    				// The service list's index is used only if it points at the item being played;
    				// otherwise the playing item is looked up in the new list, first with indexOf
    				// and then by URI. For example, an item at 4 in the old list found at 5 after
    				// an episode was added at the top makes 5 current.
    				if (currentIndex == -1
    						|| !audioServicePlaylist.getItem(currentIndex).isSameItem(audioService.getCurrentItem())) {
    					AudioItem currentAudioItem = audioService.getCurrentItem();
    					if (currentAudioItem != null) {
    						currentIndex = newPlaylist.indexOf(currentAudioItem);
    						if (currentIndex == -1) {
    							currentIndex = newPlaylist.indexOfUri(currentAudioItem.getUri());
    						}
    					} else {
    						currentIndex = -1;
    					}
    				}
    				// An index of -1 or out of range leaves the new list's own current index.
    				if (newPlaylist.isValidIndex(currentIndex)) {
    					newPlaylist.setCurrentIndex(currentIndex);
    				}
    			}
    			// Copies the service's state so the rows can show playing or paused.
    			newPlaylist.setPlayerState(audioService.getState());
    		}
    		audioService.setPlaylist(newPlaylist);
    		audioService.refresh();
    	}
    }
    
    private TextView trackTitleView;
    private String statusText;
	
	/**
	 * statusText is kept even when the view is missing; onSaveInstanceState saves it and onCreate
	 * reapplies it. The view is looked up once and cached until playTrackAt or onStop clears it.
	 */
	void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}
	
	/**
	 * Maps the three RingtoneManager types to their display names; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		String name;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return name;
	}
	
	/**
	 * Checks run in order: external storage mounted, playlist present, index valid, not a live
	 * stream, and for ring tones a phone radio; each failure shows its own toast.
	 */
	private void setAsRingtone(int index, int ringtoneType) {
    	if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
	    	if (playlist != null) {
	    		AudioItem item = null;
	    		if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				if (item != null) {
					if (item.getType().isLiveStream()) {
			    		Toast.makeText(this, 
			    				getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), 
			    				Toast.LENGTH_LONG).show();
					} else {
						boolean isTablet = false;
						TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
						if (telephonyManager != null) {
							int phoneType = telephonyManager.getPhoneType();
							// A phone type of NONE counts as a tablet; such devices are refused
							// ring tones only, while notification and alarm sounds still go
							// through.
							isTablet = (phoneType == TelephonyManager.PHONE_TYPE_NONE);
						}
						if (isTablet && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							// SetRingtoneService does the work and reports back with broadcasts
							// that SetRingtoneReceiver receives.
							Intent intent = new Intent(this, SetRingtoneService.class);
				    		intent.putExtra("com.talsaza.pirith.SetRingtoneService.AUDIO_ITEM", item);
				    		intent.putExtra("com.talsaza.pirith.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
				    		intent.putExtra("com.talsaza.pirith.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
				    		startService(intent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, 
							Toast.LENGTH_LONG).show();
				}
	    	} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
    	} else {
    		Toast.makeText(this, 
    				getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), 
    				Toast.LENGTH_LONG).show();
    	}
    }

    final void expandPlaylist() {
    	Intent intent = new Intent("com.talsaza.pirith.Podcast15971.PlaylistManager.action.EXPAND",
    		null, getApplicationContext(), Podcast15971_PlaylistManager.class);
    	// A shell with this list's path and modes but no tracks becomes the manager's current
    	// playlist before the request; the tracks travel as resource ids in the intent.
    	Playlist newPlaylist = new PlaylistBuilder(this)
    		.setPath("Podcast15971/podcast_playlist_522861_352275_15971")
    		.setType(PlaylistType.MANUAL)
    		.setShuffleMode(getShuffleMode())
    		.setRepeatMode(RepeatMode.OFF)
    		.setActivityClassName(Podcast15971_Episode.class.getName())
    		.build();
    	if (newPlaylist != null) {
	    	Podcast15971_PlaylistManager.setCurrentPlaylist(newPlaylist);
	    	intent.putExtra("com.talsaza.pirith.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast15971_track_files);
	    	intent.putExtra("com.talsaza.pirith.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast15971_track_titles);
	    	intent.putExtra("com.talsaza.pirith.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast15971_track_descriptions);
	    	intent.putExtra("com.talsaza.pirith.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast15971_track_types);
	    	intent.putExtra("com.talsaza.pirith.PlaylistManager.extra.FILENAME", "Podcast15971_playlist.json");
	    	// The manager is asked to save the result, which is why the PLAYLIST_EXPANDED handling
	    	// doesn't call savePlaylist.
	    	intent.putExtra("com.talsaza.pirith.PlaylistManager.extra.SAVE_AFTER_EXPANDING",  true);
	    	startService(intent);
	    	// Stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
	    	showRefreshProgress();
    	} else {
    		Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
	    	refreshList(getListView());
    	}
	}
    
    /**
     * Precedence is the activity's playlist, then the service's mode, then SEQUENTIAL when neither
     * exists.
     */
    final ShuffleMode getShuffleMode() {
    	ShuffleMode shuffleMode = null;
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.getShuffleMode();
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = ShuffleMode.SEQUENTIAL; //default
			}
		}
		return shuffleMode;
	}
    
    /**
     * Stores the first visible row and its pixel offset, e.g. row 12 scrolled 30 pixels up gives
     * listIndex 12 and listTop -30, which refreshList restores with setSelectionFromTop; the
     * player state and current track are stored alongside. onPause and the refresh action call it.
     */
    private void savePositionState() {
    	ListView listView = getListView();
        int listIndex = listView.getFirstVisiblePosition();
        View view = listView.getChildAt(0);
        // An empty list has no child, so the offset is 0.
        int listTop = (view == null ? 0 : view.getTop());
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    	if (prefs != null) {
    		SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null) {
    			editor.putInt("listIndex", listIndex);
    			editor.putInt("listTop", listTop);
    			if (playlist != null) {
	    			editor.putString("playerState", playlist.getPlayerState().name());
	    			editor.putInt("currentTrack", playlist.getCurrentIndex());
    			}
    			editor.commit();
    		}
	    }
    }
    
    /**
     * True when a bound service holds a playlist that isSamePlaylist matches, whether it is
     * playing, paused or stopped.
     */
    final boolean isPlayingPlaylist() {
    	return (audioService != null)
    		&& (playlist != null)
    		&& (playlist.isSamePlaylist(audioService.getPlaylist()));
    }
    
    private boolean retainingInstance;
    private Parcelable listState;
    
    @Override
    public Object onRetainNonConfigurationInstance() {
    	retainingInstance = true;
    	return super.onRetainNonConfigurationInstance();
    }
    
    /**
     * The refresh item exists only after onCreateOptionsMenu; before that the request is
     * remembered in progressPending and applied there.
     */
    private void showRefreshProgress() {
		if (refreshItem != null) {
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}
	
	/**
	 * Clears the pending flag too, so a later menu build does not show a stale spinner.
	 */
	final void hideRefreshProgress() {
		if (refreshItem != null) {
			refreshItem.setActionView(null);
		}
		progressPending = false;
	}

    /**
     * The manager saves its current playlist, so the field is handed to it before the service
     * starts.
     */
    final void savePlaylist() {
		final Intent intent = new Intent("com.talsaza.pirith.Podcast15971.PlaylistManager.action.SAVE", null, this, Podcast15971_PlaylistManager.class);
		intent.putExtra("com.talsaza.pirith.PlaylistManager.extra.FILENAME", "Podcast15971_playlist.json");
    	Podcast15971_PlaylistManager.setCurrentPlaylist(playlist);
    	startService(intent);
	}

    private Intent buildShareIntent() {
    	String text = "";
    	// While the service is active, the share text is the now-playing line plus the playing
    	// item's URI; the placeholder title for no track is left out.
    	if (audioService != null && audioService.isActive()) {
	    	String trackTitle = audioService.getNowPlayingText();					
			if (trackTitle != null && trackTitle.length() > 0 
					&& !trackTitle.equals(getString(R.string.no_track))) {
				text = getString(R.string.listening_to, trackTitle);
			}
			AudioItem item = audioService.getCurrentItem();
			if (item != null) {
				if (text.length() > 0) {
					text += " ";
				}
				text += item.getUri();
			}
    	} else {
	    	// Otherwise the playlist's current item is described, when there is one.
	    	if (playlist != null && playlist.getCurrentIndex() != -1) {
	    		AudioItem item = playlist.getCurrentItem();
	    		text = describeItem(item);
	    	}
    	}
    	// With nothing to describe, the text names the theme's title instead.
    	if (text.length() == 0) {
	    	text = getString(R.string.listening_to, MenuHelper.getTitle(this, selectedIndex));
    	}
		Intent intent = new Intent(Intent.ACTION_SEND);
    	intent.setType("text/plain");
    	intent.putExtra(Intent.EXTRA_TEXT, text);
		return intent;
	}
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		// With sharing on, the action provider records its history in share_history.xml.
		if (shareEnabled) {
			final MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				final ShareActionProvider actionProvider = (ShareActionProvider)item.getActionProvider();
				if (actionProvider != null) {
				    actionProvider.setShareHistoryFileName("share_history.xml");
				    
				    // Built once here, so the shared text reflects the track at menu creation
				    // until the menu is rebuilt.
				    actionProvider.setShareIntent(buildShareIntent());
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		MenuHelper.addCommonItems(inflater, menu, true);
		// Only lists that need a refresh action keep the item; a spinner requested earlier is
		// applied now that the item exists.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showRefreshProgress();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menu);
	}

    /** Callback for service binding, passed to bindService() */
    private ServiceConnection audioCacheConnection = new AudioCacheConnection(this);
    
    /**
     * Binds rather than starts; BIND_AUTO_CREATE creates the service if needed, and the flags keep
     * a second call from binding again before onStop.
     */
    final void startAudioService() {
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.talsaza.pirith.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.talsaza.pirith.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
	}
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
    
    @Override
	public void onBackPressed() {
    	LifecycleHelper.onBackPressed(this);
		super.onBackPressed();
	}
    
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean handled = true;
		// onCreateContextMenu uses the row position as item id and the action as group id;
		// listOffset turns the position into a playlist index. For example, choosing Stream on row
		// 2 gives group 14, id 2 and playTrackAt(2 + listOffset).
		int listIndex = item.getItemId();
		if (listIndex != -1) {
			listIndex += listOffset;
			int groupId = item.getGroupId();
			Intent intent;
			String text;
			AudioItem audioItem;
			switch (groupId) {
				// Ring-tone, notification and alarm items act only when their flag allows.
				case 1:
					if (canSetRingtone) {
						setAsRingtone(listIndex, RingtoneManager.TYPE_RINGTONE);
					}
					break;
				case 2:
					if (canSetNotification) {
						setAsRingtone(listIndex, RingtoneManager.TYPE_NOTIFICATION);
					}
					break;
				case 3:
					if (canSetAlarm) {
						setAsRingtone(listIndex, RingtoneManager.TYPE_ALARM);
					}
					break;
				// Share describes the chosen row with describeItem and starts a plain-text
				// ACTION_SEND intent.
				case 4:
					if (canShare) {
						intent = null;
				    	if (playlist != null) {
				    		audioItem = playlist.getItem(listIndex);
				    		if (audioItem != null) {
				    	    	text = describeItem(audioItem);
				    	    	if (text.length() == 0) {
				    		    	text = getString(R.string.listening_to, MenuHelper.getTitle(this, selectedIndex));
				    	    	}
				    	    	intent = new Intent(Intent.ACTION_SEND);
						    	intent.setType("text/plain");
						    	intent.putExtra(Intent.EXTRA_TEXT, text);
				    		} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				    		}
				    	} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
				    	if (intent != null) {
				    		startActivity(intent);
				    	}
					}
					break;
		    	case 6:
		    		if (playlist != null) {
						audioItem = playlist.getItem(listIndex);
						if (audioItem != null) {
							audioItem.getType().isLiveStream();
							// Remembering the item and resetting the scroll before the progress
							// dialog lets its onPrepareDialog start the lookup.
							currentItem = audioItem;
							trackInfoScrollY = 0;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
		    		break;
		    	case 11:
		    		if (playlist != null) {
						audioItem = playlist.getItem(listIndex);
						if (audioItem != null) {
							// Only remote files that aren't live streams are downloaded. With a
							// bound cache service the call is direct; otherwise an intent carries
							// the URI and the AUTOPLAY extra key that AudioCacheServiceReceiver
							// checks on DOWNLOADED and ALREADY_IN_CACHE.
							if (audioItem.isRemote() && !audioItem.getType().isLiveStream()) {
								if (audioCacheService != null) {
									audioCacheService.download(audioItem.getUri(), false, true);
								} else {
									intent = new Intent("com.talsaza.pirith.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
					    			intent.putExtra("com.talsaza.pirith.extra.FROM_URI", audioItem.getUri());
					    			intent.putExtra("com.talsaza.pirith.extra.AUTOPLAY", true);
					    			startService(intent);
				    		    }
							}
						}
					}
		    		break;
		    	case 12:
		    		if (playlist != null) {
						audioItem = playlist.getItem(listIndex);
						if (audioItem != null) {
							// Same as download-and-play, but with AUTOPLAY false.
							if (audioItem.isRemote() && !audioItem.getType().isLiveStream()) {
								if (audioCacheService != null) {
									audioCacheService.download(audioItem.getUri(), false, false);
								} else {
									intent = new Intent("com.talsaza.pirith.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
					    			intent.putExtra("com.talsaza.pirith.extra.FROM_URI", audioItem.getUri());
					    			intent.putExtra("com.talsaza.pirith.extra.AUTOPLAY", false);
					    			startService(intent);
								}
							}
						}
					}
		    		break;
		    	case 13:
		    		// Cancelling needs a bound cache service; without one the item does nothing.
		    		if (playlist != null && audioCacheService != null) {
						audioItem = playlist.getItem(listIndex);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.getUri());
						}
					}
		    		break;
		    	case 14:
		    		playTrackAt(listIndex);
		    		// Stream and Play both start the row through playTrackAt.
		    		break;
		    	case 15:
		    		playTrackAt(listIndex);
		    		break;
		    	case 16:
		    		if (audioService != null && playlist != null) {
						boolean audioServicePlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
						// Pause and stop act only when the service holds this list and the row is
						// its current track.
						if (audioServicePlayingThisPlaylist && playlist.isCurrentIndex(listIndex)) {			
							audioService.refresh();
							audioService.setManualControl(true);
							intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
		    		break;
		    	case 17:
		    		if (audioService != null && playlist != null) {
						boolean audioServicePlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
						if (audioServicePlayingThisPlaylist && playlist.isCurrentIndex(listIndex)) {			
							audioService.refresh();
							audioService.setManualControl(true);
							intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
		    		break;
		    	case 18:
		    		if (audioService != null && playlist != null) {
		    			boolean rewind = false;
		    			boolean audioServicePlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
						// On the current track the service seeks to 0 and the saved progress
						// resets; on any other row only the saved progress resets. Either way the
						// rows redraw to show it.
						if (audioServicePlayingThisPlaylist && playlist.isCurrentIndex(listIndex)) {	
							audioService.refresh();
							audioService.setManualControl(true);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(listIndex), 0);
							}
							rewind = true;
						} else if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(listIndex), 0);
							rewind = true;
						}
						if (rewind) {
							BaseAdapter adapter = (BaseAdapter)getListAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
		    		break;
		    	case 19:
		    		if (playlist != null) {
						audioItem = playlist.getItem(listIndex);
						if (audioItem != null) {
							// Delete goes direct when the cache is bound, otherwise by intent; the
							// cache receiver toasts on DELETED when the URI is in this playlist.
							if (audioCacheService != null) {
								audioCacheService.deleteFile(audioItem.getUri());
							} else {
								intent = new Intent("com.talsaza.pirith.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
					    		intent.putExtra("com.talsaza.pirith.extra.FROM_URI", audioItem.getUri());
					    		startService(intent);
					    	}
				    	}
					}
		    		break;
				default:
					handled = super.onContextItemSelected(item);
			}
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

    @Override
	public void onCreateContextMenu(ContextMenu menu, View listView, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, listView, menuInfo);
		AdapterView.AdapterContextMenuInfo acMenuInfo = (AdapterView.AdapterContextMenuInfo)menuInfo;
        // Item ids use the raw position; onContextItemSelected adds listOffset back.
        int index = acMenuInfo.position + listOffset;
		if (playlist != null) {
			if (playlist.isValidIndex(index)) {
				AudioItem item = playlist.getItem(index);
				if (item != null) {
					menu.setHeaderTitle(item.getTitle());
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
		    	// Without a bound cache service only share and track info are offered.
		    	if (audioCacheService != null) {
			    	// Remote, downloadable tracks not yet cached get download (when enabled),
			    	// stream, pause, stop and rewind items; local, stream-only or cached tracks
			    	// get play, pause, stop, rewind and, if cached, delete items.
			    	if (item != null && item.isRemote() && !item.isStreamOnly()
			    			&& !audioCacheService.isCached(item.getUri())) {
						if (downloadEnabled) {
				    		boolean show = false;
				    		String fromUri = item.getUri();
				    		if (audioCacheService != null) {
				    			CacheStatus status = audioCacheService.getStatus(fromUri);
				    			// Download is offered unless the track is queued, downloading,
				    			// downloaded or playing; download-and-play is also hidden while
				    			// streaming.
				    			show = (status != CacheStatus.QUEUED
				    				&& status != CacheStatus.DOWNLOADING
				    				&& status != CacheStatus.DOWNLOADED
				    				&& status != CacheStatus.PLAYING);
				    		}
				    		if (show) {
				    			if (audioCacheService.getStatus(item.getUri()) != CacheStatus.STREAMING) {
				    				menu.add(11, acMenuInfo.position, 0, R.string.audio_context_menu_download_and_play);
				    			}
				    			menu.add(12, acMenuInfo.position, 0, R.string.audio_context_menu_download);
				    		}
				    	}
				    	boolean downloading = false;
				    	if (audioCacheService != null
				    	&& audioCacheService.getStatus(item.getUri()) == CacheStatus.DOWNLOADING) {
			    			downloading = true;
			    		}
				    	if (downloading) {
				    		menu.add(13, acMenuInfo.position, 0, R.string.audio_context_menu_cancel_download);
				    	}
				    	boolean show = false;
				    	String fromUri = item.getUri();
				    	if (audioCacheService != null) {
				    		CacheStatus status = audioCacheService.getStatus(fromUri);
				    		// Stream is hidden while streaming, downloading, downloaded or
				    		// playing, but a queued track may still stream.
				    		show = (status != CacheStatus.STREAMING
				    			&& status != CacheStatus.DOWNLOADING
				    			&& status != CacheStatus.DOWNLOADED
				    			&& status != CacheStatus.PLAYING);
				    	}
				    	if (show) {
				    		menu.add(14, acMenuInfo.position, 0, R.string.audio_context_menu_stream);
				    	}
				    	// The row is the service's current track only if the service holds this
				    	// list and the index matches.
				    	boolean isCurrentSong = audioService != null
				    		&& playlist.isSamePlaylist(audioService.getPlaylist())
				    		&& playlist.isCurrentIndex(index);
						if (isCurrentSong && audioService.isPlaying()) {
							menu.add(16, acMenuInfo.position, 0, R.string.audio_context_menu_pause);
						}
						// Stop for playing or paused; rewind when the position is past 0, or
						// otherwise when the cache has saved progress for the track.
						if (isCurrentSong && (audioService.isPlaying() || audioService.isPaused())) {
							menu.add(17, acMenuInfo.position, 0, R.string.audio_context_menu_stop);
							if (audioService != null && audioService.getPosition() > 0) {
								menu.add(18, acMenuInfo.position, 0, R.string.audio_context_menu_rewind);
							}
						} else if (audioCacheService.getProgress(item.getUri()) > 0) {
							menu.add(18, acMenuInfo.position, 0, R.string.audio_context_menu_rewind);
						}
					} else {
				    	boolean isCurrentSong = audioService != null
				    		&& playlist.isSamePlaylist(audioService.getPlaylist())
				    		&& playlist.isCurrentIndex(index);
				    	// This branch reads the playlist's player state, which
				    	// syncWithAudioService copies from the service. Play is offered unless
				    	// this row is current and playing, pause while playing or preparing, and
				    	// stop unless stopped.
				    	PlayerState playerState = playlist.getPlayerState();
						if (!isCurrentSong || playerState != PlayerState.Playing) {
							menu.add(15, acMenuInfo.position, 0, R.string.audio_context_menu_play);
						}
						if (isCurrentSong) {
							if (playerState == PlayerState.Playing || playerState == PlayerState.Preparing) {
								menu.add(16, acMenuInfo.position, 0, R.string.audio_context_menu_pause);
							}
							if (playerState != PlayerState.Stopped) {
								menu.add(17, acMenuInfo.position, 0, R.string.audio_context_menu_stop);
							}
							if (audioService != null && audioService.getPosition() > 0) {
								menu.add(18, acMenuInfo.position, 0, R.string.audio_context_menu_rewind);
							}
						} else if (audioCacheService.getProgress(item.getUri()) > 0) {
							menu.add(18, acMenuInfo.position, 0, R.string.audio_context_menu_rewind);
						}
				    	// Only cached files can be deleted.
				    	if (item != null && audioCacheService.isCached(item.getUri())) {
					    	menu.add(19, acMenuInfo.position, 0, R.string.audio_context_menu_delete);
						}
					}
			    }
				if (canShare) {
					menu.add(4, acMenuInfo.position, 0, R.string.audio_context_menu_share);
				}
				// Track info is offered for every valid row.
				menu.add(6, acMenuInfo.position, 0, R.string.audio_context_menu_track_info);
			}
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_OK:
				dialog = DialogFactory.create(this);
				break;
			case DIALOG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				// The inflated view is kept in trackInfoView so onPrepareDialog and
				// onSaveInstanceState can reach its children.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
		    		.setTitle(R.string.track_info_dialog_title)
		    		.setView(trackInfoView)
		    		.setPositiveButton(android.R.string.ok, new InfoPositiveListener(this))
		    		.setOnCancelListener(new InfoCancelListener(this))
		    		.create();
				break;
		   	case DIALOG_GETTING_TRACK_INFO: {
		   		ProgressDialog progressDialog = new ProgressDialog(this);
		   		dialog = progressDialog;
		   		progressDialog.setMessage(getString(R.string.getting_track_info));
		   		progressDialog.setIndeterminate(true);
		   		// Cancelling the progress dialog cancels the lookup.
		   		progressDialog.setOnCancelListener(new ProgressCancelListener(this));
		   		break;
		   	}
		   	default:
		   		dialog = super.onCreateDialog(id);
		}
		return dialog;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			// Fills the dialog only while showingTrackInfo is set. Artist, album, year, stream and
			// description each show their heading, divider and text when non-empty and are GONE
			// otherwise, so stream info shows at most title, stream block and description.
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView;
				TextView textView2;
				View view;
				View view2;
				textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						textView.setText(trackInfoTitle);
					} else {
						// An empty or missing title shows the placeholder text.
						textView.setText(getString(R.string.track_has_no_title));
					}
				}
				view = trackInfoView.findViewById(R.id.artist_heading);
				view2 = trackInfoView.findViewById(R.id.artist_line);
				textView2 = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (view2 != null) {
						view2.setVisibility(View.VISIBLE);
					}
					if (textView2 != null) {
						textView2.setText(trackInfoArtist);
						textView2.setVisibility(View.VISIBLE);
					}
				} else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (view2 != null) {
						view2.setVisibility(View.GONE);
					}
					if (textView2 != null) {
						textView2.setVisibility(View.GONE);
					}
				}
				view = trackInfoView.findViewById(R.id.album_heading);
				view2 = trackInfoView.findViewById(R.id.album_line);
				textView2 = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (view2 != null) {
						view2.setVisibility(View.VISIBLE);
					}
					if (textView2 != null) {
						textView2.setText(trackInfoAlbum);
						textView2.setVisibility(View.VISIBLE);
					}
				} else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (view2 != null) {
						view2.setVisibility(View.GONE);
					}
					if (textView2 != null) {
						textView2.setVisibility(View.GONE);
					}
				}
				view = trackInfoView.findViewById(R.id.year_heading);
				view2 = trackInfoView.findViewById(R.id.year_line);
				textView2 = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (view2 != null) {
						view2.setVisibility(View.VISIBLE);
					}
					if (textView2 != null) {
						textView2.setText(trackInfoYear);
						textView2.setVisibility(View.VISIBLE);
					}
				} else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (view2 != null) {
						view2.setVisibility(View.GONE);
					}
					if (textView2 != null) {
						textView2.setVisibility(View.GONE);
					}
				}
				view = trackInfoView.findViewById(R.id.shoutcast_heading);
				view2 = trackInfoView.findViewById(R.id.shoutcast_line);
				textView2 = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (view2 != null) {
						view2.setVisibility(View.VISIBLE);
					}
					if (textView2 != null) {
						textView2.setText(trackInfoShoutcast);
						textView2.setVisibility(View.VISIBLE);
					}
				} else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (view2 != null) {
						view2.setVisibility(View.GONE);
					}
					if (textView2 != null) {
						textView2.setVisibility(View.GONE);
					}
				}
				view = trackInfoView.findViewById(R.id.description_heading);
				view2 = trackInfoView.findViewById(R.id.description_line);
				textView2 = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					if (view2 != null) {
						view2.setVisibility(View.VISIBLE);
					}
					if (textView2 != null) {
						textView2.setText(trackInfoDescription);
						textView2.setVisibility(View.VISIBLE);
						ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the saved scroll offset is applied after the new text is
							// laid out.
							scrollView.post(new ScrollToEndRunnable(this, scrollView));
						}
					}
				} else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
					if (view2 != null) {
						view2.setVisibility(View.GONE);
					}
					if (textView2 != null) {
						textView2.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			AudioItem item = currentItem;
			if (item != null) {
				if (item.getType().isLiveStream()) {
					// A stream whose metadata last came back empty goes straight to empty info.
					boolean show = isNewHtml(item.getUri());
					if (show) {
						currentItem = item;
						StreamResultCallback callback = new StreamResultCallback(this, item);
						MetadataTask task = new MetadataTask(callback);
						// Kept so cancel and onDestroy can stop it.
						currentTask = task;
						task.execute(item.getUri());
					} else {
						showTrackInfo(item, StreamMetadata.empty());
					}
				} else {
					currentItem = item;
					TrackInfoCallback callback = new TrackInfoCallback(this, item);
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(callback);
						currentTask = task;
						try {
							String fileName = item.getUri();
							String zipFileName = playlist != null ? playlist.getFolder() : null;
							// Assets live under the playlist folder, e.g. folder "f" and URI
							// "a.mp3" open "f/a.mp3"; an empty or missing folder leaves the URI
							// alone.
							if (zipFileName != null && !"".equals(zipFileName)) {
								fileName = zipFileName + "/" + fileName;
							}
							AssetFileDescriptor fd = getAssets().openFd(fileName);
							task.execute(fd);
						} catch (IOException e) {
							e.printStackTrace();
							currentTask = null;
							currentItem = null;
							if (uiHandler != null) {
								uiHandler.post(new IoErrorRunnable(this, item));
							}
						}
					} else {
						FileInfoTask task = new FileInfoTask(callback);
						currentTask = task;
						task.execute(item.getUri());
					}
				}
			} else {
				// With no item, for example a restored dialog without a saved one, a toast is
				// posted and the dialog removed.
				if (uiHandler != null) {
					uiHandler.post(new NoTrackRunnable(this));
				}
			}
		}
	}

	/**
	 * Ticker whose callback redraws the rows on each tick through StatusListener.
	 */
	private ProgressTicker downloadTracker = new ProgressTicker(new StatusListener(this));
	
    /**
     * Cancels a running lookup, clears the service reference and removes the background image's
     * drawables.
     */
    @Override
	protected void onDestroy() {
    	LifecycleHelper.onDestroy(this);
		super.onDestroy();
		AudioService svc = audioService;
		if (currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}
		currentItem = null;
		audioService = null;
		if (backgroundImage != null) {
    		backgroundImage.setImageDrawable(null);
    		backgroundImage.setBackgroundDrawable(null);
    		backgroundImage = null;
    	}
	}

    @Override
    protected void onListItemClick(ListView listView, View v, int position, long id) {
        // Opens the episode screen at the playlist index; the playlist goes into the manager's
        // static slot first, CLEAR_TOP reuses an episode screen already on the stack, and the
        // start runs through LifecycleHelper.launch.
        int listIndex = position + listOffset;
		if (listIndex >= 0) {
			Intent intent = new Intent(this, Podcast15971_Episode.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("TRACK_INDEX", listIndex);
			Podcast15971_PlaylistManager.setCurrentPlaylist(playlist);
			LifecycleHelper.launch(this, new EpisodeRunnable(this, intent));
		}
    	super.onListItemClick(listView, v, position, id);
    }
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.stop:
				if (audioService != null) {
					final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			case R.id.preferences:
				final Intent intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				handled = true;
				break;
			case R.id.refresh:
				// The scroll position is saved first so refreshList can restore it once the
				// expanded list arrives.
				savePositionState();
				expandPlaylist();
				handled = true;
				break;
			case R.id.share:
				startActivity(buildShareIntent());
				handled = true;
				break;
			case R.id.shuffle_mode_on:
				final ShuffleMode newShuffleModeOn = ShuffleMode.SHUFFLE;
				break;
			case R.id.shuffle_mode_off:
				final ShuffleMode newShuffleModeOff = ShuffleMode.SEQUENTIAL;
				break;
			case R.id.repeat_mode_off:
				// The repeat items need a playlist and pass no toast text, so they set the mode
				// silently.
				if (playlist != null) {
		    		RepeatMode newRepeatMode = RepeatMode.OFF;
		    		setRepeatMode(newRepeatMode, null);
		    		handled = true;
		    	}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
		    		RepeatMode newRepeatMode = RepeatMode.ONE_TRACK;
		    		setRepeatMode(newRepeatMode, null);
		    		handled = true;
		    	}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
		    		RepeatMode newRepeatMode = RepeatMode.ALL_TRACKS;
		    		setRepeatMode(newRepeatMode, null);
		    		handled = true;
		    	}
				break;
			case R.id.goto_current_track:
				// Same condition onPrepareOptionsMenu uses for the item's visibility; otherwise a
				// toast says there is no current track.
				if (playlist != null && audioService != null) {
					boolean audioServicePlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					int currentIndex = playlist.getCurrentIndex();
					if (audioServicePlayingThisPlaylist && currentIndex != -1) {
						Intent intent2 = new Intent(this, Podcast15971_Episode.class);
						intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent2.putExtra("TRACK_INDEX", currentIndex);
						Podcast15971_PlaylistManager.setCurrentPlaylist(playlist);
						startActivity(intent2);
					} else {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				handled = true;
				break;
		}
		// Items not handled here go to MenuHelper and then to the superclass.
		return handled || MenuHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
	}
	
    @Override
	protected void onPause() {
    	LifecycleHelper.onPause(this);
		super.onPause();
		// Stores the scroll position that refreshList restores later.
		savePositionState();
		retainingInstance = false;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null) {
			if (playlist != null && audioService != null) {
				boolean audioServicePlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				item.setVisible((audioServicePlayingThisPlaylist && currentIndex != -1));
			} else {
				item.setVisible(false);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// For expandable lists the manager's stored status decides: EXPANDED expands again, SAVED
		// reloads with a one-day age limit, any other status does nothing.
		if (playlistExpandable) {
			LifecycleHelper.onRestart();
			PlaylistStatus status = Podcast15971_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L); //one day
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Held until onResume applies it to the list and clears it, so later resumes don't jump
		// back.
		listState = savedInstanceState.getParcelable("listState");
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		LifecycleHelper.onResume(this);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Keys here must match those onCreate and onRestoreInstanceState read, e.g. "LastBad7Html"
		// on both sides. The info text's scroll offset is taken and saved only while the info
		// dialog shows.
		super.onSaveInstanceState(outState);
		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);
		if (currentItem != null) {
			outState.putParcelable("GettingTrackInfo", currentItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
    	LifecycleHelper.onStart(this);
    	
    	// Action bar and play mode are refreshed on each start.
    	MenuHelper.updateActionBar(getSupportActionBar(), selectedIndex);
    	playbackMode = PodcastPreferences.getDefaultPlayMode(this);
		
		// Binds the audio service; AudioServiceConnection syncs and redraws once it connects.
		startAudioService();

        // The cache binding follows the same bound/binding guard; AudioCacheConnection then asks
        // for this list's cache file.
        if (audioCacheBound == false && audioCacheBinding == false) {
        	audioCacheBinding = true;
        	Intent intent = 
        			new Intent("com.talsaza.pirith.AudioCache.action.START", null, this, AudioCacheService.class);
        	bindService(intent, audioCacheConnection, Context.BIND_AUTO_CREATE);
        }
        
        // A null field means not registered; onStop unregisters and nulls each receiver, so each
        // start registers a fresh one.
        if (audioCacheReceiver == null) {
	    		IntentFilter intentFilter = new IntentFilter("com.talsaza.pirith.AudioCache.broadcast.DOWNLOADED");
	    		intentFilter.addAction("com.talsaza.pirith.AudioCache.broadcast.STATUS_CHANGE");
	    		intentFilter.addAction("com.talsaza.pirith.AudioCache.broadcast.ALREADY_IN_CACHE");
	    		intentFilter.addAction("com.talsaza.pirith.AudioCache.broadcast.DELETED");
	    		intentFilter.addAction("com.talsaza.pirith.AudioCache.broadcast.LOADED");
	    		intentFilter.addAction("com.talsaza.pirith.AudioCache.broadcast.CANCELLED");
	    		intentFilter.addAction("com.talsaza.pirith.AudioCache.broadcast.ERROR");
	    		intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	    		audioCacheReceiver = new Podcast15971$AudioCacheServiceReceiver(this);
				if (audioCacheReceiver != null) {
					registerReceiver(audioCacheReceiver, intentFilter);
				}
			}
        
        if (audioServiceReceiver == null) {
        	IntentFilter intentFilter = new IntentFilter("com.talsaza.pirith.broadcast.STATE_CHANGED");
    		intentFilter.addAction("com.talsaza.pirith.broadcast.NOW_PLAYING_TEXT_CHANGED");
    		intentFilter.addAction("com.talsaza.pirith.broadcast.POSITION_CHANGED");
    		intentFilter.addAction("com.talsaza.pirith.broadcast.TRACK_CHANGED");
    		intentFilter.addAction("com.talsaza.pirith.broadcast.ERROR");
    		intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
    		audioServiceReceiver = new Podcast15971$AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, intentFilter);
			}
    	}

        if (setRingtoneReceiver == null) {
	    	IntentFilter intentFilter2 = new IntentFilter("com.talsaza.pirith.SetRingtoneService.RINGTONE_SET");
			intentFilter2.addAction("com.talsaza.pirith.SetRingtoneService.ERROR");
			intentFilter2.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new Podcast15971$SetRingtoneReceiver(this);
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, intentFilter2);
			}
    	}
    	
    	if (playlistManagerReceiver == null) {
	    	IntentFilter intentFilter3 = new IntentFilter("com.talsaza.pirith.Podcast15971.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter3.addAction("com.talsaza.pirith.Podcast15971.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter3.addAction("com.talsaza.pirith.Podcast15971.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter3.addAction("com.talsaza.pirith.Podcast15971.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter3.addAction("com.talsaza.pirith.Podcast15971.PlaylistManager.broadcast.ERROR");
			intentFilter3.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Podcast15971$PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, intentFilter3);
			}
    	}
    }

    @Override
	protected void onStop() {
		super.onStop();
		// An expandable list is saved on stop unless the manager is already saving or expanding.
		if (playlistExpandable && !Podcast15971_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
    	if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
        // Unbinding leaves the audioService field set; only onServiceDisconnected and onDestroy
        // clear it.
        if (serviceBound || serviceBinding) {
        	unbindService(audioServiceConnection);
        	serviceBound = false;
			serviceBinding = false;
        }
        PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
        if (adapter != null) {
        	// The adapter drops its cache reference before the cache service is unbound; the cast
        	// picks the setCacheService overload taking a PlaybackListener.
        	adapter.setCacheService((PlaybackListener)null);
        }
        if (audioCacheBound || audioCacheBinding) {
        	unbindService(audioCacheConnection);
        	audioCacheBound = false;
        	audioCacheBinding = false;
        }
        if (audioCacheReceiver != null) {
       		unregisterReceiver(audioCacheReceiver);
       		audioCacheReceiver = null;
        }
        if (audioServiceReceiver != null) {
       		unregisterReceiver(audioServiceReceiver);
       		audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
        	unregisterReceiver(setRingtoneReceiver);
        	setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
        	unregisterReceiver(playlistManagerReceiver);
        	playlistManagerReceiver = null;
        }
        // Cached views are dropped; setTrackTitle looks its view up again.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
        LifecycleHelper.onStop(this);
	}

	@Override
	protected void onUserLeaveHint() {
		AudioService svc = audioService;
	}
	
	/**
	 * Builds "title (album, artist, date) URI" inside the listening_to string, leaving out empty
	 * parts; e.g. title "Ep 1", empty album, artist "Ann" and no date give "Ep 1 (Ann) " followed
	 * by the URI. Without a title only the URI is used, and with neither the subject is empty.
	 */
	private String describeItem(AudioItem item) {
    	String subject = "";
    	if (item != null) {
    		String title = item.getTitle();
    		if (title != null && title.length() > 0) {
    			String subtitle = item.getAlbum();
    			String author = item.getArtist();
    			String pubDate = item.getDate();
	       		boolean hasSubtitle = (subtitle != null && subtitle.length() > 0);
	    		boolean hasAuthor = (author != null && author.length() > 0);
	    		boolean hasPubDate = (pubDate != null && pubDate.length() > 0);
    			if (hasSubtitle || hasAuthor || hasPubDate) {
    				title += " (";
    				if (hasSubtitle) {
	    				title += subtitle;
	    				if (hasAuthor) {
	    					title += ", " + author;	    					
	    				}
	    				if (hasPubDate) {
	    					// Dates go through DateParser and are shown abbreviated, date only.
	    					title += ", " + DateUtils.formatDateTime(this, 
	    							DateParser.parse(pubDate).getTime(), 
	    							DateUtils.FORMAT_SHOW_DATE 
	    							| DateUtils.FORMAT_ABBREV_ALL);
	    				}
	    			} else if (hasAuthor) {
    					title += author;	    					
	    				if (hasPubDate) {
	    					title += ", " + DateUtils.formatDateTime(this, 
	    							DateParser.parse(pubDate).getTime(), 
	    							DateUtils.FORMAT_SHOW_DATE 
	    							| DateUtils.FORMAT_ABBREV_ALL);
	    				}
	    			} else if (hasPubDate) {
    					title += DateUtils.formatDateTime(this, 
    							DateParser.parse(pubDate).getTime(), 
    							DateUtils.FORMAT_SHOW_DATE 
    							| DateUtils.FORMAT_ABBREV_ALL);
	    			}
    				title += ")";
    			}
    			if (title.length() > 0) {
    				subject = title + " ";
    			}
    			subject += item.getUri();
    		} else {
    			String fileBaseName = item.getUri();
    			if (fileBaseName != null && fileBaseName.length() > 0) {
	    			subject = item.getUri();
    			}
    		}
    	}
		return getString(R.string.listening_to, subject);
    }

    /**
     * Stores the bound service, marks it bound, and syncs and redraws when a playlist exists; a
     * disconnect clears both fields.
     */
    static class AudioServiceConnection implements ServiceConnection {
        private final Podcast15971 activity;

        AudioServiceConnection(Podcast15971 activity) {
            this.activity = activity;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast holds only for a LocalBinder handed back by a service in the same process.
            activity.audioService = ((LocalBinder<AudioService>)binder).getService();
            activity.serviceBound = true;
            if (activity.playlist != null) {
                activity.syncWithAudioService(activity.playlist);
                activity.refreshList(activity.getListView());
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            activity.audioService = null;
            activity.serviceBound = false;
        }
    }

    static class AudioCacheConnection implements ServiceConnection {
        private final Podcast15971 activity;

        AudioCacheConnection(Podcast15971 activity) {
            this.activity = activity;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            activity.audioCacheService = ((LocalBinder<AudioCacheService>)binder).getService();
            activity.audioCacheBound = true;
            // The cache receiver starts MetadataLoadTask when LOADED arrives with this same file
            // name.
            activity.audioCacheService.requestCache("Podcast15971_cache.dat");
            PlaylistAdapter adapter = (PlaylistAdapter)activity.getListAdapter();
            if (adapter != null) {
                adapter.setCacheService(activity.audioCacheService);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            activity.audioCacheService = null;
            activity.audioCacheBound = false;
        }
    }

    /**
     * Checks the cached files of the playlist on disk once the cache is loaded. An entry whose
     * file is gone is marked unavailable, and the rows are redrawn.
     */
    static class MetadataLoadTask extends AsyncTask<Void, Void, Void> {
        private final Podcast15971 activity;

        MetadataLoadTask(Podcast15971 activity) {
            this.activity = activity;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Reads the activity's fields from the background thread; the loop checks isCancelled
            // so onStop's cancel ends it early.
            Playlist playlist = activity.playlist;
            AudioCacheService cache = activity.audioCacheService;
            if (playlist != null && cache != null) {
                for (int i = 0; i < playlist.size() && !isCancelled(); i++) {
                    String uri = playlist.getUri(i);
                    if (cache.isCached(uri) && !activity.isFileDownloaded(uri)) {
                        cache.setAvailable(uri, false);
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // onPostExecute runs on the main thread and is skipped after a cancel, so infoLoaded
            // is set only by a completed check.
            activity.infoLoaded = true;
            BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    static class UpdateRunnable implements Runnable {
        private final Podcast15971 activity;

        UpdateRunnable(Podcast15971 activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    static class StatusListener implements ProgressTicker.Callback {
        private final Podcast15971 activity;

        StatusListener(Podcast15971 activity) {
            this.activity = activity;
        }

        @Override
        public void onTick() {
            // Runs the redraw directly instead of posting it.
            activity.updateRunnable.run();
        }
    }

    /**
     * Holds the episode intent until LifecycleHelper.launch runs it.
     */
    static class EpisodeRunnable implements Runnable {
        private final Podcast15971 activity;
        private final Intent intent;

        EpisodeRunnable(Podcast15971 activity, Intent intent) {
            this.activity = activity;
            this.intent = intent;
        }

        @Override
        public void run() {
            activity.startActivity(intent);
        }
    }

    /**
     * Delivers a live stream's metadata. An empty result marks the stream's URI as a bad status
     * page, so isNewHtml skips it next time.
     */
    static class StreamResultCallback implements StreamMetadataListener {
        private final Podcast15971 activity;
        private final AudioItem item;

        StreamResultCallback(Podcast15971 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onStreamMetadata(StreamMetadata m) {
            // Identity comparison with the shared empty instance.
            if (m == StreamMetadata.empty()) {
                activity.lastBadHtml = item.getUri();
            }
            activity.showTrackInfo(item, m);
        }
    }

    /**
     * Fills the track-info fields from a file's or asset's tags and shows the dialog. Without a
     * title tag the item's own title is used.
     */
    static class TrackInfoCallback implements TrackInfoListener {
        private final Podcast15971 activity;
        private final AudioItem item;

        TrackInfoCallback(Podcast15971 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onTrackInfo(String title, String artist, String album, String year) {
            activity.currentTask = null;
            activity.currentItem = null;
            // An empty tag title falls back to the item's title.
            activity.trackInfoTitle = title.length() > 0 ? title : item.getTitle();
            activity.trackInfoArtist = artist;
            activity.trackInfoAlbum = album;
            activity.trackInfoYear = year;
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.getDescription();
            activity.showingTrackInfo = true;
            // removeDialog drops the progress dialog's saved state, so recreation won't bring it
            // back; showingTrackInfo is set first because onPrepareDialog fills the info dialog
            // only when it is true.
            activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
            activity.showDialog(DIALOG_TRACK_INFO);
        }

        @Override
        public void onTrackInfoError(String message) {
            activity.currentTask = null;
            activity.currentItem = null;
            // An error is posted to uiHandler before it touches dialogs, unlike the inline result
            // path.
            activity.uiHandler.post(new IoErrorRunnable(activity, item));
        }
    }

    static class ShowTrackInfoRunnable implements Runnable {
        private final Podcast15971 activity;
        private final AudioItem item;
        private final StreamMetadata metadata;

        ShowTrackInfoRunnable(Podcast15971 activity, AudioItem item, StreamMetadata metadata) {
            this.activity = activity;
            this.item = item;
            this.metadata = metadata;
        }

        @Override
        public void run() {
            // Order matters: fields, then the flag, then the dialogs, since the info dialog's
            // onPrepareDialog reads both.
            activity.setTrackInfo(item, metadata);
            activity.showingTrackInfo = true;
            activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
            activity.showDialog(DIALOG_TRACK_INFO);
        }
    }

    static class IoErrorRunnable implements Runnable {
        private final Podcast15971 activity;
        private final AudioItem item;

        IoErrorRunnable(Podcast15971 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void run() {
            // Removes the progress dialog and toasts the failing URI.
            activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
            Toast.makeText(activity, activity.getString(R.string.error_message, item.getUri()),
                    Toast.LENGTH_LONG).show();
        }
    }

    static class NoTrackRunnable implements Runnable {
        private final Podcast15971 activity;

        NoTrackRunnable(Podcast15971 activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
            Toast.makeText(activity, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Restores the saved scroll offset of the track-info text.
     */
    static class ScrollToEndRunnable implements Runnable {
        private final Podcast15971 activity;
        private final ScrollView scrollView;

        ScrollToEndRunnable(Podcast15971 activity, ScrollView scrollView) {
            this.activity = activity;
            this.scrollView = scrollView;
        }

        @Override
        public void run() {
            scrollView.scrollTo(0, activity.trackInfoScrollY);
        }
    }

    static class InfoPositiveListener implements DialogInterface.OnClickListener {
        private final Podcast15971 activity;

        InfoPositiveListener(Podcast15971 activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Clearing the flag stops onPrepareDialog from filling views and is saved, so
            // recreation doesn't treat the dialog as open.
            activity.showingTrackInfo = false;
        }
    }

    static class InfoCancelListener implements DialogInterface.OnCancelListener {
        private final Podcast15971 activity;

        InfoCancelListener(Podcast15971 activity) {
            this.activity = activity;
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            activity.showingTrackInfo = false;
        }
    }

    /**
     * Cancelling the "getting track info" dialog cancels the lookup, so no result shows later.
     */
    static class ProgressCancelListener implements DialogInterface.OnCancelListener {
        private final Podcast15971 activity;

        ProgressCancelListener(Podcast15971 activity) {
            this.activity = activity;
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            if (activity.currentTask != null) {
                activity.currentTask.cancel(true);
                activity.currentTask = null;
            }
            // currentItem is cleared too, so it isn't saved and the lookup isn't restarted.
            activity.currentItem = null;
        }
    }

}
