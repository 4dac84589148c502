/*
 * Shows a podcast's episode list and ties it to two bound services, an audio player service and a
 * download cache service. The playlist is either built directly from resource arrays or, when
 * expandable, loaded or expanded by the playlist manager service, whose broadcasts then set the
 * playlist field. The player service is then given that playlist, the list adapter gets the cache
 * service, and the adapter redraws rows as broadcasts report progress. onStart binds both services
 * and registers four broadcast receivers, and onStop undoes each of these, saves an expandable
 * playlist and cancels the cache scan. Per-row context menus drive downloads, playback, deletion,
 * sharing, ringtones and a track info lookup shown behind a progress dialog.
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

public class Podcast21898 extends SherlockListActivity implements View.OnClickListener {
	
	/**
	 * Static, so shared by every instance; it supplies the action bar style for the list screen.
	 */
	private static ThemeHelper bannerHelper = new ThemeHelper();
	
	/**
	 * -1 means not yet read; onCreate fills it from MenuHelper only in that case.
	 */
	int themeId = -1;
	/**
	 * Playlist shown in the list and handed to the services. The playlist manager receiver
	 * replaces it after a load or expansion, and it may be null until then.
	 */
	Playlist playlist;
	PlaybackListener loadTask;

	/**
	 * Display rotation recorded at the end of onCreate; -1 until then.
	 */
	private int rotation = -1;

	/**
	 * Read again from preferences in every onStart.
	 */
	private PlayMode sourceMode = PlayMode.STREAM;

	/**
	 * Added to each list position to get a playlist index, in clicks and in both context menu
	 * methods.
	 */
	private int listOffset;
	/**
	 * Track whose info is being looked up. Set before the progress dialog is shown, cleared when a
	 * result, error or cancel arrives, and saved across recreation.
	 */
	AudioItem trackInfoItem;
	private View trackInfoView;
	/**
	 * Vertical scroll of the details dialog; saved in onSaveInstanceState and reapplied by
	 * ScrollToBottomRunnable.
	 */
	int trackInfoScrollY;
	/**
	 * Texts for the details dialog, filled by setTrackInfo or TrackInfoCallback; a null or empty
	 * one hides its section in onPrepareDialog.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private Podcast21898$AudioServiceReceiver audioReceiver;
	
	/**
	 * Set and cleared by CacheServiceConnection. While it is null, callers send intents to the
	 * cache service instead of calling it.
	 */
	AudioCacheService cacheService;
	AudioService audioService;

	private ImageView backgroundImage;

	private Toast toast = null;

	/**
	 * True only on a fresh start; the first refreshList that finds a playlist and a bound service
	 * may auto-play track 0, then clears it.
	 */
	boolean needsInitialSync;

	/**
	 * The bound flags are set by the connection callbacks and the binding flags when bindService
	 * is called, so together they cover the wait and stop onStart from binding twice or onStop
	 * from skipping an unbind.
	 */
	boolean serviceBound = false;
	private boolean serviceBinding = false;
	boolean audioCacheBound = false;
	private boolean audioCacheBinding = false;
	boolean initialized = false;
	
	private final Handler handler = new Handler();

	private TextView titleView;
	TextView timeView;
	SeekBar seekBar;
	private MenuItem refreshMenuItem;
	/**
	 * Set when the spinner is requested before the refresh menu item exists; onCreateOptionsMenu
	 * shows it then.
	 */
	private boolean refreshPending;
	/**
	 * Whether the refresh menu item is kept; set only for expandable playlists.
	 */
	private boolean needRefreshAction;
	private boolean retainingConfig;
	/**
	 * List scroll state carried from onRestoreInstanceState to onResume, then cleared.
	 */
	private Parcelable listState;
	
	//configurable options
	private boolean playlistExpandable;
	/**
	 * Each flag gates one context menu action or menu item; all are fixed values in this class.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = false;
	/**
	 * Static, so one value for all instances; gates the download entries of the context menu.
	 */
	private static boolean downloadMenuEnabled = false;

	/**
	 * Last text passed to setStatusText, kept so it can be restored after recreation.
	 */
	private String statusText;
	
	private Podcast21898$AudioCacheServiceReceiver cacheReceiver;
	private Podcast21898$PlaylistManagerReceiver playlistReceiver;
	private Podcast21898$SetRingtoneReceiver ringtoneReceiver;
	
	/**
	 * True while the details dialog is meant to be open; saved across recreation and cleared by OK
	 * or cancel.
	 */
	boolean showingTrackInfo;
	/**
	 * URI of the last live stream whose metadata came back empty; differsFromLastHtml compares
	 * against it to skip querying that stream again.
	 */
	volatile String lastBadHtml;
	
	/** Called when the activity is first created. */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);
        
		// A value read earlier is kept; only -1 triggers a fresh read.
		if (themeId == -1) {
			themeId = MenuHelper.getThemeId(this);
		}

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			MenuHelper.setupActionBar(actionBar, false, bannerHelper.getStyle(this, "list"));
			MenuHelper.applyTheme(this, actionBar, themeId);
		}

		ListView view = getListView();
		
		registerForContextMenu(view);
		
		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null) {
			ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.podcast21898_background_image);
		}
		
		// Restores what onSaveInstanceState wrote; each key here must match the one written there.
		boolean needToShowTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// The key must stay identical to the one written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			
			// A lookup was pending when state was saved; here this only makes the playlist load
			// below pass a max age of 0.
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				needToShowTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText  = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				// Reapplied at once; setStatusText finds the title view by itself.
				setStatusText(statusText);
			}
			refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		// Only a start without saved state may auto-start playback on the first list refresh.
		needsInitialSync = (savedInstanceState == null);

		// If the manager is already loading or expanding, its broadcast will deliver the playlist,
		// so no new build or load starts here.
		final boolean expandable = Podcast21898_PlaylistManager.isLoadingOrExpanding(this);
		if (!expandable) {
			// The track type and file arrays decide whether the manager must expand the list or it
			// can be built right here.
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast21898_track_types, R.array.Podcast21898_track_files);
			
			if (!playlistExpandable) {
				// Not expandable: the playlist is built synchronously from the resource arrays and
				// shown at once.
				playlist = new PlaylistBuilder(this)
					.setPath("Podcast21898/podcast_playlist_522861_352275_21898")
					.setTracks(this, R.array.Podcast21898_track_files, R.array.Podcast21898_track_titles, R.array.Podcast21898_track_descriptions, R.array.Podcast21898_track_types)
					.setType(PlaylistType.MANUAL)
					.setShuffleMode(getShuffleMode())
					.setRepeatMode(RepeatMode.OFF)
					.setActivityClassName("com.talsaza.pirith.Podcast21898_Episode")
					.build();
				refreshList(view);
			} else {
				needRefreshAction = true;
				// Sent as MAX_AGE_MILLISECS: 86400000 ms is 24 hours. 0 is sent instead when the
				// details dialog is open or a lookup is pending.
				long expectedUpdateRate = 86400000;	//one day
				if (showingTrackInfo || needToShowTrackInfo) {
					expectedUpdateRate = 0;
				}
				loadPlaylist(expectedUpdateRate);
			}
		} else {
			// After recreation the restored flags are kept; only a fresh start computes them here.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Podcast21898_track_types, R.array.Podcast21898_track_files);
				needRefreshAction = playlistExpandable;
			}
			// Only expansion shows the spinner, not a plain load; if the menu isn't built yet,
			// showRefreshIndicator defers it through refreshPending.
			if (Podcast21898_PlaylistManager.isExpanding(this)) {
				showRefreshIndicator();
			}
		}
		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		LifecycleHelper.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));
        
		ThemeHelper2.apply(this);

		//remember the current screen rotation
		WindowManager windowService = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = windowService.getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
		
    }
	
    @Override
    protected void onStart() {
    	super.onStart();
    	
		LifecycleHelper.onStart(this);
    	
    	MenuHelper.updateActionBar(getSupportActionBar(), themeId);
    	
    	// Read on every start, so preference changes made on another screen apply on return.
    	sourceMode = PodcastPreferences.getDefaultPlayMode(this);

		// Guarded by the bound and binding flags, so repeated starts do not bind twice.
		bindPlayerService();
		
		// The flag is set before bindService, so another onStart before the connection arrives
		// does not bind again.
		if (!audioCacheBound && !audioCacheBinding) {
			audioCacheBinding = true;
			bindService(new Intent("com.talsaza.pirith.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
        
        // Each receiver is null after onStop, so every start registers a fresh set and every stop
        // unregisters it.
        if (cacheReceiver == null) {
        	final IntentFilter filter = new IntentFilter("com.talsaza.pirith.AudioCache.broadcast.DOWNLOADED");
        	filter.addAction("com.talsaza.pirith.AudioCache.broadcast.STATUS_CHANGE");
        	filter.addAction("com.talsaza.pirith.AudioCache.broadcast.ALREADY_IN_CACHE");
        	filter.addAction("com.talsaza.pirith.AudioCache.broadcast.DELETED");
        	filter.addAction("com.talsaza.pirith.AudioCache.broadcast.LOADED");
        	filter.addAction("com.talsaza.pirith.AudioCache.broadcast.CANCELLED");
        	filter.addAction("com.talsaza.pirith.AudioCache.broadcast.ERROR");
        	filter.addCategory(Intent.CATEGORY_DEFAULT);
        	cacheReceiver = new Podcast21898$AudioCacheServiceReceiver(this);
        	if (cacheReceiver != null) {
        		registerReceiver(cacheReceiver, filter);
        	}
        }
    	//update UI when audio service changes state
        if (audioReceiver == null) {
        	final IntentFilter filter = new IntentFilter("com.talsaza.pirith.broadcast.STATE_CHANGED");
        	filter.addAction("com.talsaza.pirith.broadcast.NOW_PLAYING_TEXT_CHANGED");
        	filter.addAction("com.talsaza.pirith.broadcast.POSITION_CHANGED");
        	filter.addAction("com.talsaza.pirith.broadcast.TRACK_CHANGED");
        	filter.addAction("com.talsaza.pirith.broadcast.ERROR");
        	filter.addCategory(Intent.CATEGORY_DEFAULT);
        	audioReceiver = new Podcast21898$AudioServiceReceiver(this);
        	if (audioReceiver != null) {
        		registerReceiver(audioReceiver, filter);
        	}
        }
        
		if (ringtoneReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.talsaza.pirith.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.talsaza.pirith.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new Podcast21898$SetRingtoneReceiver(this);
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}
		
		if (playlistReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.talsaza.pirith.Podcast21898.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.talsaza.pirith.Podcast21898.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.talsaza.pirith.Podcast21898.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.talsaza.pirith.Podcast21898.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.talsaza.pirith.Podcast21898.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new Podcast21898$PlaylistManagerReceiver(this);
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}
	}

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onStop()
     */
    @Override
    protected void onStop() {
    	super.onStop();
    	// An expandable playlist is saved here unless the manager is already saving or expanding,
    	// so two writes do not overlap.
    	if (playlistExpandable && !Podcast21898_PlaylistManager.isSavingOrExpanding(this)) {
    		savePlaylist();
    	}
    	// The cache scan is cancelled; its loop checks isCancelled between tracks.
    	if (infoTask != null) {
    		infoTask.cancel(true);
    		infoTask = null;
    	}
    	// Also unbinds while a bind is pending, since bindService was already called. The flags
    	// are reset here because onServiceDisconnected is not called when the client unbinds.
    	if (serviceBound || serviceBinding) {
        	unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
        }
    	
        // The adapter drops its cache service before the cache connection is unbound.
        PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
        if (adapter != null) {
        	adapter.setCacheService((PlaybackListener) null);
        }
    	
		if (audioCacheBound || audioCacheBinding) {
			unbindService(cacheConnection);
			audioCacheBound = false;
			audioCacheBinding = false;
		}
        if (cacheReceiver != null) {
        	unregisterReceiver(cacheReceiver);
        	cacheReceiver = null;
        }
        
        if (audioReceiver != null) {
        	unregisterReceiver(audioReceiver);
        	audioReceiver = null;
        }
        
        if (ringtoneReceiver != null) {
        	unregisterReceiver(ringtoneReceiver);
        	ringtoneReceiver = null;
        }
        
        if (playlistReceiver != null) {
        	unregisterReceiver(playlistReceiver);
        	playlistReceiver = null;
        }
        
    	// Both views are looked up again after a restart; the audio receiver skips seek updates
    	// while seekBar is null.
    	titleView = null;
    	seekBar = null;
    	
        // The refresh menu item may outlive the stop, so its spinner is cleared and refreshPending
        // reset.
        hideRefreshIndicator();

		LifecycleHelper.onStop(this);
    }
    
	/*
	 * (non-Javadoc)
	 * @see android.app.ListActivity#onListItemClick(android.widget.ListView, android.view.View, int, long)
	 */
	@Override
	protected void onListItemClick(ListView l, View v, final int position, long id) {
		
		// listOffset shifts list positions to playlist indexes; a negative result opens no episode
		// screen.
		final int actualIndex = listOffset + position;
		
		if (actualIndex >= 0) {
			Intent intent = new Intent(this, Podcast21898_Episode.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("TRACK_INDEX", actualIndex);
			// Publishes this playlist through the manager's static current playlist before the
			// episode screen starts.
			Podcast21898_PlaylistManager.setCurrentPlaylist(playlist);
			// The start is handed to LifecycleHelper as a runnable instead of calling
			// startActivity directly.
			LifecycleHelper.launch(this, new EpisodeRunnable(this, intent));
		}
		
		super.onListItemClick(l, v, position, id);
	}
	
	@Override
    public void onSaveInstanceState(Bundle bundle) {
    	super.onSaveInstanceState(bundle);
    	
    	// Also kept in listState, alongside the copy in the bundle.
    	listState = getListView().onSaveInstanceState();
    	
    	bundle.putParcelable("listState", listState);
    	
    	// Written only while a lookup is pending; onCreate checks whether it is present.
    	if (trackInfoItem != null) {
    		bundle.putParcelable("GettingTrackInfo", trackInfoItem);
    	}
    	bundle.putString("LastBad7Html", lastBadHtml);
    	bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
    	// The scroll offset is read from the dialog only while it shows; otherwise the key is not
    	// written and onCreate falls back to 0.
    	if (showingTrackInfo && trackInfoView != null) {
    		View scroller = trackInfoView.findViewById(R.id.scrollview);
    		if (scroller != null) {
    			trackInfoScrollY = scroller.getScrollY();
    			bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
    		}
    	}
    	bundle.putString("TrackInfoTitle", trackInfoTitle);
    	bundle.putString("TrackInfoAlbum", trackInfoAlbum);
    	bundle.putString("TrackInfoArtist", trackInfoArtist);
    	bundle.putString("TrackInfoYear", trackInfoYear);
    	bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
    	bundle.putString("TrackInfoDescription", trackInfoDescription);
    	bundle.putBoolean("StartProgressWhenActionReady", refreshPending);
    	bundle.putBoolean("NeedRefreshAction", needRefreshAction);
    	bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
    	bundle.putString("StatusText", statusText);
	}

    
    @Override
    public Object onRetainNonConfigurationInstance() {
    	// Marks a configuration change in progress; onPause resets the flag.
    	retainingConfig = true;
    	return super.onRetainNonConfigurationInstance();
    }
    
    @Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
    	super.onRestoreInstanceState(savedInstanceState);
    	// Kept until onResume, where the list view applies it.
    	listState = savedInstanceState.getParcelable("listState");
    }
    
    
	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed() {
		LifecycleHelper.onBackPressed(this);
		super.onBackPressed();
	}

	/*
	 * (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			final int viewId = view.getId();
			if (viewId == R.id.play) {
				if (audioService != null) {
					// The service gets this playlist before PLAY, so TRACK_INDEX is read against
					// it. Play starts at the playlist's current index, or at 0 without a playlist.
					audioService.setPlaylist(playlist);
					audioService.refresh();
					
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackIndex = 0;
					if (playlist != null) {
						trackIndex = playlist.getCurrentIndex();
					}
					intent.putExtra("com.talsaza.pirith.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.talsaza.pirith.extra.PLAYER_TYPE", 2);
					startService(intent);
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (viewId == R.id.prev) {
				// While the service plays this playlist, stepping is left to the service.
				// Otherwise only the playlist's current index moves and the rows redraw.
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.previous();
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(Podcast21898.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.next(AdvanceReason.MANUAL);
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(Podcast21898.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.indicator_shuffle_box) {
				// Toggles between SEQUENTIAL and SHUFFLE; the toast shows only when a playlist
				// exists to take the new mode.
				ShuffleMode mode = getShuffleMode();
				
				String toastText;
				if (mode == ShuffleMode.SEQUENTIAL) {
					mode = ShuffleMode.SHUFFLE;
					toastText = getString(R.string.audio_shuffle_is_on);
				} else {
					mode = ShuffleMode.SEQUENTIAL;
					toastText = getString(R.string.audio_shuffle_is_off);
				}
				if (playlist != null) {
					playlist.setShuffleMode(mode);
					Toast.makeText(this, toastText, Toast.LENGTH_SHORT).show();
				}
			} else if (viewId == R.id.indicator_repeat_box) {
				// Cycles the stored mode OFF, ONE_TRACK, ALL_TRACKS and back to OFF; for example a
				// stored ONE_TRACK becomes ALL_TRACKS, which is applied and stored.
				RepeatMode mode = RepeatMode.valueOf(getSharedPreferences("com.talsaza.pirith.SoundBoardActivity", MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name()));
				
				switch(mode) {
				case OFF:
					applyRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					applyRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					applyRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.actionbarsherlock.app.SherlockListActivity#onContextItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		// onCreateContextMenu adds each item with the row position as its id and the action as its
		// group; -1 is passed to the superclass.
		final int index = item.getItemId();
		boolean handled = false;
		if (index != -1) {
			final int menuId = item.getGroupId();
			
			// Row position plus listOffset gives the playlist index, the same shift used when the
			// menu was built.
			final int actualIndex = index + listOffset;
			
			Intent intent = null;
			switch(menuId) {
			case 1:
				if (ringtoneEnabled) {
					setAsRingtone(actualIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (notificationEnabled) {
					setAsRingtone(actualIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (alarmEnabled) {
					setAsRingtone(actualIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			case 4:
				if (shareEnabled) {
					if (playlist != null) {
						AudioItem track = playlist.getItem(actualIndex);
						
						if (track != null) {
							String sharedText = describeTrack(track);
							// An empty description falls back to the screen title, also wrapped in
							// listening_to.
							if (sharedText.length() == 0) {
								sharedText = MenuHelper.getTitle(this, themeId);
								sharedText = getString(R.string.listening_to, sharedText);
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, sharedText);
						} else {
							Toast.makeText(Podcast21898.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(Podcast21898.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			case 6:
				if (playlist != null) {
					AudioItem track = playlist.getItem(actualIndex);
					
					if (track != null) {
						track.getType().isLiveStream();
						trackInfoItem = track;
						trackInfoScrollY = 0;
						// trackInfoItem must be set before showDialog, because onPrepareDialog
						// reads it to start the lookup; scroll starts at 0 for a new track.
						showDialog(DIALOG_GET_TRACK_INFO);
					}
				}
				break;
			case 11:
				if (playlist != null) {
					AudioItem track = playlist.getItem(actualIndex);
					
					// Only remote, non-live tracks are downloaded. With the cache bound it is
					// called directly; otherwise an intent carries the URI and AUTOPLAY true, so
					// the cache receiver plays the track once it is downloaded or found in the
					// cache.
					if (track != null && track.isRemote() && !track.getType().isLiveStream()) {
						if (cacheService != null) {
							cacheService.download(track.getUri(), false, true);
						} else {
							intent = new Intent("com.talsaza.pirith.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.talsaza.pirith.extra.FROM_URI", track.getUri());
							intent.putExtra("com.talsaza.pirith.extra.AUTOPLAY", true);
							startService(intent);
						}
					}
				}
				break;
			case 12:
				if (playlist != null) {
					AudioItem track = playlist.getItem(actualIndex);
					
					// Same as group 11, but with AUTOPLAY false, so the file is only stored.
					if (track != null && track.isRemote() && !track.getType().isLiveStream()) {
						if (cacheService != null) {
							cacheService.download(track.getUri(), false, false);
						} else {
							intent = new Intent("com.talsaza.pirith.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.talsaza.pirith.extra.FROM_URI", track.getUri());
							intent.putExtra("com.talsaza.pirith.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			case 13:
				// Cancelling needs the bound cache service; without it this choice does nothing.
				if (playlist != null && cacheService != null) {
					AudioItem track = playlist.getItem(actualIndex);
					if (track != null) {
						cacheService.cancelDownload(track.getUri());
					}
				}
				break;
			case 14:
				// Stream (14) and play (15) both go through playTrack, which resumes from the
				// cache's saved progress.
				playTrack(actualIndex);
				break;
			case 15:
				playTrack(actualIndex);
				break;
			case 16:
				// Pause and stop act only when the service is on this playlist and this row is its
				// current track.
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(actualIndex)) {
					audioService.refresh();
					audioService.setManualControl(true);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case 17:
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(actualIndex)) {
					audioService.refresh();
					audioService.setManualControl(true);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			case 18:
				if (audioService != null && playlist != null) {
					boolean playerStopped = false;
					// Rewinding the playing track seeks the player to 0 and clears the saved
					// progress. For any other track only the saved progress is reset, and that
					// needs the cache service. The rows redraw only if something changed.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(actualIndex)) {
						playerStopped = true;
						audioService.refresh();
						audioService.setManualControl(true);
						audioService.seekTo(0);
					
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(actualIndex), 0);
						}
					} else {
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(actualIndex), 0);
							playerStopped = true;
						}
					}
					if (playerStopped) {
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				if (playlist != null) {
					AudioItem track = playlist.getItem(actualIndex);
					
					if (track != null) {
						if (cacheService != null) {
							cacheService.deleteFile(track.getUri());
						} else {
							intent = new Intent("com.talsaza.pirith.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.talsaza.pirith.extra.FROM_URI", track.getUri());
							startService(intent);
						}
					}
				}
				break;
			default:
				// Unknown groups return here and skip handled = true below.
				return super.onContextItemSelected(item);
			}
			handled = true;
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}
	
	/* (non-Javadoc)
	 * @see com.actionbarsherlock.app.SherlockListActivity#onCreateContextMenu(android.view.ContextMenu, android.view.View, android.view.ContextMenu.ContextMenuInfo)
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// The cast holds for the list view registered in onCreate.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		
		final int actualIndex = info.position + listOffset;

		// An invalid index gets no entries at all, not even share or track info.
		if (playlist != null && playlist.isValidIndex(actualIndex)) {
			AudioItem track = playlist.getItem(actualIndex);
			if (track != null) {
				menu.setHeaderTitle(track.getTitle());
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			// Without the cache service only share and track info are offered.
			if (cacheService != null) {
				// Show the context menu for this track
				if (track != null && track.isRemote() && !track.isLocalFile() && !cacheService.isCached(track.getUri())) {
					if (downloadMenuEnabled) {
						boolean canDownload = false;
						String uri = track.getUri();
						if (cacheService != null) {
							CacheStatus status = cacheService.getStatus(uri);
							// Download is offered unless the URI is queued, downloading,
							// downloaded or playing; for example STREAMING still allows a plain
							// download but not download-and-play.
							canDownload = (status != CacheStatus.QUEUED && status != CacheStatus.DOWNLOADING && status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING);
						}
						if (canDownload) {
							if (cacheService.getStatus(track.getUri()) != CacheStatus.STREAMING) {
								menu.add(11, info.position, 0, R.string.audio_context_menu_download_and_play);
							}
							menu.add(12, info.position, 0, R.string.audio_context_menu_download);
						}
					}
					
					// Cancel is offered only during an active download.
					boolean isBusyDownloading = false;
					String uri = track.getUri();
					if (cacheService != null) {
						CacheStatus status = cacheService.getStatus(uri);
						isBusyDownloading = (status == CacheStatus.DOWNLOADING);
					}
					
					if (isBusyDownloading) {
						menu.add(13, info.position, 0, R.string.audio_context_menu_cancel_download);
					}
					
					boolean canStream = false;
					uri = track.getUri();
					if (cacheService != null) {
						CacheStatus status = cacheService.getStatus(uri);
						// Streaming is offered unless the URI is already streaming, downloading,
						// downloaded or playing.
						canStream = (status != CacheStatus.STREAMING && status != CacheStatus.DOWNLOADING && status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING);
					}
					if (canStream) {
						menu.add(14, info.position, 0, R.string.audio_context_menu_stream);
					}
					
					// True when the service plays this playlist and this row is its current track.
					boolean playerStarted = false;
					if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(actualIndex)) {
						playerStarted = true;
					}
					
					if (playerStarted && audioService.isPlaying()) {
						menu.add(16, info.position, 0, R.string.audio_context_menu_pause);
					}
					
					if (playerStarted && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(17, info.position, 0, R.string.audio_context_menu_stop);
						
						// Rewind appears once the player has moved past 0; for any other row it
						// depends on the cache's saved progress.
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(18, info.position, 0, R.string.audio_context_menu_rewind);
						}
					} else {
						if (cacheService.getProgress(track.getUri()) > 0) {
							menu.add(18, info.position, 0, R.string.audio_context_menu_rewind);
						}
					}
					
				} else {
					boolean playerStarted = false;
					if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(actualIndex)) {
						playerStarted = true;
					}
					
					// The state comes from the playlist, which syncPlaylistWithService copies from
					// the service.
					PlayerState playerState = playlist.getPlayerState();
					// Play is offered unless this row is the current track and is already playing.
					if (!playerStarted || playerState != PlayerState.Playing) {
						menu.add(15, info.position, 0, R.string.audio_context_menu_play);
					}
					
					if (playerStarted) {
						if (playerState == PlayerState.Playing || playerState == PlayerState.Preparing) {
							menu.add(16, info.position, 0, R.string.audio_context_menu_pause);
						}
						
						
						if (playerState != PlayerState.Stopped) {
							menu.add(17, info.position, 0, R.string.audio_context_menu_stop);
						}
						
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(18, info.position, 0, R.string.audio_context_menu_rewind);
						}
					} else {
						if (cacheService.getProgress(track.getUri()) > 0) {
							menu.add(18, info.position, 0, R.string.audio_context_menu_rewind);
						}
					}
					// Delete is offered only for files the cache holds.
					if (track != null && cacheService.isCached(track.getUri())) {
						menu.add(19, info.position, 0, R.string.audio_context_menu_delete);
					}
				}
			}
			
			if (shareEnabled) {
				menu.add(4, info.position, 0, R.string.audio_context_menu_share);
			}
			menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
		}
	}

	/**
	 * Ids given to showDialog and removeDialog and switched on in onCreateDialog and
	 * onPrepareDialog.
	 */
	private static final int DIALOG_EULA = 0;
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GET_TRACK_INFO = 3;
	
	/* (non-Javadoc)
	 * @see com.actionbarsherlock.app.SherlockListActivity#onCreateDialog(int)
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch(id) {
		case DIALOG_EULA:
			
			dialog = DialogFactory.create(this);
			break;
		case DIALOG_TRACK_INFO:
			final LayoutInflater factory = LayoutInflater.from(this);
		    // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState can
		    // read its scroll offset.
		    trackInfoView = factory.inflate(R.layout.audio_track_info, null);
			
			dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new TrackInfoOkListener(this))
		    	.setOnCancelListener(new TrackInfoCancelListener(this))
				.create();
			break;
		case DIALOG_GET_TRACK_INFO:
			{
				// Indeterminate wait shown while onPrepareDialog's lookup runs; cancelling it
				// stops the lookup.
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new ProgressCancelListener(this));
			}
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		
		return dialog;
	}
	

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		
		// With the share provider off, the share item is removed from the menu.
		if (shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				ShareActionProvider provider = (ShareActionProvider) item.getActionProvider();
				if (provider != null) {
					provider.setShareHistoryFileName("share_history.xml");
					provider.setShareIntent(buildShareIntent());
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		
		MenuHelper.addCommonItems(inflater, menu, true);

		// The item is kept only when a refresh action is wanted, and a spinner requested before
		// the menu existed is shown now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshPending) {
				showRefreshIndicator();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(menu);
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		LifecycleHelper.onDestroy(this);
		
		super.onDestroy();
		
		AudioService service = audioService;
		
		// The running track info lookup is cancelled, and references to the item, service and
		// background image are dropped.
		if (currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}
		trackInfoItem = null;
		
		audioService = null;
		
		if (backgroundImage != null) {
			// Both drawables are cleared before the view reference is dropped.
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.actionbarsherlock.app.SherlockActivity#onOptionsItemSelected(com.actionbarsherlock.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		
		switch (item.getItemId()) {
		case R.id.refresh:
			// Scroll and player state are saved first, since the list is rebuilt when the
			// expansion broadcast arrives.
			savePlaybackState();
			expandPlaylist();
			handled = true;
			break;
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			
			handled = true;
			break;
		case R.id.preferences:
			startActivity(new Intent(this, PodcastPreferences.class));
			handled = true;
			break;
		case R.id.share:
			startActivity(buildShareIntent());
			handled = true;
			break;
		case R.id.shuffle_mode_on:
			ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;
			break;
		case R.id.shuffle_mode_off:
			ShuffleMode sequentialShuffleMode = ShuffleMode.SEQUENTIAL;
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				applyRepeatMode(RepeatMode.OFF, null);
				
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				applyRepeatMode(RepeatMode.ALL_TRACKS, null);
				
				handled = true;
			}
			
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				applyRepeatMode(RepeatMode.ONE_TRACK, null);
			
				handled = true;
			}
			break;
		case R.id.goto_current_track:
			if (playlist != null && audioService != null) {
				boolean playingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				
				// -1 means the playlist has no current track; the episode screen opens only for a
				// playlist the service is playing.
				if (playingCurrentPlaylist && currentTrack != -1) {
					Intent intent = new Intent(this, Podcast21898_Episode.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("TRACK_INDEX", currentTrack);
					Podcast21898_PlaylistManager.setCurrentPlaylist(playlist);
					startActivity(intent);
				} else {
					Toast.makeText(Podcast21898.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Podcast21898.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
			
			handled = true;
			break;
		default:
			break;
		}
		// Items left unhandled go to MenuHelper's shared items, then to the superclass.
		return handled || MenuHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
	}

	void playTrack(int actualIndex) {
		if (playlist != null) {
			// The index is set first, so the service, handed this playlist below, points at the
			// chosen track.
			playlist.setCurrentIndex(actualIndex);
		}
		// The adapter is read at the playlist index, so adapter rows must line up with playlist
		// indexes.
		final AudioItem track = (AudioItem) getListAdapter().getItem(actualIndex);
		if (track != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.refresh();
				
				audioService.setManualControl(true);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.talsaza.pirith.extra.TRACK_INDEX", actualIndex);
				
				if (cacheService != null) {
					// Any saved progress of 0 or more is sent as SEEK_TO so playback resumes
					// there; a value below 0 sends no seek.
					final int progress = cacheService.getProgress(track.getUri());
					if (progress >= 0) {
						intent.putExtra("com.talsaza.pirith.extra.SEEK_TO", progress);
					}
				}
				startService(intent);
				// Cleared so setStatusText looks the title view up again.
				titleView = null;
				
				// Binds with the PLAY intent when not bound yet; serviceBinding is set before the
				// call, as in bindPlayerService.
				if (!serviceBound) {
					serviceBinding = true;
					bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				}
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		LifecycleHelper.onPause(this);
		
		super.onPause();
		
		// Scroll position and player state go to preferences on every pause; refreshList later
		// restores the scroll from them.
		savePlaybackState();
		
		retainingConfig = false;
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onPrepareDialog(int, android.app.Dialog)
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		if (id == DIALOG_TRACK_INFO) {
			// Each section (artist, album, year, stream status, description) shows its heading,
			// rule and text only when its value is non-empty; otherwise all three are hidden.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleView.setText(trackInfoTitle);
					} else {
						titleView.setText(getString(R.string.track_has_no_title));
					}
				}
				
				View artistLabel = trackInfoView.findViewById(R.id.artist_heading);
				View artistRule = trackInfoView.findViewById(R.id.artist_line);
				TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistLabel != null) {
						artistLabel.setVisibility(View.VISIBLE);
					}
					if (artistRule != null) {
						artistRule.setVisibility(View.VISIBLE);
					}
					if (artistView != null) {
						artistView.setText(trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistLabel != null) {
						artistLabel.setVisibility(View.GONE);
					}
					if (artistRule != null) {
						artistRule.setVisibility(View.GONE);
					}
					if (artistView != null) {
						artistView.setVisibility(View.GONE);
					}
				}

				View albumLabel = trackInfoView.findViewById(R.id.album_heading);
				View albumRule = trackInfoView.findViewById(R.id.album_line);
				TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumLabel != null) {
						albumLabel.setVisibility(View.VISIBLE);
					}
					if (albumRule != null) {
						albumRule.setVisibility(View.VISIBLE);
					}
					if (albumView != null) {
						albumView.setText(trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumLabel != null) {
						albumLabel.setVisibility(View.GONE);
					}
					if (albumRule != null) {
						albumRule.setVisibility(View.GONE);
					}
					if (albumView != null) {
						albumView.setVisibility(View.GONE);
					}
				}

				View yearLabel = trackInfoView.findViewById(R.id.year_heading);
				View yearRule = trackInfoView.findViewById(R.id.year_line);
				TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearLabel != null) {
						yearLabel.setVisibility(View.VISIBLE);
					}
					if (yearRule != null) {
						yearRule.setVisibility(View.VISIBLE);
					}
					if (yearView != null) {
						yearView.setText(trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearLabel != null) {
						yearLabel.setVisibility(View.GONE);
					}
					if (yearRule != null) {
						yearRule.setVisibility(View.GONE);
					}
					if (yearView != null) {
						yearView.setVisibility(View.GONE);
					}
				}

				View scLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
				View scRule = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView scView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (scLabel != null) {
						scLabel.setVisibility(View.VISIBLE);
					}
					if (scRule != null) {
						scRule.setVisibility(View.VISIBLE);
					}
					if (scView != null) {
						scView.setText(trackInfoShoutcast);
						scView.setVisibility(View.VISIBLE);
					}
				} else {
					if (scLabel != null) {
						scLabel.setVisibility(View.GONE);
					}
					if (scRule != null) {
						scRule.setVisibility(View.GONE);
					}
					if (scView != null) {
						scView.setVisibility(View.GONE);
					}
				}

				View descLabel = trackInfoView.findViewById(R.id.description_heading);
				View descRule = trackInfoView.findViewById(R.id.description_line);
				TextView descView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descLabel != null) {
						descLabel.setVisibility(View.VISIBLE);
					}
					if (descRule != null) {
						descRule.setVisibility(View.VISIBLE);
					}
					if (descView != null) {
						descView.setText(trackInfoDescription);
						descView.setVisibility(View.VISIBLE);
						
						// The scroll is posted so it runs after layout has sized the new text; it
						// reapplies trackInfoScrollY, which is 0 for a new lookup.
						ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new ScrollToBottomRunnable(this, scrollView));
						}
					}
				} else {
					if (descLabel != null) {
						descLabel.setVisibility(View.GONE);
					}
					if (descRule != null) {
						descRule.setVisibility(View.GONE);
					}
					if (descView != null) {
						descView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_GET_TRACK_INFO) {
			// The lookup starts each time the progress dialog is prepared and ends in
			// loadTrackInfo, TrackInfoCallback or an error runnable.
			if (trackInfoItem != null) {
				if (trackInfoItem.getType().isLiveStream()) {
					// A stream whose URI last gave empty metadata is not queried again; the dialog
					// opens with empty metadata instead.
					final boolean differs = differsFromLastHtml(trackInfoItem.getUri());
					if (differs) {
						final AudioItem requestedItem = trackInfoItem;
						
						final MetadataCallback callback = new MetadataCallback(this, requestedItem);
						final MetadataTask task = new MetadataTask(callback);
						currentTask = task;
						
						task.execute(requestedItem.getUri());
					} else {
						AudioItem requestedItem = trackInfoItem;
						StreamMetadata metadata = StreamMetadata.empty();
						loadTrackInfo(requestedItem, metadata);
					}
				} else {
					final AudioItem requestedItem = trackInfoItem;
					final TrackInfoCallback callback = new TrackInfoCallback(this, requestedItem);
					
					// Assets open through the AssetManager with the playlist folder as prefix when
					// it is non-empty; for example folder audio and file ep1.mp3 open
					// audio/ep1.mp3.
					if (requestedItem.isAsset()) {
						final AssetInfoTask task = new AssetInfoTask(callback);
						currentTask = task;
						try {
							String filename = requestedItem.getUri();
							String dir = playlist != null ? playlist.getFolder() : null;
							if (dir != null && !"".equals(dir)) {
								filename = dir + "/" + filename;
							}
							AssetFileDescriptor afd = getAssets().openFd(filename);
							task.execute(afd);
						} catch (IOException e) {
							e.printStackTrace();
							currentTask = null;
							trackInfoItem = null;
							
							if (handler != null) {
								handler.post(new IoErrorRunnable(this, requestedItem));
							}
						}
					} else {
						final FileInfoTask task = new FileInfoTask(callback);
						currentTask = task;
						task.execute(requestedItem.getUri());
					}
					
				}
			} else {
				// No pending item means nothing to look up, so the dialog is closed and an error
				// shown.
				if (handler != null) {
					handler.post(new NoTrackRunnable(this));
				}
			}
		}
	}
	
	/**
	 * Binds to the player service with a START intent unless it is bound or a bind is pending;
	 * AudioServiceConnection then sets audioService, syncs the playlist and refreshes the list.
	 */
	final void bindPlayerService() {
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			final Intent intent = new Intent("com.talsaza.pirith.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.talsaza.pirith.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onPrepareOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item;

		// Shown under the same rule that onOptionsItemSelected checks for this item.
		item = menu.findItem(R.id.goto_current_track);
		if (item != null) {
			boolean shouldAppear = false;
			if (playlist != null && audioService != null) {
				boolean playingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				
				if (playingCurrentPlaylist && currentTrack != -1) {
					shouldAppear =  true;
				}
			}
			item.setVisible(shouldAppear);
		}
		
		return super.onPrepareOptionsMenu(menu);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onRestart()
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		
		// For expandable playlists the manager's saved status picks the next step: EXPANDED
		// expands again and SAVED reloads with a one-day max age; other statuses do nothing.
		if (playlistExpandable) {
			LifecycleHelper.onRestart();
			PlaylistStatus status = Podcast21898_PlaylistManager.loadStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				 loadPlaylist(86400000L);
			}
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();

		// Applied once, then cleared, so later resumes keep the current scroll.
		if (listState != null) {
			this.getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		LifecycleHelper.onResume(this);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onUserLeaveHint()
	 */
	@Override
	protected void onUserLeaveHint() {
		AudioService service = audioService;
	}

	/**
	 * Asks the playlist manager to rebuild the playlist from the track resource arrays and save it
	 * afterwards; the result comes back as a PLAYLIST_EXPANDED or ERROR broadcast.
	 */
	final void expandPlaylist() {
		boolean expanded = false;
		
		final Context context = getApplicationContext();
		Intent intent = new Intent("com.talsaza.pirith.Podcast21898.PlaylistManager.action.EXPAND", null, context, Podcast21898_PlaylistManager.class);
		
		// Built without tracks; the intent carries the resource ids the manager uses for them, and
		// the playlist is published through the manager's static first.
		Playlist playlist = new PlaylistBuilder(this)
			.setPath("Podcast21898/podcast_playlist_522861_352275_21898")
			.setType(PlaylistType.MANUAL)
			.setShuffleMode(getShuffleMode())
			.setRepeatMode(RepeatMode.OFF)
			.setActivityClassName("com.talsaza.pirith.Podcast21898_Episode")
			.build();
		
		if (playlist != null) {
			Podcast21898_PlaylistManager.setCurrentPlaylist(playlist);
			expanded = true;
			intent.putExtra("com.talsaza.pirith.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast21898_track_files);
			intent.putExtra("com.talsaza.pirith.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast21898_track_titles);
			intent.putExtra("com.talsaza.pirith.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast21898_track_descriptions);
			intent.putExtra("com.talsaza.pirith.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast21898_track_types);
			intent.putExtra("com.talsaza.pirith.PlaylistManager.extra.FILENAME", "Podcast21898_playlist.json");
			intent.putExtra("com.talsaza.pirith.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			showRefreshIndicator();
		}
		
		// Reached only if the builder returned null; the current list is redrawn unchanged.
		if (!expanded) {
			Toast.makeText(Podcast21898.this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			refreshList(getListView());
		}
	}

	/**
	 * @return true if the audio service is playing this activity's playlist
	 */
	final boolean isPlayingCurrentPlaylist() {
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Builds share text: the title, then artist, album and formatted year in brackets, then the
	 * URI, all wrapped in listening_to. For example title T, artist A and a year give "T (A, date)
	 * uri". Without a title the URI alone is used, and with neither the wrapped text is empty.
	 */
	private String describeTrack(AudioItem track) {
		String sharedText = "";
		if (track != null) {
			String trackTitle = track.getTitle();
			if (trackTitle == null || trackTitle.length() == 0) {
				trackTitle = track.getUri();
				if (trackTitle != null && trackTitle.length() > 0) {
					trackTitle = track.getUri();
					sharedText = trackTitle;
				}
			} else {
				String artistName = track.getArtist();
				String albumName = track.getAlbum();
				String year = track.getYear();
				
				boolean hasArtist = (artistName != null && artistName.length() > 0);
				boolean hasAlbum = (albumName != null && albumName.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				
				if (hasArtist || hasAlbum || hasYear) {
					StringBuilder builder = new StringBuilder();
					builder.append(trackTitle);
					builder.append(" (");
					if (hasArtist) {
						builder.append(artistName);
						if (hasAlbum) {
							builder.append(", ").append(albumName);
						}
						if (hasYear) {
							// DateParser turns the stored year into a date that DateUtils formats
							// with abbreviated fields.
							long time = DateParser.parse(year).getTime();
							String formatted = DateUtils.formatDateTime(Podcast21898.this, time, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							builder.append(", ").append(formatted);
						}
					} else if (hasAlbum) {	//Album and maybe Year but no Artist
						builder.append(albumName);
						if (hasYear) {
							long time = DateParser.parse(year).getTime();
							String formatted = DateUtils.formatDateTime(Podcast21898.this, time, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							builder.append(", ").append(formatted);
						}
					} else if (hasYear) { //Year but no Album or Artist
						long time = DateParser.parse(year).getTime();
						String formatted = DateUtils.formatDateTime(Podcast21898.this, time, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						builder.append(formatted);
					}
					builder.append(")");
					trackTitle = builder.toString();
				}
				if (trackTitle.length() > 0) {
					trackTitle += " ";
				}
				trackTitle += track.getUri();
				
				sharedText = trackTitle;
			}
		}
		sharedText = getString(R.string.listening_to, sharedText);
		return sharedText;
	}
	
	/**
	 * While the service is active the text is its now-playing text plus the current item's URI.
	 * Otherwise the playlist's current track is described. With neither, the screen title is
	 * wrapped in listening_to.
	 */
	private Intent buildShareIntent() {
		String status = "";
		if (audioService != null && audioService.isActive()) {
			String playerStatus = audioService.getNowPlayingText();
			
			// The player's no_track placeholder is not shared.
			if (playerStatus != null && playerStatus.length() > 0 && !playerStatus.equals(getString(R.string.no_track))) {
				status = getString(R.string.listening_to, playerStatus);
			}
			
			AudioItem audioItem = audioService.getCurrentItem();
			if (audioItem != null) {
				if (status.length() > 0) {
					status += " ";
				}
				status += audioItem.getUri();
			}
			
		} else {
			if (playlist != null && playlist.getCurrentIndex() != -1) {
				AudioItem audioItem = playlist.getCurrentItem();
				status = describeTrack(audioItem);
			}
		}
		if (status.length() == 0) {
			status = MenuHelper.getTitle(this, themeId);
			status = getString(R.string.listening_to, status);
		}
    	
    	Intent intent = new Intent(Intent.ACTION_SEND);
    	intent.setType("text/plain");
    	intent.putExtra(Intent.EXTRA_TEXT, status);
		
		return intent;
	}

	/**
	 * The text is stored even when no title view is found, so it can be restored after recreation;
	 * onStop and playTrack clear the view reference, so it is looked up lazily.
	 */
	void setStatusText(String status) {
		statusText = status;
		
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(status);
		}
	}

	/**
	 * The time view is looked up on first use and then kept.
	 */
	void setTime(String timeString) {
		if (timeView == null) {
			timeView = (TextView) findViewById(R.id.time_current);
		}
		if (timeView != null) {
			timeView.setText(timeString);
		}
	}

	/**
	 * Ends a lookup: clears the pending task and item at once, then posts the switch to the
	 * handler, where TrackInfoRunnable fills the fields and swaps the dialogs.
	 */
	void loadTrackInfo(final AudioItem track, final StreamMetadata metadata) {
		currentTask = null;
		trackInfoItem = null;
		
		if (handler != null) {
			handler.post(new TrackInfoRunnable(this, track, metadata));
		}
	}

	/**
	 * Fills the track info fields from the track and, for live streams, its stream metadata.
	 */
	void setTrackInfo(AudioItem track, StreamMetadata metadata) {
		// Compared by reference, so only the shared empty instance counts as no metadata.
		if (metadata != null && metadata != StreamMetadata.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			if (metadata.getSongTitle().length() > 0) {
				// With a song title, the track title and the song title are separated by one blank
				// line.
				trackInfoTitle = track.getTitle() + lineSeparator + lineSeparator + metadata.getSongTitle();
			} else {
				trackInfoTitle = track.getTitle();
			}
			// Status, then listener counts and bitrate, one per line; a status of 0 reads as
			// offline and any other value as online.
			trackInfoShoutcast = new StringBuilder()
				.append(metadata.getStatus() != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
				.append(lineSeparator)
				.append(getString(R.string.metadata_current_listeners, metadata.getCurrentListeners(), metadata.getUniqueListeners()))
				.append(lineSeparator)
				.append(getString(R.string.metadata_peak_listeners, metadata.getPeakListeners()))
				.append(lineSeparator)
				.append(getString(R.string.metadata_max_listeners, metadata.getMaxListeners()))
				.append(lineSeparator)
				.append(getString(R.string.metadata_bitrate, metadata.getBitrate()))
				.toString();
		} else {
			trackInfoTitle = track.getTitle();
			trackInfoShoutcast = "";
		}
		// Tag fields stay empty on this path, which hides their sections in the dialog.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = track.getDescription();
	}

	boolean isCachedFileAvailable(String uri) {
		// True only when the cache's local path for the URI exists on disk; false while the cache
		// is unbound or for a null or empty URI.
		return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getLocalPath(uri)).exists();
	}

	/**
	 * Hands the given playlist to the audio service, keeping the service's current track selected.
	 */
	void syncPlaylistWithService(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.syncState();
				// Compared with the activity's current playlist field; when they are identical,
				// only the player state is copied.
				if (!servicePlaylist.isIdentical(playlist)) {
					// The service plays a different playlist, so it is left alone and the method
					// returns before setPlaylist.
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service playlist's index is trusted only if its item matches the
					// service's current item; otherwise that item is found in the new playlist,
					// first by item, then by URI. For example, an item at old index 3 that sits at
					// index 5 in the new list gives 5.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !servicePlaylist.getItem(index).isSameItem(audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.getUri());
							}
						} else {
							index = -1;
						}
					}
					// An index of -1, or one out of range, leaves the new playlist's index
					// unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The service's player state is copied so the rows and the context menu see it.
				newPlaylist.setPlayerState(audioService.getState());
			}
			// Reached when the service has no playlist or plays the same one.
			audioService.setPlaylist(newPlaylist);
			audioService.refresh();
		}
	}

	/**
	 * Each call starts a new scan; the earlier task reference is replaced, not cancelled.
	 */
	void runInfoTask() {
		infoTask = new ShowInfoTask(this);
		if (infoTask != null) {
			infoTask.execute();
		}
	}

	private void savePlaybackState() {
		
		// Saves the first visible row and its pixel offset; for example row 12 scrolled 30 px up
		// stores listIndex 12 and listTop -30, which setSelectionFromTop restores.
		final int currentListPosition = getListView().getFirstVisiblePosition();
		
		View itemView = getListView().getChildAt(0);
		final int currentItemTop = (itemView == null) ? 0 : itemView.getTop();
		
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putInt("listIndex", currentListPosition);
				editor.putInt("listTop", currentItemTop);
				
				if (playlist != null) {
					// Player state name and current index are stored with the scroll.
					editor.putString("playerState", playlist.getPlayerState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				
				editor.commit();
			}
		}
	}

	void refreshList(ListView view) {
		
		if (view != null) {
			// The first call creates the adapter; later calls swap in the current playlist and the
			// cache service when it is bound.
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(Podcast21898.this, playlist, cacheService, R.layout.podcast_list_row_podcast21898));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
					if (cacheService != null) {
						adapter.setCacheService(cacheService);
					}
				}
			}
			
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				final int currentListPosition = preferences.getInt("listIndex", 0);
				final int currentItemTop = preferences.getInt("listTop", 0);
				
				// Restores the scroll saved by savePlaybackState, or 0 and 0 on a first run.
				getListView().setSelectionFromTop(currentListPosition, currentItemTop);
			}
			// Fresh start only: if the service is stopped, or paused on another playlist, track 0
			// starts. The flag clears only once both playlist and service exist, so the check
			// waits for the service connection.
			if (needsInitialSync) {
				if (playlist != null && audioService != null) {
					boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
						playTrack(0);
					}
					needsInitialSync = false;
				}
			}
		}
	}
	
	private void setAsRingtone(int actualIndex, int type) {
		// Needs mounted external storage; a live stream is refused with a toast.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem track = null;
				if (playlist.isValidIndex(actualIndex)) {
					track = playlist.getItem(actualIndex);
				}
				if (track != null) {
					if (track.getType().isLiveStream()) {
						String msg = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
						Toast.makeText(Podcast21898.this, msg, Toast.LENGTH_LONG).show();
					} else {
						boolean isPhone = true;
						TelephonyManager telManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
						if (telManager != null) {
							// PHONE_TYPE_NONE means no telephony, so only notification and alarm
							// sounds can be set; without a TelephonyManager the device counts as a
							// phone.
							isPhone = (telManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) ? false : true;
						}
						if (isPhone || type != RingtoneManager.TYPE_RINGTONE) {
							// SetRingtoneService does the work; its result broadcasts go to
							// SetRingtoneReceiver.
							Intent intent = new Intent(Podcast21898.this, SetRingtoneService.class);
							intent.putExtra("com.talsaza.pirith.SetRingtoneService.AUDIO_ITEM", track);
							intent.putExtra("com.talsaza.pirith.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
							intent.putExtra("com.talsaza.pirith.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						} else {
							Toast.makeText(Podcast21898.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
				} else {
					Toast.makeText(Podcast21898.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Podcast21898.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String msg = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
			Toast.makeText(Podcast21898.this, msg, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * @param type
	 */
	private String getRingtoneTypeName(int type) {
		String typeName = null;
		
		switch(type) {
		case RingtoneManager.TYPE_RINGTONE:
			typeName = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			typeName = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			typeName = getString(R.string.alarm_sound);
			break;
		default:
			// Only the three RingtoneManager types used by the context menu are accepted.
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		
		return typeName;
	}

	/**
	 * @param repeatMode
	 * @param toastText
	 */
	private void applyRepeatMode(RepeatMode repeatMode, String toastText) {
		// Applies the mode to the service and the playlist and stores it under REPEAT_MODE, which
		// onClick and the playlist manager receiver read back; null or empty text shows no toast.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(repeatMode);
		}
		SharedPreferences preferences = getSharedPreferences("com.talsaza.pirith.SoundBoardActivity", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
		    // One toast is reused, so quick taps replace its text instead of queueing new toasts.
		    if (toast == null) {
		    	toast = Toast.makeText(Podcast21898.this, "", Toast.LENGTH_SHORT);
		    }
		    if (toast != null) {
			    toast.setText(toastText);
			    toast.show();
		    }
		}
	}
	
	/**
	 * The playlist's mode wins, then the service's, then SEQUENTIAL.
	 */
	final ShuffleMode getShuffleMode() {
		ShuffleMode shuffleMode = null;
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.getShuffleMode();
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}
	
	/**
	 * Lookup behind the progress dialog; cancelled by ProgressCancelListener and onDestroy, and
	 * cleared when a result arrives.
	 */
	TrackInfoTask currentTask;

	/**
	 * Cache scan started by runInfoTask and cancelled in onStop.
	 */
	ShowInfoTask infoTask;
	
	/**
	 * Asks the manager to load the saved JSON playlist; the answer comes back as PLAYLIST_LOADED
	 * or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long expectedUpdateRate) {
		Intent intent = new Intent("com.talsaza.pirith.Podcast21898.PlaylistManager.action.LOAD", null, this, Podcast21898_PlaylistManager.class);
		intent.putExtra("com.talsaza.pirith.PlaylistManager.extra.FILENAME", "Podcast21898_playlist.json");
		intent.putExtra("com.talsaza.pirith.PlaylistManager.extra.MAX_AGE_MILLISECS", expectedUpdateRate);
		startService(intent);
	}
	
	boolean differsFromLastHtml(String html) {
		// False for null or for the URI stored as the last empty result.
		return (html != null && !html.equals(lastBadHtml));
	}

	void showRefreshIndicator() {
		// Before the menu exists the request is kept in refreshPending and applied by
		// onCreateOptionsMenu.
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			refreshPending = false;
		} else {
			refreshPending = true;
		}
	}

	final void hideRefreshIndicator() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		refreshPending = false;
	}
	
    final void savePlaylist() {
		Intent intent = new Intent("com.talsaza.pirith.Podcast21898.PlaylistManager.action.SAVE", null, this, Podcast21898_PlaylistManager.class);
		intent.putExtra("com.talsaza.pirith.PlaylistManager.extra.FILENAME", "Podcast21898_playlist.json");
		
		// The playlist is passed through the manager's static before the SAVE intent is sent.
		Podcast21898_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
    }

	/**
	 * One connection object per activity, so the same instance goes to bindService and
	 * unbindService.
	 */
	private ServiceConnection audioConnection = new AudioServiceConnection(this);

	private ServiceConnection cacheConnection = new CacheServiceConnection(this);
	
	/**
	 * Each tick redraws the rows through TickListener.
	 */
	private ProgressTicker loadListener = new ProgressTicker(new TickListener(this));
	
	/**
	 * Redraws the rows when run.
	 */
	Runnable updateOnFirstIdle = new UpdateIdleHandler(this);

	static class AudioServiceConnection implements ServiceConnection {
		private final Podcast21898 activity;

		AudioServiceConnection(Podcast21898 activity) {
			this.activity = activity;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder is a LocalBinder, so the service object itself is returned. The playlist
			// sync and list refresh that follow can start the initial auto-play.
			activity.audioService = ((LocalBinder<AudioService>) binder).getService();
			activity.serviceBound = true;
			if (activity.playlist != null) {
				activity.syncPlaylistWithService(activity.playlist);
				activity.refreshList(activity.getListView());
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Called when the service's process is lost; callers then fall back or skip their
			// work.
			activity.audioService = null;
			activity.serviceBound = false;
		}
	}

	static class CacheServiceConnection implements ServiceConnection {
		private final Podcast21898 activity;

		CacheServiceConnection(Podcast21898 activity) {
			this.activity = activity;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			activity.cacheService = ((LocalBinder<AudioCacheService>) binder).getService();
			activity.audioCacheBound = true;
			// Asks for this podcast's cache file; its LOADED broadcast then starts the cache scan
			// through the cache receiver.
			activity.cacheService.requestCache("Podcast21898_cache.dat");
			PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
			if (adapter != null) {
				adapter.setCacheService(activity.cacheService);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			activity.cacheService = null;
			activity.audioCacheBound = false;
		}
	}

	/**
	 * Checks the playlist's cached files on storage once the cache is loaded. An entry whose file
	 * is gone is marked unavailable, and the rows are redrawn.
	 */
	static class ShowInfoTask extends AsyncTask<Void, Void, Void> {
		private final Podcast21898 activity;

		ShowInfoTask(Podcast21898 activity) {
			this.activity = activity;
		}

		@Override
		protected Void doInBackground(Void... params) {
			Playlist playlist = activity.playlist;
			AudioCacheService cache = activity.cacheService;
			if (playlist != null && cache != null) {
				// Stops early when cancelled; runs off the UI thread and only reads the playlist
				// and queries the cache.
				for (int i = 0; i < playlist.size() && !isCancelled(); i++) {
					String uri = playlist.getUri(i);
					if (cache.isCached(uri) && !activity.isCachedFileAvailable(uri)) {
						cache.setAvailable(uri, false);
					}
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Back on the UI thread, the rows are redrawn with the changed availability.
			BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	static class TickListener implements ProgressTicker.Callback {
		private final Podcast21898 activity;

		TickListener(Podcast21898 activity) {
			this.activity = activity;
		}

		@Override
		public void onTick() {
			BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	static class UpdateIdleHandler implements Runnable {
		private final Podcast21898 activity;

		UpdateIdleHandler(Podcast21898 activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	static class EpisodeRunnable implements Runnable {
		private final Podcast21898 activity;
		private final Intent intent;

		EpisodeRunnable(Podcast21898 activity, Intent intent) {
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
	 * page, so differsFromLastHtml skips it next time.
	 */
	static class MetadataCallback implements StreamMetadataListener {
		private final Podcast21898 activity;
		private final AudioItem track;

		MetadataCallback(Podcast21898 activity, AudioItem track) {
			this.activity = activity;
			this.track = track;
		}

		@Override
		public void onStreamMetadata(StreamMetadata metadata) {
			if (metadata == StreamMetadata.empty()) {
				activity.lastBadHtml = track.getUri();
			}
			activity.loadTrackInfo(track, metadata);
		}
	}

	/**
	 * Fills the track info fields from a file's or asset's tags and shows the dialog. Without a
	 * title tag the track's own title is used.
	 */
	static class TrackInfoCallback implements TrackInfoListener {
		private final Podcast21898 activity;
		private final AudioItem track;

		TrackInfoCallback(Podcast21898 activity, AudioItem track) {
			this.activity = activity;
			this.track = track;
		}

		@Override
		public void onTrackInfo(String title, String artist, String album, String year) {
			activity.currentTask = null;
			activity.trackInfoItem = null;
			// An empty title tag falls back to the track's own title; title must not be null here.
			activity.trackInfoTitle = title.length() > 0 ? title : track.getTitle();
			activity.trackInfoArtist = artist;
			activity.trackInfoAlbum = album;
			activity.trackInfoYear = year;
			activity.trackInfoShoutcast = "";
			activity.trackInfoDescription = track.getDescription();
			activity.showingTrackInfo = true;
			// removeDialog drops the managed progress dialog rather than only hiding it, before
			// the details dialog is shown.
			activity.removeDialog(DIALOG_GET_TRACK_INFO);
			activity.showDialog(DIALOG_TRACK_INFO);
		}

		@Override
		public void onTrackInfoError(String message) {
			activity.currentTask = null;
			activity.trackInfoItem = null;
			// The error toast is posted rather than shown directly from the callback.
			activity.handler.post(new IoErrorRunnable(activity, track));
		}
	}

	static class TrackInfoRunnable implements Runnable {
		private final Podcast21898 activity;
		private final AudioItem track;
		private final StreamMetadata metadata;

		TrackInfoRunnable(Podcast21898 activity, AudioItem track, StreamMetadata metadata) {
			this.activity = activity;
			this.track = track;
			this.metadata = metadata;
		}

		@Override
		public void run() {
			activity.setTrackInfo(track, metadata);
			activity.showingTrackInfo = true;
			activity.removeDialog(DIALOG_GET_TRACK_INFO);
			activity.showDialog(DIALOG_TRACK_INFO);
		}
	}

	static class IoErrorRunnable implements Runnable {
		private final Podcast21898 activity;
		private final AudioItem track;

		IoErrorRunnable(Podcast21898 activity, AudioItem track) {
			this.activity = activity;
			this.track = track;
		}

		@Override
		public void run() {
			activity.removeDialog(DIALOG_GET_TRACK_INFO);
			// The toast names the failing track's URI.
			Toast.makeText(activity, activity.getString(R.string.error_message, track.getUri()), Toast.LENGTH_LONG).show();
		}
	}

	static class NoTrackRunnable implements Runnable {
		private final Podcast21898 activity;

		NoTrackRunnable(Podcast21898 activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			activity.removeDialog(DIALOG_GET_TRACK_INFO);
			Toast.makeText(activity, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Restores the saved scroll offset of the track info text.
	 */
	static class ScrollToBottomRunnable implements Runnable {
		private final Podcast21898 activity;
		private final ScrollView scrollView;

		ScrollToBottomRunnable(Podcast21898 activity, ScrollView scrollView) {
			this.activity = activity;
			this.scrollView = scrollView;
		}

		@Override
		public void run() {
			scrollView.scrollTo(0, activity.trackInfoScrollY);
		}
	}

	static class TrackInfoOkListener implements DialogInterface.OnClickListener {
		private final Podcast21898 activity;

		TrackInfoOkListener(Podcast21898 activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Clearing the flag stops onSaveInstanceState from reading the dialog's scroll offset
			// and marks the dialog closed for recreation.
			activity.showingTrackInfo = false;
		}
	}

	static class TrackInfoCancelListener implements DialogInterface.OnCancelListener {
		private final Podcast21898 activity;

		TrackInfoCancelListener(Podcast21898 activity) {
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
		private final Podcast21898 activity;

		ProgressCancelListener(Podcast21898 activity) {
			this.activity = activity;
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			if (activity.currentTask != null) {
				activity.currentTask.cancel(true);
				activity.currentTask = null;
			}
			activity.trackInfoItem = null;
		}
	}

}
