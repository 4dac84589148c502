/*
 * Shows one podcast playlist as a list and lets the user play, download, delete, share and inspect
 * its tracks. A playlist of bundled tracks is built directly from resource arrays. One whose
 * tracks must be fetched goes through the playlist manager service, whose results arrive by
 * broadcast. onStart binds the audio playback and audio cache services and registers four
 * receivers, and onStop undoes all of it. Playback commands are intents sent after the service is
 * given the current playlist. Track-info lookups run as background tasks whose results are posted
 * back to replace a progress dialog with an info dialog.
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
import java.util.Date;

public class Podcast21884 extends SherlockListActivity implements View.OnClickListener {
	/**
	 * The playlist shown in the list. It is null until it is built or loaded, receivers and
	 * connections replace it, and most actions check it first.
	 */
	Playlist playlist;
	
	/**
	 * The listener meant for the list adapter; no code shown here assigns or reads it.
	 */
	PlaybackListener adapterListener;
	
	private boolean playlistExpandable;	// Flag for if the playlist has music files on an external resource that need to be retrieved (and then saved).
	/**
	 * Keeps the refresh item in the options menu. It is set for expandable playlists and saved
	 * across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * Set when showRefreshing runs before the refresh menu item exists. onCreateOptionsMenu then
	 * starts the indicator.
	 */
	private boolean progressPending;
	private MenuItem refreshMenuItem;
	/**
	 * True only on a fresh start with no saved state. populateList uses it once to start the first
	 * track if the service is idle, then clears it.
	 */
	boolean pendingInitialSync;
	private boolean retainingConfig;
	/**
	 * List scroll state from the saved bundle. onResume applies it once and then clears it.
	 */
	private Parcelable listState;
	/**
	 * The last status text shown. It is saved and shown again after recreation.
	 */
	private String statusText;

	/**
	 * Decides whether download entries appear in the context menu. It is static, so every instance
	 * shares it.
	 */
	private static boolean downloadEnabled = false;
	
    private static ThemeHelper themeHelper = new ThemeHelper();		// Helper class for theme-related tasks, such as selecting a drawable.

	/**
	 * The currently selected type, used to set up the action bar.
	 */
	int selectedType = -1;
    
	/**
	 * Set by AudioCacheConnection once bound, and null before that and after a disconnect, so each
	 * use checks it.
	 */
	AudioCacheService audioCacheService;
	/**
	 * Bound is set once connected, and binding marks a bind in progress. Together they keep
	 * onStart from binding twice and let onStop unbind in either state.
	 */
	boolean audioCacheBound;
	private boolean audioCacheBinding;

	/**
	 * Set by AudioServiceConnection once bound, and null before that, after a disconnect and after
	 * onDestroy.
	 */
	AudioService audioService;
	/**
	 * The default play mode from the preferences, reloaded in each onStart.
	 */
	private PlayMode playerType = PlayMode.STREAM;

	/**
	 * A single toast reused by setRepeatMode, so a new message replaces the text of the one
	 * already showing.
	 */
	private Toast toast = null;

	/**
	 * Same bound and binding pair as for the cache service, guarding bindAudioService and
	 * playTrack.
	 */
	boolean serviceBound = false;
	private boolean serviceBinding = false;

	/**
	 * Each flag enables one of the set-as-sound context actions (ringtone, notification, alarm).
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	/**
	 * shareEnabled controls the share entry in the context menu. shareMenuEnabled controls the
	 * share action provider in the options menu.
	 */
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = false;
	
	/**
	 * 86400000 ms is 24 × 60 × 60 × 1000, one day.
	 */
	private static final long MAX_PLAYLIST_REFRESH_AGE = 86400000L;	// How often we refresh a loaded playlist (i.e. one that is not freshly expanded), in milliseconds.
	
	boolean updatesSuspended = false;
	
	/**
	 * Created with the activity on the main thread, so runnables posted from lookup callbacks run
	 * on the UI thread.
	 */
	private final Handler handler = new Handler();
	
	// Display rotation at creation time.
	private int displayRotation = -1;

	/**
	 * bindService and unbindService must get the same connection object, so each connection is
	 * made once per activity.
	 */
	private ServiceConnection audioServiceConnection = new AudioServiceConnection(this);

	private ServiceConnection audioCacheConnection = new AudioCacheConnection(this);

	/**
	 * A ticker whose callback redraws the list rows through updateRunnable.
	 */
	private ProgressTicker metadataUpdater = new ProgressTicker(new MetadataListener(this));
	
	/**
	 * Package-visible so MetadataListener can run it.
	 */
	Runnable updateRunnable = new UpdateRunnable(this);

	/**
	 * Each receiver is created and registered in onStart only while null, and unregistered and
	 * cleared in onStop, so none is registered twice.
	 */
	private Podcast21884$AudioCacheServiceReceiver audioCacheReceiver;
	private Podcast21884$AudioServiceReceiver audioServiceReceiver;
	private Podcast21884$SetRingtoneReceiver setRingtoneReceiver;
	private Podcast21884$PlaylistManagerReceiver playlistManagerReceiver;
	
	/**
	 * Updated by AudioServiceReceiver on position broadcasts. onStop clears it.
	 */
	SeekBar seekBar;
	private TextView trackTitleView;
	private ImageView backgroundImage;		// Background image to display in the list view. May be omitted for a particular skin.

	/**
	 * Looked up from the layout on first use by AudioServiceReceiver.
	 */
	TextView currentTimeView;
	
	private int positionOffset;		// Amount added to the list position to identify the track.

	/**
	 * The URI of the last live stream whose metadata lookup came back empty. hasNewHtml skips a
	 * new lookup for that URI. It is volatile so a write from the callback's thread is seen on the
	 * UI thread.
	 */
	volatile String lastHtml;
	/**
	 * The track whose info is wanted. It is set before showDialog(3), picked up by
	 * onPrepareDialog, and cleared on a result, failure or cancel. It is saved across recreation.
	 */
	AudioItem pendingTrack;
	/**
	 * The running info lookup, kept so the progress dialog's cancel and onDestroy can stop it.
	 */
	TrackInfoTask currentTask;
	
	/**
	 * Inflated in onCreateDialog(2) and filled in onPrepareDialog.
	 */
	private View trackInfoView;

	/**
	 * Texts for the track-info dialog, saved in onSaveInstanceState so the dialog can be refilled
	 * after recreation. A null or empty text hides its section.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Scroll offset of the info dialog's text, reapplied by ScrollRunnable.
	 */
	int trackInfoScrollY;
	/**
	 * True while the info dialog is meant to show. onPrepareDialog fills the dialog only when this
	 * is set, and the dialog's OK and cancel listeners clear it.
	 */
	boolean showingTrackInfo;
	/**
	 * The cache-file check started by AudioCacheServiceReceiver on LOADED and cancelled in onStop.
	 */
	PodcastLoadTask metadataTask;
	
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		LifecycleHelper.onBackPressed(this);
		super.onBackPressed();
	}

	/**
	 * Handles the transport and mode buttons, chosen by view id. A null view is ignored.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			
			if (id == R.id.play) {
				// The service first gets this playlist, so the track index refers to it. Play
				// starts at the playlist's current index, or at 0 when there is no playlist, and a
				// current index of -1 is passed on as it is.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.refresh();
					
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int selectedRow = (this.playlist != null) ? this.playlist.getCurrentIndex() : 0;
					intent.putExtra("com.talsaza.pirith.extra.TRACK_INDEX", selectedRow);
					intent.putExtra("com.talsaza.pirith.extra.PLAYER_TYPE", 2);
					startService(intent);
				}
			}
			else if (id == R.id.pause) {
				// Pause and stop do nothing until the audio service is bound.
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev) {
				// isPlayingPlaylist is true only with a bound service, so audioService is non-null
				// in that branch. Otherwise only the playlist's selection moves and the rows are
				// redrawn, with no sound.
				boolean playingPlaylist = isPlayingPlaylist();

				if (playingPlaylist) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else {
					if (this.playlist != null) {
						this.playlist.previous();
						BaseAdapter adapter = (BaseAdapter)this.getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.next) {
				boolean playingPlaylist = isPlayingPlaylist();

				if (playingPlaylist) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else {
					if (this.playlist != null) {
						// MANUAL marks the step as a user action for the playlist.
						this.playlist.next(AdvanceReason.MANUAL);
						BaseAdapter adapter = (BaseAdapter)this.getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle_box) {
				// SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL. The mode is
				// stored only in the playlist, so with no playlist nothing changes and no toast
				// shows.
				ShuffleMode mode = getShuffleMode();
				String message = null;
				if (mode == ShuffleMode.SEQUENTIAL) {
					mode = ShuffleMode.SHUFFLE;
					message = getString(R.string.audio_shuffle_is_on);
				}
				else {
					mode = ShuffleMode.SEQUENTIAL;
					message = getString(R.string.audio_shuffle_is_off);
				}
				if (playlist != null) {
					playlist.setShuffleMode(mode);
					Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
				}
			}
			else if (id == R.id.indicator_repeat_box) {
				// The current mode is read from the stored preference rather than the playlist.
				// setRepeatMode writes the next mode back, so the cycle continues across restarts.
				RepeatMode mode = RepeatMode.valueOf(getSharedPreferences("com.talsaza.pirith.SoundBoardActivity", Context.MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name()));
				switch (mode) {
				case OFF:	// Repeat off -> repeat one.
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					
					break;
				case ONE_TRACK:	// Repeat one -> repeat all.
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					
					break;
				case ALL_TRACKS:	// Repeat all -> repeat off.
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * The menu item's id carries the list position and its group id carries the action, as
	 * onCreateContextMenu adds them. Unknown groups go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean result = false;
		Intent intent = null;
		
		int position = item.getItemId();

		if (position != -1) {
			result = true;

			// Converts the list position into a playlist index. For example, position 3 with an
			// offset of 0 is track 3.
			position += positionOffset;
			int itemId = item.getGroupId();
			
			// Groups 1 to 3 set a sound, 4 shares, 6 shows info, and 11 to 19 are cache and
			// playback actions.
			switch (itemId) {
			case 1:
				if (this.ringtoneAllowed) {
					setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
				}
				
				break;
			case 3:
				if (this.alarmAllowed) {
					setAsRingtone(position, RingtoneManager.TYPE_ALARM);
				}
				
				break;
			case 2:
				if (this.notificationAllowed) {
					setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
				}
				
				break;
			case 4:
				if (shareEnabled) {
					if (playlist != null) {
						AudioItem listItem = playlist.getItem(position);
	
						if (listItem != null) {
							// describeTrack wraps the track text in the listening_to string.
							String toSend = describeTrack(listItem);
							if (toSend.length() == 0) {
								String typeName = MenuHelper.getTitle(this, this.selectedType);
								toSend = getString(R.string.listening_to, typeName);
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, toSend);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					
					if (intent != null) {
						this.startActivity(intent);
					}
				}
				
				break;
			case 6:
				if (playlist != null) {
					AudioItem listItem = playlist.getItem(position);

					if (listItem != null) {
						listItem.getType().isLiveStream();
						// Only the track is recorded here. The lookup starts in onPrepareDialog(3)
						// when the progress dialog appears, with the scroll offset reset for the
						// new track.
						pendingTrack = listItem;
						trackInfoScrollY = 0;
						showDialog(3);
					}
				}
				break;
			case 11:
				if (playlist != null) {
					AudioItem listItem = playlist.getItem(position);
	
					if (listItem != null) {
						// Live streams and items that cannot be downloaded are skipped. With the
						// cache bound the download is asked for directly. Otherwise an intent
						// starts the cache service with auto-play true, so its DOWNLOADED
						// broadcast later starts playback.
						if (listItem.isDownloadable() && !listItem.getType().isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(listItem.getUri(), false, true);
							}
							else {
								Intent serviceIntent = new Intent("com.talsaza.pirith.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("com.talsaza.pirith.extra.FROM_URI", listItem.getUri());
								serviceIntent.putExtra("com.talsaza.pirith.extra.AUTOPLAY", true);
								startService(serviceIntent);
							}
						}
					}
				}
				break;
			case 12:
				if (playlist != null) {
					AudioItem listItem = playlist.getItem(position);
	
					if (listItem != null) {
						// Same as download-and-play, except the intent path asks for no auto-play.
						if (listItem.isDownloadable() && !listItem.getType().isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(listItem.getUri(), false, false);
							}
							else {
								Intent serviceIntent = new Intent("com.talsaza.pirith.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("com.talsaza.pirith.extra.FROM_URI", listItem.getUri());
								serviceIntent.putExtra("com.talsaza.pirith.extra.AUTOPLAY", false);
								startService(serviceIntent);
							}
						}
					}
				}
				break;
			case 13:
				// Cancelling needs the bound cache service. Without it the item is ignored.
				if ((playlist != null) && (audioCacheService != null)) {
					AudioItem listItem = playlist.getItem(position);
	
					if (listItem != null) {
						audioCacheService.cancelDownload(listItem.getUri());
					}
				}
				break;
			case 14:
				// Stream and play both go through playTrack, which resumes from any saved
				// progress.
				playTrack(position);

				break;
			case 15:
				playTrack(position);
				break;
			case 16:
				// Pause and stop act only on the track the service is playing from this same
				// playlist.
				if ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(this.audioService.getPlaylist()) && playlist.isCurrentIndex(position))) {
					audioService.refresh();
					audioService.setManualControl(true);
					intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
					startService(intent);
				}

				break;
			case 17:
				if ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(this.audioService.getPlaylist()) && playlist.isCurrentIndex(position))) {
					audioService.refresh();
					audioService.setManualControl(true);
					intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					startService(intent);
				}

				break;
			case 18:
				if ((audioService != null) && (playlist != null)) {
					// For the playing track the player seeks to 0 and the saved progress is reset.
					// For any other track only the saved progress is reset, so playTrack will not
					// pass it as SEEK_TO. Rows are redrawn only if something changed.
					boolean playlistIsCurrentPlaylist = playlist.isSamePlaylist(this.audioService.getPlaylist()) && playlist.isCurrentIndex(position);
					
					boolean cacheChanged = false;
					if (playlistIsCurrentPlaylist) {
						audioService.refresh();
						audioService.setManualControl(true);
						audioService.seekTo(0);
						cacheChanged = true;
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(position), 0);
						}
					}
					else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(position), 0);
						cacheChanged = true;
					}
					
					if (cacheChanged) {
						BaseAdapter adapter = (BaseAdapter)this.getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}

				break;
			case 19:
				if (playlist != null) {
					AudioItem listItem = playlist.getItem(position);
	
					if (listItem != null) {
						// Deletion is asked for directly when the cache is bound, or else by
						// starting the cache service. The DELETED broadcast then shows a notice.
						if (audioCacheService != null) {
							audioCacheService.deleteFile(listItem.getUri());
						}
						else {
							Intent serviceIntent = new Intent("com.talsaza.pirith.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.talsaza.pirith.extra.FROM_URI", listItem.getUri());
							startService(serviceIntent);
						}
					}
				}
				break;
			default:
				result = super.onContextItemSelected(item);
			}
	    }
		else {
	    	// An id of -1 carries no position, so the item goes to the superclass.
	    	result = super.onContextItemSelected(item);
	    }
		
		return result;
	}
    
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.audio_list);
        
        // Detect the type, if we don't have one set already.
        if (selectedType == -1) {
        	// -1 means no type has been chosen, so the theme id is read from MenuHelper.
        	selectedType = MenuHelper.getThemeId(this);
        }

		// Set the theme-specific background.
		ActionBar actionBar = this.getSupportActionBar();
		if (actionBar != null) {
			String backgroundStyle = themeHelper.getStyle(this, "list");

			MenuHelper.setupActionBar(actionBar, false, backgroundStyle);
			MenuHelper.applyTheme(this, actionBar, selectedType);
		}

        ListView listView = this.getListView();
        
        // Long presses on rows open the menu built in onCreateContextMenu.
        this.registerForContextMenu(listView);
        
        this.backgroundImage = (ImageView)findViewById(R.id.background_image);
        // The layout may omit the background image, so loading is skipped without it.
        if (this.backgroundImage != null) {
			ImageLoader.loadImage(this.backgroundImage, this.getResources(), R.drawable.podcast21884_background_image);
        }

        boolean gotPlaylist = false;
        
        // Restores the track-info and refresh state after recreation. A pending info lookup also
        // changes the maximum age used for loading the playlist below.
        if (savedInstanceState != null) {
        	showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
        	lastHtml = savedInstanceState.getString("LastBad7Html");
        	String debugMessage = "got mLastBad7Html: " + lastHtml;
        	
        	pendingTrack = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
        	if (pendingTrack != null) {
        		gotPlaylist = true;
        	}
        	trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
        	trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
        	trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
        	trackInfoYear = savedInstanceState.getString("TrackInfoYear");
        	trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
        	trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
        	this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

        	statusText = savedInstanceState.getString("StatusText");
        	if (statusText != null) {
        		setStatusText(statusText);
        	}
        	
        	// These flags keep the refresh indicator and menu item correct when the activity is
        	// recreated during an expansion.
        	progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
        	needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
        	playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Only a fresh start may auto-play. A recreated screen keeps whatever the service is
        // doing.
        pendingInitialSync = (savedInstanceState == null);

        // While the manager is already loading, its broadcast will deliver the playlist, so only
        // the flags and the indicator are set here.
        if (!Podcast21884_PlaylistManager.isLoading(this)) {
        	playlistExpandable = Playlist.isExpandable(this, R.array.Podcast21884_track_types, R.array.Podcast21884_track_files);
        	
			if (playlistExpandable) {
				needRefreshAction = true;
				// The maximum age is one day normally, and 0 when the track-info dialog was
				// showing or a lookup was pending.
				loadPlaylist(showingTrackInfo || gotPlaylist ? 0L : MAX_PLAYLIST_REFRESH_AGE);
			}
			else {
	            // A playlist of bundled tracks only is built at once from the four resource arrays
	            // and shown.
	            playlist = new PlaylistBuilder(this).setPath("Podcast21884/podcast_playlist_522861_352275_21884")
	            		.setTracks(this, R.array.Podcast21884_track_files, R.array.Podcast21884_track_titles, R.array.Podcast21884_track_descriptions, R.array.Podcast21884_track_types)
	            		.setType(PlaylistType.MANUAL).setShuffleMode(getShuffleMode()).setRepeatMode(RepeatMode.OFF).setActivityClassName("com.talsaza.pirith.Podcast21884_Episode").build();
	            populateList(listView);
			}
		}
		else {
			if (savedInstanceState == null) {
				// On a fresh start only. After recreation the restored flags are kept.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast21884_track_types, R.array.Podcast21884_track_files);
			}
			if (Podcast21884_PlaylistManager.isExpanding(this)) {
				showRefreshing();
			}
		}
        
		// Volume keys on this screen change the music stream.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LifecycleHelper.onCreate(this, (LinearLayout)findViewById(R.id.contentLayout));

    	ThemeHelper2.apply(this);
    	
    	Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    	if (display != null) {
    		// Remembered as the display rotation at creation.
    		displayRotation = display.getRotation();
    	}
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    	super.onCreateContextMenu(menu, v, menuInfo);
    	
    	// The menu comes from a list view, so menuInfo carries the row position.
    	int position = ((AdapterView.AdapterContextMenuInfo)menuInfo).position;
      	int itemId  = position;
       	itemId += this.positionOffset;

      	AudioItem listItem = null;

      	// Since we are using the position, be sure it's valid otherwise the list could be out of date.
      	if ((playlist != null) && playlist.isValidIndex(itemId)) {
      		listItem = playlist.getItem(itemId);
	        if (listItem != null) {
	        	menu.setHeaderTitle(listItem.getTitle());
	        }
	        else {
	        	menu.setHeaderTitle(R.string.audio_context_menu_title);
	        }
	        
	        // Without a bound cache service only the share and info entries are offered.
	        if (audioCacheService != null) {
		        // This branch handles downloadable remote items not yet in the cache. The else
		        // branch covers all other items, including null ones.
		        if ((listItem != null) && listItem.isDownloadable() && !listItem.isLocal() && !audioCacheService.isCached(listItem.getUri())) {	// Item that is not in the cache yet.
			        // Download entries appear only while downloadEnabled is set.
			        if (downloadEnabled) {
			    		String listItemPath = listItem.getUri();

			    		boolean canDownload = false;
			    		if (audioCacheService != null) {
			    			CacheStatus status = audioCacheService.getStatus(listItemPath);
			    			// A download is offered unless the item is queued, downloading,
			    			// downloaded or playing.
			    			canDownload = (status != CacheStatus.QUEUED) && (status != CacheStatus.DOWNLOADING) && (status != CacheStatus.DOWNLOADED) && (status != CacheStatus.PLAYING);
			    		}
			    		
			    		if (canDownload) {
			    			CacheStatus status = audioCacheService.getStatus(listItem.getUri());
			    			// While the item is streaming only plain download is offered, not
			    			// download-and-play.
			    			if (status != CacheStatus.STREAMING) {
				    			// The item id is the raw list position, and onContextItemSelected
				    			// adds positionOffset back.
				    			menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
			    			}
				        	menu.add(12, position, 0, R.string.audio_context_menu_download);
			    		}
			        }

			        if ((audioCacheService != null) && (audioCacheService.getStatus(listItem.getUri()) == CacheStatus.DOWNLOADING)) {
			        	menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
			        }
			        
			        boolean canStream = false;
			        if (audioCacheService != null) {
			        	CacheStatus status = audioCacheService.getStatus(listItem.getUri());
			        	// Stream is offered unless the item is already streaming, downloading,
			        	// downloaded or playing.
			        	canStream = (status != CacheStatus.STREAMING) && (status != CacheStatus.DOWNLOADING) && (status != CacheStatus.DOWNLOADED) && (status != CacheStatus.PLAYING);
			        }
			        if (canStream) {
				    	menu.add(14, position, 0, R.string.audio_context_menu_stream);
			        }
			        
			        // True only when the service plays this playlist and this row is its current
			        // track.
			        boolean playlistIsCurrentPlaylist = (audioService != null) && (playlist.isSamePlaylist(this.audioService.getPlaylist())) && playlist.isCurrentIndex(itemId);
		        	
		        	if (playlistIsCurrentPlaylist && audioService.isPlaying()) {
		        		menu.add(16, position, 0, R.string.audio_context_menu_pause);
		        	}
	
		        	// Stop needs a playing or paused track. Rewind is added when the player is
		        	// past 0. For other tracks rewind depends on the saved progress.
		        	if (playlistIsCurrentPlaylist && (audioService.isPlaying() || audioService.isPaused())) {
		        		menu.add(17, position, 0, R.string.audio_context_menu_stop);

		        		if ((audioService != null) && (audioService.getPosition() > 0)) {
		    	    		menu.add(18, position, 0, R.string.audio_context_menu_rewind);
		        		}
		        	}
		        	else if (audioCacheService.getProgress(listItem.getUri()) > 0) {
			    		menu.add(18, position, 0, R.string.audio_context_menu_rewind);
		        	}
		        }
		        else {
		        	// For local or cached items the player state comes from this playlist, into
		        	// which syncWithService copies the service's state.
		        	boolean playlistIsCurrentPlaylist = ((audioService != null) && playlist.isSamePlaylist(this.audioService.getPlaylist())) && playlist.isCurrentIndex(itemId);
		        	PlayerState filePlaying = this.playlist.getPlayerState();
        			
        			// Play is offered unless this exact track is playing.
        			if (!playlistIsCurrentPlaylist || (filePlaying != PlayerState.Playing)) {
		            	menu.add(15, position, 0, R.string.audio_context_menu_play);
        			}

        			if (playlistIsCurrentPlaylist) {
		            	// Pause is also offered while the player is preparing.
		            	if ((filePlaying == PlayerState.Playing) || (filePlaying == PlayerState.Preparing)) {
		            		menu.add(16, position, 0, R.string.audio_context_menu_pause);
		            	}
		            	
		        		if ((filePlaying != PlayerState.Stopped)) {
		        			menu.add(17, position, 0, R.string.audio_context_menu_stop);
		        		}

		        		if ((audioService != null) && (audioService.getPosition() > 0)) {
		    	    		menu.add(18, position, 0, R.string.audio_context_menu_rewind);
		        		}
	        		}
	        		else if (audioCacheService.getProgress(listItem.getUri()) > 0) {
		    	    	menu.add(18, position, 0, R.string.audio_context_menu_rewind);
	        		}
	        		
	        		// Delete is offered only for files in the cache.
	        		if ((listItem != null) && audioCacheService.isCached(listItem.getUri())) {
		        		menu.add(19, position, 0, R.string.audio_context_menu_delete);
	        		}
		        }
	        }

	        // Share and info are added for every valid row, whether or not the cache service is
	        // bound.
	        if (shareEnabled) {
	        	menu.add(4, position, 0, R.string.audio_context_menu_share);
	        }
	        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      	}
    }

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		
		switch (id) {
		case 0:
			dialog = DialogFactory.create(this);

			break;
		case 3:
			ProgressDialog pd = new ProgressDialog(this);
			dialog = pd;
			pd.setMessage(getString(R.string.getting_track_info));
			pd.setIndeterminate(true);
			// Cancelling the progress dialog stops the lookup.
			pd.setOnCancelListener(new ProgressCancelListener(this));

			break;
		case 2:
			this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			
			dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new TrackInfoOkListener(this)).setOnCancelListener(new TrackInfoCancelListener(this)).create();

			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getSupportMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
	    	if (shareItem != null) {
	    		// The provider gets a share intent built now. It is not rebuilt when the track
	    		// changes.
	    		ShareActionProvider shareAction = (ShareActionProvider)shareItem.getActionProvider();
				if (shareAction != null) {
					shareAction.setShareHistoryFileName("share_history.xml");
			        shareAction.setShareIntent(createShareIntent());
				}
	    	}
		}
		else {
			menu.removeItem(R.id.share);
		}

		MenuHelper.addCommonItems(inflater, menu, true);

    	// The refresh item is kept only when needed. Its reference lets showRefreshing swap in a
    	// progress view, and a request made before the menu existed is acted on here through
    	// progressPending.
    	if (needRefreshAction) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showRefreshing();
			}
    	}
    	else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
    	}
    	
		return super.onCreateOptionsMenu(menu);
	}

	@Override
    protected void onDestroy() {
		LifecycleHelper.onDestroy(this);
        super.onDestroy();
        
		AudioService tempService = this.audioService;
		
		if (this.currentTask != null) {
			this.currentTask.cancel(true);
			this.currentTask = null;
		}
		
		this.pendingTrack = null;

		this.audioService = null;
		
		if (this.backgroundImage != null) {
			this.backgroundImage.setImageDrawable(null);
			this.backgroundImage.setBackgroundDrawable(null);
			this.backgroundImage = null;
		}
    }
	
    @Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
    	int index = position + this.positionOffset;
    	// A negative index, possible only with a negative offset, opens nothing.
    	if (index >= 0) {
    		Intent intent = new Intent(this, Podcast21884_Episode.class);
    		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    		intent.putExtra("TRACK_INDEX", index);
    		Podcast21884_PlaylistManager.setCurrentPlaylist(playlist);
    		Runnable startRunnable = new EpisodeRunnable(this, intent);
    		LifecycleHelper.launch(this, startRunnable);
    	}
    	
    	super.onListItemClick(l, v, position, id);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        Intent intent = null;

        switch (item.getItemId()) {
	        case R.id.stop:
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
	        	break;
	        case R.id.preferences:
	        	intent = new Intent(this, PodcastPreferences.class);
	        	startActivity(intent);
	        	break;
	        case R.id.refresh:
	        	savePreferences();	// Save the first visible index and current top of the list.
	        	expandPlaylist();
	        	break;
	        case R.id.share:
	        	startActivity(createShareIntent());
	        	break;
	        // These items return false, so they fall through to MenuHelper and the superclass.
	        case R.id.shuffle_mode_on:
	        	{
	        		ShuffleMode mode = ShuffleMode.SHUFFLE;
	        		result = false;
	        	}
	        	break;
	        case R.id.shuffle_mode_off:
	        	{
	        		ShuffleMode mode = ShuffleMode.SEQUENTIAL;
	        		result = false;
	        	}
	        	break;
	        case R.id.repeat_mode_off:
	        	// Repeat items apply only with a playlist and pass no message, so no toast shows.
	        	if (playlist != null) {
	        		setRepeatMode(RepeatMode.OFF, null);
	        	}
	        	else {
	        		result = false;
	        	}
	        	break;
	        case R.id.repeat_mode_single:
	        	if (playlist != null) {
	        		setRepeatMode(RepeatMode.ONE_TRACK, null);
	        	}
	        	else {
	        		result = false;
	        	}
	        	break;
	        case R.id.repeat_mode_all:
	        	if (playlist != null) {
	        		setRepeatMode(RepeatMode.ALL_TRACKS, null);
	        	}
	        	else {
	        		result = false;
	        	}
	        	break;
	        case R.id.goto_current_track:
	        	{
					// Opens the episode screen at the current track only when the service plays
					// this playlist and a current index exists.
					boolean playlistIsCurrentPlaylist = (playlist != null) && (audioService != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
					int index = (playlist != null) ? playlist.getCurrentIndex() : -1;
					
	        		if (playlistIsCurrentPlaylist && (index != -1)) {
			        	intent = new Intent(this, Podcast21884_Episode.class);
	
			        	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	
			       		intent.putExtra("TRACK_INDEX", index);
						Podcast21884_PlaylistManager.setCurrentPlaylist(playlist);

			        	startActivity(intent);
	        		}
	        		else {
	        			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
	        		}
	        	}
	        	
	        	break;
	        default:
	        	result = false;
        }

        // The chain stops at the first handler that returns true.
        return result || MenuHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
    }
    
    @Override
	protected void onPause() {
		LifecycleHelper.onPause(this);
		super.onPause();
		
		this.savePreferences();
		this.retainingConfig = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == 2) {
			// The dialog is filled only after a lookup finished or was restored with
			// showingTrackInfo set, and once its view exists.
			if (this.showingTrackInfo && (this.trackInfoView != null)) {
				TextView titleView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					if ((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0)) {
						titleView.setText(this.trackInfoTitle);
					}
					else {
						titleView.setText(getString(R.string.track_has_no_title));
					}
				}
				
				View artistHeaderView = this.trackInfoView.findViewById(R.id.artist_heading);
				View artistColorBarView = this.trackInfoView.findViewById(R.id.artist_line);
				TextView artistView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
				if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0)) {
					if (artistHeaderView != null) {
						artistHeaderView.setVisibility(View.VISIBLE);
					}
					if (artistColorBarView != null) {
						artistColorBarView.setVisibility(View.VISIBLE);
					}
					if (artistView != null) {
						artistView.setText(this.trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeaderView != null) {
						artistHeaderView.setVisibility(View.GONE);
					}
					if (artistColorBarView != null) {
						artistColorBarView.setVisibility(View.GONE);
					}
					if (artistView != null) {
						artistView.setVisibility(View.GONE);
					}
				}
				
				View albumHeaderView = this.trackInfoView.findViewById(R.id.album_heading);
				View albumColorBarView = this.trackInfoView.findViewById(R.id.album_line);
				TextView albumView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
				if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0)) {
					if (albumHeaderView != null) {
						albumHeaderView.setVisibility(View.VISIBLE);
					}
					if (albumColorBarView != null) {
						albumColorBarView.setVisibility(View.VISIBLE);
					}
					if (albumView != null) {
						albumView.setText(this.trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeaderView != null) {
						albumHeaderView.setVisibility(View.GONE);
					}
					if (albumColorBarView != null) {
						albumColorBarView.setVisibility(View.GONE);
					}
					if (albumView != null) {
						albumView.setVisibility(View.GONE);
					}
				}

				View yearHeaderView = this.trackInfoView.findViewById(R.id.year_heading);
				View yearColorBarView = this.trackInfoView.findViewById(R.id.year_line);
				TextView yearView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
				if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0)) {
					if (yearHeaderView != null) {
						yearHeaderView.setVisibility(View.VISIBLE);
					}
					if (yearColorBarView != null) {
						yearColorBarView.setVisibility(View.VISIBLE);
					}
					if (yearView != null) {
						yearView.setText(this.trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeaderView != null) {
						yearHeaderView.setVisibility(View.GONE);
					}
					if (yearColorBarView != null) {
						yearColorBarView.setVisibility(View.GONE);
					}
					if (yearView != null) {
						yearView.setVisibility(View.GONE);
					}
				}
				
				View shoutcastHeaderView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastColorBarView = this.trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
				if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0)) {
					if (shoutcastHeaderView != null) {
						shoutcastHeaderView.setVisibility(View.VISIBLE);
					}
					if (shoutcastColorBarView != null) {
						shoutcastColorBarView.setVisibility(View.VISIBLE);
					}
					if (shoutcastView != null) {
						shoutcastView.setText(this.trackInfoShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeaderView != null) {
						shoutcastHeaderView.setVisibility(View.GONE);
					}
					if (shoutcastColorBarView != null) {
						shoutcastColorBarView.setVisibility(View.GONE);
					}
					if (shoutcastView != null) {
						shoutcastView.setVisibility(View.GONE);
					}
				}
				
				View descriptionHeaderView = this.trackInfoView.findViewById(R.id.description_heading);
				View descriptionColorBarView = this.trackInfoView.findViewById(R.id.description_line);
				TextView descriptionView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
				if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0)) {
					if (descriptionHeaderView != null) {
						descriptionHeaderView.setVisibility(View.VISIBLE);
					}
					if (descriptionColorBarView != null) {
						descriptionColorBarView.setVisibility(View.VISIBLE);
					}
					if (descriptionView != null) {
						descriptionView.setText(this.trackInfoDescription);
						descriptionView.setVisibility(View.VISIBLE);
						ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll runs after layout, when the restored offset can
							// apply to the measured text.
							scrollView.post(new ScrollRunnable(this, scrollView));
						}
					}
				}
				else {
					if (descriptionHeaderView != null) {
						descriptionHeaderView.setVisibility(View.GONE);
					}
					if (descriptionColorBarView != null) {
						descriptionColorBarView.setVisibility(View.GONE);
					}
					if (descriptionView != null) {
						descriptionView.setVisibility(View.GONE);
					}

				}
			}
		}
		else {
			if (id == 3) {
				final AudioItem currentItem = pendingTrack;
				if (currentItem != null) {
					if (currentItem.getType().isLiveStream()) {
						// Metadata for a live stream is fetched only if the URI differs from the
						// last one that came back empty. Otherwise an empty result is posted at
						// once, and the dialog shows just the item's title and description.
						if (hasNewHtml(currentItem.getUri())) {
							pendingTrack = currentItem;
							InfoCallback callback = new InfoCallback(this, currentItem);
							MetadataTask task = new MetadataTask(callback);
							currentTask = task;
							task.execute(new String[] { currentItem.getUri() });
						}
						else {
							postTrackInfo(currentItem, StreamMetadata.empty());
						}
					}
					else {
						pendingTrack = currentItem;
						AudioInfoCallback callback = new AudioInfoCallback(this, currentItem);
						// Assets are opened by path relative to the playlist's folder. For
						// example, folder "a" and file "b.mp3" give "a/b.mp3", and a null or empty
						// folder leaves the name as it is.
						if (currentItem.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(callback);
							currentTask = task;
							try {
								String fileName = currentItem.getUri();
								String path = playlist != null ? playlist.getFolder() : null;
								if ((path != null) && !"".equals(path)) {
									fileName = path + "/" + fileName;
								}
								AssetFileDescriptor assetFd = getAssets().openFd(fileName);
								task.execute(new AssetFileDescriptor[] { assetFd });
							} catch (IOException e) {
								// On a failed open, the lookup state is cleared and a runnable is
								// posted that removes the progress dialog and shows an error.
								e.printStackTrace();
								this.currentTask = null;
								this.pendingTrack = null;
								if (handler != null) {
									handler.post(new AssetFailureRunnable(this, currentItem));
								}
							}
						}
						else {
							// Any other track is read as a file path.
							FileInfoTask task = new FileInfoTask(callback);
							currentTask = task;
							task.execute(new String[] { currentItem.getUri() });
						}
					}
				}
				else {
					// With no pending track there is nothing to look up, so the progress dialog is
					// closed with an error.
					if (handler != null) {
						handler.post(new NoItemRunnable(this));
					}
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		if (gotoCurrentTrackItem != null) {
			boolean playlistIsCurrentPlaylist = (playlist != null) && (audioService != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
			int index = (playlist != null) ? playlist.getCurrentIndex() : -1;
			
			gotoCurrentTrackItem.setVisible(playlistIsCurrentPlaylist && (index != -1));
		}
		
		return super.onPrepareOptionsMenu(menu);
	}

    @Override
	protected void onRestart() {
		super.onRestart();
		
		if (playlistExpandable) {
			LifecycleHelper.onRestart();
			PlaylistStatus status = Podcast21884_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(MAX_PLAYLIST_REFRESH_AGE);
			}
		}
	}

	@Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);

        // Kept until onResume, when the list view applies it.
        listState = state.getParcelable("listState");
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
	public Object onRetainNonConfigurationInstance() {
		this.retainingConfig = true;
		return super.onRetainNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);

		final AudioItem currentItem = pendingTrack;
		if (currentItem != null) {
			outState.putParcelable("GettingTrackInfo", currentItem);
		}
		
		outState.putString("LastBad7Html", this.lastHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if (this.showingTrackInfo && (this.trackInfoView != null)) {
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				int y = scrollView.getScrollY();
				this.trackInfoScrollY = y;
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
    
    @Override
    protected void onStart() {
        super.onStart();

		LifecycleHelper.onStart(this);
		
    	MenuHelper.updateActionBar(this.getSupportActionBar(), selectedType);

    	this.playerType = PodcastPreferences.getDefaultPlayMode(this);
    	
		// Guarded, so a bind already made or under way is not repeated.
		bindAudioService();
		
		// The same guard for the cache service. The connection then asks for the cache file, whose
		// LOADED broadcast starts the file check.
		if (!this.audioCacheBound && !this.audioCacheBinding) {
			this.audioCacheBinding = true;
			this.bindService(new Intent("com.talsaza.pirith.AudioCache.action.START", null, this, AudioCacheService.class), this.audioCacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioCacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.talsaza.pirith.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.talsaza.pirith.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.talsaza.pirith.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.talsaza.pirith.AudioCache.broadcast.DELETED");
			filter.addAction("com.talsaza.pirith.AudioCache.broadcast.LOADED");
			filter.addAction("com.talsaza.pirith.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.talsaza.pirith.AudioCache.broadcast.ERROR");
	
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new Podcast21884$AudioCacheServiceReceiver(this);
			if (audioCacheReceiver != null) {
				this.registerReceiver(audioCacheReceiver, filter);
			}
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.talsaza.pirith.broadcast.STATE_CHANGED");
			filter.addAction("com.talsaza.pirith.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.talsaza.pirith.broadcast.POSITION_CHANGED");
			filter.addAction("com.talsaza.pirith.broadcast.TRACK_CHANGED");
			filter.addAction("com.talsaza.pirith.broadcast.ERROR");
			
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Podcast21884$AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				this.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.talsaza.pirith.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.talsaza.pirith.SetRingtoneService.ERROR");
			
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new Podcast21884$SetRingtoneReceiver(this);
			if (setRingtoneReceiver != null) {
				this.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.talsaza.pirith.Podcast21884.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.talsaza.pirith.Podcast21884.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.talsaza.pirith.Podcast21884.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.talsaza.pirith.Podcast21884.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.talsaza.pirith.Podcast21884.PlaylistManager.broadcast.ERROR");
			
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Podcast21884$PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null) {
				this.registerReceiver(playlistManagerReceiver, filter);
			}
		}
    }

    @Override
	protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
	        // Skipped while the manager is already saving.
	        if (!Podcast21884_PlaylistManager.isSaving(this)) {
	        	savePlaylist();
	        }
        }
        
        if (this.metadataTask != null) {
			this.metadataTask.cancel(true);
			this.metadataTask = null;
		}

        // Unbinds whether bound or still binding, and resets both flags so the next onStart binds
        // again.
        if (this.serviceBound || this.serviceBinding) {
        	this.unbindService(this.audioServiceConnection);
        	this.serviceBound = false;
        	this.serviceBinding = false;
        }

        PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
        if (adapter != null) {
        	// The adapter drops its cache-service reference before that service is unbound.
        	adapter.setCacheService((PlaybackListener)null);
        }

        if (this.audioCacheBound || this.audioCacheBinding) {
        	this.unbindService(this.audioCacheConnection);
        	this.audioCacheBound = false;
        	this.audioCacheBinding = false;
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
        
		this.trackTitleView = null;
		this.seekBar = null;

		// Progress shown during an expansion is cleared. onCreate or onCreateOptionsMenu restores
		// it if the manager is still working.
		hideRefreshing();

    	LifecycleHelper.onStop(this);
    }

    @Override
    protected void onUserLeaveHint() {
    	AudioService audioService = this.audioService;
    }
    
	/**
	 * Builds "title (album, artist, date) uri" inside the listening_to string, leaving out missing
	 * parts with their commas. For example, title T, artist A, no album or date, and uri U give "T
	 * (A) U". An untitled track uses its URI alone, and a null track gives the string with an
	 * empty argument.
	 */
	private String describeTrack(AudioItem track) {
		String resourceString = "";
		String trackInfo = "";
		if (track != null) {
			String title = track.getTitle();
			if ((title != null) && (title.length() > 0)) {
				String album = track.getAlbum();
				String artist = track.getArtist();
				String date = track.getDate();
				boolean haveAlbum = (album != null) && (album.length() > 0);
				boolean haveArtist = (artist != null) && (artist.length() > 0);
				boolean haveDate = (date != null) && (date.length() > 0);
				
				trackInfo = title;
				if (haveAlbum || haveArtist || haveDate) {
					trackInfo = title + " (";
					
					if (haveAlbum) {
						trackInfo += album;
						if (haveArtist) {
							trackInfo += ", " + artist;
						}
						if (haveDate) {
							Date publishedDate = DateParser.parse(date);
							long time = publishedDate.getTime();
							// The date is formatted as an abbreviated date in the device's locale.
							trackInfo += ", " + DateUtils.formatDateTime(this, time, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else if (haveArtist) {
						trackInfo += artist;
						if (haveDate) {
							Date publishedDate = DateParser.parse(date);
							long time = publishedDate.getTime();
							trackInfo += ", " + DateUtils.formatDateTime(this, time, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else if (haveDate) {
						Date publishedDate = DateParser.parse(date);
						long time = publishedDate.getTime();
						trackInfo += DateUtils.formatDateTime(this, time, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}
					
					trackInfo += ")";
				}
				
				if (trackInfo.length() > 0) { 
					trackInfo += " ";
				}
				
				String description = track.getUri();
				trackInfo += description;
			}
			else {
				String fileName = track.getUri();
				if ((fileName != null) && (fileName.length() > 0)) {
					trackInfo = track.getUri();
				}
			}
		}
		
		resourceString = getString(R.string.listening_to, trackInfo);
		
		return resourceString;
	}

    private Intent createShareIntent() {
    	// While the service is active, shares its now-playing text plus the current item's URI.
    	// Otherwise it describes this playlist's current track. If both yield nothing, it falls
    	// back to the screen title.
    	String toSend = "";
    	
		if ((audioService != null) && audioService.isActive()) {
			String currentArtist = audioService.getNowPlayingText();
			// Text equal to the no_track string is not shared.
			if ((currentArtist != null) && (currentArtist.length() > 0) && !currentArtist.equals(getString(R.string.no_track))) {
	            toSend = getString(R.string.listening_to, currentArtist);
			}

			AudioItem item = audioService.getCurrentItem();
			if (item != null) {
				if (toSend.length() > 0) {
					toSend += " ";
				}
				
				toSend += item.getUri();
			}
		}
		else {
			if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
				AudioItem currentItem = playlist.getCurrentItem();
				toSend = describeTrack(currentItem);
			}
		}
		
		if (toSend.length() == 0) {
			String typeName = MenuHelper.getTitle(this, this.selectedType);
			toSend = getString(R.string.listening_to, typeName);
		}

		Intent resultIntent = new Intent(Intent.ACTION_SEND);
		resultIntent.setType("text/plain");
		resultIntent.putExtra(Intent.EXTRA_TEXT, toSend);
		
		return resultIntent;
	}

	/**
	 * Builds a playlist with the same path and settings as in onCreate, without setting tracks,
	 * and makes it the manager's current playlist. It then asks the manager to fill it from the
	 * four resource arrays and save it as JSON. The result arrives as PLAYLIST_EXPANDED or ERROR.
	 */
	final void expandPlaylist() {
		Intent intent = new Intent("com.talsaza.pirith.Podcast21884.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast21884_PlaylistManager.class);

		PlaylistBuilder builder = new PlaylistBuilder(this);
        Playlist newPlaylist = builder.setPath("Podcast21884/podcast_playlist_522861_352275_21884").setType(PlaylistType.MANUAL).setShuffleMode(getShuffleMode()).setRepeatMode(RepeatMode.OFF).setActivityClassName("com.talsaza.pirith.Podcast21884_Episode").build();
        if (newPlaylist != null) {
        	Podcast21884_PlaylistManager.setCurrentPlaylist(newPlaylist);
        	intent.putExtra("com.talsaza.pirith.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast21884_track_files);
        	intent.putExtra("com.talsaza.pirith.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast21884_track_titles);
        	intent.putExtra("com.talsaza.pirith.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast21884_track_descriptions);
        	intent.putExtra("com.talsaza.pirith.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast21884_track_types);
        	
        	intent.putExtra("com.talsaza.pirith.PlaylistManager.extra.FILENAME", "Podcast21884_playlist.json");
        	intent.putExtra("com.talsaza.pirith.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        	startService(intent);

        	showRefreshing();
        }
        else {
			// If the playlist cannot be built, the user is told and the present list is shown
			// again.
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			populateList(getListView());
        }
	}

	/**
	 * Order of sources: the playlist's mode, then the bound service's mode, then SEQUENTIAL.
	 */
	final ShuffleMode getShuffleMode() {
		ShuffleMode result = null;
		
		if (result == null) {
			if (playlist != null) {
				result = playlist.getShuffleMode();
			}
			else if (this.audioService != null) {
				result = this.audioService.getShuffleMode();
			}
			else {
				result = ShuffleMode.SEQUENTIAL;
			}
		}
		
		return result;
	}

	private void loadPlaylist(long maxAgeMilliseconds) {
    	// Asks the manager to load the saved JSON playlist with the given maximum age. The answer
    	// comes as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
    	Intent intent = new Intent("com.talsaza.pirith.Podcast21884.PlaylistManager.action.LOAD", null, this, Podcast21884_PlaylistManager.class);
    	intent.putExtra("com.talsaza.pirith.PlaylistManager.extra.FILENAME", "Podcast21884_playlist.json");
    	intent.putExtra("com.talsaza.pirith.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
    	startService(intent);
	}

	final void savePlaylist() {
		final Intent intent = new Intent("com.talsaza.pirith.Podcast21884.PlaylistManager.action.SAVE", null, this, Podcast21884_PlaylistManager.class);
		intent.putExtra("com.talsaza.pirith.PlaylistManager.extra.FILENAME", "Podcast21884_playlist.json");
		// The manager reads the playlist from its static current slot, so the slot is set before
		// the intent goes out.
		Podcast21884_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
     * Link this activity to the AudioService.
     */
	final void bindAudioService() {
        // A bind already made or under way is not repeated. serviceBinding lets onStop unbind even
        // before the connection arrives.
        if (!this.serviceBound && !this.serviceBinding) {
        	this.serviceBinding = true;
        	Intent intent = new Intent("com.talsaza.pirith.audio.action.START", null, this, AudioService.class);

    		intent.putExtra("com.talsaza.pirith.extra.PLAYER_TYPE", 2);
    		this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

	private boolean hasNewHtml(String url) {
		// False for a null URI and for the last URI that returned empty metadata.
		return (url != null) && !url.equals(lastHtml);
	}

	final boolean isPlayingPlaylist() {
		// True only with a bound service playing the same playlist as this screen.
		boolean result = (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
		
		return result;
	}

	// Whether the cached file for the given path exists on storage.
	boolean isCachedFileAvailable(String path) {
		// Checks the local file that the cache service maps the URI to. It is false without a
		// bound cache or for a null or empty path, and PodcastLoadTask calls it off the main
		// thread.
		return (audioCacheService != null) && (path != null) && (path.length() > 0) && new File(audioCacheService.getLocalPath(path)).exists();
	}
	
	void postTrackInfo(final AudioItem item, final StreamMetadata info) {
		// Clears the lookup state at once, then posts the dialog switch so it runs on the main
		// thread.
		this.currentTask = null;
		this.pendingTrack = null;

		if (handler != null) {
			handler.post(new TrackInfoPoster(this, item, info));
		}
	}

	void setTrackInfo(AudioItem item, StreamMetadata info) {
		// Only a real metadata result fills the stream block. The empty instance, compared by
		// identity, leaves that block blank. Artist, album and year are always blanked, so their
		// sections hide.
		if ((info != null) && (info != StreamMetadata.empty())) {
			String lineSeparator = System.getProperty("line.separator");
			if (info.getSongTitle().length() > 0) {
				// The song title follows the item title after a blank line.
				trackInfoTitle = item.getTitle() + lineSeparator + lineSeparator + info.getSongTitle();
			}
			else {
				trackInfoTitle = item.getTitle();
			}
			// A status of 0 reads as offline and any other value as online.
			trackInfoShoutcast = new StringBuilder()
					.append(info.getStatus() != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.getCurrentListeners()), Integer.valueOf(info.getUniqueListeners()))).append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.getPeakListeners()))).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.getMaxListeners()))).append(lineSeparator)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(info.getBitrate())))
					.toString();
		}
		else {
			trackInfoTitle = item.getTitle();
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.getDescription();
	}

	// Hands the given playlist to the audio service, keeping the service's current track where possible.
	void syncWithService(Playlist newPlaylist) {
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.syncState();
				// When the service's playlist is the same playlist as the new one but not
				// identical, the new list takes over the service's current track. It uses the
				// service's index when that still points at the playing item. Otherwise it
				// searches the new list for the item, then for its URI. An index that is invalid
				// in the new list leaves the selection unchanged.
				if (!servicePlaylist.isIdentical(this.playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						// A different playlist is left alone. Neither its player state nor the
						// service's playlist is changed.
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if ((index == -1) || !servicePlaylist.getItem(index).isSameItem(audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOf(item);
							if (index == -1) {
								index = newPlaylist.indexOfUri(item.getUri());
							}
						}
						else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copies the service's player state into the new playlist.
				newPlaylist.setPlayerState(audioService.getState());
			}
			// Also reached when the service had no playlist yet.
			audioService.setPlaylist(newPlaylist);
			audioService.refresh();
		}
	}

	private void setAsRingtone(int position, int ringtoneType) {
		// Needs mounted external storage. Live streams are refused, as is a ringtone on a device
		// without phone radio. Otherwise SetRingtoneService gets the item, its folder and the
		// sound type.
		String externalStorageState = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
			AudioItem item = null;
			
			if (playlist != null) {
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
	
				if (item != null) {
					if (item.getType().isLiveStream()) {
						Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
					else {
				    	TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
						// Phone type NONE marks a device without telephony.
						boolean isWifi = (telephonyManager != null) && (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);
		
						if (isWifi && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.talsaza.pirith.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.talsaza.pirith.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
							intent.putExtra("com.talsaza.pirith.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							
							startService(intent);
						}
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}
	
	private void setRepeatMode(RepeatMode repeatMode, String message) {
		// Applies the mode to the service and the playlist and stores its name in the preference
		// that the repeat button and PlaylistManagerReceiver read.
		if (this.audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		
		if (playlist != null) {
			playlist.setRepeatMode(repeatMode);
		}
		
		SharedPreferences prefs = this.getSharedPreferences("com.talsaza.pirith.SoundBoardActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		// A null or empty message shows no toast.
		if ((message != null) && (message.length() > 0)) {
			if ((message != null) && (message.length() > 0)) {
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
	
				if (toast != null) {
					toast.setText(message);
					toast.show();
				}
			}
		}
	}

	private void savePreferences() {
    	// Stores the first visible row and its pixel offset. For example, row 5 scrolled 12 px up
    	// gives index 5 and top -12, and populateList restores them with setSelectionFromTop.
    	int index = getListView().getFirstVisiblePosition();
    	View view = getListView().getChildAt(0);
    	int top = (view == null) ? 0 : view.getTop();
    	
    	SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    	if (prefs != null) {
    		SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null) {
    			editor.putInt("listIndex", index);
    			editor.putInt("listTop", top);
    			if (this.playlist != null) {
    				// Player state and current track are stored only when a playlist exists.
    				editor.putString("playerState", this.playlist.getPlayerState().name());
    				editor.putInt("currentTrack", this.playlist.getCurrentIndex());
    			}
    			
    			editor.commit();
    		}
    	}
        
    }

	private String ringtoneTypeName(int type) {
		String result = "";
		
		switch (type) {
		// Any other type throws IllegalArgumentException.
		case RingtoneManager.TYPE_ALARM:
			result = getString(R.string.alarm_sound);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			result = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_RINGTONE:
			result = getString(R.string.ringtone);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		
		return result;
	}

	void setStatusText(String textToDisplay) {
		// The text is stored even when the view is missing, so it can be saved and shown after
		// recreation.
		statusText = textToDisplay;
		
		if (this.trackTitleView == null) {
			this.trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (this.trackTitleView != null) {
			this.trackTitleView.setText(textToDisplay);
		}
	}

	void populateList(ListView view) {
		// The adapter is made once and updated after that. The saved scroll position is restored
		// on every call, and the one-time initial sync may start playback.
		if (view != null) {
			if (this.getListAdapter() == null) {
				this.setListAdapter(new PlaylistAdapter(this, playlist, this.audioCacheService, R.layout.podcast_list_row_podcast21884));
			}
			else {
				PlaylistAdapter listAdapter = (PlaylistAdapter)this.getListAdapter();
				if (listAdapter != null) {
					listAdapter.setPlaylist(playlist);
					// Without a bound cache the adapter keeps its earlier cache reference.
					// AudioCacheConnection sets it later.
					if (this.audioCacheService != null) {
						listAdapter.setCacheService(this.audioCacheService);
					}
				}
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				final int index = prefs.getInt("listIndex", 0);
				final int top = prefs.getInt("listTop", 0);
				getListView().setSelectionFromTop(index, top);
			}

			if (pendingInitialSync && (playlist != null) && (audioService != null)) {
				boolean playlistIsCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				
				// On a fresh start, the first track plays when the service is stopped, or when it
				// is paused on another playlist.
				if (audioService.isStopped() || (audioService.isPaused() && !playlistIsCurrentPlaylist)) {
					playTrack(0);
				}
				
				pendingInitialSync = false;
			}
		}
	}

	private void playTrack(int position) {
		// Sets the playlist's current track, gives the playlist to the service and starts play at
		// that index. Saved progress is passed as SEEK_TO when the cache has it. Does nothing
		// without a bound service or an item at that position.
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		AudioItem item = (AudioItem)getListAdapter().getItem(position);

		if ((item != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.refresh();
			audioService.setManualControl(true);
			
			Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			int seekTo = -1;
			serviceIntent.putExtra("com.talsaza.pirith.extra.TRACK_INDEX", position);
			if (audioCacheService != null) {
				seekTo = audioCacheService.getProgress(item.getUri());
				// A progress of 0 is passed too, so playback starts from the beginning.
				if (seekTo >= 0) {
					serviceIntent.putExtra("com.talsaza.pirith.extra.SEEK_TO", seekTo);
				}
			}
			startService(serviceIntent);
			this.trackTitleView = null;	// So when we come back, it will be re-acquired.

			// Binds with the play intent when not yet bound, and sets serviceBinding so onStop
			// unbinds.
			if (!this.serviceBound) {
				this.serviceBinding = true;
				this.bindService(serviceIntent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	private void showRefreshing() {
		// Before the menu exists, only progressPending is set, and onCreateOptionsMenu starts the
		// indicator later.
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		}
		else {
			progressPending = true;
		}
	}

	final void hideRefreshing() {
		// progressPending is cleared even without a menu item, so a later menu does not show stale
		// progress.
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		progressPending = false;
	}

	/**
	 * Stores the bound audio service on the activity. With a playlist present, it syncs the
	 * playlist and rebuilds the list, which may run the first-start auto-play.
	 */
	static class AudioServiceConnection implements ServiceConnection {
		private final Podcast21884 activity;

		AudioServiceConnection(Podcast21884 activity) {
			this.activity = activity;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			activity.audioService = ((LocalBinder<AudioService>)binder).getService();
			activity.serviceBound = true;
			if (activity.playlist != null) {
				activity.syncWithService(activity.playlist);
				activity.populateList(activity.getListView());
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			activity.audioService = null;
			activity.serviceBound = false;
		}
	}

	/**
	 * Stores the bound cache service, asks it for the activity's cache file and hands it to an
	 * existing adapter. The cache's LOADED broadcast for that file later starts PodcastLoadTask.
	 */
	static class AudioCacheConnection implements ServiceConnection {
		private final Podcast21884 activity;

		AudioCacheConnection(Podcast21884 activity) {
			this.activity = activity;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			activity.audioCacheService = ((LocalBinder<AudioCacheService>)binder).getService();
			activity.audioCacheBound = true;
			activity.audioCacheService.requestCache("Podcast21884_cache.dat");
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
	 * Checks the playlist's cached files on storage once the cache is loaded. An entry whose file
	 * is gone is marked unavailable, and the rows are redrawn.
	 */
	static class PodcastLoadTask extends AsyncTask<Void, Void, Void> {
		private final Podcast21884 activity;

		PodcastLoadTask(Podcast21884 activity) {
			this.activity = activity;
		}

		@Override
		protected Void doInBackground(Void... params) {
			Playlist playlist = activity.playlist;
			AudioCacheService cache = activity.audioCacheService;
			if ((playlist != null) && (cache != null)) {
				for (int i = 0; (i < playlist.size()) && !isCancelled(); i++) {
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
			BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Each tick redraws the list rows through the activity's update runnable.
	 */
	static class MetadataListener implements ProgressTicker.Callback {
		private final Podcast21884 activity;

		MetadataListener(Podcast21884 activity) {
			this.activity = activity;
		}

		@Override
		public void onTick() {
			activity.updateRunnable.run();
		}
	}

	/**
	 * Redraws the list rows, so row state from the playlist and cache is drawn again.
	 */
	static class UpdateRunnable implements Runnable {
		private final Podcast21884 activity;

		UpdateRunnable(Podcast21884 activity) {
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

	/**
	 * Starts the given intent from the activity when LifecycleHelper runs it.
	 */
	static class EpisodeRunnable implements Runnable {
		private final Podcast21884 activity;
		private final Intent intent;

		EpisodeRunnable(Podcast21884 activity, Intent intent) {
			this.activity = activity;
			this.intent = intent;
		}

		@Override
		public void run() {
			activity.startActivity(intent);
		}
	}

	/**
	 * Delivers a live stream's metadata. An empty result marks the stream's URL as a bad status
	 * page, so hasNewHtml skips it next time.
	 */
	static class InfoCallback implements StreamMetadataListener {
		private final Podcast21884 activity;
		private final AudioItem item;

		InfoCallback(Podcast21884 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public void onStreamMetadata(StreamMetadata m) {
			if (m == StreamMetadata.empty()) {
				activity.lastHtml = item.getUri();
			}
			activity.postTrackInfo(item, m);
		}
	}

	/**
	 * Fills the track-info fields from a file's or asset's tags and shows the dialog. Without a
	 * title tag the item's own title is used.
	 */
	static class AudioInfoCallback implements TrackInfoListener {
		private final Podcast21884 activity;
		private final AudioItem item;

		AudioInfoCallback(Podcast21884 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public void onTrackInfo(String title, String artist, String album, String year) {
			activity.currentTask = null;
			activity.pendingTrack = null;
			activity.trackInfoTitle = (title.length() > 0) ? title : item.getTitle();
			activity.trackInfoArtist = artist;
			activity.trackInfoAlbum = album;
			activity.trackInfoYear = year;
			activity.trackInfoShoutcast = "";
			activity.trackInfoDescription = item.getDescription();
			activity.showingTrackInfo = true;
			activity.removeDialog(3);
			activity.showDialog(2);
		}

		@Override
		public void onTrackInfoError(String message) {
			activity.currentTask = null;
			activity.pendingTrack = null;
			activity.handler.post(new AssetFailureRunnable(activity, item));
		}
	}

	/**
	 * Runs on the main thread to show a live stream's info. showingTrackInfo is set before
	 * showDialog, so onPrepareDialog fills the dialog.
	 */
	static class TrackInfoPoster implements Runnable {
		private final Podcast21884 activity;
		private final AudioItem item;
		private final StreamMetadata info;

		TrackInfoPoster(Podcast21884 activity, AudioItem item, StreamMetadata info) {
			this.activity = activity;
			this.item = item;
			this.info = info;
		}

		@Override
		public void run() {
			activity.setTrackInfo(item, info);
			activity.showingTrackInfo = true;
			activity.removeDialog(3);
			activity.showDialog(2);
		}
	}

	/**
	 * Closes the progress dialog and shows an error naming the item's URI.
	 */
	static class AssetFailureRunnable implements Runnable {
		private final Podcast21884 activity;
		private final AudioItem item;

		AssetFailureRunnable(Podcast21884 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public void run() {
			activity.removeDialog(3);
			Toast.makeText(activity, activity.getString(R.string.error_message, item.getUri()), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Closes the progress dialog when there was no track to look up.
	 */
	static class NoItemRunnable implements Runnable {
		private final Podcast21884 activity;

		NoItemRunnable(Podcast21884 activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			activity.removeDialog(3);
			Toast.makeText(activity, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Restores the saved scroll offset of the track-info text.
	 */
	static class ScrollRunnable implements Runnable {
		private final Podcast21884 activity;
		private final ScrollView scrollView;

		ScrollRunnable(Podcast21884 activity, ScrollView scrollView) {
			this.activity = activity;
			this.scrollView = scrollView;
		}

		@Override
		public void run() {
			scrollView.scrollTo(0, activity.trackInfoScrollY);
		}
	}

	/**
	 * Clearing the flag stops onPrepareDialog from refilling the dialog and is saved as false.
	 */
	static class TrackInfoOkListener implements DialogInterface.OnClickListener {
		private final Podcast21884 activity;

		TrackInfoOkListener(Podcast21884 activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			activity.showingTrackInfo = false;
		}
	}

	/**
	 * Same as the OK button when the info dialog is dismissed with back.
	 */
	static class TrackInfoCancelListener implements DialogInterface.OnCancelListener {
		private final Podcast21884 activity;

		TrackInfoCancelListener(Podcast21884 activity) {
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
		private final Podcast21884 activity;

		ProgressCancelListener(Podcast21884 activity) {
			this.activity = activity;
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			if (activity.currentTask != null) {
				activity.currentTask.cancel(true);
				activity.currentTask = null;
			}
			activity.pendingTrack = null;
		}
	}

}
