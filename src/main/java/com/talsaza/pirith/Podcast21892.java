/*
 * Shows one podcast's episode list and drives playback, downloads, sharing, ringtone setting and a
 * track info dialog for it. onStart binds AudioService and AudioCacheService and registers four
 * broadcast receivers, and onStop undoes each of these. The receivers and the two service
 * connections call back into the activity's package-private fields and methods. The playlist is
 * built straight from resource arrays in onCreate or, when those arrays are expandable, arrives
 * later through Podcast21892_PlaylistManager broadcasts after LOAD or EXPAND requests. When a new
 * playlist arrives or the audio service connects, copyServiceState runs before bindListAdapter so
 * the service and the list rows agree on the current track.
 */
package com.talsaza.pirith;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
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

public class Podcast21892 extends SherlockListActivity implements
		View.OnClickListener {

	// Main
	PlaybackListener playbackListener;
	/**
	 * Created on the thread that constructs the activity, so track info results and errors posted
	 * to it run there, after the current callback has returned.
	 */
	private final Handler handler = new Handler();

	// Download enable
	private static boolean downloadEnabled = false;

	// Preferences
	private PlayMode streamMode = PlayMode.STREAM;

	// Track info
	AudioItem trackInfoItem;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	TrackInfoTask infoTask;
	private View trackInfoView;
	/**
	 * Holds the URI of the last live stream whose metadata came back empty. StreamInfoCallback
	 * writes it, and it is saved under LastBad7Html so hasNewHtml still skips that stream after a
	 * restart.
	 */
	volatile String lastBadHtml;

	// Offset added to list positions to get playlist indexes
	private int positionOffset;

	// Receivers
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioCacheServiceReceiver audioCacheReceiver;

	// Audio service
	AudioService audioService;
	/**
	 * audioServiceBound is set only once onServiceConnected runs, while audioServiceBinding marks
	 * a bindService call still waiting for it. startAudioService checks both before binding, and
	 * onStop unbinds if either one is set.
	 */
	boolean audioServiceBound = false;
	private boolean audioServiceBinding = false;

	// Audio cache service
	AudioCacheService audioCacheService;
	boolean audioCacheBound;
	private boolean audioCacheBinding;

	// Context menu
	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean shareMenuEnabled = true;

	// Menu
	private boolean needRefreshAction;
	/**
	 * Set when showRefreshProgress runs before the options menu exists. onCreateOptionsMenu
	 * replays it once refreshItem is found, and it survives restarts as
	 * StartProgressWhenActionReady.
	 */
	private boolean progressPending;
	private MenuItem refreshItem;
	private boolean shareActionEnabled = false;

	// Track info dialog is showing
	boolean showingTrackInfo;

	// UI
	private ImageView backgroundImage;
	private String statusText;
	private TextView trackTitleView;
	TextView timeCurrentView;
	SeekBar seekBar;

	// Toast
	private Toast toast = null;

	// Playlist
	Playlist playlist;
	private boolean retainingConfig;

	// Save state across restarts
	private Parcelable listState;

	// Playlist player
	private boolean playlistExpandable;

	// Track metadata
	CacheStatusTask metadataTask;

	// Theme
	int themeIndex = -1;
	private static ThemeHelper helper = new ThemeHelper();

	// Start the first track when the list is bound for the first time
	boolean scrollOnStart;

	// Track info scroll position
	int trackInfoScrollY;

	boolean stateFlag = false;

	// Display rotation
	private int displayRotation = -1;

	/**
	 * Reacts to cache service broadcasts while registered between onStart and onStop: status
	 * changes redraw the rows, finished downloads of this playlist's tracks can start playback,
	 * and loading of this activity's cache file starts the check of cached entries.
	 */
	public static class AudioCacheServiceReceiver extends BroadcastReceiver {
		final Podcast21892 podcast;

		public AudioCacheServiceReceiver(Podcast21892 podcast) {
			this.podcast = podcast;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.talsaza.pirith.AudioCache.broadcast.STATUS_CHANGE"
					.equals(action)) {
				BaseAdapter listAdapter = (BaseAdapter) podcast
						.getListAdapter();
				if (listAdapter != null) {
					listAdapter.notifyDataSetChanged();
				}
			} else if ("com.talsaza.pirith.AudioCache.broadcast.DOWNLOADED"
					.equals(action)
					|| "com.talsaza.pirith.AudioCache.broadcast.ALREADY_IN_CACHE"
							.equals(action)) {
				String fromUrl = intent
						.getStringExtra("com.talsaza.pirith.extra.FROM_URI");
				if (fromUrl != null && fromUrl.length() > 0) {
					int index = -1;
					if (podcast.playlist != null) {
						index = podcast.playlist.indexOfUri(fromUrl);
					}
					// Downloads of URIs outside the current playlist are ignored, because
					// indexOfUri gives -1 for them; index also stays -1 when no playlist is loaded
					// yet.
					if (index != -1) {
						boolean autoplay = intent.getBooleanExtra(
								"com.talsaza.pirith.extra.AUTOPLAY", false);
						// AUTOPLAY defaults to false, and the download-and-play menu entry sends
						// it as true. Before the service is told to play, it is given this
						// playlist, so the index in TRACK_INDEX refers to the right list.
						if (autoplay) {
							if (podcast.audioService != null) {
								podcast.audioService
										.setPlaylist(podcast.playlist);
								podcast.audioService.refresh();
								podcast.audioService.setManualControl(true);
							}
							Intent playIntent = new Intent(
									"com.talsaza.pirith.audio.action.PLAY", null,
									podcast, AudioService.class);
							playIntent.putExtra(
									"com.talsaza.pirith.extra.TRACK_INDEX", index);
							playIntent.putExtra(
									"com.talsaza.pirith.extra.PLAYER_TYPE", 2);
							podcast.startService(playIntent);
							// startAudioService binds only when no bind is done or waiting, so the
							// activity ends up holding the service reference its controls need.
							podcast.startAudioService();
						}
					}
				}
			} else if ("com.talsaza.pirith.AudioCache.broadcast.DELETED"
					.equals(action)) {
				String fromUrl = intent
						.getStringExtra("com.talsaza.pirith.extra.FROM_URI");
				if (fromUrl != null && fromUrl.length() > 0) {
					if (podcast.playlist != null
							&& podcast.playlist.indexOfUri(fromUrl) != -1) {
						Toast.makeText(podcast,
								R.string.downloaded_file_deleted,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if ("com.talsaza.pirith.AudioCache.broadcast.LOADED"
					.equals(action)) {
				String fileName = intent
						.getStringExtra("com.talsaza.pirith.extra.FILENAME");
				// Only this activity's own cache file, the one AudioCacheServiceConnection
				// requests, starts the check of cached entries against files on disk.
				if (fileName != null
						&& fileName.equals("Podcast21892_cache.dat")) {
					podcast.startMetadataTask();
					BaseAdapter listAdapter = (BaseAdapter) podcast
							.getListAdapter();
					if (listAdapter != null) {
						listAdapter.notifyDataSetChanged();
					}
				}
			} else if ("com.talsaza.pirith.AudioCache.broadcast.CANCELLED"
					.equals(action)) {
			} else if ("com.talsaza.pirith.AudioCache.broadcast.ERROR"
					.equals(action)) {
				String msg = intent
						.getStringExtra("com.talsaza.pirith.extra.ERROR_MESSAGE");
				if (msg != null && msg.length() > 0) {
					Toast.makeText(podcast, msg, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Every audio service broadcast is dropped unless the service is playing this activity's
	 * playlist, so another podcast's playback never moves this seek bar or status text.
	 */
	public static class AudioServiceReceiver extends BroadcastReceiver {
		final Podcast21892 podcast;

		public AudioServiceReceiver(Podcast21892 podcast) {
			this.podcast = podcast;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!podcast.isPlayingPlaylist()) {
				return;
			}
			if ("com.talsaza.pirith.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("com.talsaza.pirith.extra.STATE");
				intent.getIntExtra("com.talsaza.pirith.extra.PLAYER_TYPE", 0);
				BaseAdapter listAdapter = (BaseAdapter) podcast
						.getListAdapter();
				if (listAdapter != null) {
					listAdapter.notifyDataSetChanged();
				}
			} else if ("com.talsaza.pirith.broadcast.POSITION_CHANGED"
					.equals(action)) {
				if (podcast.seekBar != null) {
					int seekPosition = intent.getIntExtra(
							"com.talsaza.pirith.extra.SEEK_POSITION", 0);
					// SEEK_POSITION is in milliseconds, as given to formatMillis; a missing extra
					// reads as 0 and puts the bar back at its start.
					podcast.seekBar.setProgress(seekPosition);
					podcast.showCurrentTime(TimeFormatter
							.formatMillis(seekPosition));
				}
			} else if ("com.talsaza.pirith.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
			} else if ("com.talsaza.pirith.broadcast.TRACK_CHANGED"
					.equals(action)) {
			} else if ("com.talsaza.pirith.broadcast.ERROR".equals(action)) {
				String errorMessage = intent
						.getStringExtra("com.talsaza.pirith.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					// The error is kept in statusText as well as shown, so it is saved and shown
					// again after a restart.
					podcast.showStatusText(errorMessage);
				}
			}
		}
	}

	public static class SetRingtoneReceiver extends BroadcastReceiver {
		final Podcast21892 podcast;

		public SetRingtoneReceiver(Podcast21892 podcast) {
			this.podcast = podcast;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.talsaza.pirith.SetRingtoneService.RINGTONE_SET"
					.equals(action)) {
			} else if ("com.talsaza.pirith.SetRingtoneService.ERROR"
					.equals(action)) {
			}
		}
	}

	/**
	 * Applies the playlist manager's results: a loaded or expanded playlist replaces the
	 * activity's one, a missing saved playlist triggers expansion, and an expand error stops the
	 * refresh spinner.
	 */
	public static class PlaylistManagerReceiver extends BroadcastReceiver {
		final Podcast21892 podcast;

		public PlaylistManagerReceiver(Podcast21892 podcast) {
			this.podcast = podcast;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.talsaza.pirith.Podcast21892.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// wasPlaying stays true when the service exists and holds either no playlist or
				// one matching the old playlist. It becomes false with no service or with another
				// podcast's playlist. Because || binds looser than &&, a service with a null
				// playlist counts as playing this list.
				boolean wasPlaying = true;
				if (podcast.audioService == null
						|| podcast.audioService.getPlaylist() != null
						&& !podcast.audioService.getPlaylist().isSamePlaylist(
								podcast.playlist)) {
					wasPlaying = false;
				}
				// The repeat mode comes from the shared preference that setRepeatMode writes. The
				// stored text must be a RepeatMode name, and OFF is used when nothing is stored.
				RepeatMode mode = RepeatMode.valueOf(context.getSharedPreferences("com.talsaza.pirith.SoundBoardActivity", Context.MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name()));
				// This is read before podcast.playlist is replaced below. The shuffle mode of the
				// old playlist, or else the service's mode, or else SEQUENTIAL, therefore carries
				// over to the loaded one.
				ShuffleMode shuffle = podcast.currentShuffleMode();
				Playlist playlist = Podcast21892_PlaylistManager
						.getCurrentPlaylist();
				if (playlist != null) {
					podcast.playlist = playlist;
					podcast.playlist.setRepeatMode(mode);
					podcast.playlist.setShuffleMode(shuffle);
					// Syncing with the service before binding the adapter lets the rows show the
					// service's current track and player state. savePlaylist then sends a SAVE
					// request for the merged list.
					podcast.copyServiceState(podcast.playlist);
					podcast.bindListAdapter(podcast.getListView());
					podcast.savePlaylist();
					// The service gets the new playlist object here only when it was on this list.
					// copyServiceState already returns early when the service holds a different
					// playlist, so another podcast playing in the service is left alone.
					if (wasPlaying) {
						podcast.audioService.setPlaylist(podcast.playlist);
						podcast.audioService.refresh();
					}
					podcast.invalidateOptionsMenu();
				}
			} else if ("com.talsaza.pirith.Podcast21892.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// The manager found no saved playlist to load, so the activity asks it to build
				// one from the resource arrays instead.
				podcast.expandPlaylist();
			} else if ("com.talsaza.pirith.Podcast21892.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// This is the same merge as PLAYLIST_LOADED, but no save request is sent, because
				// expandPlaylist already asks the manager to save after expanding. The refresh
				// spinner is hidden even when no playlist came back.
				boolean wasPlaying = true;
				if (podcast.audioService == null
						|| podcast.audioService.getPlaylist() != null
						&& !podcast.audioService.getPlaylist().isSamePlaylist(
								podcast.playlist)) {
					wasPlaying = false;
				}
				RepeatMode mode = RepeatMode.valueOf(context.getSharedPreferences("com.talsaza.pirith.SoundBoardActivity", Context.MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name()));
				ShuffleMode shuffle = podcast.currentShuffleMode();
				Playlist playlist = Podcast21892_PlaylistManager
						.getCurrentPlaylist();
				if (playlist != null) {
					podcast.playlist = playlist;
					podcast.playlist.setRepeatMode(mode);
					podcast.playlist.setShuffleMode(shuffle);
					podcast.copyServiceState(podcast.playlist);
					podcast.bindListAdapter(podcast.getListView());
					if (wasPlaying) {
						podcast.audioService.setPlaylist(podcast.playlist);
						podcast.audioService.refresh();
					}
					podcast.invalidateOptionsMenu();
				}
				podcast.hideRefreshProgress();
			} else if ("com.talsaza.pirith.Podcast21892.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
			} else if ("com.talsaza.pirith.Podcast21892.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				String statusText = intent
						.getStringExtra("com.talsaza.pirith.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					// The STATUS extra must be a PlaylistStatus name. Only ERROR_EXPANDING changes
					// the UI, by stopping the spinner that expandPlaylist started.
					PlaylistStatus statusType = PlaylistStatus
							.valueOf(statusText);
					switch (statusType) {
					case ERROR_EXPANDING:
						podcast.hideRefreshProgress();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Builds the share text for one item: the title, then an optional part in brackets from album,
	 * artist and a formatted date, then the URI, all wrapped in the listening_to string. For title
	 * T, album A, no artist and date D this gives T (A, D), a space, then the URI. An item without
	 * a title yields just its URI, and a null item yields listening_to of an empty string.
	 */
	private String describeItem(AudioItem item) {
		String s = "";
		if (item != null) {
			s = item.getTitle();
			if (s != null && s.length() > 0) {
				String album = item.getAlbum();
				String artist = item.getArtist();
				String year = item.getDate();
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasAlbum || hasArtist || hasYear) {
					s += " (";
					if (hasAlbum) {
						s += album;
						if (hasArtist) {
							s += ", " + artist;
						}
						if (hasYear) {
							// The date string is parsed by DateParser and shown as an abbreviated
							// local date rather than the raw stored text.
							s += ", "
									+ DateUtils
											.formatDateTime(
													this,
													DateParser.parse(year)
															.getTime(),
													DateUtils.FORMAT_SHOW_DATE
															| DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (hasArtist) {
						s += artist;
						if (hasYear) {
							s += ", "
									+ DateUtils
											.formatDateTime(
													this,
													DateParser.parse(year)
															.getTime(),
													DateUtils.FORMAT_SHOW_DATE
															| DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (hasYear) {
						s += DateUtils.formatDateTime(this, DateParser.parse(year)
								.getTime(), DateUtils.FORMAT_SHOW_DATE
								| DateUtils.FORMAT_ABBREV_ALL);
					}
					s += ")";
				}
				if (s.length() > 0) {
					s += " ";
				}
				s += item.getUri();
			} else {
				String url = item.getUri();
				if (url != null && url.length() > 0) {
					s = item.getUri();
				} else {
					s = "";
				}
			}
		}
		String listeningTo = getString(R.string.listening_to, s);
		return listeningTo;
	}

	/**
	 * Creates the PlaylistAdapter on the first call. Later calls only swap in the current playlist
	 * and, when it is bound, the cache service, so the adapter instance is kept. The scroll spot
	 * that saveListPosition stored is then restored.
	 */
	private void bindListAdapter(ListView listView) {
		if (listView != null) {
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist,
						audioCacheService,
						R.layout.podcast_list_row_podcast21892));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
					if (audioCacheService != null) {
						adapter.setCacheService(audioCacheService);
					}
				}
			}
			SharedPreferences preferences = getPreferences(0);
			if (preferences != null) {
				// listIndex and listTop are the first visible row and its pixel offset; for
				// example 12 and -30 put row 12 at the top with 30 pixels scrolled out of view.
				int index = preferences.getInt("listIndex", 0);
				int top = preferences.getInt("listTop", 0);
				getListView().setSelectionFromTop(index, top);
			}
			// On a fresh launch, the first bind with a connected service may start track 0: when
			// the service is stopped, or paused on another playlist. A service that is paused on
			// this playlist, or that is playing anything, is left alone. The flag is cleared after
			// this first check either way.
			if (scrollOnStart && playlist != null && audioService != null) {
				boolean forceReset = false;
				boolean isMyPlaylist = playlist.isSamePlaylist(audioService
						.getPlaylist());
				if (audioService.isStopped()) {
					forceReset = true;
				} else if (audioService.isPaused()) {
					if (!isMyPlaylist) {
						forceReset = true;
					}
				}
				if (forceReset) {
					playTrack(0);
				}
				scrollOnStart = false;
			}
		}
	}

	// Fills the track info fields from the item and its stream metadata
	void setTrackInfo(AudioItem item, StreamMetadata metadata) {
		// StreamMetadata.empty() is compared by identity, so only that shared instance or null
		// falls to the plain branch. With a song title, the title becomes the item title, two line
		// breaks, then the song title.
		if (metadata != null && metadata != StreamMetadata.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			if (metadata.getSongTitle().length() > 0) {
				trackInfoTitle = item.getTitle() + lineSeparator
						+ lineSeparator + metadata.getSongTitle();
			} else {
				trackInfoTitle = item.getTitle();
			}
			// The stream block puts status, current and unique listeners, peak, maximum and
			// bitrate on separate lines; a nonzero status is shown as online.
			trackInfoShoutcast = new StringBuilder()
					.append(metadata.getStatus() != 0 ? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline))
					.append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(metadata.getCurrentListeners()),
							Integer.valueOf(metadata.getUniqueListeners())))
					.append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(metadata.getPeakListeners())))
					.append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(metadata.getMaxListeners())))
					.append(lineSeparator)
					.append(getString(R.string.metadata_bitrate,
							Integer.valueOf(metadata.getBitrate())))
					.toString();
		} else {
			trackInfoTitle = item.getTitle();
			trackInfoShoutcast = "";
		}
		// Artist, album and year are cleared because these fields are shared with file info, and
		// onPrepareDialog would otherwise show tags from an earlier file next to this stream.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.getDescription();
	}

	/**
	 * True only when the cache service is bound, the URI is non-empty and a file exists at the
	 * cache's local path for that URI.
	 */
	boolean cachedFileExists(String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getLocalPath(uri)).exists();
	}

	// Carries the audio service's current track and state over to a new
	// playlist
	void copyServiceState(Playlist playlist) {
		// Nothing happens until the audio service is bound. If the service holds a different
		// podcast's playlist, the method returns before touching the service. Otherwise the new
		// playlist takes the service's player state and is handed to the service.
		if (audioService != null && playlist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.syncState();
				// When the service's list is not identical to this.playlist but is the same
				// podcast, the current track is recomputed. The service's index is kept only if
				// its item matches the service's current item; otherwise that item is searched in
				// the new list, first as an item, then by URI. For example, service index 3
				// pointing at an item other than the one playing, which sits at 5 in the new list,
				// gives index 5. An index of -1 or out of range leaves the new list's own index
				// alone.
				if (!servicePlaylist.isIdentical(this.playlist)) {
					if (!servicePlaylist.isSamePlaylist(playlist)) {
						return;
					}
					int currentIndex = servicePlaylist.getCurrentIndex();
					if (currentIndex == -1
							|| !servicePlaylist.getItem(currentIndex).isSameItem(
									audioService.getCurrentItem())) {
						AudioItem nowPlaying = audioService.getCurrentItem();
						if (nowPlaying != null) {
							currentIndex = playlist.indexOf(nowPlaying);
							if (currentIndex == -1) {
								currentIndex = playlist.indexOfUri(nowPlaying
										.getUri());
							}
						} else {
							currentIndex = -1;
						}
					}
					if (playlist.isValidIndex(currentIndex)) {
						playlist.setCurrentIndex(currentIndex);
					}
				}
				playlist.setPlayerState(audioService.getState());
			}
			// This also runs when the service held no playlist at all, so a freshly started
			// service is given this one.
			audioService.setPlaylist(playlist);
			audioService.refresh();
		}
	}

	/**
	 * Stores the text so onSaveInstanceState keeps it, then looks the title view up lazily. onStop
	 * and playTrack clear the stored view so it is found again in the current layout.
	 */
	private void showStatusText(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	void showCurrentTime(String time) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(time);
		}
	}

	/**
	 * Each call replaces metadataTask with a new scan, which onStop cancels. The cache LOADED
	 * broadcast for this activity's file is what starts it.
	 */
	void startMetadataTask() {
		metadataTask = new CacheStatusTask(this);
		if (metadataTask != null) {
			metadataTask.execute(new Void[0]);
		}
	}

	/**
	 * Asks the playlist manager to load Podcast21892_playlist.json. maxAge is in milliseconds:
	 * onCreate passes 0 when track info was showing or being fetched, and
	 * AlarmManager.INTERVAL_DAY (86,400,000 ms) otherwise.
	 */
	private void requestPlaylistLoad(long maxAge) {
		Intent intent = new Intent(
				"com.talsaza.pirith.Podcast21892.PlaylistManager.action.LOAD",
				null, this, Podcast21892_PlaylistManager.class);
		intent.putExtra("com.talsaza.pirith.PlaylistManager.extra.FILENAME",
				"Podcast21892_playlist.json");
		intent.putExtra(
				"com.talsaza.pirith.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAge);
		startService(intent);
	}

	/**
	 * Registers a playlist built without setTracks in the manager's current-playlist slot. It then
	 * sends the resource array ids for files, titles, descriptions and track types so the manager
	 * can fill it, asking it to save afterwards. The spinner stays up until PLAYLIST_EXPANDED or
	 * an ERROR_EXPANDING status arrives.
	 */
	final void expandPlaylist() {
		Intent intent = new Intent(
				"com.talsaza.pirith.Podcast21892.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Podcast21892_PlaylistManager.class);
		Playlist playlist = new PlaylistBuilder(
				this)
				.setPath("Podcast21892/podcast_playlist_522861_352275_21892")
				.setType(PlaylistType.MANUAL)
				.setShuffleMode(currentShuffleMode())
				.setRepeatMode(RepeatMode.OFF)
				.setActivityClassName("com.talsaza.pirith.Podcast21892_Episode")
				.build();
		if (playlist != null) {
			Podcast21892_PlaylistManager.setCurrentPlaylist(playlist);
			intent.putExtra(
					"com.talsaza.pirith.PlaylistManager.extra.FILES_RES_ID",
					R.array.Podcast21892_track_files);
			intent.putExtra(
					"com.talsaza.pirith.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Podcast21892_track_titles);
			intent.putExtra(
					"com.talsaza.pirith.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Podcast21892_track_descriptions);
			intent.putExtra(
					"com.talsaza.pirith.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Podcast21892_track_types);
			intent.putExtra("com.talsaza.pirith.PlaylistManager.extra.FILENAME",
					"Podcast21892_playlist.json");
			intent.putExtra(
					"com.talsaza.pirith.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
					true);
			startService(intent);
			showRefreshProgress();
		} else {
			// If the builder returns null, the toast is shown and whatever playlist the activity
			// already has is bound again.
			Toast.makeText(this, R.string.unable_to_expand_playlist,
					Toast.LENGTH_LONG).show();
			bindListAdapter(getListView());
		}
	}

	/**
	 * The intent carries only the file name; the playlist itself goes through setCurrentPlaylist,
	 * which is set before the request is sent.
	 */
	final void savePlaylist() {
		Intent intent = new Intent(
				"com.talsaza.pirith.Podcast21892.PlaylistManager.action.SAVE",
				null, this, Podcast21892_PlaylistManager.class);
		intent.putExtra("com.talsaza.pirith.PlaylistManager.extra.FILENAME",
				"Podcast21892_playlist.json");
		Podcast21892_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Binds with BIND_AUTO_CREATE, which creates the service if needed. The reference only arrives
	 * later in AudioServiceConnection.onServiceConnected, so audioService can still be null right
	 * after this returns.
	 */
	final void startAudioService() {
		if (!audioServiceBound && !audioServiceBinding) {
			audioServiceBinding = true;
			Intent intent = new Intent("com.talsaza.pirith.audio.action.START",
					null, this, AudioService.class);
			intent.putExtra("com.talsaza.pirith.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
	}

	/**
	 * True when the bound service holds this activity's playlist, as judged by isSamePlaylist.
	 * False while the service is unbound or no playlist is loaded.
	 */
	final boolean isPlayingPlaylist() {
		return audioService != null
				&& playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Records the first visible row and the top of its view (0 when the list has no children),
	 * plus the playlist's player state and current index, in the activity's private preferences.
	 */
	private void saveListPosition() {
		int index = getListView().getFirstVisiblePosition();
		View v = getListView().getChildAt(0);
		int top = (v == null) ? 0 : v.getTop();
		SharedPreferences preferences = getPreferences(0);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putInt("listIndex", index);
				editor.putInt("listTop", top);
				if (playlist != null) {
					editor.putString("playerState", playlist.getPlayerState()
							.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}

				editor.commit();
			}
		}
	}

	/**
	 * Returns the playlist's shuffle mode, else the audio service's, else SEQUENTIAL. Playlists
	 * built in onCreate and expandPlaylist, and playlists replaced by the receiver, take their
	 * shuffle mode from here.
	 */
	final ShuffleMode currentShuffleMode() {
		ShuffleMode mode = null;
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.getShuffleMode();
			} else {
				if (audioService != null) {
					mode = audioService.getShuffleMode();
				} else {
					mode = ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return mode;
	}

	/**
	 * With an active service, the text is listening_to with the now-playing text, skipped when
	 * that equals the no_track string, followed by the current item's URI. Otherwise the
	 * playlist's current item is described. If all of that is empty, the text falls back to
	 * listening_to with the app title from MenuHelper.
	 */
	private Intent buildShareIntent() {
		String msg = "";
		if (audioService != null
				&& audioService.isActive()) {
			String title = audioService.getNowPlayingText();
			if (title != null && title.length() > 0
					&& !title.equals(getString(R.string.no_track))) {
				msg = getString(R.string.listening_to, title);
			}
			AudioItem item = audioService.getCurrentItem();
			if (item != null) {
				if (msg.length() > 0) {
					msg += " ";
				}
				msg += item.getUri();
			}
		} else {
			// Player is not active. Just say what the user is listening to.
			if (playlist != null) {
				if (playlist.getCurrentIndex() != -1) {
					msg = describeItem(playlist.getCurrentItem());
				}
			}
		}
		if (msg.length() == 0) {
			msg = getString(R.string.listening_to,
					MenuHelper.getTitle(this, themeIndex));
		}
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, msg);
		return intent;
	}

	/**
	 * Maps the three RingtoneManager types to display names for the error toasts; any other value
	 * throws IllegalArgumentException.
	 */
	private String ringtoneTypeName(int ringtoneType) {
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
	}

	/**
	 * Checks in order for mounted external storage, a loaded playlist, a valid index and a
	 * non-live item. It then starts SetRingtoneService with the item, the playlist folder and the
	 * type. Results come back as RINGTONE_SET or ERROR broadcasts to SetRingtoneReceiver.
	 */
	private void setRingtone(int index, int ringtoneType) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				if (item != null) {
					if (item.getType().isLiveStream()) {
						Toast.makeText(
								this,
								getString(
										R.string.unable_to_set_live_stream,
										ringtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
					} else {
						TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
						// A device reporting PHONE_TYPE_NONE counts as not mobile and is refused
						// only for TYPE_RINGTONE; notification and alarm sounds still go through.
						// A missing TelephonyManager counts as mobile.
						boolean isMobile = !(manager != null && manager
								.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);
						if (!isMobile
								&& ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(
									this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this,
									SetRingtoneService.class);
							intent.putExtra(
									"com.talsaza.pirith.SetRingtoneService.AUDIO_ITEM",
									item);
							intent.putExtra(
									"com.talsaza.pirith.SetRingtoneService.AUDIO_FOLDER",
									playlist.getFolder());
							intent.putExtra(
									"com.talsaza.pirith.SetRingtoneService.RINGTONE_TYPE",
									ringtoneType);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(
							this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * Puts the indeterminate progress view into the refresh item if the menu is built; otherwise
	 * progressPending defers it to onCreateOptionsMenu.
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
	 * Clears both the spinner and any deferred request, so a start that is still pending is
	 * dropped too.
	 */
	final void hideRefreshProgress() {
		if (refreshItem != null) {
			refreshItem.setActionView(null);
		}
		progressPending = false;
	}

	@Override
	protected void onActivityResult(int i, int j, Intent intent) {
		super.onActivityResult(i, j, intent);
	}

	@Override
	public void onBackPressed() {
		LifecycleHelper.onBackPressed(this);
		super.onBackPressed();
	}

	// User interface
	@Override
	public void onClick(View view) {
		// Play first hands this playlist to the service, while pause and stop go to the service
		// whatever it holds. Prev and next send service commands only when the service is playing
		// this playlist. Otherwise they move this playlist's own current index and redraw the
		// rows.
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.refresh();
					Intent icommand = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					// Plays the playlist's current index, or 0 when no playlist is loaded.
					icommand.putExtra("com.talsaza.pirith.extra.TRACK_INDEX",
							(playlist != null) ? playlist.getCurrentIndex() : 0);
					icommand.putExtra("com.talsaza.pirith.extra.PLAYER_TYPE", 2);
					startService(icommand);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent icommand = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(icommand);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent icommand = new Intent(
							audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(icommand);
				}
			} else if (id == R.id.prev) {
				if (isPlayingPlaylist()) {
					Intent iprev = new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass());
					startService(iprev);
				} else {
					if (playlist != null) {
						playlist.previous();
						BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
						if (listAdapter != null) {
							listAdapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					Intent inext = new Intent(audioService.getNextAction(),
							null, this, audioService.getClass());
					startService(inext);
				} else {
					if (playlist != null) {
						playlist.next(AdvanceReason.MANUAL);
						BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
						if (listAdapter != null) {
							listAdapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle_box) {
				// Toggles SEQUENTIAL to SHUFFLE, and any other mode to SEQUENTIAL. Without a
				// playlist nothing is stored and no toast is shown.
				ShuffleMode mode = currentShuffleMode();
				String msg = "";
				if (mode == ShuffleMode.SEQUENTIAL) {
					mode = ShuffleMode.SHUFFLE;
					msg = getString(R.string.audio_shuffle_is_on);
				} else {
					mode = ShuffleMode.SEQUENTIAL;
					msg = getString(R.string.audio_shuffle_is_off);
				}
				if (playlist != null) {
					playlist.setShuffleMode(mode);
					Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
				}
			} else if (id == R.id.indicator_repeat_box) {
				// Cycles the stored repeat mode OFF, ONE_TRACK, ALL_TRACKS and back to OFF. It
				// starts from the preference, not from the playlist.
				RepeatMode mode = RepeatMode.valueOf(getSharedPreferences("com.talsaza.pirith.SoundBoardActivity", MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name()));
				switch (mode) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Sets the playlist's current index, then asks the service to play that index. SEEK_TO carries
	 * the cached progress for the URI when the cache service reports 0 or more. The item is read
	 * through getListAdapter, so the adapter must already be set. The same play intent is reused
	 * for bindService when the service is not bound yet.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		AudioItem item = (AudioItem) getListAdapter().getItem(index);
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.refresh();
			audioService.setManualControl(true);
			Intent intent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			intent.putExtra("com.talsaza.pirith.extra.TRACK_INDEX", index);
			if (audioCacheService != null) {
				int progress = audioCacheService.getProgress(item.getUri());
				if (progress >= 0) {
					intent.putExtra("com.talsaza.pirith.extra.SEEK_TO", progress);
				}
			}
			startService(intent);
			// Cleared so showStatusText looks the title view up again.
			trackTitleView = null;

			// Make sure the audio service is bound
			if (!audioServiceBound) {
				audioServiceBinding = true;
				bindService(intent, audioServiceConnection,
						Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Menu items carry the list row as their item id and the action as their group id, as added in
	 * onCreateContextMenu; positionOffset turns the row into a playlist index. Each known group
	 * marks the selection handled even when its action is disabled or finds nothing, so only
	 * unknown groups reach super.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem menuItem) {
		boolean processed = false;
		int positionID = menuItem.getItemId();
		if (positionID != -1) {
			int position = positionOffset + positionID;
			Intent intent = null;
			switch (menuItem.getGroupId()) {
			case 1:
				processed = true;
				if (ringtoneMenuEnabled) {
					setRingtone(position, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				processed = true;
				if (notificationMenuEnabled) {
					setRingtone(position,
							RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				processed = true;
				if (alarmMenuEnabled) {
					setRingtone(position, RingtoneManager.TYPE_ALARM);
				}
				break;
			case 4:
				processed = true;
				String msg = null;
				if (shareMenuEnabled) {
					if (playlist != null) {
						AudioItem item = playlist.getItem(position);
						if (item != null) {
							msg = describeItem(item);
							if (msg.length() == 0) {
								msg = getString(
										R.string.listening_to,
										MenuHelper.getTitle(this,
												themeIndex));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, msg);
						} else {
							Toast.makeText(
									this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			case 6:
				processed = true;
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null) {
						item.getType().isLiveStream();
						// Starts the track info flow: the item is stored, the saved scroll is
						// reset and progress dialog 3 is shown, and onPrepareDialog then starts
						// the fetch for it.
						trackInfoItem = item;
						trackInfoScrollY = 0;
						showDialog(3);
					}
				}
				break;
			case 19:
				processed = true;
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null) {
						// With the cache service bound, the file is deleted directly; otherwise a
						// DELETE intent starts the cache service with the item's URI.
						if (audioCacheService != null) {
							audioCacheService
									.deleteFile(item.getUri());
						} else {
							intent = new Intent(
									"com.talsaza.pirith.AudioCache.action.DELETE",
									null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(
									"com.talsaza.pirith.extra.FROM_URI",
									item.getUri());
							startService(intent);
						}
					}
				}
				break;
			case 11:
				processed = true;
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					// Only remote, non-live items can be downloaded. Group 11 asks for playback
					// after the download; on the intent path that is the AUTOPLAY extra, which
					// AudioCacheServiceReceiver acts on for DOWNLOADED or ALREADY_IN_CACHE.
					if (item != null && item.isRemote()
							&& !item.getType().isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(item.getUri(), false,
									true);
						} else {
							intent = new Intent(
									"com.talsaza.pirith.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(
									"com.talsaza.pirith.extra.FROM_URI",
									item.getUri());
							intent.putExtra(
									"com.talsaza.pirith.extra.AUTOPLAY", true);
							startService(intent);
						}
					}
				}
				break;
			case 12:
				processed = true;
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null && item.isRemote()
							&& !item.getType().isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(item.getUri(), false,
									false);
						} else {
							intent = new Intent(
									"com.talsaza.pirith.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(
									"com.talsaza.pirith.extra.FROM_URI",
									item.getUri());
							intent.putExtra(
									"com.talsaza.pirith.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			case 13:
				processed = true;
				if (playlist != null && audioCacheService != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null) {
						audioCacheService.cancelDownload(item.getUri());
					}
				}
				break;
			// Stream (14) and Play (15) both run the same playTrack call for the row.
			case 14:
				processed = true;
				playTrack(position);
				break;
			case 15:
				processed = true;
				playTrack(position);
				break;
			case 16:
				processed = true;
				// Pause and stop act only on the current track of the playlist the service is
				// playing. For any other row the choice does nothing.
				if (audioService != null && playlist != null) {
					boolean isMyPlaylist = playlist
							.isSamePlaylist(audioService.getPlaylist());
					boolean isCurrent = playlist.isCurrentIndex(position);
					if (isMyPlaylist && isCurrent) {
						audioService.refresh();
						audioService.setManualControl(true);
						Intent icommand = new Intent(audioService.getPauseAction(),
								null, this, audioService.getClass());
						startService(icommand);
					}
				}
				break;
			case 17:
				processed = true;
				if (audioService != null && playlist != null) {
					boolean isMyPlaylist = playlist
							.isSamePlaylist(audioService.getPlaylist());
					boolean isCurrent = playlist.isCurrentIndex(position);
					if (isMyPlaylist && isCurrent) {
						audioService.refresh();
						audioService.setManualControl(true);
						Intent icommand = new Intent(audioService.getStopAction(),
								null, this, audioService.getClass());
						startService(icommand);
					}
				}
				break;
			case 18:
				processed = true;
				// Rewind seeks the service to 0 only for the current track of the active playlist.
				// When the cache is bound, it resets the saved progress for that URI in every
				// case; that progress is what playTrack passes as SEEK_TO. Rows are redrawn only
				// when something changed.
				if (audioService != null && playlist != null) {
					boolean needToBroadcast = false;
					boolean isMyPlaylist = playlist
							.isSamePlaylist(audioService.getPlaylist());
					boolean isCurrent = playlist.isCurrentIndex(position);
					if (isMyPlaylist && isCurrent) {
						audioService.refresh();
						audioService.setManualControl(true);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(
									playlist.getUri(position), 0);
						}
						needToBroadcast = true;
					} else {
						if (audioCacheService != null) {
							audioCacheService.setProgress(
									playlist.getUri(position), 0);
							needToBroadcast = true;
						}
					}
					if (needToBroadcast) {
						BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
						if (listAdapter != null) {
							listAdapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
		}
		return processed || super.onContextItemSelected(menuItem);
	}

	/**
	 * Builds the UI and theme and restores track info and menu state from icicle. It then requests
	 * the playlist from the manager, builds it straight from the resource arrays, or, when the
	 * manager is already busy, waits for its broadcast.
	 */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.audio_list);
		// themeIndex starts at -1 and is resolved once per instance through MenuHelper.
		if (themeIndex == -1) {
			themeIndex = MenuHelper.getThemeId((Context) this);
		}
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			MenuHelper.setupActionBar(actionBar, false, helper
					.getStyle(this, "list"));
			MenuHelper.applyTheme(this, actionBar, themeIndex);
		}
		ListView listView = getListView();
		registerForContextMenu(listView);
		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null) {
			ImageLoader.loadImage(backgroundImage, getResources(),
					R.drawable.podcast21892_background_image);
		}

		boolean playlistLoading = false;
		if (icicle != null) {
			showingTrackInfo = icicle.getBoolean("ShowingTrackInfo");
			lastBadHtml = icicle.getString("LastBad7Html");
			trackInfoItem = (AudioItem) icicle
					.getParcelable("GettingTrackInfo");
			// A saved GettingTrackInfo item means a track info fetch was under way when the
			// activity went away. Like a showing dialog, it makes the load below use a max age of
			// 0.
			playlistLoading = (trackInfoItem != null);
			trackInfoTitle = icicle.getString("TrackInfoTitle");
			trackInfoAlbum = icicle.getString("TrackInfoAlbum");
			trackInfoArtist = icicle.getString("TrackInfoArtist");
			trackInfoYear = icicle.getString("TrackInfoYear");
			trackInfoShoutcast = icicle.getString("TrackInfoShoutcast");
			trackInfoDescription = icicle.getString("TrackInfoDescription");
			trackInfoScrollY = icicle.getInt("TrackInfoScrollY", 0);
			statusText = icicle.getString("StatusText");
			if (statusText != null) {
				showStatusText(statusText);
			}
			progressPending = icicle.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = icicle.getBoolean("NeedRefreshAction");
			playlistExpandable = icicle.getBoolean("PlaylistIsExpandable");
		}
		// scrollOnStart is true only for a fresh launch, not for a recreation from saved state.
		scrollOnStart = icicle == null;

		if (!Podcast21892_PlaylistManager
				.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist
					.isExpandable(this,
							R.array.Podcast21892_track_types,
							R.array.Podcast21892_track_files);
			// An expandable playlist is loaded asynchronously and bound when PLAYLIST_LOADED or
			// PLAYLIST_EXPANDED arrives. A fixed one is built here from the four resource arrays
			// and bound at once.
			if (playlistExpandable) {
				needRefreshAction = true;
				requestPlaylistLoad((showingTrackInfo || playlistLoading) ? 0
						: AlarmManager.INTERVAL_DAY);
			} else {
				playlist = new PlaylistBuilder(
						this)
						.setPath("Podcast21892/podcast_playlist_522861_352275_21892")
						.setTracks(this,
								R.array.Podcast21892_track_files,
								R.array.Podcast21892_track_titles,
								R.array.Podcast21892_track_descriptions,
								R.array.Podcast21892_track_types)
						.setType(PlaylistType.MANUAL)
						.setShuffleMode(currentShuffleMode())
						.setRepeatMode(RepeatMode.OFF)
						.setActivityClassName("com.talsaza.pirith.Podcast21892_Episode")
						.build();
				bindListAdapter(listView);
			}
		} else {
			// The manager is already loading or expanding, so no new request is sent.
			// Expandability is recomputed only on a fresh launch; after a restart the saved
			// PlaylistIsExpandable value is kept.
			if (icicle == null) {
				playlistExpandable = Playlist
						.isExpandable(this,
								R.array.Podcast21892_track_types,
								R.array.Podcast21892_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Podcast21892_PlaylistManager
					.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout layout = (LinearLayout) findViewById(R.id.contentLayout);
		LifecycleHelper.onCreate(this, layout);
		ThemeHelper2
				.apply(this);
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}

	/**
	 * Builds the row menu from cache and player state. The first branch covers remote items that
	 * are neither local nor cached: download, cancel, stream, pause, stop and rewind. The second
	 * covers all other items: play, pause, stop, rewind and delete. These entries need the cache
	 * service bound; share and track info are added for any valid row.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view,
			ContextMenu.ContextMenuInfo menuInfoIn) {
		super.onCreateContextMenu(menu, view, menuInfoIn);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfoIn;
		// info.position is the list row, and adding positionOffset gives the playlist index. Menu
		// items keep the raw row so onContextItemSelected can add the offset itself.
		int position = info.position + positionOffset;
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.getTitle());
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (audioCacheService != null) {
				if (item != null && item.isRemote()
						&& !item.isLocal()
						&& !audioCacheService.isCached(item.getUri())) {
					if (downloadEnabled) {
						boolean canDownload = false;
						String fromUri = item.getUri();
						CacheStatus status = null;
						if (audioCacheService != null) {
							status = audioCacheService.getStatus(fromUri);
							// Download is offered unless the URI is queued, downloading,
							// downloaded or playing. Download-and-play is also hidden while the
							// URI is streaming.
							canDownload = status != CacheStatus.QUEUED
									&& status != CacheStatus.DOWNLOADING
									&& status != CacheStatus.DOWNLOADED
									&& status != CacheStatus.PLAYING;
						}
						if (canDownload) {
							if (audioCacheService.getStatus(item.getUri()) != CacheStatus.STREAMING) {
								menu.add(11, info.position, 0,
										R.string.audio_context_menu_download_and_play);
							}
							menu.add(12, info.position, 0,
									R.string.audio_context_menu_download);
						}
					}
					boolean isDownloading = false;
					String fromUri = item.getUri();
					if (audioCacheService != null) {
						isDownloading = audioCacheService.getStatus(fromUri) == CacheStatus.DOWNLOADING;
					}
					if (isDownloading) {
						menu.add(13, info.position, 0,
								R.string.audio_context_menu_cancel_download);
					}
					boolean canStream = false;
					String fromUri2 = item.getUri();
					CacheStatus status2 = null;
					if (audioCacheService != null) {
						status2 = audioCacheService.getStatus(fromUri2);
						// Stream is offered unless the URI is already streaming, downloading,
						// downloaded or playing.
						canStream = status2 != CacheStatus.STREAMING
								&& status2 != CacheStatus.DOWNLOADING
								&& status2 != CacheStatus.DOWNLOADED
								&& status2 != CacheStatus.PLAYING;
					}
					if (canStream) {
						menu.add(14, info.position, 0,
								R.string.audio_context_menu_stream);
					}
					boolean isActivePlaylist = false;
					if (audioService != null) {
						isActivePlaylist = playlist
								.isSamePlaylist(audioService.getPlaylist());
					}
					boolean isCurrentTrack = false;
					if (isActivePlaylist) {
						isCurrentTrack = playlist.isCurrentIndex(position);
					}
					// In this branch pause and stop follow the live service state. Rewind for the
					// current track needs a service position above 0, and for any other row a
					// cached progress above 0.
					if (isCurrentTrack && audioService.isPlaying()) {
						menu.add(16, info.position, 0,
								R.string.audio_context_menu_pause);
					}
					if (isCurrentTrack
							&& (audioService.isPlaying() || audioService
									.isPaused())) {
						menu.add(17, info.position, 0,
								R.string.audio_context_menu_stop);
						if (audioService != null
								&& audioService.getPosition() > 0) {
							menu.add(18, info.position, 0,
									R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getProgress(item.getUri()) > 0) {
						menu.add(18, info.position, 0,
								R.string.audio_context_menu_rewind);
					}
				} else {
					boolean isCurrentTrack = false;
					if (audioService != null) {
						boolean isActivePlaylist = playlist
								.isSamePlaylist(audioService.getPlaylist());
						if (isActivePlaylist) {
							isCurrentTrack = playlist.isCurrentIndex(position);
						}
					}
					// In this branch the playlist's stored PlayerState decides. Play is hidden
					// only for the current track while Playing, pause shows while Playing or
					// Preparing, and stop shows for any state except Stopped.
					PlayerState state = playlist.getPlayerState();
					if (!isCurrentTrack || state != PlayerState.Playing) {
						menu.add(15, info.position, 0,
								R.string.audio_context_menu_play);
					}
					if (isCurrentTrack) {
						if (state == PlayerState.Playing
								|| state == PlayerState.Preparing) {
							menu.add(16, info.position, 0,
									R.string.audio_context_menu_pause);
						}
						if (state != PlayerState.Stopped) {
							menu.add(17, info.position, 0,
									R.string.audio_context_menu_stop);
						}
						if (audioService != null
								&& audioService.getPosition() > 0) {
							menu.add(18, info.position, 0,
									R.string.audio_context_menu_rewind);
						}
					} else {
						if (audioCacheService
								.getProgress(item.getUri()) > 0) {
							menu.add(18, info.position, 0,
									R.string.audio_context_menu_rewind);
						}
					}
					if (item != null
							&& audioCacheService.isCached(item.getUri())) {
						menu.add(19, info.position, 0,
								R.string.audio_context_menu_delete);
					}
				}
			}
			if (shareMenuEnabled) {
				menu.add(4, info.position, 0,
						R.string.audio_context_menu_share);
			}
			menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
		}
	}

	/**
	 * Dialog 2 is the track info view, kept in trackInfoView so onPrepareDialog can fill it each
	 * time. Dialog 3 is the indeterminate progress dialog shown while info is fetched. Closing
	 * dialog 2 by OK or cancel clears showingTrackInfo. Cancelling dialog 3 cancels the running
	 * fetch and forgets its item.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog requestedDialog;
		switch (id) {
		case 0:
			requestedDialog = DialogFactory.create(this);
			break;
		case 2:
			trackInfoView = LayoutInflater.from(this).inflate(
					R.layout.audio_track_info, null);
			requestedDialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									showingTrackInfo = false;
								}
							})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();
			break;
		case 3:
			ProgressDialog ipd = new ProgressDialog(this);
			ipd.setMessage(getString(R.string.getting_track_info));
			ipd.setIndeterminate(true);
			ipd.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (infoTask != null) {
						infoTask.cancel(true);
						infoTask = null;
					}
					trackInfoItem = null;
				}
			});
			requestedDialog = ipd;
			break;
		default:
			requestedDialog = super.onCreateDialog(id);
			break;
		}
		return requestedDialog;
	}

	/**
	 * When enabled, the share provider gets an intent built now, so it reflects the track at the
	 * time the menu was created. The refresh item is kept only while needRefreshAction is set, and
	 * a deferred spinner starts once the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		if (shareActionEnabled) {
			MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				ShareActionProvider shareActionProvider = (ShareActionProvider) share
						.getActionProvider();
				if (shareActionProvider != null) {
					shareActionProvider.setShareHistoryFileName("share_history.xml");
					shareActionProvider.setShareIntent(buildShareIntent());
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		MenuHelper.addCommonItems(inflater, menu, true);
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

	/**
	 * Cancels any track info fetch and drops the service reference and the background drawable;
	 * unbinding has already happened in onStop.
	 */
	@Override
	protected void onDestroy() {
		LifecycleHelper.onDestroy(this);
		super.onDestroy();

		AudioService audioService = this.audioService;
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		trackInfoItem = null;
		this.audioService = null;
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Opens the episode screen for this index with CLEAR_TOP, handing over the playlist
		// through the manager's current-playlist slot, and lets LifecycleHelper.launch run the
		// start.
		int itemPosition = positionOffset + position;
		if (itemPosition >= 0) {
			Intent intent = new Intent(this, Podcast21892_Episode.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("TRACK_INDEX", itemPosition);
			Podcast21892_PlaylistManager
					.setCurrentPlaylist(playlist);
			LifecycleHelper.launch(this,
					new EpisodeRunnable(this, intent));
		}
		super.onListItemClick(l, v, position, id);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean processed = false;
		// Handled items return true; all others go to MenuHelper and then to super.
		switch (item.getItemId()) {

		case R.id.stop:
			processed = true;
			if (audioService != null) {
				Intent icommand = new Intent(
						audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(icommand);
			}
			break;

		case R.id.preferences:
			Intent intent = new Intent(this, PodcastPreferences.class);
			startActivity(intent);
			processed = true;
			break;

		case R.id.refresh:
			// The list position is saved first so bindListAdapter can restore it once the expanded
			// playlist arrives.
			processed = true;
			saveListPosition();
			expandPlaylist();
			break;
		case R.id.share:
			processed = true;
			Intent intent2 = buildShareIntent();
			startActivity(intent2);
			break;
		case R.id.shuffle_mode_on:
			ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;
			break;
		case R.id.shuffle_mode_off:
			shuffleMode = ShuffleMode.SEQUENTIAL;
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				processed = true;
				setRepeatMode(RepeatMode.OFF, null);
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				processed = true;
				setRepeatMode(RepeatMode.ONE_TRACK, null);
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				processed = true;
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
			}
			break;
		// Uses the same test as onPrepareOptionsMenu: this playlist must be the service's and must
		// have a current index. Otherwise a toast says there is no current track.
		case R.id.goto_current_track:
			boolean ok = false;
			if (playlist != null && audioService != null) {
				boolean forPlaylist = playlist.isSamePlaylist(audioService
						.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				if (forPlaylist && currentTrack != -1) {
					ok = true;
					Intent intent3 = new Intent(this, Podcast21892_Episode.class);
					intent3.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent3.putExtra("TRACK_INDEX", currentTrack);
					Podcast21892_PlaylistManager
							.setCurrentPlaylist(playlist);
					startActivity(intent3);
				}
			}
			if (!ok) {
				Toast.makeText(this, R.string.no_current_track,
						Toast.LENGTH_LONG).show();
			}
			processed = true;
			break;
		}
		return processed || MenuHelper.handleMenuItem(this, item)
				|| super.onOptionsItemSelected(item);
	}

	/**
	 * Applies the mode to the service and the playlist and stores it in the shared preference that
	 * the receivers and the repeat indicator read. A null or empty msg shows nothing. Otherwise
	 * the one reused Toast has its text replaced and is shown again, so quick taps update it
	 * rather than stacking toasts.
	 */
	private void setRepeatMode(RepeatMode mode, String msg) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}
		SharedPreferences settings = getSharedPreferences(
				"com.talsaza.pirith.SoundBoardActivity", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	/**
	 * Saves the list position each time the activity leaves the foreground, for bindListAdapter to
	 * restore.
	 */
	@Override
	protected void onPause() {
		LifecycleHelper.onPause(this);
		super.onPause();
		saveListPosition();
		retainingConfig = false;
	}

	/**
	 * For dialog 2, fills title, artist, album, year, stream info and description, hiding each
	 * section's heading, line and text when its value is empty; an empty title shows
	 * track_has_no_title. For dialog 3, starts the fetch whose callback later replaces the
	 * progress dialog.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			// The views are filled only while showingTrackInfo is set, which the info callbacks do
			// just before showDialog(2).
			if (showingTrackInfo && trackInfoView != null) {
				TextView title = (TextView) trackInfoView
						.findViewById(R.id.title_text);
				if (title != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						title.setText(trackInfoTitle);
					} else {
						title.setText(getString(R.string.track_has_no_title));
					}
				}
				View artistHeading = trackInfoView
						.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artist = (TextView) trackInfoView
						.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artist != null) {
						artist.setText(trackInfoArtist);
						artist.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artist != null) {
						artist.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView
						.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView album = (TextView) trackInfoView
						.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (album != null) {
						album.setText(trackInfoAlbum);
						album.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (album != null) {
						album.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView year = (TextView) trackInfoView
						.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (year != null) {
						year.setText(trackInfoYear);
						year.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (year != null) {
						year.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView
						.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView
						.findViewById(R.id.shoutcast_line);
				TextView shoutcast = (TextView) trackInfoView
						.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null
						&& trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcast != null) {
						shoutcast.setText(trackInfoShoutcast);
						shoutcast.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcast != null) {
						shoutcast.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView
						.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView
						.findViewById(R.id.description_line);
				TextView description = (TextView) trackInfoView
						.findViewById(R.id.description_text);
				if (trackInfoDescription != null
						&& trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (description != null) {
						description.setText(trackInfoDescription);
						description.setVisibility(View.VISIBLE);
						ScrollView sview = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						if (sview != null) {
							// The scroll is posted so it runs after the new text is laid out.
							// trackInfoScrollY is 0 for a new request and holds the saved offset
							// after a restart.
							sview.post(new ScrollRestoreRunnable(
									this, sview));
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (description != null) {
						description.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			AudioItem item = trackInfoItem;
			if (item != null) {
				// Live streams are queried through MetadataTask unless the URI matches
				// lastBadHtml. In that case the dialog opens at once with empty metadata.
				if (item.getType().isLiveStream()) {
					String html = item.getUri();
					if (hasNewHtml(html)) {
						trackInfoItem = item;
						StreamInfoCallback task = new StreamInfoCallback(
								this, item);
						MetadataTask mTask = new MetadataTask(task);
						infoTask = mTask;
						mTask.execute(new String[] { item.getUri() });
					} else {
						loadTrackInfo(item, StreamMetadata.empty());
					}
				} else {
					trackInfoItem = item;
					FileInfoCallback task = new FileInfoCallback(this,
							item);
					// Asset items are opened from the app's assets under the playlist folder:
					// folder audio and URI a.mp3 open audio/a.mp3, and a null or empty folder uses
					// the URI alone. If opening fails, the state is cleared and the error runnable
					// is posted, which removes dialog 3 after this call returns.
					if (item.isAsset()) {
						AssetInfoTask aTask = new AssetInfoTask(task);
						infoTask = aTask;
						try {
							String filename = item.getUri();
							String path = (playlist != null) ? playlist.getFolder() : null;
							if (path != null && !"".equals(path)) {
								filename = path + "/" + filename;
							}
							AssetFileDescriptor afd = getAssets().openFd(
									filename);
							aTask.execute(new AssetFileDescriptor[] { afd });
						} catch (IOException e) {
							e.printStackTrace();
							infoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new TrackInfoErrorRunnable(
										this, item));
							}
						}
					} else {
						FileInfoTask fTask = new FileInfoTask(task);
						infoTask = fTask;
						fTask.execute(new String[] { item.getUri() });
					}
				}
			} else {
				// With no item to look up, the progress dialog is removed and an error toast is
				// shown on a later pass of the handler.
				if (handler != null) {
					handler.post(new MissingTrackInfoRunnable(this));
				}
			}
		}
	}

	/**
	 * True for a non-null URI other than the last stream that returned empty metadata, so repeated
	 * requests for that stream skip MetadataTask.
	 */
	private boolean hasNewHtml(String html) {
		return (html != null && !html.equals(lastBadHtml));
	}

	/**
	 * Clears the fetch state first, so onSaveInstanceState no longer saves the item as pending. It
	 * then posts TrackInfoRunnable to fill the fields and swap dialog 3 for dialog 2.
	 */
	private void loadTrackInfo(AudioItem item, StreamMetadata metaIn) {
		final StreamMetadata meta = metaIn;
		infoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			TrackInfoRunnable task = new TrackInfoRunnable(
					this, item, meta);
			handler.post(task);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// goto_current_track is visible only when the service holds this playlist and the playlist
		// has a current index.
		MenuItem menuItem = menu.findItem(R.id.goto_current_track);
		if (menuItem != null) {
			boolean ok = false;
			if (playlist != null && audioService != null) {
				boolean forPlaylist = playlist.isSamePlaylist(audioService
						.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();
				if (forPlaylist && currentTrack != -1) {
					ok = true;
				}
			}
			menuItem.setVisible(ok);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * When the activity comes back from the background, an expandable playlist is refreshed
	 * according to the manager's stored status. EXPANDED starts a new expand and SAVED a load with
	 * a one-day max age; other statuses do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			LifecycleHelper.onRestart();
			PlaylistStatus statusType = Podcast21892_PlaylistManager
					.readStatus(this);
			if (statusType == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (statusType == PlaylistStatus.SAVED) {
				requestPlaylistLoad(AlarmManager.INTERVAL_DAY);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// The list's own state is kept until onResume, applied there once, then dropped.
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
	public Object onRetainNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainNonConfigurationInstance();
	}

	/**
	 * Saves the list state, any pending track info item, the dialog fields and the menu flags that
	 * onCreate reads back. The scroll offset is taken from the live view only while the dialog is
	 * showing; otherwise it is not saved and onCreate reads 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View sview = trackInfoView.findViewById(R.id.scrollview);
			if (sview != null) {
				trackInfoScrollY = sview.getScrollY();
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

	/**
	 * Binds both services and registers the four receivers. Each step is guarded by a flag or null
	 * check so a repeated onStart does not do it twice, and onStop reverses every step.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		LifecycleHelper.onStart(this);
		ActionBar actionBar = getSupportActionBar();
		MenuHelper.updateActionBar(actionBar, themeIndex);

		// Get default play mode
		streamMode = PodcastPreferences.getDefaultPlayMode(this);

		startAudioService();

		// Audio cache service
		if (!audioCacheBound && !audioCacheBinding) {
			audioCacheBinding = true;
			// Binding the cache service leads to AudioCacheServiceConnection requesting this
			// activity's cache file.
			bindService(new Intent("com.talsaza.pirith.AudioCache.action.START",
					null, this, AudioCacheService.class), audioCacheConnection,
					Context.BIND_AUTO_CREATE);
		}

		// Register receiver for audio cache service
		if (audioCacheReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.talsaza.pirith.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.talsaza.pirith.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.talsaza.pirith.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.talsaza.pirith.AudioCache.broadcast.DELETED");
			filter.addAction("com.talsaza.pirith.AudioCache.broadcast.LOADED");
			filter.addAction("com.talsaza.pirith.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.talsaza.pirith.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver(this);
			if (audioCacheReceiver != null) {
				registerReceiver(audioCacheReceiver, filter);
			}
		}

		// Register receiver for audio service
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.talsaza.pirith.broadcast.STATE_CHANGED");
			filter.addAction("com.talsaza.pirith.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.talsaza.pirith.broadcast.POSITION_CHANGED");
			filter.addAction("com.talsaza.pirith.broadcast.TRACK_CHANGED");
			filter.addAction("com.talsaza.pirith.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		// Register receiver for set ringtone service
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.talsaza.pirith.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.talsaza.pirith.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver(this);
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}

		// Register receiver for playlist service
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.talsaza.pirith.Podcast21892.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.talsaza.pirith.Podcast21892.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.talsaza.pirith.Podcast21892.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.talsaza.pirith.Podcast21892.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.talsaza.pirith.Podcast21892.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver(this);
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding. It cancels
	 * the cache scan, unbinds both services, unregisters every receiver and drops the stored views
	 * so they are looked up again after onStart.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable) {
			if (!Podcast21892_PlaylistManager
					.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}

		// Audio service
		if (audioServiceBound || audioServiceBinding) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceBinding = false;
		}

		PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
		if (adapter != null) {
			// The adapter stops using the cache service once it is unbound;
			// AudioCacheServiceConnection hands it back on reconnect.
			adapter.setCacheService((PlaybackListener) null);
		}

		// Audio cache service
		if (audioCacheBound || audioCacheBinding) {
			unbindService(audioCacheConnection);
			audioCacheBound = false;
			audioCacheBinding = false;
		}

		// Audio cache receiver
		if (audioCacheReceiver != null) {
			unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}

		// Audio service receiver
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		// Ringtone receiver
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		// Playlist receiver
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Views
		trackTitleView = null;
		seekBar = null;

		// Progress
		hideRefreshProgress();
		LifecycleHelper.onStop(this);
	}

	/**
	 * Each tick runs pendingRunnable, which redraws the list rows.
	 */
	private ProgressTicker metadataLoader = new ProgressTicker(
			new ProgressTickHandler(this));

	Runnable pendingRunnable = new PendingRunnable(this);

	private ServiceConnection audioCacheConnection = new AudioCacheServiceConnection(
			this);

	private ServiceConnection audioServiceConnection = new AudioServiceConnection(
			this);

	@Override
	protected void onUserLeaveHint() {
		AudioService audioService = this.audioService;
	}

	/**
	 * Stores the bound AudioService and marks it bound. With a playlist already loaded, it syncs
	 * state and rebinds the list, which can trigger the first-launch start of track 0 in
	 * bindListAdapter.
	 */
	static class AudioServiceConnection implements ServiceConnection {
		private final Podcast21892 podcast;

		AudioServiceConnection(Podcast21892 podcast) {
			this.podcast = podcast;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			podcast.audioService = ((LocalBinder<AudioService>) binder).getService();
			podcast.audioServiceBound = true;
			if (podcast.playlist != null) {
				podcast.copyServiceState(podcast.playlist);
				podcast.bindListAdapter(podcast.getListView());
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			podcast.audioService = null;
			podcast.audioServiceBound = false;
		}
	}

	/**
	 * Stores the cache service, asks it for this activity's cache file and gives it to an existing
	 * adapter; bindListAdapter passes it to an adapter created later.
	 */
	static class AudioCacheServiceConnection implements ServiceConnection {
		private final Podcast21892 podcast;

		AudioCacheServiceConnection(Podcast21892 podcast) {
			this.podcast = podcast;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			podcast.audioCacheService = ((LocalBinder<AudioCacheService>) binder).getService();
			podcast.audioCacheBound = true;
			// The receiver starts CacheStatusTask when a LOADED broadcast names this same file.
			podcast.audioCacheService.requestCache("Podcast21892_cache.dat");
			PlaylistAdapter adapter = (PlaylistAdapter) podcast.getListAdapter();
			if (adapter != null) {
				adapter.setCacheService(podcast.audioCacheService);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			podcast.audioCacheService = null;
			podcast.audioCacheBound = false;
		}
	}

	/**
	 * Once the cache is loaded, marks cached entries whose file is gone as unavailable, then
	 * redraws the rows.
	 */
	static class CacheStatusTask extends AsyncTask<Void, Void, Void> {
		private final Podcast21892 podcast;

		CacheStatusTask(Podcast21892 podcast) {
			this.podcast = podcast;
		}

		@Override
		protected Void doInBackground(Void... params) {
			Playlist playlist = podcast.playlist;
			AudioCacheService cache = podcast.audioCacheService;
			if (playlist != null && cache != null) {
				// isCancelled is checked before each item, so the cancel in onStop ends the scan
				// between items.
				for (int i = 0; i < playlist.size() && !isCancelled(); i++) {
					String uri = playlist.getUri(i);
					if (cache.isCached(uri) && !podcast.cachedFileExists(uri)) {
						cache.setAvailable(uri, false);
					}
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Runs after the scan finishes, so rows marked unavailable are redrawn; AsyncTask does
			// not call it when the task was cancelled.
			BaseAdapter listAdapter = (BaseAdapter) podcast.getListAdapter();
			if (listAdapter != null) {
				listAdapter.notifyDataSetChanged();
			}
		}
	}

	static class PendingRunnable implements Runnable {
		private final Podcast21892 podcast;

		PendingRunnable(Podcast21892 podcast) {
			this.podcast = podcast;
		}

		@Override
		public void run() {
			BaseAdapter listAdapter = (BaseAdapter) podcast.getListAdapter();
			if (listAdapter != null) {
				listAdapter.notifyDataSetChanged();
			}
		}
	}

	static class ProgressTickHandler implements ProgressTicker.Callback {
		private final Podcast21892 podcast;

		ProgressTickHandler(Podcast21892 podcast) {
			this.podcast = podcast;
		}

		@Override
		public void onTick() {
			podcast.pendingRunnable.run();
		}
	}

	/**
	 * Wraps the startActivity call so it can be handed to LifecycleHelper.launch.
	 */
	static class EpisodeRunnable implements Runnable {
		private final Podcast21892 podcast;
		private final Intent intent;

		EpisodeRunnable(Podcast21892 podcast, Intent intent) {
			this.podcast = podcast;
			this.intent = intent;
		}

		@Override
		public void run() {
			podcast.startActivity(intent);
		}
	}

	/**
	 * An empty result marks the stream's URI in lastBadHtml, so hasNewHtml skips its status page
	 * next time.
	 */
	static class StreamInfoCallback implements StreamMetadataListener {
		private final Podcast21892 podcast;
		private final AudioItem item;

		StreamInfoCallback(Podcast21892 podcast, AudioItem item) {
			this.podcast = podcast;
			this.item = item;
		}

		@Override
		public void onStreamMetadata(StreamMetadata m) {
			if (m == StreamMetadata.empty()) {
				podcast.lastBadHtml = item.getUri();
			}
			// Either way loadTrackInfo fills the fields and shows dialog 2; an empty result still
			// shows the item's own title and description.
			podcast.loadTrackInfo(item, m);
		}
	}

	/**
	 * Fills the track info fields from a file's or asset's tags and shows the dialog. Without a
	 * title tag the item's own title is used.
	 */
	static class FileInfoCallback implements TrackInfoListener {
		private final Podcast21892 podcast;
		private final AudioItem item;

		FileInfoCallback(Podcast21892 podcast, AudioItem item) {
			this.podcast = podcast;
			this.item = item;
		}

		@Override
		public void onTrackInfo(String title, String artist, String album, String year) {
			podcast.infoTask = null;
			podcast.trackInfoItem = null;
			// title must be non-null, and an empty title falls back to the item's title. The
			// description always comes from the item, and dialog 3 is removed before dialog 2 is
			// shown so the info view replaces the progress view.
			podcast.trackInfoTitle = title.length() > 0 ? title : item.getTitle();
			podcast.trackInfoArtist = artist;
			podcast.trackInfoAlbum = album;
			podcast.trackInfoYear = year;
			podcast.trackInfoShoutcast = "";
			podcast.trackInfoDescription = item.getDescription();
			podcast.showingTrackInfo = true;
			podcast.removeDialog(3);
			podcast.showDialog(2);
		}

		@Override
		public void onTrackInfoError(String message) {
			// Errors clear the pending state and post the error runnable, which removes dialog 3
			// and names the URI in the message.
			podcast.infoTask = null;
			podcast.trackInfoItem = null;
			podcast.handler.post(new TrackInfoErrorRunnable(podcast, item));
		}
	}

	static class TrackInfoRunnable implements Runnable {
		private final Podcast21892 podcast;
		private final AudioItem item;
		private final StreamMetadata metadata;

		TrackInfoRunnable(Podcast21892 podcast, AudioItem item, StreamMetadata metadata) {
			this.podcast = podcast;
			this.item = item;
			this.metadata = metadata;
		}

		@Override
		public void run() {
			// setTrackInfo must run before showDialog(2), because onPrepareDialog reads the fields
			// it sets.
			podcast.setTrackInfo(item, metadata);
			podcast.showingTrackInfo = true;
			podcast.removeDialog(3);
			podcast.showDialog(2);
		}
	}

	static class TrackInfoErrorRunnable implements Runnable {
		private final Podcast21892 podcast;
		private final AudioItem item;

		TrackInfoErrorRunnable(Podcast21892 podcast, AudioItem item) {
			this.podcast = podcast;
			this.item = item;
		}

		@Override
		public void run() {
			// removeDialog drops dialog 3 entirely, so the next showDialog(3) creates a fresh
			// progress dialog.
			podcast.removeDialog(3);
			Toast.makeText(podcast, podcast.getString(R.string.error_message, item.getUri()),
					Toast.LENGTH_LONG).show();
		}
	}

	static class MissingTrackInfoRunnable implements Runnable {
		private final Podcast21892 podcast;

		MissingTrackInfoRunnable(Podcast21892 podcast) {
			this.podcast = podcast;
		}

		@Override
		public void run() {
			podcast.removeDialog(3);
			Toast.makeText(podcast, R.string.error_could_not_get_selected_item,
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Restores the saved scroll offset of the track info text.
	 */
	static class ScrollRestoreRunnable implements Runnable {
		private final Podcast21892 podcast;
		private final ScrollView scrollView;

		ScrollRestoreRunnable(Podcast21892 podcast, ScrollView scrollView) {
			this.podcast = podcast;
			this.scrollView = scrollView;
		}

		@Override
		public void run() {
			scrollView.scrollTo(0, podcast.trackInfoScrollY);
		}
	}
}
