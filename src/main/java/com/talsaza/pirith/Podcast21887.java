/*
 * Activity that lists a podcast playlist, drives playback through a bound AudioService and
 * downloads through a bound AudioCacheService, and shows per-track info dialogs. onCreate either
 * builds the playlist from resource arrays or, for an expandable list, asks the playlist manager
 * service to load a saved copy. onStart binds both services and registers four receivers, whose
 * broadcasts replace playlist, call syncServicePlaylist and updateListAdapter; onStop undoes all
 * of it. Track info flows from context menu to loading dialog, async task, callback and info
 * dialog, and its fields are kept in the instance state.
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

public class Podcast21887 extends SherlockListActivity implements View.OnClickListener
{
	/**
	 * Gates the download and download-and-play entries that onCreateContextMenu adds for uncached
	 * remote tracks.
	 */
	private static boolean showDownloadOptions = false;
	private static ThemeHelper themeHelper = new ThemeHelper();

	private ImageView backgroundImage;
	/**
	 * The list shown and the one handed to the audio service; may be null until it is built or a
	 * manager broadcast delivers it.
	 */
	Playlist playlist;
	/**
	 * -1 until onCreate takes the theme id from MenuHelper; also used for the action bar and as
	 * the page title in the share fallback.
	 */
	int pageIndex = -1;
	/**
	 * Last text passed to setTrackTitle; saved under StatusText and shown again in onCreate.
	 */
	private String statusText;
	private TextView trackTitleView;
    /**
     * URI of the last live stream whose metadata came back empty; isNewHtml compares against it,
     * so that stream is not queried again while it stays the last failure.
     */
    volatile String lastBadHtml;
	
	/**
	 * List scroll state from onSaveInstanceState or onRestoreInstanceState; onResume applies it
	 * once and then clears it.
	 */
	private Parcelable listState;
	
	/**
	 * Whether the options menu keeps its refresh item; set for expandable playlists and saved
	 * across recreation.
	 */
	private boolean needRefreshAction;
	private boolean playlistExpandable;
	private boolean retainingInstance;
	/**
	 * Set when showRefreshProgress runs before the menu exists, so onCreateOptionsMenu can start
	 * the spinner later.
	 */
	private boolean startProgressWhenReady;
	
	/**
	 * True while the info dialog should be on screen. It makes onCreate ask for a fresh list and
	 * lets onPrepareDialog fill the fields; the dialog's OK and cancel listeners clear it.
	 */
	boolean showingTrackInfo;
	
	/** The seekbar indicating the current position in playing media.  */
	SeekBar seekBar;
	
	TextView timeCurrentView;
	
	private View trackInfoView;
	
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Scroll offset of the info text, saved in onSaveInstanceState and applied by
	 * ScrollToEndRunnable; reset to 0 for each new lookup.
	 */
	int trackInfoScrollY;
	/**
	 * The running lookup; cancelled in onDestroy or when the loading dialog is cancelled, and
	 * cleared by each callback.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Created for each matching cache LOADED broadcast and cancelled in onStop.
	 */
	TrackInfoLoader trackInfoLoader;
	/**
	 * Non-null while a lookup is pending; saved under GettingTrackInfo so the request can be
	 * restarted after recreation.
	 */
	AudioItem trackInfoItem;
	/** The currently selected audio service, if one is selected. If there is no current audio service, this is null. */
	AudioService audioService;
	// This receiver is used for notifications from the AudioService to the this activity
	private Podcast21887$AudioServiceReceiver audioServiceReceiver;
	// This receiver is used for notifications from the SetRingtoneService to the this activity
	private Podcast21887$SetRingtoneReceiver setRingtoneReceiver;
	PlaybackListener playbackListener;
	private Podcast21887$PlaylistManagerReceiver playlistManagerReceiver;
	
	/** The currently selected audio caching service, if one is selected. If there is no current caching service, this is null. */
    AudioCacheService audioCacheService;
    /**
     * cacheServiceBound and cacheServiceBinding together keep onStart from binding twice and tell
     * onStop whether to unbind.
     */
    boolean cacheServiceBound;
    private boolean cacheServiceBinding;
	private Podcast21887$AudioCacheServiceReceiver audioCacheReceiver;
	
	private MenuItem refreshMenuItem;
	
	// Offset added to a list position to get the index in the playlist.
	private int listOffset;
	
	/**
	 * Default play mode, read from preferences on each onStart.
	 */
	private PlayMode repeatMode = PlayMode.STREAM;
	/**
	 * One Toast reused by setRepeatMode, so each new repeat message replaces the text of the
	 * previous one.
	 */
	private Toast toast = null;
	boolean playerBound = false;
	private boolean playerBinding = false;
	/**
	 * These gates are checked in onContextItemSelected before setAsRingtone is called for the
	 * matching RingtoneManager type.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	/**
	 * Controls whether the context menu offers Share and whether that entry builds a send intent.
	 */
	private boolean shareEnabled = true;
	/**
	 * Chooses between a ShareActionProvider on the share item and removing that item from the
	 * options menu.
	 */
	private boolean shareProviderEnabled = false;
	boolean trackInfoShown = false;

	/**
	 * Bound to the looper of the thread that constructs the activity; the track info outcomes are
	 * posted through it.
	 */
	private final Handler handler = new Handler();
	
	private int displayRotation = -1;
	/**
	 * The connection objects are kept so onStop unbinds the same instances that bindService
	 * received.
	 */
	private ServiceConnection playerConnection = new PlayerConnection(this);
	private ServiceConnection cacheConnection = new CacheConnection(this);
	private ProgressTicker receiverHelper2 = new ProgressTicker(new TrackSelectionListener(this));
	
	/**
	 * Redraws the list; TrackSelectionListener runs it on each tick.
	 */
	Runnable refreshRunnable = new RefreshRunnable(this);

	/**
	 * Builds the share text for a track: the title, then an optional bracket of artist, album and
	 * formatted date, then the URI; with no title, only the URI. Example: title T, artist A, no
	 * album, year Y gives the listening_to string around "T (A, date of Y) uri". A null item gives
	 * the resource with an empty label.
	 */
	private String buildTrackLabel(AudioItem audioItem)
	{
	    String itemLabel = "";
	    if (audioItem != null) {
	        String trackTitle = audioItem.getTitle();
	        if (trackTitle != null && trackTitle.length() > 0) {
	            String trackArtist = audioItem.getArtist();
	            String trackAlbum = audioItem.getAlbum();
	            String trackYear = audioItem.getYear();
	            boolean hasArtist = (trackArtist != null && trackArtist.length() > 0);
	            boolean hasAlbum = (trackAlbum != null && trackAlbum.length() > 0);
	            boolean hasYear = (trackYear != null && trackYear.length() > 0);
	            itemLabel = trackTitle;
	            // The bracket is opened only when at least one of artist, album or year is
	            // present, so no empty "()" appears.
	            if (hasArtist || hasAlbum || hasYear) {
	                itemLabel += " (";
	                if (hasArtist) {
	                    itemLabel += trackArtist;
	                    if (hasAlbum) {
	                        itemLabel += ", " + trackAlbum;
	                    }
	                    if (hasYear) {
	                        // The year text is parsed by DateParser and shown as a date with an
	                        // abbreviated month.
	                        itemLabel += ", " + DateUtils.formatDateTime(this, DateParser.parse(trackYear).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
	                    }
	                } else if (hasAlbum) {
                        itemLabel += trackAlbum;
                        if (hasYear) {
                            itemLabel += ", " + DateUtils.formatDateTime(this, DateParser.parse(trackYear).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                        }
                    } else if (hasYear) {
                        itemLabel += DateUtils.formatDateTime(this, DateParser.parse(trackYear).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
                    }
	                itemLabel += ")";
	            }
                // Always true in this branch, since the label starts with a non-empty title.
                if (itemLabel.length() > 0) {
                    itemLabel += " ";
                }
                itemLabel += audioItem.getUri();            
	        } else {
	            // Without a title, only the URI is used; a null or empty URI leaves the label
	            // empty.
	            trackTitle = audioItem.getUri();
	            if (trackTitle != null && trackTitle.length() > 0) {
                    itemLabel += audioItem.getUri();
                }	            
	        }
	    }
	    return getString(R.string.listening_to, itemLabel);
	}
	
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed()
	{
		LifecycleHelper.onBackPressed(this);
		super.onBackPressed();
	}
	
	@Override
	public void onClick(final View view)
	{
		if (view != null) {
			final int viewId = view.getId();
			if (viewId == R.id.play) {
				if (audioService != null) {
					// The service gets this playlist before the PLAY intent, so TRACK_INDEX
					// indexes this list; with no playlist the index sent is 0.
					audioService.setPlaylist(playlist);
					audioService.refresh();
					final Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					startIntent.putExtra("com.talsaza.pirith.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
					startIntent.putExtra("com.talsaza.pirith.extra.PLAYER_TYPE", 2);
					startService(startIntent);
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
				// Previous and next go to the service only when it holds this playlist; otherwise
				// they just move this list's current index and redraw, without starting playback.
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					final BaseAdapter adapter = (BaseAdapter)this.getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.next) {
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.next(AdvanceReason.MANUAL);
					final BaseAdapter adapter = (BaseAdapter)this.getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.indicator_shuffle_box) {
				ShuffleMode newShuffleMode;
				String message;
				// Any mode other than SEQUENTIAL counts as on, so a tap from it switches shuffle
				// off.
				if (currentShuffleMode() == ShuffleMode.SEQUENTIAL) {
					newShuffleMode = ShuffleMode.SHUFFLE;
					message = getString(R.string.audio_shuffle_is_on);
				} else {
					newShuffleMode = ShuffleMode.SEQUENTIAL;
					message = getString(R.string.audio_shuffle_is_off);
				}
				// The mode change and its toast need a playlist to hold the mode.
				if (playlist != null) {
					playlist.setShuffleMode(newShuffleMode);
					Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
				}
			} else if (viewId == R.id.indicator_repeat_box) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, OFF, starting from the mode stored in
				// shared preferences rather than the playlist's own mode.
				final RepeatMode currentRepeatMode = RepeatMode.valueOf(getSharedPreferences("com.talsaza.pirith.SoundBoardActivity", MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name()));
				switch (currentRepeatMode) {
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(final android.view.MenuItem item)
	{
		// Item ids are row positions, as set when onCreateContextMenu adds each entry.
		final int itemId = item.getItemId();
		boolean consumed = false;
		if (itemId != -1) {
			consumed = true;
			// Example: with listOffset 0, the entry added for row position 2 acts on track 2.
			final int trackIndex = itemId + listOffset;
			switch (item.getGroupId()) {
				case MENU_GROUP_SET_RINGTONE:
					if (ringtoneEnabled) {
						setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					}
					break;
				case MENU_GROUP_SET_NOTIFICATION:
					if (notificationEnabled) {
						setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					}
					break;
				case MENU_GROUP_SET_ALARM:
					if (alarmEnabled) {
						setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					}
					break;
				case MENU_GROUP_SHARE:
					if (shareEnabled) {
						Intent shareIntent = null;
						if (playlist != null) {
							final AudioItem audioItem = playlist.getItem(trackIndex);
							if (audioItem != null) {
								String message = buildTrackLabel(audioItem);
								if (message.length() == 0) {
									message = getString(R.string.listening_to, MenuHelper.getTitle(this, pageIndex));
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
					            shareIntent.setType("text/plain");
					            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;
				case MENU_GROUP_INFO:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							audioItem.getType().isLiveStream();
							// Setting trackInfoItem and then opening the loading dialog starts the
							// lookup, because onPrepareDialog reads the item to choose and run a
							// task.
							trackInfoItem = audioItem;
							trackInfoScrollY = 0;
							showDialog(DIALOG_LOADING_TRACK_INFO);
						}
					}
					break;
				case MENU_GROUP_DOWNLOAD_AND_START:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.getType().isLiveStream()) {
							// Bound service path: the last argument is true here and false for a
							// plain download, parallel to the AUTOPLAY extra of the intent path.
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.getUri(), false, true);
							} else {
								// Not bound to the cache service, so ask it to download the file with an Intent.
								final Intent cacheIntent = new Intent("com.talsaza.pirith.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.talsaza.pirith.extra.FROM_URI", audioItem.getUri());
								cacheIntent.putExtra("com.talsaza.pirith.extra.AUTOPLAY", true);
								startService(cacheIntent);
							}
		
						}
					}
					break;
				case MENU_GROUP_DOWNLOAD:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.getType().isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.getUri(), false, false);
							} else {
								final Intent cacheIntent = new Intent("com.talsaza.pirith.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.talsaza.pirith.extra.FROM_URI", audioItem.getUri());
								cacheIntent.putExtra("com.talsaza.pirith.extra.AUTOPLAY", false);
								startService(cacheIntent);
							}
						}
					}
					break;
				case MENU_GROUP_CANCEL_DOWNLOAD:
					// Cancelling needs the bound service; with no intent path here, the entry does
					// nothing while unbound.
					if (playlist != null && audioCacheService != null) {
						final AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.getUri());
						}
					}
					break;
				// Stream and play both go through playTrack, which resumes from any saved
				// progress.
				case MENU_GROUP_START:
					playTrack(trackIndex);
					break;
				case MENU_GROUP_PLAY:
					playTrack(trackIndex);
					break;
				case MENU_GROUP_PAUSE:
					// Pause and stop act only on the service's current track of this playlist;
					// choosing them for another row does nothing.
					if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
						if (playlist.isCurrentIndex(trackIndex)) {
			                audioService.refresh();
			                audioService.setManualControl(true);
			                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
						}
					}
					break;
				case MENU_GROUP_STOP:
					if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
						if (playlist.isCurrentIndex(trackIndex)) {
			                audioService.refresh();
			                audioService.setManualControl(true);
							startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
						}
					}
					break;
				case MENU_GROUP_REWIND:
					if (audioService != null && playlist != null) {
						boolean refreshList = false;
						// For the active track the player seeks to 0 and the saved progress is
						// reset. For any other track only the cache's saved progress is reset,
						// which playTrack later sends as SEEK_TO.
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
			                audioService.refresh();
			                audioService.setManualControl(true);
			                audioService.seekTo(0);
							refreshList = true;
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
							}
						} else if (audioCacheService != null) {
							refreshList = true;
							audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
						}
						if (refreshList) {
							final BaseAdapter adapter = (BaseAdapter)this.getListAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case MENU_GROUP_DELETE_FROM_CACHE:
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteFile(audioItem.getUri());
							} else {
								final Intent cacheIntent = new Intent("com.talsaza.pirith.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.talsaza.pirith.extra.FROM_URI", audioItem.getUri());
								startService(cacheIntent);
							}
						}
					}
					break;
				default:
					// Groups not listed above go to the superclass.
					consumed = super.onContextItemSelected(item);
					break;
			}
		} else {
			consumed = super.onContextItemSelected(item);
		}
		return consumed;
	}
	
	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.audio_list);
		// A fresh instance always holds -1 here, so the theme id is always read.
		if (this.pageIndex == -1) {
			this.pageIndex = MenuHelper.getThemeId(this);
		}
		final ActionBar actionBar = this.getSupportActionBar();
		if (actionBar != null) {
			MenuHelper.setupActionBar(actionBar, false, themeHelper.getStyle(this, "list"));
			MenuHelper.applyTheme(this, actionBar, this.pageIndex);
		}
		final ListView list = this.getListView();
		this.registerForContextMenu(list);
		this.backgroundImage = (ImageView) this.findViewById(R.id.background_image);
		if (this.backgroundImage != null) {
			ImageLoader.loadImage(this.backgroundImage, this.getResources(), R.drawable.podcast21887_background_image);
		}
		boolean refreshPlaylist = false;
		if (savedInstanceState != null) {
		    this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
		    this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
		    String msg = "got mLastBad7Html: " + this.lastBadHtml;
		    this.trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
		    // A pending track info request also forces the playlist to be reloaded.
		    refreshPlaylist = this.trackInfoItem != null || this.showingTrackInfo;
		    this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
		    this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
		    this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
		    this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
		    this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
		    this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
		    this.statusText = savedInstanceState.getString("StatusText");
		    if (this.statusText != null) {
		        this.setTrackTitle(statusText);
		    }
		    this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
		    this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
		    this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		// initialLoad lets updateListAdapter auto-start track 0 once, only on a fresh start and
		// not after recreation.
		this.initialLoad = (savedInstanceState == null);

		// While the manager is still loading or expanding, its broadcast will deliver the list, so
		// no new request is started here.
		if (!Podcast21887_PlaylistManager.isLoadingOrExpanding(this)) {
			// An expandable playlist is loaded by the playlist manager; otherwise it is built from the resources.
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Podcast21887_track_types, R.array.Podcast21887_track_files);
			if (this.playlistExpandable) {
				this.needRefreshAction = true;
				// A saved list is accepted up to one day old (24*60*60*1000 = 86,400,000 ms); 0 is
				// passed instead when track info was showing or pending.
				long maxCacheAge = this.showingTrackInfo || refreshPlaylist ? 0 : (long) (1 * 24 * 60 * 60 * 1000);
				this.loadPlaylist(maxCacheAge);
			} else {
				// A non-expandable list is built at once from the resource arrays, with repeat OFF
				// and the current shuffle mode, and shown without waiting for a broadcast.
				this.playlist = new PlaylistBuilder(this).setPath("Podcast21887/podcast_playlist_522861_352275_21887").setTracks(this, R.array.Podcast21887_track_files, R.array.Podcast21887_track_titles,
						R.array.Podcast21887_track_descriptions, R.array.Podcast21887_track_types).setType(PlaylistType.MANUAL).setShuffleMode(currentShuffleMode()).setRepeatMode(RepeatMode.OFF).setActivityClassName("com.talsaza.pirith.Podcast21887_Episode").build();
				this.updateListAdapter(list);
			}
		} else {
			// Only a fresh start recomputes these two flags; after recreation the restored values
			// already hold.
			if (savedInstanceState == null) {
				this.needRefreshAction = Playlist.isExpandable(this, R.array.Podcast21887_track_types, R.array.Podcast21887_track_files);
				this.playlistExpandable = this.needRefreshAction;
			}
			// An expansion still in progress gets its spinner back; showRefreshProgress defers it
			// until the menu exists.
			if (Podcast21887_PlaylistManager.isExpanding(this)) {
				this.showRefreshProgress();
			}
		}
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LifecycleHelper.onCreate(this, (LinearLayout)findViewById(R.id.contentLayout));
        ThemeHelper2.apply(this);
        WindowManager windowService = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowService.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
	}
	
	@Override
	public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// The header, entries and their ids all use the row position; onContextItemSelected adds
		// listOffset back.
		final int trackIndex = listOffset + info.position;
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			AudioItem trackItem = playlist.getItem(trackIndex);
			if (trackItem != null) {
				menu.setHeaderTitle(trackItem.getTitle());
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			CacheStatus cacheStatus;
			// With no bound cache service, only share and track info are offered.
			if (audioCacheService != null) {
				// Downloadable remote tracks not yet cached get download, cancel, stream, pause,
				// stop and rewind entries; any other track gets play, pause, stop, rewind and
				// delete entries.
				if (trackItem != null && trackItem.isDownloadable() && !trackItem.isLocal() && !audioCacheService.isCached(trackItem.getUri())) {
					if (showDownloadOptions) {
						boolean okay;
						String cacheKey = trackItem.getUri();
						if (audioCacheService != null
								&& (cacheStatus = audioCacheService.getStatus(cacheKey)) != CacheStatus.QUEUED && cacheStatus != CacheStatus.DOWNLOADING && cacheStatus != CacheStatus.DOWNLOADED && cacheStatus != CacheStatus.PLAYING) {
							okay = true;
						} else {
							okay = false;
						}
						if (okay) {
							// Download-and-play is left out while the track is already streaming.
							if (audioCacheService.getStatus(trackItem.getUri()) != CacheStatus.STREAMING) {
								menu.add(MENU_GROUP_DOWNLOAD_AND_START, info.position, 0, R.string.audio_context_menu_download_and_play);
							}
							menu.add(MENU_GROUP_DOWNLOAD, info.position, 0, R.string.audio_context_menu_download);
						}
					}
					boolean okay;
					String cacheKey = trackItem.getUri();
					if (audioCacheService != null
							&& audioCacheService.getStatus(cacheKey) == CacheStatus.DOWNLOADING) {
						okay = true;
					} else {
						okay = false;
					}
					if (okay) {
						menu.add(MENU_GROUP_CANCEL_DOWNLOAD, info.position, 0, R.string.audio_context_menu_cancel_download);
					}
					cacheKey = trackItem.getUri();
					// Stream is offered unless the cache is already streaming, downloading,
					// holding or playing this URI.
					if (audioCacheService != null
							&& (cacheStatus = audioCacheService.getStatus(cacheKey)) != CacheStatus.STREAMING && cacheStatus != CacheStatus.DOWNLOADING && cacheStatus != CacheStatus.DOWNLOADED && cacheStatus != CacheStatus.PLAYING) {
						okay = true;
					} else {
						okay = false;
					}
					if (okay) {
						menu.add(MENU_GROUP_START, info.position, 0, R.string.audio_context_menu_stream);
					}
					okay = false;
					// okay means the service holds this playlist and this row is its current
					// track.
					if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
						okay = true;
					}
					if (okay && audioService.isPlaying()) {
						menu.add(MENU_GROUP_PAUSE, info.position, 0, R.string.audio_context_menu_pause);
					}
					// Rewind needs a position past 0: the player's position when this track is
					// active, otherwise the progress saved by the cache service.
					if (okay && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(MENU_GROUP_STOP, info.position, 0, R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(MENU_GROUP_REWIND, info.position, 0, R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getProgress(trackItem.getUri()) > 0) {
						menu.add(MENU_GROUP_REWIND, info.position, 0, R.string.audio_context_menu_rewind);
					}
				} else {
					boolean okay = false;
					if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
						okay = true;
					}
					// The player state is read from the playlist, not from the service.
					PlayerState state = playlist.getPlayerState();
					// Play is offered unless this track is the one playing right now.
					if (!okay || state != PlayerState.Playing) {
						menu.add(MENU_GROUP_PLAY, info.position, 0, R.string.audio_context_menu_play);
					}
					if (okay) {
						if (state == PlayerState.Playing || state == PlayerState.Preparing) {
							menu.add(MENU_GROUP_PAUSE, info.position, 0, R.string.audio_context_menu_pause);
						}
						if (state != PlayerState.Stopped) {
							menu.add(MENU_GROUP_STOP, info.position, 0, R.string.audio_context_menu_stop);
						}
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(MENU_GROUP_REWIND, info.position, 0, R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getProgress(trackItem.getUri()) > 0) {
						menu.add(MENU_GROUP_REWIND, info.position, 0, R.string.audio_context_menu_rewind);
					}
					// Delete is offered only for tracks the cache reports as cached.
					if (trackItem != null && audioCacheService.isCached(trackItem.getUri())) {
						menu.add(MENU_GROUP_DELETE_FROM_CACHE, info.position, 0, R.string.audio_context_menu_delete);
					}
				}
			}
			if (shareEnabled) {
				menu.add(MENU_GROUP_SHARE, info.position, 0, R.string.audio_context_menu_share);
			}
			menu.add(MENU_GROUP_INFO, info.position, 0, R.string.audio_context_menu_track_info);
		}
	}
	
	@Override
	protected Dialog onCreateDialog(final int id)
	{
		Dialog dialog;
		switch (id) {
			case DIALOG_ABOUT:
				dialog = DialogFactory.create(this);
				break;
			case DIALOG_TRACK_INFO:
				// The info view is kept so onPrepareDialog and onSaveInstanceState can find its
				// fields and scroll view.
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new TrackInfoOkListener(this))
						.setOnCancelListener(new TrackInfoCancelListener(this)).create();
				break;
			case DIALOG_LOADING_TRACK_INFO:
				// The loading dialog is indeterminate, and cancelling it runs
				// ProgressCancelListener.
				dialog = new ProgressDialog(this);
				((ProgressDialog) dialog).setMessage(this.getString(R.string.getting_track_info));
				((ProgressDialog) dialog).setIndeterminate(true);
				((ProgressDialog) dialog).setOnCancelListener(new ProgressCancelListener(this));
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}
	
	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		final MenuInflater inflater = this.getSupportMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		if (this.shareProviderEnabled) {
			final MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				final ShareActionProvider shareProvider = (ShareActionProvider) shareItem.getActionProvider();
				if (shareProvider != null) {
					shareProvider.setShareHistoryFileName("share_history.xml");
					// The share intent is built once, when the menu is created, from the track
					// playing or selected at that moment.
					shareProvider.setShareIntent(this.buildShareIntent());
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		MenuHelper.addCommonItems(inflater, menu, true);
		// The refresh item is kept only for expandable playlists; holding its reference lets
		// showRefreshProgress and hideRefreshProgress swap in the progress view.
		if (this.needRefreshAction) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.startProgressWhenReady) {
				this.showRefreshProgress();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	protected void onDestroy()
	{
		LifecycleHelper.onDestroy(this);
		super.onDestroy();
		AudioService audioService = this.audioService;
		// Cancel the async task for getting track info
		// so we don't leak the activity.
		if (this.trackInfoTask != null) {
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}
		this.trackInfoItem = null;
		this.audioService = null;
		// Releases the background image's drawables along with the view reference.
		if (this.backgroundImage != null) {
			this.backgroundImage.setImageDrawable(null);
			this.backgroundImage.setBackgroundDrawable(null);
			this.backgroundImage = null;
		}
	}
	
	@Override
	protected void onListItemClick(final ListView list, final View v, final int position, final long id)
	{
		final int trackIndex = listOffset + position;
		if (trackIndex >= 0) {
			final Intent episodeIntent = new Intent(this, Podcast21887_Episode.class);
			episodeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			episodeIntent.putExtra("TRACK_INDEX", trackIndex);
			
			// The episode activity picks the playlist up from the playlist manager.
			Podcast21887_PlaylistManager.setPlaylist(playlist);
			// The episode activity is started through LifecycleHelper.launch, which receives the
			// start as a runnable.
			LifecycleHelper.launch(this, new EpisodeRunnable(this, episodeIntent));
		}
		super.onListItemClick(list, v, position, id);
	}
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		boolean consumed = true;
		switch (item.getItemId()) {
			case R.id.stop:
					if (this.audioService != null) {
						this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
					}
				break;
			case R.id.preferences:
				final Intent prefService = new Intent(this, PodcastPreferences.class);
				startActivity(prefService);
				break;
			case R.id.refresh:
				// The scroll position and playback state are stored before the expansion replaces
				// the list.
				savePlaybackState();
				expandPlaylist();
				break;
			case R.id.share:
				startActivity(buildShareIntent());
				break;
			case R.id.shuffle_mode_on:
				// Shuffle items are not consumed here and pass on to MenuHelper and the
				// superclass.
				consumed = false;
				break;
			case R.id.shuffle_mode_off:
				consumed = false;
				break;
			case R.id.repeat_mode_off:
				if (this.playlist != null) {
					// Menu choices set the repeat mode without a toast, by passing a null message.
					setRepeatMode(RepeatMode.OFF, null);
				} else {
					consumed = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (this.playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
				} else {
					consumed = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (this.playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
				} else {
					consumed = false;
				}
				break;
			case R.id.goto_current_track:
				boolean isPlayingPlaylist = false;
				int currentTrackIndex = -1;
				// Same test as in onPrepareOptionsMenu, which hides this item whenever the test
				// would fail.
				if (this.playlist != null && this.audioService != null) {
					isPlayingPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
					currentTrackIndex = this.playlist.getCurrentIndex();
				}
				if (isPlayingPlaylist && currentTrackIndex != -1) {
					final Intent episodeIntent = new Intent(this, Podcast21887_Episode.class);
					episodeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					episodeIntent.putExtra("TRACK_INDEX", currentTrackIndex);
					Podcast21887_PlaylistManager.setPlaylist(playlist);
					// Unlike a row click, this starts the episode activity directly rather than
					// through LifecycleHelper.
					startActivity(episodeIntent);
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				break;
			default:
				consumed = false;
				break;
		}
		// consumed short-circuits the chain, so MenuHelper only sees items not handled above.
		return consumed || MenuHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onPause()
	{
		LifecycleHelper.onPause(this);
		super.onPause();
		// The scroll and playback state are saved each time the activity leaves the foreground;
		// updateListAdapter reads the scroll back.
		this.savePlaybackState();
		this.retainingInstance = false;
	}
	
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			// The fields are filled only while the info dialog is meant to show and its view
			// exists.
			if (this.showingTrackInfo && this.trackInfoView != null) {
				// Fill in the track info fields, hiding the ones that are empty.
				// Update the title.
				final TextView text = (TextView) this.trackInfoView.findViewById(R.id.title_text);
				if (text != null) {
					// A null or empty title shows a placeholder. Each field below instead hides
					// its heading, line and text together when empty.
					if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
						text.setText(this.trackInfoTitle);
					} else {
						text.setText(this.getString(R.string.track_has_no_title));
					}
				}
				// Update the artist
				View headingView = this.trackInfoView.findViewById(R.id.artist_heading);
				View lineView = this.trackInfoView.findViewById(R.id.artist_line);
				TextView textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
				if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(this.trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				// Update the album
				headingView = this.trackInfoView.findViewById(R.id.album_heading);
				lineView = this.trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(this.trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				// Update the year
				headingView = this.trackInfoView.findViewById(R.id.year_heading);
				lineView = this.trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
				if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(this.trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				// Update the Shoutcast
				headingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(this.trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				// Update the description
				headingView = this.trackInfoView.findViewById(R.id.description_heading);
				lineView = this.trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
				if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(this.trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll runs after the current pass, once the text has
							// been laid out for the saved offset.
							scrollView.post(new ScrollToEndRunnable(this, scrollView));
						}
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_LOADING_TRACK_INFO) {
			// With no pending item, TrackInfoEmptyRunnable closes the dialog and reports the
			// failure.
			if (this.trackInfoItem != null) {
				final AudioItem audioItem = this.trackInfoItem;
				if (audioItem.getType().isLiveStream()) {
					// A stream whose URI gave empty metadata last time skips the network task and
					// is shown with empty metadata.
					if (this.isNewHtml(audioItem.getUri())) {
				        this.trackInfoItem = audioItem;
						MetadataCallback callback = new MetadataCallback(this, audioItem);
						MetadataTask metaTask = new MetadataTask(callback);
						// The task is stored so ProgressCancelListener and onDestroy can cancel
						// it.
						this.trackInfoTask = metaTask;
						metaTask.execute(new String[] { audioItem.getUri() });
					} else {
						postTrackInfo(audioItem, StreamMetadata.empty());
					}
				} else {
                    this.trackInfoItem = audioItem;
					final TrackInfoCallback callback = new TrackInfoCallback(this, audioItem);
					if (audioItem.isAsset()) {
						final AssetInfoTask fiTask = new AssetInfoTask(callback);
						this.trackInfoTask = fiTask;
						try {
							final String audioFile = audioItem.getUri();
							// Assets are opened under the playlist folder when it has one; for
							// example folder F and file a.mp3 open F/a.mp3.
							String folder = (playlist != null) ? playlist.getFolder() : null;
							String fileName;
							if (folder != null && !"".equals(folder)) {
								fileName = folder + "/" + audioFile;
							} else {
								fileName = audioFile;
							}
							final AssetFileDescriptor afd = this.getAssets().openFd(fileName);
							fiTask.execute(new AssetFileDescriptor[] { afd });
						} catch (final IOException e) {
							e.printStackTrace();
							this.trackInfoTask = null;
							this.trackInfoItem = null;
							if (this.handler != null) {
								this.handler.post(new TrackInfoErrorRunnable(this, audioItem));
							}
						}
					} else {
						// Non-asset items pass their URI string to FileInfoTask.
						final FileInfoTask infoTask = new FileInfoTask(callback);
						this.trackInfoTask = infoTask;
						infoTask.execute(new String[] { audioItem.getUri() });
					}
				}
			} else {
				if (this.handler != null) {
					this.handler.post(new TrackInfoEmptyRunnable(this));
				}
			}
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu)
	{
		boolean isPlayingPlaylist = false;
		int currentTrackIndex = -1;
		final MenuItem item = menu.findItem(R.id.goto_current_track);
		// Only show the current track item when this playlist has a current track.
		if (item != null) {
			if (this.playlist != null && this.audioService != null) {
				isPlayingPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
				currentTrackIndex = this.playlist.getCurrentIndex();
				item.setVisible(isPlayingPlaylist && currentTrackIndex != -1);
			} else {
				item.setVisible(false);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (this.playlistExpandable) {
			LifecycleHelper.onRestart();
			final PlaylistStatus status = Podcast21887_PlaylistManager.getStatus(this);
			// An expanded list is expanded again, and a saved one is reloaded if at most a day old
			// (DAY_IN_MILLIS); any other status leaves the list as it is.
			if (status == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}
	
	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		this.listState = savedInstanceState.getParcelable("listState");
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		if (this.listState != null) {
			// Applied once and then cleared, so a later resume does not move the list back.
			this.getListView().onRestoreInstanceState(this.listState);
			this.listState = null;
		}
		LifecycleHelper.onResume(this);
	}
	
	@Override
	public Object onRetainNonConfigurationInstance()
	{
		this.retainingInstance = true;
		return super.onRetainNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(final Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Kept in the field too, so onResume restores it when the same instance comes back without
		// onRestoreInstanceState.
		this.listState = this.getListView().onSaveInstanceState();
		outState.putParcelable("listState", this.listState);
		// Save the item whose track info is being fetched, so the request can be restarted.
		if (this.trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
		}
		// Written even when null; onCreate reads it back under the same LastBad7Html key.
		outState.putString("LastBad7Html", this.lastBadHtml);
		// The showingTrackInfo flag is true if the dialog should be restarted.
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if (this.showingTrackInfo && this.trackInfoView != null) {
			// Save the scroll position of the track info dialog.
			View view = this.trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				this.trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		// Save the track info metadata, in case the activity is stopped and
		// restarted while our dialog is showing.
		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		LifecycleHelper.onStart(this);
		final ActionBar actionBar = this.getSupportActionBar();
		MenuHelper.updateActionBar(actionBar, pageIndex);
		this.repeatMode = PodcastPreferences.getDefaultPlayMode(this);
		// Binding happens on each start and pairs with the unbind in onStop.
		this.startAndBindPlayer();
		// The flags stop a second bind while one is done or pending.
		if (!this.cacheServiceBound && !this.cacheServiceBinding) {
			this.cacheServiceBinding = true;
			final Intent cacheIntent = new Intent("com.talsaza.pirith.AudioCache.action.START", null, this, AudioCacheService.class);
			this.bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is created and registered only when its field is null; onStop unregisters
		// and nulls it, so start and stop stay paired.
		if (this.audioCacheReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.talsaza.pirith.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.talsaza.pirith.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.talsaza.pirith.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.talsaza.pirith.AudioCache.broadcast.DELETED");
			filter.addAction("com.talsaza.pirith.AudioCache.broadcast.LOADED");
			filter.addAction("com.talsaza.pirith.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.talsaza.pirith.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioCacheReceiver = new Podcast21887$AudioCacheServiceReceiver(this);
			if (this.audioCacheReceiver != null) {
				registerReceiver(this.audioCacheReceiver, filter);
			}
		}
		if (this.audioServiceReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.talsaza.pirith.broadcast.STATE_CHANGED");
			filter.addAction("com.talsaza.pirith.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.talsaza.pirith.broadcast.POSITION_CHANGED");
			filter.addAction("com.talsaza.pirith.broadcast.TRACK_CHANGED");
			filter.addAction("com.talsaza.pirith.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioServiceReceiver = new Podcast21887$AudioServiceReceiver(this);
			if (this.audioServiceReceiver != null) {
				registerReceiver(this.audioServiceReceiver, filter);
			}
		}
		if (this.setRingtoneReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.talsaza.pirith.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.talsaza.pirith.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.setRingtoneReceiver = new Podcast21887$SetRingtoneReceiver(this);
			if (this.setRingtoneReceiver != null) {
				registerReceiver(this.setRingtoneReceiver, filter);
			}
		}
		if (this.playlistManagerReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.talsaza.pirith.Podcast21887.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.talsaza.pirith.Podcast21887.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.talsaza.pirith.Podcast21887.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.talsaza.pirith.Podcast21887.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.talsaza.pirith.Podcast21887.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistManagerReceiver = new Podcast21887$PlaylistManagerReceiver(this);
			if (this.playlistManagerReceiver != null) {
				registerReceiver(this.playlistManagerReceiver, filter);
			}
		}
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		if (this.playlistExpandable) {
			// An expandable list is saved unless the manager is already saving or expanding it.
			if (!Podcast21887_PlaylistManager.isSavingOrExpanding(this)) {
				this.savePlaylist();
			}
		}
		if (this.trackInfoLoader != null) {
			this.trackInfoLoader.cancel(true);
			this.trackInfoLoader = null;
		}
		if (this.playerBound || this.playerBinding) {
			this.unbindService(this.playerConnection);
			this.playerBound = false;
			this.playerBinding = false;
		}
		final PlaylistAdapter adapter = (PlaylistAdapter)this.getListAdapter();
		if (adapter != null) {
			// The adapter drops its cache service before the cache connection is unbound.
			adapter.setCacheService((PlaybackListener)null);
		}
		if (this.cacheServiceBound || this.cacheServiceBinding) {
			this.unbindService(this.cacheConnection);
			this.cacheServiceBound = false;
			this.cacheServiceBinding = false;
		}
		if (this.audioCacheReceiver != null) {
			this.unregisterReceiver(this.audioCacheReceiver);
			this.audioCacheReceiver = null;
		}
		if (this.audioServiceReceiver != null) {
			this.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		if (this.setRingtoneReceiver != null) {
			this.unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}
		if (this.playlistManagerReceiver != null) {
			this.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}
		// View references are nulled; setTrackTitle looks the title view up again when needed.
		this.trackTitleView = null;
		this.seekBar = null;
		this.hideRefreshProgress();
		LifecycleHelper.onStop(this);
	}
	@Override
	protected void onUserLeaveHint()
	{
		final AudioService audioService = this.audioService;
	}
    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream and, for TYPE_RINGTONE only, that the device has a phone radio.
     * Then it hands the item, folder and type to SetRingtoneService. Each failed check shows its
     * own toast.
     */
    private void setAsRingtone(final int trackIndex, final int type)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (this.playlist != null) {
				AudioItem selectedItem = null;
				selectedItem = (this.playlist.isValidIndex(trackIndex)) ? this.playlist.getItem(trackIndex) : null;
				if (selectedItem != null) {
					if (selectedItem.getType().isLiveStream()) {
						String message = getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					} else {
						final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
						// A null TelephonyManager counts as a phone; PHONE_TYPE_NONE blocks only
						// ringtones, not notification or alarm sounds.
						boolean canSetRingtone = (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
						if (!canSetRingtone && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							final Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
							ringtoneIntent.putExtra("com.talsaza.pirith.SetRingtoneService.AUDIO_ITEM", selectedItem);
							ringtoneIntent.putExtra("com.talsaza.pirith.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
							ringtoneIntent.putExtra("com.talsaza.pirith.SetRingtoneService.RINGTONE_TYPE", type);
							startService(ringtoneIntent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}
	
	private Intent buildShareIntent()
	{
		String message = "";
		
		// An active service gives its now-playing text, unless that equals the no_track string,
		// then the current item's URI. Otherwise the playlist's current track goes through
		// buildTrackLabel. If both give nothing, the page title is used.
		if (this.audioService != null && this.audioService.isActive()) {
			String audioText = this.audioService.getNowPlayingText();
			if (audioText != null && audioText.length() > 0 && !audioText.equals(getString(R.string.no_track))) {
				message = getString(R.string.listening_to, audioText);
			}
			AudioItem audioItem = this.audioService.getCurrentItem();
			if (audioItem != null) {
				if (message.length() > 0) {
					message += " ";
				}
				message += audioItem.getUri();
			}
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
	        message = buildTrackLabel(playlist.getCurrentItem());
	    }
		if (message.length() == 0) {
			message = getString(R.string.listening_to, MenuHelper.getTitle(this, pageIndex));
		}
		
		final Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, message);
        
        return shareIntent;
	}
	
	private void showRefreshProgress()
	{
		if (this.refreshMenuItem != null) {
			this.refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			this.startProgressWhenReady = false;
		} else {
			// The menu is not created yet, so start the progress once it is.
			this.startProgressWhenReady = true;
		}
	}
	
	final void hideRefreshProgress()
	{
		if (this.refreshMenuItem != null) {
			this.refreshMenuItem.setActionView(null);
		}
		this.startProgressWhenReady = false;
	}
	
	final void expandPlaylist()
	{
		Intent intent = new Intent("com.talsaza.pirith.Podcast21887.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast21887_PlaylistManager.class);
		// The list built here has only its path, type and modes. The manager receives it together
		// with the resource ids below, and its result returns through PlaylistManagerReceiver.
		final Playlist newList = new PlaylistBuilder(this).setPath("Podcast21887/podcast_playlist_522861_352275_21887").setType(PlaylistType.MANUAL).setShuffleMode(currentShuffleMode()).setRepeatMode(RepeatMode.OFF).setActivityClassName("com.talsaza.pirith.Podcast21887_Episode").build();
		if (newList != null) {
			Podcast21887_PlaylistManager.setPlaylist(newList);
			intent.putExtra("com.talsaza.pirith.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast21887_track_files);
			intent.putExtra("com.talsaza.pirith.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast21887_track_titles);
			intent.putExtra("com.talsaza.pirith.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast21887_track_descriptions);
			intent.putExtra("com.talsaza.pirith.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast21887_track_types);
			intent.putExtra("com.talsaza.pirith.PlaylistManager.extra.FILENAME", "Podcast21887_playlist.json");
			intent.putExtra("com.talsaza.pirith.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			showRefreshProgress();
		} else {
			// When no list can be built, the current list is shown again.
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			final ListView list = this.getListView();
			updateListAdapter(list);
		}
	}
	
	final ShuffleMode currentShuffleMode()
	{
		ShuffleMode mode = null;
		if (mode == null) {
			// Prefers the playlist's mode, then the bound service's, then SEQUENTIAL.
			if (this.playlist != null) {
				mode = this.playlist.getShuffleMode();
			} else if (this.audioService != null) {
				mode = this.audioService.getShuffleMode();
			} else {
				mode = ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}
	
	final void savePlaylist()
	{
		// The intent carries only the file name; the list itself goes to the manager through its
		// static setPlaylist before the service starts.
		Intent intent = new Intent("com.talsaza.pirith.Podcast21887.PlaylistManager.action.SAVE", null, this, Podcast21887_PlaylistManager.class);
		intent.putExtra("com.talsaza.pirith.PlaylistManager.extra.FILENAME", "Podcast21887_playlist.json");
		Podcast21887_PlaylistManager.setPlaylist(playlist);
		startService(intent);
	}

	final void startAndBindPlayer()
	{
		// playerBinding is set before bindService, so a second call while the connection is
		// pending does nothing; PlayerConnection sets playerBound when the service arrives.
		if (!playerBound && !playerBinding) {
			playerBinding = true;
			Intent startIntent = new Intent("com.talsaza.pirith.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.talsaza.pirith.extra.PLAYER_TYPE", 2);
			this.bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
	}

	final boolean isPlayingPlaylist()
	{
		// False whenever the service is unbound or the playlist is missing; the receivers and the
		// prev and next buttons depend on this.
		boolean result = (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
		return result;
	}

	private void savePlaybackState()
	{
		// Stores the first visible row and its pixel offset: row 5 scrolled 12 px up saves
		// listIndex 5 and listTop -12, which updateListAdapter restores with setSelectionFromTop.
		int listIndex = getListView().getFirstVisiblePosition();
		View topView = getListView().getChildAt(0);
		int listTop = (topView == null) ? 0 : topView.getTop();
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", listIndex);
				editor.putInt("listTop", listTop);
				if (playlist != null) {
					// The player state is stored by its enum name and the current track by index,
					// -1 when there is none.
					editor.putString("playerState", playlist.getPlayerState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

    // Asks the playlist manager to load the saved playlist if it is not older than maxCacheAge.
    private void loadPlaylist(long maxCacheAge)
    {
        Intent intent = new Intent("com.talsaza.pirith.Podcast21887.PlaylistManager.action.LOAD", null, this, Podcast21887_PlaylistManager.class);
        intent.putExtra("com.talsaza.pirith.PlaylistManager.extra.FILENAME", "Podcast21887_playlist.json");
        // The outcome is handled by PlaylistManagerReceiver.
        intent.putExtra("com.talsaza.pirith.PlaylistManager.extra.MAX_AGE_MILLISECS", maxCacheAge);
        startService(intent);
    }

    void setTrackTitle(final String title)
    {
        // statusText is stored even when the view is missing, so the text survives recreation.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    void updateListAdapter(final ListView list)
    {
        if (list != null) {
            if (getListAdapter() == null) {
                // The first call creates the adapter, possibly with a null cache service; later
                // calls swap in the playlist and any newly bound cache service.
                setListAdapter(new PlaylistAdapter(this, playlist, audioCacheService, 
                        R.layout.podcast_list_row_podcast21887));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                    if (audioCacheService != null) {
                        adapter.setCacheService(audioCacheService);
                    }
                }
            }
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                int listTop = prefs.getInt("listTop", 0);
                // Restores the position saved by savePlaybackState; with no saved values the list
                // starts at the top.
                getListView().setSelectionFromTop(listIndex, listTop);
            }
            // On the first load, start the first track if the player is idle
            // or paused on a different playlist.
            if (initialLoad && playlist != null && audioService != null) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(0);
                }
                // Cleared only when the service was available, so an early call before binding
                // leaves the auto-start to PlayerConnection's call.
                initialLoad = false;
            }
        }
    }

    void postTrackInfo(final AudioItem audioItem, StreamMetadata metadata)
    {
        // Clears the pending lookup and posts TrackInfoRunnable to show the dialog on the
        // handler's thread.
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new TrackInfoRunnable(this, audioItem, metadata));
        }
    }

    // Fills the track info fields from the item and, for a live stream, its metadata.
    void setTrackInfo(final AudioItem audioItem, final StreamMetadata metadata)
    {
        // StreamMetadata.empty() is compared by identity, so only that shared instance counts as
        // no metadata.
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                // A song title is added after a blank line: station S and song X give S, an empty
                // line, then X.
                trackInfoTitle = audioItem.getTitle() + lineSeparator + lineSeparator + metadata.getSongTitle();
            } else {
                trackInfoTitle = audioItem.getTitle();
            }
            // The stream figures go into the Shoutcast field, one per line: online when status is
            // non-zero, then current and unique listeners, peak, maximum and bitrate.
            trackInfoShoutcast = new StringBuilder()
                    .append(metadata.getStatus() != 0 ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            metadata.getCurrentListeners(), metadata.getUniqueListeners())).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, metadata.getPeakListeners())).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, metadata.getMaxListeners())).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, metadata.getBitrate()))
                    .toString();
        } else {
            trackInfoTitle = audioItem.getTitle();
            trackInfoShoutcast = "";
        }
        // Stream items carry no tags, so artist, album and year are emptied, and onPrepareDialog
        // hides those rows.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.getDescription();
    }

    // Hands a reloaded playlist to the audio service, keeping its current track where possible.
    void syncServicePlaylist(final Playlist newList)
    {
        if (audioService != null && newList != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.syncState();
                // When the service holds a list other than this playlist, a different playlist is
                // left alone; for the same playlist, its current track is located in newList.
                if (!currentPlaylist.isIdentical(playlist)) {
                    if (!currentPlaylist.isSamePlaylist(newList)) {
                        return;
                    }
                    int foundIndex = currentPlaylist.getCurrentIndex();
                    // The service's current index is kept if that entry is still the playing item;
                    // otherwise the playing item is looked up in newList, first as an item and
                    // then by URI.
                    if (foundIndex == -1
                            || !currentPlaylist.getItem(foundIndex).isSameItem(audioService.getCurrentItem())) {
                        AudioItem currentAudio = audioService.getCurrentItem();
                        if (currentAudio != null) {
                            foundIndex = newList.indexOf(currentAudio);
                            if (foundIndex == -1) {
                                foundIndex = newList.indexOfUri(currentAudio.getUri());
                            }
                        } else {
                            foundIndex = -1;
                        }
                    }
                    // An index that is not valid leaves newList's current index unchanged.
                    if (newList.isValidIndex(foundIndex)) {
                        newList.setCurrentIndex(foundIndex);
                    }
                }
                // The service's repeat mode is carried over whenever the service already held a
                // list.
                newList.setRepeatMode(audioService.getRepeatMode());
            }
            // A service that held no list simply receives newList.
            audioService.setPlaylist(newList);
            audioService.refresh();
        }
    }

    boolean isCachedFileOnDisk(final String uri)
    {
        // True only when the cache service is bound and its local path for the URI exists;
        // TrackInfoLoader uses this to mark vanished files unavailable.
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getLocalPath(uri)).exists();
    }

    private void setRepeatMode(final RepeatMode repeatMode, final String message)
    {
        // Applies the mode to the service and playlist, then stores it under REPEAT_MODE in the
        // SoundBoardActivity preferences that onClick and PlaylistManagerReceiver read back.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(repeatMode);
        }
        SharedPreferences prefs = getSharedPreferences("com.talsaza.pirith.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            if (message != null && message.length() > 0) {
                // The toast is created once and then reused with new text.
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
    boolean isNewHtml(final String html)
    {
        // A null URI never counts as new, so it always skips the metadata task.
        boolean newHtml = html != null && !html.equals(this.lastBadHtml);
        return newHtml;
    }

    void playTrack(int trackIndex)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        // The item comes from the list adapter, and nothing plays without a bound service.
        AudioItem trackItem = (AudioItem) getListAdapter().getItem(trackIndex);
        if (trackItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.refresh();
            audioService.setManualControl(true);
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.talsaza.pirith.extra.TRACK_INDEX", trackIndex);
        	if (audioCacheService != null) {
				int trackProgress = audioCacheService.getProgress(trackItem.getUri());
				// Any saved progress of 0 or more is sent as SEEK_TO, so a rewound track (progress
				// 0) starts from the beginning.
				if (trackProgress >= 0) {
					// Resume from the saved position.
					serviceIntent.putExtra("com.talsaza.pirith.extra.SEEK_TO", trackProgress);
				}
        	}
            startService(serviceIntent);
            // Nulled so setTrackTitle looks the view up again.
            trackTitleView = null;
            // When unbound, the same PLAY intent is used to bind, and playerBinding marks the
            // pending connection.
            if (!playerBound) {
            	playerBinding = true;
                bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    private String ringtoneTypeName(int type)
    {
        // Only the three RingtoneManager types are accepted; any other value throws
        // IllegalArgumentException.
        String typeName = null;
        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

	/**
	 * Dialog ids used by showDialog and onCreateDialog. The loading dialog is dropped with
	 * removeDialog, so each showDialog creates it anew.
	 */
	private static final int DIALOG_ABOUT = 0;
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_LOADING_TRACK_INFO = 3;

	// Context menu groups
	private static final int MENU_GROUP_SET_RINGTONE = 1;
	/**
	 * Group ids select the action in onContextItemSelected, while item ids carry the row position.
	 */
	private static final int MENU_GROUP_SET_NOTIFICATION = 2;
	private static final int MENU_GROUP_SET_ALARM = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_INFO = 6;
	private static final int MENU_GROUP_DOWNLOAD_AND_START = 11;
	private static final int MENU_GROUP_DOWNLOAD = 12;
	private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int MENU_GROUP_START = 14;
	private static final int MENU_GROUP_PLAY = 15;
	private static final int MENU_GROUP_PAUSE = 16;
	private static final int MENU_GROUP_STOP = 17;
	private static final int MENU_GROUP_REWIND = 18;
	private static final int MENU_GROUP_DELETE_FROM_CACHE = 19;

	/**
	 * Set in onCreate on a fresh start and cleared after updateListAdapter's single auto-start.
	 */
	boolean initialLoad;

	/**
	 * Binder callback for AudioService. On connect it stores the service and marks it bound. If
	 * the playlist already exists, it also syncs the playlist and rebuilds the adapter, which can
	 * auto-start track 0 on a first load.
	 */
	static class PlayerConnection implements ServiceConnection
	{
		private final Podcast21887 activity;

		PlayerConnection(final Podcast21887 activity)
		{
			this.activity = activity;
		}

		@Override
		public void onServiceConnected(final ComponentName name, final IBinder binder)
		{
			activity.audioService = ((LocalBinder<AudioService>) binder).getService();
			activity.playerBound = true;
			if (activity.playlist != null) {
				activity.syncServicePlaylist(activity.playlist);
				activity.updateListAdapter(activity.getListView());
			}
		}

		@Override
		public void onServiceDisconnected(final ComponentName name)
		{
			activity.audioService = null;
			activity.playerBound = false;
		}
	}

	/**
	 * Binder callback for AudioCacheService. On connect it asks for this activity's cache file,
	 * whose LOADED broadcast later starts TrackInfoLoader, and gives the service to any existing
	 * adapter.
	 */
	static class CacheConnection implements ServiceConnection
	{
		private final Podcast21887 activity;

		CacheConnection(final Podcast21887 activity)
		{
			this.activity = activity;
		}

		@Override
		public void onServiceConnected(final ComponentName name, final IBinder binder)
		{
			activity.audioCacheService = ((LocalBinder<AudioCacheService>) binder).getService();
			activity.cacheServiceBound = true;
			activity.audioCacheService.requestCache("Podcast21887_cache.dat");
			final PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
			if (adapter != null) {
				adapter.setCacheService(activity.audioCacheService);
			}
		}

		@Override
		public void onServiceDisconnected(final ComponentName name)
		{
			activity.audioCacheService = null;
			activity.cacheServiceBound = false;
		}
	}

	/**
	 * Checks the cached files of the playlist on disk once the cache is loaded. An entry whose
	 * file is gone is marked unavailable, and the rows are redrawn.
	 */
	static class TrackInfoLoader extends AsyncTask<Void, Void, Void>
	{
		private final Podcast21887 activity;

		TrackInfoLoader(final Podcast21887 activity)
		{
			this.activity = activity;
		}

		@Override
		protected Void doInBackground(final Void... params)
		{
			final Playlist playlist = activity.playlist;
			final AudioCacheService cache = activity.audioCacheService;
			if (playlist != null && cache != null) {
				// isCancelled is checked at each step, so the cancel in onStop ends the scan
				// early.
				for (int i = 0; i < playlist.size() && !isCancelled(); i++) {
					final String uri = playlist.getUri(i);
					if (cache.isCached(uri) && !activity.isCachedFileOnDisk(uri)) {
						cache.setAvailable(uri, false);
					}
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(final Void result)
		{
			// onPostExecute runs on the main thread, where the adapter may be updated.
			final BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Redraws the list on each ProgressTicker tick by running refreshRunnable.
	 */
	static class TrackSelectionListener implements ProgressTicker.Callback
	{
		private final Podcast21887 activity;

		TrackSelectionListener(final Podcast21887 activity)
		{
			this.activity = activity;
		}

		@Override
		public void onTick()
		{
			activity.refreshRunnable.run();
		}
	}

	static class RefreshRunnable implements Runnable
	{
		private final Podcast21887 activity;

		RefreshRunnable(final Podcast21887 activity)
		{
			this.activity = activity;
		}

		@Override
		public void run()
		{
			final BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Starts the episode activity when LifecycleHelper runs it.
	 */
	static class EpisodeRunnable implements Runnable
	{
		private final Podcast21887 activity;
		private final Intent intent;

		EpisodeRunnable(final Podcast21887 activity, final Intent intent)
		{
			this.activity = activity;
			this.intent = intent;
		}

		@Override
		public void run()
		{
			activity.startActivity(intent);
		}
	}

	/**
	 * Delivers a live stream's metadata. An empty result marks the stream's URI as a bad status
	 * page, so isNewHtml skips it next time.
	 */
	static class MetadataCallback implements StreamMetadataListener
	{
		private final Podcast21887 activity;
		private final AudioItem item;

		MetadataCallback(final Podcast21887 activity, final AudioItem item)
		{
			this.activity = activity;
			this.item = item;
		}

		@Override
		public void onStreamMetadata(final StreamMetadata m)
		{
			// Identity comparison: only the shared empty instance marks the URI as bad.
			if (m == StreamMetadata.empty()) {
				activity.lastBadHtml = item.getUri();
			}
			activity.postTrackInfo(item, m);
		}
	}

	/**
	 * Fills the track info fields from a file's or asset's tags and shows the dialog. Without a
	 * title tag the item's own title is used.
	 */
	static class TrackInfoCallback implements TrackInfoListener
	{
		private final Podcast21887 activity;
		private final AudioItem item;

		TrackInfoCallback(final Podcast21887 activity, final AudioItem item)
		{
			this.activity = activity;
			this.item = item;
		}

		@Override
		public void onTrackInfo(final String title, final String artist, final String album, final String year)
		{
			activity.trackInfoTask = null;
			activity.trackInfoItem = null;
			// title must be non-null. An empty one falls back to the item title, so an empty tag
			// on item Ep 1 shows Ep 1.
			activity.trackInfoTitle = title.length() > 0 ? title : item.getTitle();
			activity.trackInfoArtist = artist;
			activity.trackInfoAlbum = album;
			activity.trackInfoYear = year;
			activity.trackInfoShoutcast = "";
			activity.trackInfoDescription = item.getDescription();
			activity.showingTrackInfo = true;
			// The fields are set first, so onPrepareDialog finds them when the info dialog is
			// shown.
			activity.removeDialog(DIALOG_LOADING_TRACK_INFO);
			activity.showDialog(DIALOG_TRACK_INFO);
		}

		@Override
		public void onTrackInfoError(final String message)
		{
			activity.trackInfoTask = null;
			activity.trackInfoItem = null;
			// The error is posted through the handler like the other outcomes, so the toast and
			// the dialog removal run on the handler's thread.
			activity.handler.post(new TrackInfoErrorRunnable(activity, item));
		}
	}

	/**
	 * Shows a live stream's track info (posted by postTrackInfo).
	 */
	static class TrackInfoRunnable implements Runnable
	{
		private final Podcast21887 activity;
		private final AudioItem item;
		private final StreamMetadata metadata;

		TrackInfoRunnable(final Podcast21887 activity, final AudioItem item, final StreamMetadata metadata)
		{
			this.activity = activity;
			this.item = item;
			this.metadata = metadata;
		}

		@Override
		public void run()
		{
			// The fields are set before showDialog, so onPrepareDialog finds them.
			activity.setTrackInfo(item, metadata);
			activity.showingTrackInfo = true;
			activity.removeDialog(DIALOG_LOADING_TRACK_INFO);
			activity.showDialog(DIALOG_TRACK_INFO);
		}
	}

	/**
	 * Closes the loading dialog and shows the failed item's URI in an error toast.
	 */
	static class TrackInfoErrorRunnable implements Runnable
	{
		private final Podcast21887 activity;
		private final AudioItem item;

		TrackInfoErrorRunnable(final Podcast21887 activity, final AudioItem item)
		{
			this.activity = activity;
			this.item = item;
		}

		@Override
		public void run()
		{
			activity.removeDialog(DIALOG_LOADING_TRACK_INFO);
			Toast.makeText(activity, activity.getString(R.string.error_message, item.getUri()), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Closes the loading dialog when no item was pending.
	 */
	static class TrackInfoEmptyRunnable implements Runnable
	{
		private final Podcast21887 activity;

		TrackInfoEmptyRunnable(final Podcast21887 activity)
		{
			this.activity = activity;
		}

		@Override
		public void run()
		{
			activity.removeDialog(DIALOG_LOADING_TRACK_INFO);
			Toast.makeText(activity, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Restores the saved scroll offset of the track info text.
	 */
	static class ScrollToEndRunnable implements Runnable
	{
		private final Podcast21887 activity;
		private final ScrollView scrollView;

		ScrollToEndRunnable(final Podcast21887 activity, final ScrollView scrollView)
		{
			this.activity = activity;
			this.scrollView = scrollView;
		}

		@Override
		public void run()
		{
			scrollView.scrollTo(0, activity.trackInfoScrollY);
		}
	}

	/**
	 * Clicking OK and cancelling the dialog both clear showingTrackInfo, so the dialog is not
	 * restored after recreation.
	 */
	static class TrackInfoOkListener implements DialogInterface.OnClickListener
	{
		private final Podcast21887 activity;

		TrackInfoOkListener(final Podcast21887 activity)
		{
			this.activity = activity;
		}

		@Override
		public void onClick(final DialogInterface dialog, final int which)
		{
			activity.showingTrackInfo = false;
		}
	}

	static class TrackInfoCancelListener implements DialogInterface.OnCancelListener
	{
		private final Podcast21887 activity;

		TrackInfoCancelListener(final Podcast21887 activity)
		{
			this.activity = activity;
		}

		@Override
		public void onCancel(final DialogInterface dialog)
		{
			activity.showingTrackInfo = false;
		}
	}

	/**
	 * Cancelling the loading dialog cancels the lookup, so no result shows later.
	 */
	static class ProgressCancelListener implements DialogInterface.OnCancelListener
	{
		private final Podcast21887 activity;

		ProgressCancelListener(final Podcast21887 activity)
		{
			this.activity = activity;
		}

		@Override
		public void onCancel(final DialogInterface dialog)
		{
			if (activity.trackInfoTask != null) {
				activity.trackInfoTask.cancel(true);
				activity.trackInfoTask = null;
			}
			// Cleared even when no task is running, so onSaveInstanceState stores no pending
			// lookup.
			activity.trackInfoItem = null;
		}
	}
}
