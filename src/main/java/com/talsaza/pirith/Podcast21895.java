/*
 * Shows a podcast's tracks as a list and controls playback, downloads and ringtones through two
 * bound services: an audio service that plays the list and a cache service that stores files and
 * progress. onStart binds both services and registers four receivers, and onStop saves the list,
 * unbinds and unregisters, so the service fields are usable only in between. The playlist is built
 * directly from resource arrays or, when it is expandable, loaded and expanded by the playlist
 * manager service, with the results returning through the receivers. Track info is fetched by
 * background tasks behind a progress dialog and shown in a second dialog.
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

public class Podcast21895 extends SherlockListActivity implements View.OnClickListener {
	/**
	 * The last text shown by showStatus. It is saved and restored, so an error message is shown
	 * again after recreation.
	 */
	private String statusText;

	private TextView titleView;
	private ImageView backgroundImage;

	private boolean retainingConfig;
	/**
	 * True only on a fresh start with no saved state. The first updateListAdapter call that has a
	 * bound service uses it to start track 0 automatically, and then clears it.
	 */
	boolean initialLoad;
	/**
	 * Tells whether the track arrays need the playlist manager to expand them. It decides between
	 * loading and building the list directly, and whether onStop saves the list and onRestart
	 * reloads it.
	 */
	private boolean playlistExpandable;
	/**
	 * The refresh action item. It is held only while needRefreshAction is set, and the progress
	 * spinner is placed on it as its action view.
	 */
	private MenuItem refreshItem;

	AudioService audioService;
	Playlist playlist;
	PlaybackListener playbackListener;
	AudioCacheService audioCacheService;
	CacheLoadTask cacheLoadTask;
	private Podcast21895$SetRingtoneReceiver ringtoneReceiver;
	private Podcast21895$AudioCacheServiceReceiver audioCacheReceiver;
	private Podcast21895$AudioServiceReceiver audioReceiver;
	private Podcast21895$PlaylistManagerReceiver playlistReceiver;
	/**
	 * Added to list positions to get playlist indexes. Nothing in this class assigns it, so it
	 * stays 0 and list positions equal playlist indexes.
	 */
	private int positionOffset;
	/**
	 * -1 means no theme has been chosen yet. onCreate fills it once from MenuHelper.getThemeId.
	 */
	int playerType = -1;

	private PlayMode streamMode = PlayMode.STREAM;
	/**
	 * Set when a spinner is requested before the refresh item exists. onCreateOptionsMenu shows
	 * the spinner once the item has been found.
	 */
	private boolean refreshInProgress;
	private Toast statusToast = null;
	private static ThemeHelper viewTracker = new ThemeHelper();

	/**
	 * serviceBound is set by the connection callback, and bindPending as soon as bindService is
	 * called. Together they prevent a second bind and tell onStop that an unbind is owed. The two
	 * cache flags below work the same way for the cache service.
	 */
	boolean serviceBound = false;
	boolean audioCacheBound;
	private boolean audioCacheBinding;
	private boolean bindPending = false;
	private boolean needRefreshAction;
	/**
	 * The ringtone, notification and alarm actions do nothing while their flag is false. All three
	 * start false, and share starts true.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;

	SeekBar progressBar;
	TextView currentTimeView;

	/**
	 * Never set to true, so onCreateOptionsMenu removes the share-provider item and sharing goes
	 * through onOptionsItemSelected.
	 */
	private boolean shareProviderEnabled = false;
	boolean startupFlag = false;
	/**
	 * The list's scroll state. onRestoreInstanceState fills it and onResume applies it once and
	 * then clears it.
	 */
	private Parcelable listState;

	private final Handler handler = new Handler();
	private int displayRotation = -1;

	private ServiceConnection audioServiceConnection = new AudioServiceConnection(this);

	private ServiceConnection audioCacheConnection = new AudioCacheConnection(this);

	/**
	 * Each tick redraws the rows through ControllerListener.
	 */
	private ProgressTicker playerController = new ProgressTicker(new ControllerListener(this));

	/**
	 * Never set to true, so the download and download-and-play entries are never added to the
	 * context menu. The cancel and stream entries do not depend on it.
	 */
	private static boolean showDownloadActions = false;

	Runnable refreshRunnable = new DeferredRunnable(this);
	/**
	 * Text for the track info dialog. The stream-metadata or tag callbacks fill it, and it is
	 * saved across recreation. onPrepareDialog hides the row of any field that is null or empty.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * The item whose info is being fetched; a non-null value means a lookup is pending. It is
	 * saved so that onCreate can restore it and a restored progress dialog can start the lookup
	 * again in onPrepareDialog.
	 */
	AudioItem gettingTrackInfo;
	/**
	 * The running lookup, kept so that onDestroy or cancelling the progress dialog can cancel it.
	 */
	TrackInfoTask infoTask;
	/**
	 * The URL of the last stream that returned empty metadata. hasNewHtml compares against it, so
	 * that URL is not fetched again.
	 */
	volatile String lastTrackHtml;
	private View trackInfoView;
	boolean showingTrackInfo;
	/**
	 * The saved scroll offset of the info dialog's text. ScrollToTopRunnable applies it.
	 */
	int trackInfoScrollY;

	private static final int AUDIO_INFO_DIALOG = 0;
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int GET_TRACK_INFO_DIALOG = 3;

	/**
	 * Context menu group ids. onContextItemSelected chooses the action by group and takes the item
	 * id, which is set to the row's list position, as the track.
	 */
	private static final int RINGTONE_GROUP_ID = 1;
	private static final int NOTIFICATION_GROUP_ID = 2;
	private static final int ALARM_GROUP_ID = 3;
	private static final int SHARE_GROUP_ID = 4;
	private static final int TRACK_INFO_GROUP_ID = 6;
	private static final int DOWNLOAD_GROUP_ID = 11;
	private static final int DOWNLOAD_STREAM_GROUP_ID = 12;
	private static final int CANCEL_DOWNLOAD_GROUP_ID = 13;
	private static final int STREAM_GROUP_ID = 14;
	private static final int PLAY_GROUP_ID = 15;
	private static final int PAUSE_GROUP_ID = 16;
	private static final int STOP_GROUP_ID = 17;
	private static final int RESTART_GROUP_ID = 18;
	private static final int DELETE_DOWNLOAD_GROUP_ID = 19;

	@Override
	public void onClick(View v) {
		if (null == v) {
			return;
		}
		int buttonId = v.getId();
		if (buttonId == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.refresh();
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// With no playlist, index 0 is sent.
				playIntent.putExtra("com.talsaza.pirith.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				playIntent.putExtra("com.talsaza.pirith.extra.PLAYER_TYPE", 2);
				startService(playIntent);
			}
		} else if (buttonId == R.id.pause) {
			if (audioService != null) {
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseIntent);
			}
		} else if (buttonId == R.id.stop) {
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
		} else if (buttonId == R.id.prev) {
			// Previous and next go through the service only while it plays this list. Otherwise
			// they move only the list's own current index, without starting playback, and the rows
			// are redrawn to show the new selection.
			if (isPlaylistPlaying()) {
				Intent backIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(backIntent);
			} else if (playlist != null) {
				playlist.previous();
				BaseAdapter adapter = (BaseAdapter)getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (buttonId == R.id.next) {
			if (isPlaylistPlaying()) {
				Intent forwardIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(forwardIntent);
			} else if (playlist != null) {
				playlist.next(AdvanceReason.MANUAL);
				BaseAdapter adapter = (BaseAdapter)getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (buttonId == R.id.indicator_shuffle_box) {
			ShuffleMode currentShuffleMode = currentShuffleMode();
			String toastMsg = "";
			ShuffleMode newShuffleMode;
			// Any mode other than SEQUENTIAL counts as on, so the toggle goes from SEQUENTIAL to
			// SHUFFLE and from anything else back to SEQUENTIAL. Without a playlist the new mode
			// is dropped and no toast appears. Only the playlist gets the mode here; the service
			// is not told directly.
			if (currentShuffleMode == ShuffleMode.SEQUENTIAL) {
				newShuffleMode = ShuffleMode.SHUFFLE;
				toastMsg = getString(R.string.audio_shuffle_is_on);
			} else {
				newShuffleMode = ShuffleMode.SEQUENTIAL;
				toastMsg = getString(R.string.audio_shuffle_is_off);
			}
			if (playlist != null) {
				playlist.setShuffleMode(newShuffleMode);
				Toast.makeText(this, toastMsg, Toast.LENGTH_SHORT).show();
			}
		} else if (buttonId == R.id.indicator_repeat_box) {
			// The current mode is read from the stored preference, not from the playlist. The
			// button cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF. valueOf throws
			// IllegalArgumentException if the stored text is not a RepeatMode name.
			RepeatMode currentRepeatMode = RepeatMode.valueOf(getSharedPreferences("com.talsaza.pirith.SoundBoardActivity", MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name()));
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
			}
		}
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		AudioItem audioItem;
		boolean consumed = false;
		int itemId = item.getItemId();
		// An item with the id -1 goes to the superclass without being handled here.
		if (itemId != -1) {
			// For example, with the offset at 0, the entry built for row 3 acts on playlist index
			// 3.
			int listPosition = itemId + positionOffset;
			switch (item.getGroupId()) {
			case STOP_GROUP_ID:
				// Stop, pause and restart of the player act only when the service plays this list
				// and the chosen row is its current track.
				if (audioService != null && playlist != null) {
					boolean playingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
					boolean stopTrack = (playingThisList && playlist.isCurrentIndex(listPosition));
					if (stopTrack) {
						audioService.refresh();
						audioService.setManualControl(true);
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
				}
				break;
			case PAUSE_GROUP_ID:
				if (audioService != null && playlist != null) {
					boolean playingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
					boolean pauseTrack = (playingThisList && playlist.isCurrentIndex(listPosition));
					if (pauseTrack) {
						audioService.refresh();
						audioService.setManualControl(true);
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}
				}
				break;
			case RESTART_GROUP_ID:
				if (audioService != null && playlist != null) {
					boolean playingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
					boolean restartTrack = (playingThisList && playlist.isCurrentIndex(listPosition));
					if (restartTrack) {
						audioService.refresh();
						audioService.setManualControl(true);
						// For the playing track, the player seeks to 0 and the stored progress is
						// reset. For any other row, only the stored progress is reset, so the next
						// playTrack sends SEEK_TO 0 and the track starts from the beginning.
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(listPosition), 0);
						}
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(listPosition), 0);
						restartTrack = true;
					}
					if (restartTrack) {
						BaseAdapter adapter = (BaseAdapter)getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case SHARE_GROUP_ID:
				if (shareEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						audioItem = playlist.getItem(listPosition);
						if (audioItem != null) {
							String listeningText = describeItem(audioItem);
							// When the description comes back empty, the text names the player
							// instead.
							if (0 == listeningText.length()) {
								String playerName = MenuHelper.getTitle(this, playerType);
								listeningText = getString(R.string.listening_to, playerName);
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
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
			case TRACK_INFO_GROUP_ID:
				if (playlist != null) {
					audioItem = playlist.getItem(listPosition);
					if (audioItem != null) {
						boolean stream = audioItem.getType().isLiveStream();
						// The item and a zero scroll offset are stored before showDialog, because
						// onPrepareDialog for the progress dialog reads gettingTrackInfo to start
						// the lookup.
						gettingTrackInfo = audioItem;
						trackInfoScrollY = 0;
						showDialog(GET_TRACK_INFO_DIALOG);
					}
				}
				break;
			case CANCEL_DOWNLOAD_GROUP_ID:
				if ((playlist != null) && (audioCacheService != null)) {
					audioItem = playlist.getItem(listPosition);
					if (audioItem != null) {
						String webUrl = audioItem.getUri();
						audioCacheService.cancelDownload(webUrl);
					}
				}
				break;
			case DELETE_DOWNLOAD_GROUP_ID:
				if (playlist != null) {
					audioItem = playlist.getItem(listPosition);
					if (audioItem != null) {
						String webUrl = audioItem.getUri();
						// With the cache service bound, the file is deleted directly. Otherwise
						// the delete is sent as an intent to AudioCacheService, so it is still
						// carried out while the bind is pending.
						if (audioCacheService != null) {
							audioCacheService.deleteFile(webUrl);
						} else {
							Intent deleteIntent = new Intent("com.talsaza.pirith.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.talsaza.pirith.extra.FROM_URI", webUrl);
							startService(deleteIntent);
						}
					}
				}
				break;
			case DOWNLOAD_GROUP_ID:
				if (playlist != null) {
					audioItem = playlist.getItem(listPosition);
					// Live streams are skipped here even if they are marked downloadable.
					if ((audioItem != null) && (audioItem.isDownloadable())) {
						boolean stream = audioItem.getType().isLiveStream();
						if (!stream) {
							if (audioCacheService != null) {
								// The two download entries differ in their last argument. The
								// intent fallback sets AUTOPLAY to true for download-and-play and
								// to false for download-only, and AudioCacheServiceReceiver starts
								// playback when a download finishes only if AUTOPLAY is true.
								audioCacheService.download(audioItem.getUri(), false, true);
							} else {
								Intent downloadIntent = new Intent("com.talsaza.pirith.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								String webUrl = audioItem.getUri();
								downloadIntent.putExtra("com.talsaza.pirith.extra.FROM_URI", webUrl);
								downloadIntent.putExtra("com.talsaza.pirith.extra.AUTOPLAY", true);
								startService(downloadIntent);
							}
						}
					}
				}
				break;
			case DOWNLOAD_STREAM_GROUP_ID:
				if (playlist != null) {
					audioItem = playlist.getItem(listPosition);
					if ((audioItem != null) && (audioItem.isDownloadable())) {
						boolean stream = audioItem.getType().isLiveStream();
						if (!stream) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.getUri(), false, false);
							} else {
								Intent downloadIntent = new Intent("com.talsaza.pirith.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								String webUrl = audioItem.getUri();
								downloadIntent.putExtra("com.talsaza.pirith.extra.FROM_URI", webUrl);
								downloadIntent.putExtra("com.talsaza.pirith.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
						}
					}
				}
				break;
			case STREAM_GROUP_ID:
				// Stream and play both go through playTrack, which passes the stored progress as
				// the start position.
				playTrack(listPosition);
				break;
			case PLAY_GROUP_ID:
				playTrack(listPosition);
				break;
			// The type codes passed on are 1 for a ringtone, 2 for a notification sound and 4 for
			// an alarm, matching ringtoneTypeName. Each action is ignored while its enable flag is
			// false.
			case ALARM_GROUP_ID:
				if (alarmEnabled) {
					setRingtone(listPosition, 4);
				}
				break;
			case RINGTONE_GROUP_ID:
				if (ringtoneEnabled) {
					setRingtone(listPosition, 1);
				}
				break;
			case NOTIFICATION_GROUP_ID:
				if (notificationEnabled) {
					setRingtone(listPosition, 2);
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}
			// Each handled group counts as consumed, even when its checks led to no action.
			consumed = true;
		} else {
			consumed = super.onContextItemSelected(item);
		}
		return consumed;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);
		// playerType is -1 only in a new instance, so the theme id is read once per instance.
		if (playerType == -1) {
			playerType = MenuHelper.getThemeId(this);
		}
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			MenuHelper.setupActionBar(actionBar, false, viewTracker.getStyle(this, "list"));
			MenuHelper.applyTheme(this, actionBar, playerType);
		}
		ListView listView = getListView();
		registerForContextMenu(listView);
		backgroundImage = (ImageView)findViewById(R.id.background_image);
		if (backgroundImage != null) {
			ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.podcast21895_background_image);
		}
		// This local also becomes true when a lookup was pending, while the field keeps only the
		// saved dialog flag. Either one makes the load below pass a maximum age of 0 instead of
		// one day.
		boolean showingTrackInfo = false;
		if (savedInstanceState != null) {
			this.showingTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastTrackHtml = savedInstanceState.getString("LastBad7Html");
			String msg = "got mLastBad7Html: " + lastTrackHtml;
			gettingTrackInfo = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			showingTrackInfo = (gettingTrackInfo != null) ? true : showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				showStatus(statusText);
			}
			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		initialLoad = (savedInstanceState == null);
		// If the manager is already loading or expanding, for example after a rotation, no new
		// request is sent. The result is then awaited through playlistReceiver.
		boolean loadingPlaylist = Podcast21895_PlaylistManager.isLoadingOrExpanding(this);
		if (!loadingPlaylist) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast21895_track_types, R.array.Podcast21895_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				boolean refresh = (!this.showingTrackInfo) && (!showingTrackInfo);
				// 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, passed as the maximum age of the
				// stored list. 0 is passed while track info is shown or pending.
				long maxAgeMillis = (refresh) ? (24 * 60 * 60 * 1000) : 0;
				startPlaylistLoad(maxAgeMillis);
			} else {
				playlist = new PlaylistBuilder(this).setPath("Podcast21895/podcast_playlist_522861_352275_21895")
					.setTracks(this, R.array.Podcast21895_track_files, R.array.Podcast21895_track_titles,
					R.array.Podcast21895_track_descriptions, R.array.Podcast21895_track_types)
					.setType(PlaylistType.MANUAL).setShuffleMode(currentShuffleMode())
					.setRepeatMode(RepeatMode.OFF).setActivityClassName("com.talsaza.pirith.Podcast21895_Episode").build();
				updateListAdapter(listView);
			}
		} else {
			// After recreation both flags come from the saved state, so they are recomputed only
			// on a fresh start.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Podcast21895_track_types, R.array.Podcast21895_track_files);
				needRefreshAction = playlistExpandable;
			}
			boolean isPlaylistExpanding = Podcast21895_PlaylistManager.isExpanding(this);
			// The spinner is shown only for an expansion; a plain load shows no progress.
			if (isPlaylistExpanding) {
				showRefreshProgress();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout layout = (LinearLayout)findViewById(R.id.contentLayout);
		LifecycleHelper.onCreate(this, layout);
		ThemeHelper2.apply(this);
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		int savedPosition = info.position;
		savedPosition += positionOffset;
		boolean playerActive = false;
		boolean playerPlaying = false;
		boolean preparingPlay = false;
		boolean activeTrack = false;
		// Rows outside the playlist get no entries from this method.
		if ((playlist != null) && (playlist.isValidIndex(savedPosition))) {
			AudioItem audioItem = playlist.getItem(savedPosition);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.getTitle());
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (audioCacheService != null) {
				// This branch covers tracks that play without a download: a null item, or one that
				// is not downloadable, is local or is already cached. The other branch offers
				// cancel and stream for remote tracks that are not in the cache. With no cache
				// service bound, only share and track info appear.
				if ((audioItem == null) || (!audioItem.isDownloadable()) || audioItem.isLocal() || (audioCacheService.isCached(audioItem.getUri()))) {
					activeTrack = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()));
					activeTrack = (activeTrack && playlist.isCurrentIndex(savedPosition));
					PlayerState state = playlist.getPlayerState();
					playerPlaying = ((activeTrack) && (state == PlayerState.Playing));
					preparingPlay = ((activeTrack) && (state == PlayerState.Preparing));
					// playerActive reflects the list's state for any track, but Stop is offered
					// only for the active track below.
					playerActive = (state != PlayerState.Stopped);
					if (!playerPlaying) {
						menu.add(PLAY_GROUP_ID, info.position, 0,
							R.string.audio_context_menu_play);
					}
					if (activeTrack) {
						if (playerPlaying || preparingPlay) {
							menu.add(PAUSE_GROUP_ID, info.position, 0,
								R.string.audio_context_menu_pause);
						}
						if (playerActive) {
							menu.add(STOP_GROUP_ID, info.position, 0,
								R.string.audio_context_menu_stop);
						}
						if ((audioService != null) && (audioService.getPosition() > 0)) {
							menu.add( RESTART_GROUP_ID, info.position, 0,
								R.string.audio_context_menu_rewind);
						}
					} else {
						// A progress above 0 means a saved position exists, so Rewind is offered
						// to restart from 0.
						int progress = audioCacheService.getProgress(audioItem.getUri());
						boolean restart = (progress > 0);
						if (restart) {
							menu.add(RESTART_GROUP_ID, info.position, 0,
								R.string.audio_context_menu_rewind);
						}
					}
					if ((audioItem != null) && (audioCacheService.isCached(audioItem.getUri()))) {
						menu.add(DELETE_DOWNLOAD_GROUP_ID, info.position, 0,
							R.string.audio_context_menu_delete);
					}
				} else {
					if (showDownloadActions) {
						String downloadUrl = audioItem.getUri();
						boolean notDownloading = true;
						if (audioCacheService != null) {
							CacheStatus downloadStatus = audioCacheService.getStatus(downloadUrl);
							if ((downloadStatus == CacheStatus.QUEUED) || (downloadStatus == CacheStatus.DOWNLOADING) ||
								(downloadStatus == CacheStatus.DOWNLOADED) || (downloadStatus == CacheStatus.PLAYING)) {
								notDownloading = false;
							}
						}
						if (notDownloading) {
							CacheStatus currentStatus = audioCacheService.getStatus(audioItem.getUri());
							if (currentStatus != CacheStatus.STREAMING) {
								menu.add(DOWNLOAD_GROUP_ID, info.position, 0, R.string.audio_context_menu_download_and_play);
							}
							menu.add(DOWNLOAD_STREAM_GROUP_ID, info.position, 0, R.string.audio_context_menu_download);
						}
					}
					String downloadUrlForCancel = audioItem.getUri();
					boolean downloading = false;
					if (audioCacheService != null) {
						CacheStatus downloadStatus = audioCacheService.getStatus(downloadUrlForCancel);
						if (downloadStatus == CacheStatus.DOWNLOADING) {
							downloading = true;
						}
					}
					if (downloading) {
						menu.add(CANCEL_DOWNLOAD_GROUP_ID, info.position, 0, R.string.audio_context_menu_cancel_download);
					}
					String streamUrl = audioItem.getUri();
					boolean notStreaming = true;
					if (audioCacheService != null) {
						CacheStatus currentStatus = audioCacheService.getStatus(streamUrl);
						// Stream is hidden while the track is streaming, downloading, downloaded
						// or playing.
						if ((currentStatus == CacheStatus.STREAMING) || (currentStatus == CacheStatus.DOWNLOADING) ||
							(currentStatus == CacheStatus.DOWNLOADED) || (currentStatus == CacheStatus.PLAYING)) {
							notStreaming = false;
						}
					}
					if (notStreaming) {
						menu.add(STREAM_GROUP_ID, info.position, 0, R.string.audio_context_menu_stream);
					}
					activeTrack = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()));
					activeTrack = (activeTrack && playlist.isCurrentIndex(savedPosition));
					if (activeTrack && audioService.isPlaying()) {
						menu.add(PAUSE_GROUP_ID, info.position, 0,
							R.string.audio_context_menu_pause);
					}
					if (activeTrack && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(STOP_GROUP_ID, info.position, 0,
							R.string.audio_context_menu_stop);
						if ((audioService != null) && (audioService.getPosition() > 0)) {
							menu.add(RESTART_GROUP_ID, info.position, 0,
								R.string.audio_context_menu_rewind);
						}
					} else {
						int progress = audioCacheService.getProgress(audioItem.getUri());
						boolean restart = (progress > 0);
						if (restart) {
							menu.add(RESTART_GROUP_ID, info.position, 0,
								R.string.audio_context_menu_rewind);
						}
					}
				}
			}
			// Share and track info are added for every valid row, whatever the cache state.
			if (shareEnabled) {
				menu.add(SHARE_GROUP_ID, info.position, 0, R.string.audio_context_menu_share);
			}
			menu.add(TRACK_INFO_GROUP_ID, info.position, 0, R.string.audio_context_menu_track_info);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case AUDIO_INFO_DIALOG:
			dialog = DialogFactory.create(this);
			break;
		case TRACK_INFO_DIALOG:
			// The inflated view is kept so that onPrepareDialog can fill its fields and
			// onSaveInstanceState can read its scroll offset. The framework reuses the built
			// dialog, and onPrepareDialog refills it each time it is shown.
			trackInfoView = LayoutInflater.from(this).inflate(
				R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new OkClickListener(this))
				.setOnCancelListener(new CancelListener(this)).create();
			break;
		case GET_TRACK_INFO_DIALOG:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new ProgressCancelListener(this));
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
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		if (shareProviderEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				ShareActionProvider shareProvider = (ShareActionProvider)shareItem.getActionProvider();
				if (shareProvider != null) {
					shareProvider.setShareHistoryFileName("share_history.xml");
					Intent shareIntent = createShareIntent();
					shareProvider.setShareIntent(shareIntent);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		MenuHelper.addCommonItems(inflater, menu, true);
		// If a spinner was requested before the menu existed, refreshInProgress was set instead,
		// and the spinner is applied now that the item is found.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshInProgress) {
				showRefreshProgress();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		LifecycleHelper.onDestroy(this);
		super.onDestroy();
		AudioService destroyingAudioService = audioService;
		// The pending lookup is cancelled and the background image's drawables are released. The
		// services were already unbound in onStop.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		gettingTrackInfo = null;
		audioService = null;
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		int actualPosition = position + positionOffset;
		if (actualPosition >= 0) {
			Intent intent = new Intent(this, Podcast21895_Episode.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("TRACK_INDEX", actualPosition);
			// The intent carries only the index, so the playlist itself goes through the manager's
			// static current playlist. CLEAR_TOP removes any screens above an existing episode
			// screen in the task.
			Podcast21895_PlaylistManager.setCurrentPlaylist(playlist);
			LifecycleHelper.launch(this, new EpisodeRunnable(this, intent));
		}
		super.onListItemClick(l, v, position, id);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = false;
		switch (item.getItemId()) {
		case R.id.share:
			Intent shareIntent = createShareIntent();
			startActivity(shareIntent);
			consumed = true;
			break;
		case R.id.refresh:
			// The scroll position is saved first, so updateListAdapter restores it when the
			// expanded list arrives.
			savePosition();
			expandPlaylist();
			consumed = true;
			break;
		case R.id.preferences:
			startActivity(new Intent(this, PodcastPreferences.class));
			consumed = true;
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			consumed = true;
			break;
		case R.id.shuffle_mode_on: {
			ShuffleMode newShuffleMode = ShuffleMode.SHUFFLE;
			break;
		}
		case R.id.shuffle_mode_off: {
			ShuffleMode newShuffleMode = ShuffleMode.SEQUENTIAL;
			break;
		}
		case R.id.repeat_mode_off:
			// These menu items pass no message, so no toast appears. They also need a playlist,
			// while the repeat indicator button works without one.
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				consumed = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				consumed = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				consumed = true;
			}
			break;
		case R.id.goto_current_track:
			boolean gotCurrentTrack = false;
			if ((playlist != null) && (audioService != null)) {
				boolean playingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				gotCurrentTrack = (playingThisList && (currentTrack != -1));
				if (gotCurrentTrack) {
					Intent intent = new Intent(this, Podcast21895_Episode.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("TRACK_INDEX", currentTrack);
					Podcast21895_PlaylistManager.setCurrentPlaylist(playlist);
					startActivity(intent);
				}
			}
			if (!gotCurrentTrack) {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
			consumed = true;
			break;
		}
		// Items not handled here go to MenuHelper's common items and then to the superclass.
		boolean handled = (consumed) || (MenuHelper.handleMenuItem(this, item)) || (super.onOptionsItemSelected(item));
		return handled;
	}

	@Override
	protected void onPause() {
		LifecycleHelper.onPause(this);
		super.onPause();
		// The scroll position, and the list's player state and current index, are written to
		// preferences on each pause.
		savePosition();
		retainingConfig = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == TRACK_INFO_DIALOG) {
			// Each optional field shows its heading, divider and text only when it is non-empty;
			// otherwise all three are set to GONE, so rows from a previous track do not stay
			// visible.
			if ((showingTrackInfo) && (trackInfoView != null)) {
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
						titleText.setText(trackInfoTitle);
					} else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted rather than called directly, so it runs after
							// the view has taken the new text.
							scrollView.post(new ScrollToTopRunnable(this, scrollView));
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == GET_TRACK_INFO_DIALOG) {
			AudioItem audioItem = gettingTrackInfo;
			if (audioItem != null) {
				boolean stream = audioItem.getType().isLiveStream();
				// A live stream fetches its status-page metadata unless this URL last returned
				// none. In that case hasNewHtml is false and empty metadata is shown at once.
				if (stream) {
					String url = audioItem.getUri();
					boolean needHtml = hasNewHtml(url);
					if (needHtml) {
						gettingTrackInfo = audioItem;
						MetadataCallback callback = new MetadataCallback(this, audioItem);
						MetadataTask task = new MetadataTask(callback);
						infoTask = task;
						task.execute(new String[] { url });
					} else {
						StreamMetadata metadata = StreamMetadata.empty();
						applyMetadata(audioItem, metadata);
					}
				} else {
					gettingTrackInfo = audioItem;
					TrackLoadCallback callback = new TrackLoadCallback(this, audioItem);
					AssetFileDescriptor afd = null;
					String playlistId = null;
					boolean empty = false;
					if (audioItem.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(callback);
						infoTask = task;
						boolean fileExists = true;
						try {
							String trackFileName = audioItem.getUri();
							playlistId = playlist != null ? playlist.getFolder() : null;
							// Assets are opened under the playlist's folder: for example, folder F
							// and file t open F/t, and with a null or empty folder just t is
							// opened.
							empty = (playlistId == null) || ("".equals(playlistId));
							String assetFileName = (empty) ? trackFileName : playlistId + "/"
								+ trackFileName;
							android.content.res.AssetManager am = getAssets();
							afd = am.openFd(assetFileName);
						} catch (IOException ioi) {
							fileExists = false;
							ioi.printStackTrace();
						}
						if (fileExists) {
							task.execute(new AssetFileDescriptor[] { afd });
						} else {
							// A missing asset clears the pending lookup and posts the error toast,
							// which also removes the progress dialog.
							infoTask = null;
							gettingTrackInfo = null;
							if (handler != null) {
								handler.post(new LoadErrorRunnable(this, audioItem));
							}
						}
					} else {
						FileInfoTask task = new FileInfoTask(callback);
						infoTask = task;
						task.execute(new String[] { audioItem.getUri() });
					}
				}
			} else {
				// The removal is posted through the handler so that it runs after this preparation
				// returns.
				if (handler != null) {
					handler.post(new NullItemRunnable(this));
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Go to current track is visible only when the service plays this list and the list has a
		// current index.
		MenuItem gotoCurrentItem = menu.findItem(R.id.goto_current_track);
		if (gotoCurrentItem != null) {
			boolean gotCurrentTrack = false;
			if ((playlist != null) && (audioService != null)) {
				boolean playingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				gotCurrentTrack = (playingThisList && (currentTrack != -1));
				gotoCurrentItem.setVisible(gotCurrentTrack);
			} else {
				gotoCurrentItem.setVisible(false);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// When the user returns to an expandable list, the stored status decides the refresh.
		// EXPANDED expands again, SAVED reloads with a one-day maximum age, and any other status
		// does nothing.
		if (playlistExpandable) {
			LifecycleHelper.onRestart();
			PlaylistStatus status = Podcast21895_PlaylistManager.readStoredStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long maxAge = (24 * 60 * 60 * 1000);
				startPlaylistLoad(maxAge);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
		listState = state.getParcelable("listState");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The state is applied once and then cleared, so later resumes keep the user's current
		// scroll.
		if (listState != null) {
			ListView list = getListView();
			list.onRestoreInstanceState(listState);
			listState = null;
		}
		LifecycleHelper.onResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		ListView list = getListView();
		listState = list.onSaveInstanceState();
		outState.putParcelable("listState", listState);
		if (gettingTrackInfo != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
		}
		outState.putString("LastBad7Html", lastTrackHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is stored only while the info dialog is open with its view built.
		// Otherwise no value is stored, and onCreate falls back to 0.
		if ((showingTrackInfo) && (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		LifecycleHelper.onStart(this);
		ActionBar actionBar = getSupportActionBar();
		MenuHelper.updateActionBar(actionBar, playerType);
		streamMode = PodcastPreferences.getDefaultPlayMode(this);
		startAudioService();
		// Two flags track the bind, so a repeated onStart while a bind is in progress does not
		// bind a second time.
		if ((!audioCacheBound) && (!audioCacheBinding)) {
			audioCacheBinding = true;
			bindService(new Intent("com.talsaza.pirith.AudioCache.action.START", null, this, AudioCacheService.class), audioCacheConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is created only while its field is null, and onStop nulls the field after
		// unregistering. This keeps each receiver registered at most once.
		if (audioCacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.talsaza.pirith.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.talsaza.pirith.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.talsaza.pirith.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.talsaza.pirith.AudioCache.broadcast.DELETED");
			filter.addAction("com.talsaza.pirith.AudioCache.broadcast.LOADED");
			filter.addAction("com.talsaza.pirith.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.talsaza.pirith.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new Podcast21895$AudioCacheServiceReceiver(this);
			if (audioCacheReceiver != null) {
				registerReceiver(audioCacheReceiver, filter);
			}
		}
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.talsaza.pirith.broadcast.STATE_CHANGED");
			filter.addAction("com.talsaza.pirith.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.talsaza.pirith.broadcast.POSITION_CHANGED");
			filter.addAction("com.talsaza.pirith.broadcast.TRACK_CHANGED");
			filter.addAction("com.talsaza.pirith.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new Podcast21895$AudioServiceReceiver(this);
			if (audioReceiver != null) {
				registerReceiver(audioReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.talsaza.pirith.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.talsaza.pirith.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new Podcast21895$SetRingtoneReceiver(this);
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.talsaza.pirith.Podcast21895.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.talsaza.pirith.Podcast21895.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.talsaza.pirith.Podcast21895.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.talsaza.pirith.Podcast21895.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.talsaza.pirith.Podcast21895.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new Podcast21895$PlaylistManagerReceiver(this);
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// An expansion is started with SAVE_AFTER_EXPANDING set, so no separate save is requested
		// while the manager is saving or expanding.
		if ((playlistExpandable) && (!Podcast21895_PlaylistManager.isSavingOrExpanding(this))) {
			savePlaylist();
		}
		if (cacheLoadTask != null) {
			cacheLoadTask.cancel(true);
			cacheLoadTask = null;
		}
		// Both flags are checked because an unbind is owed as soon as bindService has been called,
		// even before the connection callback runs.
		if (serviceBound || bindPending) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindPending = false;
		}
		// The adapter drops its cache reference before the unbind, and AudioCacheConnection gives
		// it back on the next connect.
		PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
		if (adapter != null) {
			adapter.setCacheService(null);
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
		// The cached views are dropped. showStatus looks the title up again, and position updates
		// are skipped until the seek bar is set again.
		titleView = null;
		progressBar = null;
		hideRefreshProgress();
		LifecycleHelper.onStop(this);
	}

	@Override
	protected void onUserLeaveHint() {
		AudioService leavingAudioService = audioService;
	}

	final void expandPlaylist() {
		// Sends the manager an expand request for the track, title, description and type arrays,
		// naming the playlist file and SAVE_AFTER_EXPANDING. The result returns as
		// PLAYLIST_EXPANDED or ERROR. The empty list built here is registered as the current
		// playlist before the intent is sent.
		String expanderUri = "com.talsaza.pirith.Podcast21895.PlaylistManager.action.EXPAND";
		Intent intent = new Intent(expanderUri, null, getApplicationContext(), Podcast21895_PlaylistManager.class);
		ShuffleMode shuffleMode = currentShuffleMode();
		Playlist newPlaylist = null;
		newPlaylist = new PlaylistBuilder(this).setPath("Podcast21895/podcast_playlist_522861_352275_21895").setType(PlaylistType.MANUAL)
			.setShuffleMode(shuffleMode).setRepeatMode(RepeatMode.OFF).setActivityClassName("com.talsaza.pirith.Podcast21895_Episode").build();
		if (newPlaylist != null) {
			Podcast21895_PlaylistManager.setCurrentPlaylist(newPlaylist);
			intent.putExtra("com.talsaza.pirith.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast21895_track_files);
			intent.putExtra("com.talsaza.pirith.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast21895_track_titles);
			intent.putExtra("com.talsaza.pirith.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast21895_track_descriptions);
			intent.putExtra("com.talsaza.pirith.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast21895_track_types);
			intent.putExtra("com.talsaza.pirith.PlaylistManager.extra.FILENAME", "Podcast21895_playlist.json");
			intent.putExtra("com.talsaza.pirith.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			showRefreshProgress();
		} else {
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			ListView listView = getListView();
			updateListAdapter(listView);
		}
	}

	final ShuffleMode currentShuffleMode() {
		// The activity's list is preferred, then the service's mode, then SEQUENTIAL. The initial
		// null check always passes, so every call goes through this order.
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
	 * Builds the share text for one item. For example, title T, artist A, no album and year Y give
	 * T (A, date) followed by a space and the URL. A title with no tags gives T and the URL, and
	 * no title gives just the URL. The result is always wrapped in listening_to.
	 */
	private String describeItem(AudioItem item) {
		String playing;
		if (item != null) {
			playing = item.getTitle();
			if ((playing != null) && (playing.length() > 0)) {
				String info = "";
				String album = item.getAlbum();
				String artist = item.getArtist();
				String year = item.getDate();
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);
				if ((hasAlbum) || (hasArtist) || (hasYear)) {
					info = playing + " (";
					if (hasAlbum) {
						info = info + album;
						if (hasArtist) {
							info = info + ", " + artist;
						}
						if (hasYear) {
							String dateString = DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							info = info + ", " + dateString;
						}
					} else if (hasArtist) {
						info = info + artist;
						if (hasYear) {
							String dateString = DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							info = info + ", " + dateString;
						}
					} else if (hasYear) {
						String dateString = DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						info = info + dateString;
					}
					playing = info + ")";
				}
				playing = ((playing.length() > 0) ? playing + " " : playing) + item.getUri();
			} else {
				playing = item.getUri();
				if ((playing != null) && (playing.length() > 0)) {
					playing = item.getUri();
				} else {
					playing = "";
				}
			}
		} else {
			playing = "";
		}
		String aux = getString(R.string.listening_to, playing);
		return aux;
	}

	/**
	 * Clears the pending lookup at once and posts the filling and showing of the dialog to the
	 * handler. The handler was created with the activity, so those dialog changes run on the main
	 * thread.
	 */
	void applyMetadata(AudioItem item, StreamMetadata metadata) {
		infoTask = null;
		gettingTrackInfo = null;
		if (handler != null) {
			handler.post(new MetadataRunnable(this, item, metadata));
		}
	}

	// Fills the track info dialog fields from a live stream's metadata
	void fillTrackInfo(AudioItem item, StreamMetadata metadata) {
		// A null value or the shared empty instance gives just the item's title. Otherwise the
		// song title follows the item title after a blank line, and the status block lists the
		// online state, the current and unique listeners, the peak and maximum listeners, and the
		// bitrate, one per line.
		if (metadata != null && metadata != StreamMetadata.empty()) {
			String newline = System.getProperty("line.separator");
			if (metadata.getSongTitle().length() > 0) {
				trackInfoTitle = item.getTitle() + newline + newline + metadata.getSongTitle();
			} else {
				trackInfoTitle = item.getTitle();
			}
			trackInfoShoutcast = new StringBuilder()
				.append(metadata.getStatus() != 0 ? getString(R.string.metadata_status_online)
					: getString(R.string.metadata_status_offline)).append(newline)
				.append(getString(R.string.metadata_current_listeners,
					metadata.getCurrentListeners(), metadata.getUniqueListeners())).append(newline)
				.append(getString(R.string.metadata_peak_listeners, metadata.getPeakListeners())).append(newline)
				.append(getString(R.string.metadata_max_listeners, metadata.getMaxListeners())).append(newline)
				.append(getString(R.string.metadata_bitrate, metadata.getBitrate()))
				.toString();
		} else {
			trackInfoTitle = item.getTitle();
			trackInfoShoutcast = "";
		}
		// Streams have no tags, so these fields are blanked and onPrepareDialog hides their rows.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.getDescription();
	}

	/**
	 * True only if the cache service is bound, the URL is non-empty and the service's local path
	 * for it exists on storage. CacheLoadTask uses it to find entries whose file is gone.
	 */
	boolean isCachedFile(String url) {
		return audioCacheService != null && url != null && url.length() > 0
			&& new File(audioCacheService.getLocalPath(url)).exists();
	}

	// Hands the playlist to the audio service, selecting the track the service is currently on
	void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.syncState();
				// When the service's list is identical to the activity's current list, the index
				// matching is skipped. When the service plays a different playlist altogether, the
				// method returns and the service keeps its list.
				if (!servicePlaylist.isIdentical(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// The service's index is trusted only if the item at that index is still the
					// service's current item. Otherwise the current item is looked up in the new
					// list, first as an item and then by its URI. An index of -1 leaves the new
					// list's index unchanged.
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
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The player state is copied so the rows of the new list show whether a track is
				// playing or paused.
				newPlaylist.setPlayerState(audioService.getState());
			}
			audioService.setPlaylist(newPlaylist);
			audioService.refresh();
		}
	}

	/**
	 * Asks the manager to load the stored list file, passing on the maximum age. The outcome
	 * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void startPlaylistLoad(long maxAgeMillis) {
		String loadUri = "com.talsaza.pirith.Podcast21895.PlaylistManager.action.LOAD";
		Intent intent = new Intent(loadUri, null, this, Podcast21895_PlaylistManager.class);
		intent.putExtra("com.talsaza.pirith.PlaylistManager.extra.FILENAME", "Podcast21895_playlist.json");
		intent.putExtra("com.talsaza.pirith.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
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

	/**
	 * The pending flag is cleared too, so a spinner requested before the menu existed is not shown
	 * later.
	 */
	final void hideRefreshProgress() {
		if (refreshItem != null) {
			refreshItem.setActionView(null);
		}
		refreshInProgress = false;
	}

	/**
	 * This only checks that both lists are the same playlist, so it is also true while the service
	 * is paused or stopped on this list.
	 */
	final boolean isPlaylistPlaying() {
		boolean playlistIsPlaying = ((audioService != null) &&
			(playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())));
		return playlistIsPlaying;
	}

	final void savePlaylist() {
		String saverUri = "com.talsaza.pirith.Podcast21895.PlaylistManager.action.SAVE";
		Intent intent = new Intent(saverUri, null, this, Podcast21895_PlaylistManager.class);
		intent.putExtra("com.talsaza.pirith.PlaylistManager.extra.FILENAME", "Podcast21895_playlist.json");
		// The manager takes the list from its static current playlist, so the list is set just
		// before the intent is sent.
		Podcast21895_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	final void startAudioService() {
		// bindPending is set before bindService, so another call in the meantime does not bind
		// again. The connection callback later sets serviceBound.
		if ((!serviceBound) && (!bindPending)) {
			bindPending = true;
			String startUri = "com.talsaza.pirith.audio.action.START";
			Intent startIntent = new Intent(startUri, null, this, AudioService.class);
			startIntent.putExtra("com.talsaza.pirith.extra.PLAYER_TYPE", 2);
			bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
	}

	/**
	 * While the service is active, its now-playing text (unless it is the no_track text) and the
	 * current item's URI are joined by a space. Otherwise the list's current item is described
	 * with describeItem. If the text is still empty, the player's title is used.
	 */
	private Intent createShareIntent() {
		String listeningText = "";
		if ((audioService != null) && (audioService.isActive())) {
			String trackTitle = audioService.getNowPlayingText();
			if ((trackTitle != null) && (trackTitle.length() > 0) && (!trackTitle.equals(getString(R.string.no_track)))) {
				listeningText = getString(R.string.listening_to, trackTitle);
			}
			AudioItem item = audioService.getCurrentItem();
			if (item != null) {
				if (listeningText.length() > 0) {
					listeningText = listeningText + " ";
				}
				listeningText = listeningText + item.getUri();
			}
		} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
			AudioItem item = playlist.getCurrentItem();
			listeningText = describeItem(item);
		}
		if (listeningText.length() == 0) {
			String playerName = MenuHelper.getTitle(this, playerType);
			listeningText = getString(R.string.listening_to, playerName);
		}
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, listeningText);
		return intent;
	}

	private void showRefreshProgress() {
		// If the refresh item exists, the spinner is shown now and nothing is left pending.
		// Otherwise the request is kept for onCreateOptionsMenu.
		if (refreshItem != null) {
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
			refreshInProgress = false;
		} else {
			refreshInProgress = true;
		}
	}

	void showStatus(String text) {
		statusText = text;
		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	/**
	 * Needs mounted external storage, a valid index and a track that is not a live stream. A
	 * ringtone (type 1) also needs a phone radio, while notification and alarm sounds do not. A
	 * null TelephonyManager counts as having a phone.
	 */
	private void setRingtone(int position, int type) {
		String storageStatus = Environment.getExternalStorageState();
		boolean isStorageReady = Environment.MEDIA_MOUNTED.equals(storageStatus);
		if (isStorageReady) {
			if (playlist != null) {
				AudioItem item = (playlist.isValidIndex(position)) ? playlist.getItem(position) : null;
				if (item != null) {
					boolean isLiveStream = item.getType().isLiveStream();
					if (isLiveStream) {
						String setErrorMessage = getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type));
						Toast.makeText(this, setErrorMessage, Toast.LENGTH_LONG).show();
					} else {
						TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
						boolean hasPhone = !(telephonyManager != null
							&& telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);
						boolean tryingToSetRingtone = (type == 1);
						if (hasPhone || !tryingToSetRingtone) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.talsaza.pirith.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.talsaza.pirith.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
							intent.putExtra("com.talsaza.pirith.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String setErrorMessage = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type));
			Toast.makeText(this, setErrorMessage, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Creates the adapter once; later calls only swap its playlist and, when bound, its cache
	 * service. The saved scroll position is applied again after each update.
	 */
	void updateListAdapter(ListView listView) {
		if (listView == null) {
			return;
		}
		if (getListAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this,
				playlist, audioCacheService, R.layout.podcast_list_row_podcast21895);
			setListAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				if (audioCacheService != null) {
					adapter.setCacheService(audioCacheService);
				}
			}
		}
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			int savedPosition = preferences.getInt("listIndex", 0);
			int savedTop = preferences.getInt("listTop", 0);
			ListView list = getListView();
			list.setSelectionFromTop(savedPosition, savedTop);
		}
		// On a fresh start, track 0 starts when the service is stopped, or when it is paused on
		// another list. initialLoad is cleared only once a service is bound, so this check waits
		// for the first update that has one.
		if (initialLoad && (playlist != null) && (audioService != null)) {
			boolean playingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !playingThisList)) {
				playTrack(0);
			}
			initialLoad = false;
		}
	}

	void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		// The adapter must already be set, because the item is read through it after the list's
		// index has been moved.
		AudioItem item = (AudioItem)getListAdapter().getItem(position);
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.refresh();
			audioService.setManualControl(true);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.talsaza.pirith.extra.TRACK_INDEX", position);
			if (audioCacheService != null) {
				int seekTo = audioCacheService.getProgress(item.getUri());
				// A progress of 0 or more is sent as SEEK_TO, so a reset track starts from 0. A
				// negative progress sends no seek.
				if (seekTo >= 0) {
					playIntent.putExtra("com.talsaza.pirith.extra.SEEK_TO", seekTo);
				}
			}
			startService(playIntent);
			// titleView is cleared so that showStatus looks the title view up again.
			titleView = null;
			// If the service is not connected yet, the play intent is also used as the bind
			// intent.
			if (!serviceBound) {
				bindPending = true;
				bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Any type other than 1, 2 or 4 throws IllegalArgumentException.
	 */
	private String ringtoneTypeName(int type) {
		String name = "";
		switch (type) {
		case 4:
			name = getString(R.string.alarm_sound);
			break;

		case 2:
			name = getString(R.string.notification_sound);
			break;

		case 1:
			name = getString(R.string.ringtone);
			break;

		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}

	/**
	 * Stores the first visible row and its top offset so that setSelectionFromTop can restore the
	 * exact scroll. For example, row 5 scrolled 30 px out of view stores 5 and -30. With no child
	 * views, the offset is 0.
	 */
	private void savePosition() {
		ListView list = getListView();
		int savedPosition = list.getFirstVisiblePosition();
		View topView = list.getChildAt(0);
		int top = (topView == null) ? 0 : topView.getTop();
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor e = preferences.edit();
			if (e != null) {
				e.putInt("listIndex", savedPosition);
				e.putInt("listTop", top);
				if (playlist != null) {
					e.putString("playerState", playlist.getPlayerState().name());
					e.putInt("currentTrack", playlist.getCurrentIndex());
				}
				e.commit();
			}
		}
	}

	/**
	 * Applied to the service and the playlist, and stored as REPEAT_MODE in the
	 * com.talsaza.pirith.SoundBoardActivity preferences. One toast is reused, so rapid changes
	 * replace its text instead of queuing new toasts. A null or empty message shows nothing.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(repeatMode);
		}
		SharedPreferences sharedPreferences = getSharedPreferences("com.talsaza.pirith.SoundBoardActivity", MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			if (statusToast == null) {
				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (statusToast != null) {
				statusToast.setText(message);
				statusToast.show();
			}
		}
	}

	/**
	 * False for null, and for the URL that last returned empty metadata.
	 */
	boolean hasNewHtml(String url) {
		boolean haveNewHtml = (url != null) && (!url.equals(lastTrackHtml));
		return haveNewHtml;
	}

	/**
	 * Stores the bound service. If a playlist already exists, it syncs the list with the service
	 * and updates the adapter, which is where the first-load automatic start can happen.
	 */
	static class AudioServiceConnection implements ServiceConnection {
		private final Podcast21895 activity;

		AudioServiceConnection(Podcast21895 activity) {
			this.activity = activity;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			activity.audioService = ((LocalBinder<AudioService>)binder).getService();
			activity.serviceBound = true;
			if (activity.playlist != null) {
				activity.syncServicePlaylist(activity.playlist);
				activity.updateListAdapter(activity.getListView());
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// bindPending is left as it is, so onStop still unbinds after a disconnect.
			activity.audioService = null;
			activity.serviceBound = false;
		}
	}

	static class AudioCacheConnection implements ServiceConnection {
		private final Podcast21895 activity;

		AudioCacheConnection(Podcast21895 activity) {
			this.activity = activity;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			activity.audioCacheService = ((LocalBinder<AudioCacheService>)binder).getService();
			activity.audioCacheBound = true;
			// This requests this activity's cache file. Its LOADED broadcast, matched by that name
			// in AudioCacheServiceReceiver, starts CacheLoadTask.
			activity.audioCacheService.requestCache("Podcast21895_cache.dat");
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
	static class CacheLoadTask extends AsyncTask<Void, Void, Void> {
		private final Podcast21895 activity;

		CacheLoadTask(Podcast21895 activity) {
			this.activity = activity;
		}

		@Override
		protected Void doInBackground(Void... params) {
			Playlist playlist = activity.playlist;
			AudioCacheService cache = activity.audioCacheService;
			if (playlist != null && cache != null) {
				// isCancelled is checked on each step, so the cancel in onStop ends the scan
				// early.
				for (int i = 0; i < playlist.size() && !isCancelled(); i++) {
					String url = playlist.getUri(i);
					if (cache.isCached(url) && !activity.isCachedFile(url)) {
						cache.setAvailable(url, false);
					}
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Runs on the main thread after the scan, so the rows show the changed availability.
			BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	static class ControllerListener implements ProgressTicker.Callback {
		private final Podcast21895 activity;

		ControllerListener(Podcast21895 activity) {
			this.activity = activity;
		}

		@Override
		public void onTick() {
			BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	static class DeferredRunnable implements Runnable {
		private final Podcast21895 activity;

		DeferredRunnable(Podcast21895 activity) {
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
	 * Wraps the episode intent so that LifecycleHelper.launch decides when it starts.
	 */
	static class EpisodeRunnable implements Runnable {
		private final Podcast21895 activity;
		private final Intent intent;

		EpisodeRunnable(Podcast21895 activity, Intent intent) {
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
	static class MetadataCallback implements StreamMetadataListener {
		private final Podcast21895 activity;
		private final AudioItem item;

		MetadataCallback(Podcast21895 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public void onStreamMetadata(StreamMetadata metadata) {
			if (metadata == StreamMetadata.empty()) {
				activity.lastTrackHtml = item.getUri();
			}
			activity.applyMetadata(item, metadata);
		}
	}

	/**
	 * Fills the track info fields from a file's or asset's tags and shows the dialog. Without a
	 * title tag the item's own title is used.
	 */
	static class TrackLoadCallback implements TrackInfoListener {
		private final Podcast21895 activity;
		private final AudioItem item;

		TrackLoadCallback(Podcast21895 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public void onTrackInfo(String title, String artist, String album, String year) {
			activity.infoTask = null;
			activity.gettingTrackInfo = null;
			// An empty title tag falls back to the item's title; title must not be null.
			activity.trackInfoTitle = (title.length() > 0) ? title : item.getTitle();
			activity.trackInfoArtist = artist;
			activity.trackInfoAlbum = album;
			activity.trackInfoYear = year;
			activity.trackInfoShoutcast = "";
			activity.trackInfoDescription = item.getDescription();
			activity.showingTrackInfo = true;
			// removeDialog discards the progress dialog, so a later request builds it again.
			activity.removeDialog(GET_TRACK_INFO_DIALOG);
			activity.showDialog(TRACK_INFO_DIALOG);
		}

		@Override
		public void onTrackInfoError(String message) {
			activity.infoTask = null;
			activity.gettingTrackInfo = null;
			// The error is posted to the handler, which removes the progress dialog and shows the
			// URI in a toast.
			activity.handler.post(new LoadErrorRunnable(activity, item));
		}
	}

	static class MetadataRunnable implements Runnable {
		private final Podcast21895 activity;
		private final AudioItem item;
		private final StreamMetadata metadata;

		MetadataRunnable(Podcast21895 activity, AudioItem item, StreamMetadata metadata) {
			this.activity = activity;
			this.item = item;
			this.metadata = metadata;
		}

		@Override
		public void run() {
			activity.fillTrackInfo(item, metadata);
			activity.showingTrackInfo = true;
			activity.removeDialog(GET_TRACK_INFO_DIALOG);
			activity.showDialog(TRACK_INFO_DIALOG);
		}
	}

	static class LoadErrorRunnable implements Runnable {
		private final Podcast21895 activity;
		private final AudioItem item;

		LoadErrorRunnable(Podcast21895 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public void run() {
			activity.removeDialog(GET_TRACK_INFO_DIALOG);
			Toast.makeText(activity, activity.getString(R.string.error_message, item.getUri()), Toast.LENGTH_LONG).show();
		}
	}

	static class NullItemRunnable implements Runnable {
		private final Podcast21895 activity;

		NullItemRunnable(Podcast21895 activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			activity.removeDialog(GET_TRACK_INFO_DIALOG);
			Toast.makeText(activity, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Restores the saved scroll offset of the track info text.
	 */
	static class ScrollToTopRunnable implements Runnable {
		private final Podcast21895 activity;
		private final ScrollView scrollView;

		ScrollToTopRunnable(Podcast21895 activity, ScrollView scrollView) {
			this.activity = activity;
			this.scrollView = scrollView;
		}

		@Override
		public void run() {
			scrollView.scrollTo(0, activity.trackInfoScrollY);
		}
	}

	static class OkClickListener implements DialogInterface.OnClickListener {
		private final Podcast21895 activity;

		OkClickListener(Podcast21895 activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Once this flag is cleared, onSaveInstanceState no longer stores the dialog as open,
			// and onCreate allows the one-day reload again.
			activity.showingTrackInfo = false;
		}
	}

	static class CancelListener implements DialogInterface.OnCancelListener {
		private final Podcast21895 activity;

		CancelListener(Podcast21895 activity) {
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
		private final Podcast21895 activity;

		ProgressCancelListener(Podcast21895 activity) {
			this.activity = activity;
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			if (activity.infoTask != null) {
				activity.infoTask.cancel(true);
				activity.infoTask = null;
			}
			activity.gettingTrackInfo = null;
		}
	}
}
