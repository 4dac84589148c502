/*
 * Shows one podcast's fixed playlist as a list and drives playback and downloads of its tracks
 * through a bound audio service and a bound audio cache service. The playlist is either built at
 * once from resource arrays or, when expandable, loaded or expanded by
 * Podcast21883_PlaylistManager, whose broadcasts come back through the receivers that onStart
 * registers and onStop unregisters, with the result passed through that manager's static current
 * playlist. Row taps open the episode screen, context menu groups act on one item, and the buttons
 * and options menu act on the current track and on shuffle and repeat modes. The service
 * connections, the cache check task and the track info tasks, callbacks and Runnables all hold the
 * activity and write its package-private fields. Scroll position, track info text and dialog flags
 * survive recreation through preferences and the saved instance state.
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
import android.content.res.Resources;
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
import com.actionbarsherlock.view.ActionProvider;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

public class Podcast21883 extends SherlockListActivity
	implements View.OnClickListener
{
	/**
	 * Last text given to setStatusText, kept so onSaveInstanceState can store it and onCreate can
	 * show it again after recreation.
	 */
	private String statusText;
	private ImageView backgroundImage;
	SeekBar seekBar;
	TextView currentTimeView;
	private TextView trackTitleView;
	/**
	 * The list's playlist; PlaylistManagerReceiver replaces it after a load or expansion, and it
	 * is handed to the audio service through setPlaylist.
	 */
	Playlist playlist;

	/**
	 * True only when onCreate had no saved state; bindListAdapter uses it once to start track 0
	 * and then clears it.
	 */
	boolean freshStart;
	/**
	 * Whether the tracks come through the playlist manager instead of being built directly; set in
	 * onCreate, saved with the instance state, and it gates saving in onStop and reloading in
	 * onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Keeps the refresh item in the options menu; when false onCreateOptionsMenu removes it and
	 * refreshMenuItem stays null.
	 */
	private boolean needRefreshAction;
	private boolean retainedConfig;
	/**
	 * Set when the refresh spinner is asked for before the options menu exists;
	 * onCreateOptionsMenu shows the spinner once refreshMenuItem is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Set as soon as the cache bind is requested, so onStart binds only once even before
	 * onServiceConnected sets cacheServiceBound; onStop unbinds when either flag is set.
	 */
	private boolean cacheServiceStarted;
	private MenuItem refreshMenuItem;
	/**
	 * ListView state read in onRestoreInstanceState and applied once in onResume.
	 */
	private Parcelable listState;

	/**
	 * Item whose track info is being fetched; set before the progress dialog opens, cleared by the
	 * result, an error or a cancel, and saved as GettingTrackInfo while set.
	 */
	AudioItem infoItem;

	/**
	 * Uri of the last live stream whose metadata came back empty; StreamInfoCallback writes it and
	 * isNewBadHtml compares against it so that stream is not asked again.
	 */
	volatile String lastBadHtml;

	/**
	 * Content view of the track info dialog, inflated in onCreateDialog and read by
	 * onPrepareDialog and onSaveInstanceState.
	 */
	private View trackInfoView;
	/**
	 * True while the track info dialog is up; the OK and cancel listeners clear it, and it is
	 * saved and restored with the instance state.
	 */
	boolean showingTrackInfo;
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * Vertical scroll of the track info text, captured in onSaveInstanceState and reapplied by
	 * ScrollToEndRunnable.
	 */
	int trackInfoScrollY;

	AudioService audioService;
	AudioCacheService cacheService;

	PlaybackListener listener;
	private Podcast21883$AudioCacheServiceReceiver cacheServiceReceiver;
	private Podcast21883$AudioServiceReceiver audioServiceReceiver;
	private Podcast21883$SetRingtoneReceiver ringtoneReceiver;
	private Podcast21883$PlaylistManagerReceiver playlistReceiver;
	/**
	 * The latest cache check task; onStop cancels it.
	 */
	CacheLoadTask loadTask;
	/**
	 * The running track info query; set in onPrepareDialog and cleared by the callbacks, the
	 * progress cancel listener and onDestroy.
	 */
	TrackInfoTask currentTask;

	/**
	 * -1 means no theme resolved yet; onCreate then looks it up through MenuHelper.
	 */
	int theme = -1;

	/**
	 * Default play mode, refreshed from the preferences in every onStart.
	 */
	private PlayMode playerMode;

	/**
	 * One Toast reused by setRepeatMode, so quick taps replace the message instead of queuing new
	 * ones.
	 */
	private Toast toast;

	/**
	 * audioBound is set by AudioConnection once connected; audioBinding marks a bind that was
	 * requested but not yet connected, and together they stop double binds.
	 */
	boolean audioBound;
	private boolean audioBinding;
	boolean cacheServiceBound;
	private static boolean downloadOptionsEnabled;

	private boolean ringtoneEnabled;
	private boolean notificationEnabled;
	private boolean alarmEnabled;

	private boolean shareEnabled;
	private boolean shareMenuEnabled;

	boolean autoStart;

	/**
	 * A Handler created with the activity, so Runnables posted by the track info callbacks run on
	 * the thread that built the activity.
	 */
	private final Handler handler;
	private int lastRotation;

	private final ServiceConnection audioConnection;
	private final ServiceConnection cacheConnection;

	/**
	 * Added to a list position to get the playlist index in clicks and context menus; all those
	 * handlers must use the same shift.
	 */
	private int indexOffset;

	/**
	 * Ticker whose callback redraws the list rows through followUpRunnable.
	 */
	private final ProgressTicker statusLoader;

	private static ThemeHelper themeHelper;

	Runnable followUpRunnable;

	/**
	 * The connections, ticker and Runnables are built here so each holds this activity; the
	 * Handler attaches to the thread that constructs the activity.
	 */
	public Podcast21883()
	{
		theme = -1;
		playerMode = PlayMode.STREAM;
		toast = null;
		audioBound = false;
		audioBinding = false;
		ringtoneEnabled = false;
		notificationEnabled = false;
		alarmEnabled = false;
		shareEnabled = true;
		shareMenuEnabled = false;
		autoStart = false;
		handler = new Handler();
		lastRotation = -1;
		audioConnection = new AudioConnection(this);
		cacheConnection = new CacheConnection(this);
		statusLoader = new ProgressTicker(new StatusCallback(this));
		followUpRunnable = new FollowUpRunnable(this);
	}

	static
	{
		// Static, so the flag that gates the download entries of the context menu is shared by
		// every instance.
		downloadOptionsEnabled = false;
		themeHelper = new ThemeHelper();
	}

	/**
	 * Builds the share text for one item: the title, then in parentheses whichever of album,
	 * artist and formatted date exist, joined by ", ", then a space and the uri, all placed into
	 * listening_to. Example: title "Ep 1", album "Talks", no artist or year gives "Ep 1 (Talks) "
	 * followed by the uri.
	 */
	private String getListeningText(final AudioItem audioItem)
	{
		String innerText = "";

		if (audioItem != null) {
			final String safeTitle = audioItem.getTitle();

			if ((safeTitle != null) && (safeTitle.length() > 0)) {
				final String safeAlbum = audioItem.getAlbum();
				final String safeArtist = audioItem.getArtist();
				final String safeYear = audioItem.getYear();

				final boolean hasAlbum = (safeAlbum != null) &&
					(safeAlbum.length() > 0);
				final boolean hasArtist = (safeArtist != null) &&
					(safeArtist.length() > 0);
				final boolean hasYear = (safeYear != null) &&
					(safeYear.length() > 0);

				String titlePart = safeTitle;

				// Parentheses are added only when at least one of album, artist and year is
				// non-empty.
				if (hasAlbum || hasArtist || hasYear) {
					titlePart += " (";

					if (hasAlbum) {
						titlePart += safeAlbum;

						if (hasArtist) {
							titlePart += ", " + safeArtist;
						}

						if (hasYear) {
							// Get Date object from string:
							final java.util.Date year =
								DateParser.parse(safeYear);

							// The year text is parsed into a date and shown with the date only,
							// every part abbreviated, in the device's locale.
							int flags = DateUtils.FORMAT_SHOW_DATE |
								DateUtils.FORMAT_ABBREV_ALL;
							final String formattedDate =
								DateUtils.formatDateTime(this,
								year.getTime(), flags);

							titlePart += ", " + formattedDate;
						}
					} else if (hasArtist) {
						titlePart += safeArtist;

						if (hasYear) {
							// Get Date object from string:
							final java.util.Date year =
								DateParser.parse(safeYear);

							int flags = DateUtils.FORMAT_SHOW_DATE |
								DateUtils.FORMAT_ABBREV_ALL;
							final String formattedDate =
								DateUtils.formatDateTime(this,
								year.getTime(), flags);

							titlePart += ", " + formattedDate;
						}
					} else if (hasYear) {
						// Get Date object from string:
						final java.util.Date year =
							DateParser.parse(safeYear);

						final int flags = DateUtils.FORMAT_SHOW_DATE |
							DateUtils.FORMAT_ABBREV_ALL;
						final String formattedDate =
							DateUtils.formatDateTime(this,
							year.getTime(), flags);

						// With year alone there is no leading comma, so the result reads "Title
						// (date)".
						titlePart += formattedDate;
					}
					// close paren
					titlePart += ")";
				}
				// Always true here because the title is non-empty, so the uri is always separated
				// by one space.
				if (titlePart.length() > 0) {
					// space before the uri
					titlePart += " ";
				}

				innerText = titlePart + audioItem.getUri();
			} else {
				// Without a title only the uri is used, and with no uri either the inner text is
				// empty; a null item also ends with empty inner text.
				final String uri = audioItem.getUri();

				if ((uri != null) && (uri.length() > 0)) {
					innerText = audioItem.getUri();
				} else {
					innerText = "";
				}
			}
		}

		return getString(R.string.listening_to, innerText);
	}

	/**
	 * Checks in order: external storage mounted, a playlist present, a valid index, not a live
	 * stream, and for the ringtone type a device with a phone radio; each failure shows its own
	 * long toast, and passing all of them starts SetRingtoneService.
	 */
	private void setRingtone(final int index, final int ringtoneType)
	{
		final String storageState = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(storageState)) {
			if (playlist != null) {
				AudioItem audioItem = null;

				if (playlist.isValidIndex(index)) {
					audioItem = playlist.getItem(index);
				}

				if (audioItem != null) {
					if (audioItem.getType().isLiveStream()) {
						final String typeText =
							getRingtoneTypeName(ringtoneType);
						final String msg = getString(
							R.string
								.unable_to_set_live_stream, typeText);

						Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
					} else {
						final TelephonyManager telephonyManager =
							(TelephonyManager) getSystemService(
							Context.TELEPHONY_SERVICE);
						// A null TelephonyManager counts as a phone, so only a device reporting
						// PHONE_TYPE_NONE is refused; notification and alarm sounds are never
						// refused by this check.
						boolean isPhone = true;

						if (telephonyManager != null) {
							final int phoneType =
								telephonyManager.getPhoneType();

							if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
								isPhone = false;
							}
						}

						// Only phones should be able to set the ringtone
						if (!isPhone && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
							Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						} else {
							// The service gets the item itself, the playlist's folder and the
							// type; its outcome comes back as a RINGTONE_SET or ERROR broadcast.
							final Intent i = new Intent(this,
								SetRingtoneService.class);

							i.putExtra("com.talsaza.pirith.SetRingtoneService.AUDIO_ITEM",
								(Parcelable) audioItem);
							i.putExtra("com.talsaza.pirith.SetRingtoneService.AUDIO_FOLDER",
								playlist.getFolder());
							i.putExtra(
								"com.talsaza.pirith.SetRingtoneService.RINGTONE_TYPE",
								ringtoneType);

							startService(i);
						}
					}
				} else {
					Toast.makeText(this,
						R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			}
		} else {
			// getRingtoneTypeName throws for any other type, so callers pass only the ringtone,
			// notification or alarm type, as onContextItemSelected does.
			final String typeText = getRingtoneTypeName(ringtoneType);
			final String msg = getString(
				R.string.unable_to_set_no_external_storage, typeText);

			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Asks the playlist manager to LOAD the saved json playlist no older than maxAgeMillis; the
	 * outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver.
	 */
	private void loadPlaylist(final long maxAgeMillis)
	{
		final Intent i = new Intent(
			"com.talsaza.pirith.Podcast21883.PlaylistManager.action.LOAD", null, this,
			Podcast21883_PlaylistManager.class);

		i.putExtra("com.talsaza.pirith.PlaylistManager.extra.FILENAME",
			"Podcast21883_playlist.json");
		i.putExtra("com.talsaza.pirith.PlaylistManager.extra.MAX_AGE_MILLISECS",
			maxAgeMillis);
		startService(i);
	}

	/**
	 * Called after every playlist change and on service connection; it sets up the adapter,
	 * restores the saved scroll position and on a fresh start may begin playback.
	 */
	void bindListAdapter(final ListView listView)
	{
		if (listView != null) {
			ListAdapter listAdapter = getListAdapter();

			// The first call creates the adapter with whatever cache service exists then, possibly
			// null; later calls swap the playlist and attach the cache service only when bound,
			// keeping one set earlier.
			if (listAdapter == null) {
				listAdapter = new PlaylistAdapter(this, playlist,
					cacheService,
					R.layout.podcast_list_row_podcast21883);
				setListAdapter(listAdapter);
			} else {
				final PlaylistAdapter playlistAdapter =
					(PlaylistAdapter) listAdapter;

				if (playlistAdapter != null) {
					playlistAdapter.setPlaylist(playlist);
					if (cacheService != null) {
						playlistAdapter.setCacheService(cacheService);
					}
				}
			}
			final SharedPreferences preferences =
				getPreferences(Context.MODE_PRIVATE);
			int listIndex = 0;
			int listTop = 0;

			if (preferences != null) {
				// listIndex and listTop come from saveListState; with nothing saved both are 0 and
				// the list shows its top.
				listIndex = preferences.getInt("listIndex", 0);
				listTop = preferences.getInt("listTop", 0);
				getListView().setSelectionFromTop(listIndex, listTop);
			}
			// Runs once all three exist, which on a fresh start is usually the call from
			// AudioConnection; example: a service stopped, or paused on another playlist, makes
			// track 0 play, while one paused on this playlist is left alone.
			if (freshStart && playlist != null && audioService != null) {
				final boolean isPlayingThisPlaylist =
					playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped()
					|| (audioService.isPaused() && !isPlayingThisPlaylist)) {
					playTrack(0);
				}
				freshStart = false;
			}
		}
	}

	/**
	 * Clears the pending request and posts the dialog switch through handler, so setTrackInfo and
	 * showDialog run on the activity's thread whichever thread delivers the metadata.
	 */
	void postTrackInfo(final AudioItem info,
		final StreamMetadata metadata)
	{
		currentTask = null;
		infoItem = null;
		if (handler != null) {
			handler.post(new TrackInfoRunnable(this, info, metadata));
		}
	}

	// fills the track info fields from the item and its stream metadata
	void setTrackInfo(final AudioItem info, final StreamMetadata metadata)
	{
		// Compared by identity with StreamMetadata.empty(); real metadata puts the song title
		// under the item's title after a blank line and fills the status block with online state,
		// listener counts and bitrate, one per line.
		if (metadata != null && metadata != StreamMetadata.empty()) {
			final String lineSeparator = System.getProperty("line.separator");

			if (metadata.getSongTitle().length() > 0) {
				trackTitle = info.getTitle() + lineSeparator + lineSeparator
					+ metadata.getSongTitle();
			} else {
				trackTitle = info.getTitle();
			}
			trackShoutcast = new StringBuilder()
				.append(metadata.getStatus() != 0
					? getString(R.string.metadata_status_online)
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
			trackTitle = info.getTitle();
			trackShoutcast = "";
		}
		// Artist, album and year are cleared, so onPrepareDialog hides those rows for streams.
		trackArtist = "";
		trackAlbum = "";
		trackYear = "";
		trackDescription = info.getDescription();
	}

	/**
	 * Applies the mode to the service and the playlist, stores its name under REPEAT_MODE, and
	 * shows userMsg only when it is non-empty; the options menu passes null to stay silent.
	 */
	private void setRepeatMode(final RepeatMode mode,
		final String userMsg)
	{
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}

		final SharedPreferences sharedPrefs = getSharedPreferences(
			"com.talsaza.pirith.SoundBoardActivity", Context.MODE_PRIVATE);

		if (sharedPrefs != null) {
			final SharedPreferences.Editor editor = sharedPrefs.edit();

			if (editor != null) {
				// The enum name is stored, and onClick and PlaylistManagerReceiver turn it back
				// with RepeatMode.valueOf.
				final String repeatPref = mode.name();

				editor.putString("REPEAT_MODE", repeatPref);
				editor.commit();
			}
		}
		if ((userMsg != null) && (userMsg.length() > 0)) {
			if (userMsg != null && userMsg.length() > 0) {
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(userMsg);
					toast.show();
				}
			}
		}
	}

	// true if the uri has a cached file on storage
	boolean isFileCached(final String uri)
	{
		// True only when the cache service is bound, the uri is non-empty and the cache service's
		// local path for it exists on storage.
		return cacheService != null && uri != null && uri.length() > 0
			&& new File(cacheService.getLocalPath(uri)).exists();
	}

	/**
	 * True when newHtml is non-null and differs from lastBadHtml. Example: stream A came back
	 * empty, so lastBadHtml is A; asking A again is skipped, but once B also comes back empty
	 * lastBadHtml is B and A is asked again.
	 */
	boolean isNewBadHtml(final String newHtml)
	{
		boolean isNew = false;

		if (newHtml != null) {
			final boolean isDifferent =
				!newHtml.equals(lastBadHtml);

			if (isDifferent) {
				isNew = true;
			}
		}

		return isNew;
	}

	/**
	 * Moves the playlist cursor to index and, when the service is bound, sends it a play request
	 * for that index; with no service only the cursor moves.
	 */
	void playTrack(final int index)
	{
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		// The item is read from the adapter at the same index, so list positions must line up with
		// playlist indices for this call.
		final AudioItem audioItem = (AudioItem) getListAdapter()
			.getItem(index);

		if (audioItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.refresh();
				// The playlist and manual control are set before the play intent, so the service
				// plays from this list.
				audioService.setManualControl(true);

				final Class<?> serviceClass = audioService.getClass();
				final Intent intent = new Intent(audioService.getPlayAction(),
					null, this, serviceClass);

				intent.putExtra("com.talsaza.pirith.extra.TRACK_INDEX",
					index);

				// SEEK_TO is added only for a progress of 0 or more; rewind resets it to 0, so the
				// next play starts from the beginning.
				if (cacheService != null) {
					final int progress = cacheService.getProgress(audioItem
						.getUri());

					if (progress >= 0) {
						intent.putExtra("com.talsaza.pirith.extra.SEEK_TO",
							progress);
					}
				}

				startService(intent);

				// Cleared so setStatusText looks the view up again.
				trackTitleView = null;

				// The bind reuses the play intent; audioBinding keeps bindAudioService from
				// binding a second time before the connection arrives.
				if (!audioBound) {
					audioBinding = true;
					bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				}
			}
		}
	}

	// keeps the service's current track and state when the playlist is replaced
	void syncServicePlaylist(final Playlist newPlaylist)
	{
		// Hands newPlaylist to the service, carrying over which track is current and the player
		// state, unless the service is on a different playlist.
		if (audioService != null && newPlaylist != null) {
			final Playlist otherPlaylist = audioService.getPlaylist();

			if (otherPlaylist != null) {
				Playlist.syncState();

				// isIdentical against the current field skips the index search; the receivers
				// assign the field to newPlaylist before calling, so then only the state is
				// copied.
				if (!otherPlaylist.isIdentical(playlist)) {
					if (!otherPlaylist.isSamePlaylist(newPlaylist)) {
						// Returning leaves the service's own playlist untouched: no state copied
						// and no playlist replaced.
						return;
					}
					// Example: the service's playlist has index -1 but its current item's uri sits
					// at 5 in newPlaylist; indexOf fails, indexOfUri gives 5 and newPlaylist
					// becomes current at 5.
					int newIndex = otherPlaylist.getCurrentIndex();

					if (newIndex == -1 ||
						!otherPlaylist.getItem(newIndex).isSameItem(
							audioService.getCurrentItem())) {
						final AudioItem nowPlayingInfo =
							audioService.getCurrentItem();

						if (nowPlayingInfo != null) {
							newIndex = newPlaylist.indexOf(nowPlayingInfo);
							if (newIndex == -1) { // try again by uri
								newIndex = newPlaylist.indexOfUri(nowPlayingInfo.getUri());
							}
						} else {
							newIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(newIndex)) {
						newPlaylist.setCurrentIndex(newIndex);
					}
				}
				// Copying the state lets onCreateContextMenu read it from the playlist.
				newPlaylist.setPlayerState(audioService.getState());
			}
			// Also reached when the service had no playlist, which then simply receives this one.
			audioService.setPlaylist(newPlaylist);
			audioService.refresh();
		}
	}

	void setStatusText(final String text)
	{
		// Stored before the view lookup, so onSaveInstanceState keeps it even when the view is
		// missing.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Maps the three RingtoneManager types to their display names and throws
	 * IllegalArgumentException for anything else.
	 */
	private String getRingtoneTypeName(final int type)
	{
		String typeName;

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
	 * Publishes an empty manual playlist for the fixed folder with the current shuffle mode and
	 * repeat OFF, then asks the manager to EXPAND it from the four resource arrays and save it;
	 * the result comes back as PLAYLIST_EXPANDED or ERROR.
	 */
	final void expandPlaylist()
	{
		final Intent i = new Intent(
			"com.talsaza.pirith.Podcast21883.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Podcast21883_PlaylistManager.class);
		final PlaylistBuilder builder = new PlaylistBuilder(this);
		final String folderName =
			"Podcast21883/podcast_playlist_522861_352275_21883";
		final ShuffleMode shuffleMode = getShuffleMode();
		final Playlist playlist = builder
			.setPath(folderName)
			.setType(PlaylistType.MANUAL)
			.setShuffleMode(shuffleMode)
			.setRepeatMode(RepeatMode.OFF)
			.setActivityClassName("com.talsaza.pirith.Podcast21883_Episode")
			.build();

		if (playlist != null) {
			// Set through the manager's static holder before the request; PlaylistManagerReceiver
			// later reads the result from that same holder.
			Podcast21883_PlaylistManager.setCurrentPlaylist(playlist);
			final int filesID = R.array.Podcast21883_track_files;
			final String filename = "Podcast21883_playlist.json";
			final int titlesID = R.array.Podcast21883_track_titles;
			final int descriptionsID = R.array.Podcast21883_track_descriptions;
			final int typesID = R.array.Podcast21883_track_types;

			i.putExtra(
				"com.talsaza.pirith.PlaylistManager.extra.FILES_RES_ID",
				filesID);
			i.putExtra(
				"com.talsaza.pirith.PlaylistManager.extra.TITLES_RES_ID",
				titlesID);
			i.putExtra(
				"com.talsaza.pirith.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				descriptionsID);
			i.putExtra(
				"com.talsaza.pirith.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				typesID);
			i.putExtra(
				"com.talsaza.pirith.PlaylistManager.extra.FILENAME",
				filename);
			i.putExtra(
				"com.talsaza.pirith.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
			startService(i);
			// The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
			showRefreshProgress();
		} else {
			// If the builder gives no playlist, the list is rebound to the playlist it already
			// has.
			Toast.makeText(this, R.string.unable_to_expand_playlist,
				Toast.LENGTH_LONG).show();
			final ListView listView = getListView();
			bindListAdapter(listView);
		}
	}

	final ShuffleMode getShuffleMode()
	{
		// Takes the playlist's mode first, then the service's, then SEQUENTIAL when neither
		// exists.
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

	private void saveListState()
	{
		// Saves the first visible row and its pixel offset, which bindListAdapter uses to restore
		// scrolling, plus the player state and current track.
		final ListView listView = getListView();
		final int listIndex = listView.getFirstVisiblePosition();
		View firstChild = listView.getChildAt(0);
		int listTop = 0;

		if (firstChild != null) {
			// With no child views, the offset stays 0.
			listTop = firstChild.getTop();
		}

		final SharedPreferences preferences =
			getPreferences(Context.MODE_PRIVATE);

		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null) {
				editor.putInt("listIndex", listIndex);
				editor.putInt("listTop", listTop);

				// save play state
				if (playlist != null) {
					final PlayerState playerState =
						playlist.getPlayerState();
					final String stateName = playerState.name();

					editor.putString("playerState", stateName);
					editor.putInt("currentTrack",
						playlist.getCurrentIndex());
				}

				// commit writes synchronously, so the values are stored before onPause returns.
				editor.commit();
			}
		}
	}

	final boolean isPlayingThisPlaylist()
	{
		boolean isThisPlaylist = false;

		// False whenever the service or the playlist is missing.
		if ((audioService != null) && (playlist != null)) {
			isThisPlaylist = playlist.isSamePlaylist(audioService
				.getPlaylist());
		}

		return isThisPlaylist;
	}

	/**
	 * Prefers the service's now-playing text and current uri while it is active, else the
	 * playlist's current item, else the screen title, always wrapped in listening_to for a
	 * plain-text SEND.
	 */
	private Intent buildShareIntent()
	{
		String shareText = "";

		if (audioService != null && audioService.isActive()) {
			final String innerText = audioService.getNowPlayingText();

			// The no_track placeholder does not count as now-playing text.
			if ((innerText != null) && (innerText.length() > 0)
				&& (!innerText.equals(getString(R.string.no_track)))) {
				shareText = getString(R.string.listening_to, innerText);
			}

			final AudioItem audioItem =
				audioService.getCurrentItem();

			if (audioItem != null) {
				// Example: now-playing text "Talk" gives listening_to("Talk") followed by a space
				// and the uri; with no text the uri stands alone.
				if (shareText.length() > 0) {
					// add space before the uri
					shareText += " ";
				}

				shareText += audioItem.getUri();
			}
		} else if (playlist != null) {
			final int trackIndex = playlist.getCurrentIndex();

			// An index of -1 means no current track and leaves the text empty for the fallback.
			if (trackIndex != -1) {
				final AudioItem audioItem =
					playlist.getCurrentItem();

				shareText = getListeningText(audioItem);
			}
		}

		// ensure there is some text
		if (shareText.length() == 0) {
			// use default
			final String defaultText =
				MenuHelper.getTitle(this, theme);

			shareText = getString(R.string.listening_to, defaultText);
		}
		final Intent shareIntent = new Intent(Intent.ACTION_SEND);

		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

		return shareIntent;
	}

	void setCurrentTimeText(final String timeText)
	{
		// The view is looked up on first use and kept.
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	/**
	 * Swaps the refresh item for an indeterminate progress view, or records the request when the
	 * menu is not built yet.
	 */
	private void showRefreshProgress()
	{
		if (refreshMenuItem != null) {
			refreshMenuItem
				.setActionView(R.layout.actionbar_indeterminate_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	final void hideRefreshProgress()
	{
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		// The pending flag is cleared either way, so a later onCreateOptionsMenu does not bring
		// the spinner back.
		startProgressWhenReady = false;
	}

	void loadCacheInfo()
	{
		// A new task each call; onStop cancels only the latest one.
		loadTask = new CacheLoadTask(this);
		if (loadTask != null) {
			loadTask.execute(new Void[0]);
		}
	}

	final void savePlaylist()
	{
		// Publishes the playlist through the manager's static holder, then asks the manager to
		// SAVE it to the json file.
		final String filename = "Podcast21883_playlist.json";
		final Intent i = new Intent(
			"com.talsaza.pirith.Podcast21883.PlaylistManager.action.SAVE", null, this,
			Podcast21883_PlaylistManager.class);
		i.putExtra("com.talsaza.pirith.PlaylistManager.extra.FILENAME", filename);
		Podcast21883_PlaylistManager.setCurrentPlaylist(playlist);
		startService(i);
	}

	final void bindAudioService()
	{
		// Binds only when neither bound nor binding; onStop unbinds when either flag is set and
		// clears both.
		if (!audioBound && !audioBinding) {
			audioBinding = true;
			// start service (if not already started)
			final String action = "com.talsaza.pirith.audio.action.START";
			final Intent i = new Intent(action, null, this,
				AudioService.class);

			i.putExtra("com.talsaza.pirith.extra.PLAYER_TYPE", 2);
			bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
		}
	}

	//
	// event handling
	//

	@Override
	protected void onActivityResult(final int requestCode,
		final int resultCode,
		final Intent data)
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
			// Handles the transport buttons and the shuffle and repeat indicator boxes; play,
			// pause and stop do nothing until the audio service is bound.
			final int id = view.getId();

			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.refresh();

					final String action = audioService.getPlayAction();
					final Class<?> serviceClass = audioService.getClass();
					final Intent i = new Intent(action, null, this,
						serviceClass);

					// The playlist's cursor picks the track, and 0 is used without a playlist.
					if (playlist != null) {
						final int index = playlist.getCurrentIndex();
						i.putExtra("com.talsaza.pirith.extra.TRACK_INDEX",
							index);
					} else {
						final int defaultIndex = 0;

						i.putExtra("com.talsaza.pirith.extra.TRACK_INDEX",
							defaultIndex);
					}
					i.putExtra("com.talsaza.pirith.extra.PLAYER_TYPE", 2);
					startService(i);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					final String action = audioService.getPauseAction();
					final Class<?> serviceClass = audioService.getClass();
					final Intent i = new Intent(action, null, this,
						serviceClass);

					startService(i);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					final String action = audioService.getStopAction();
					final Class<?> serviceClass = audioService.getClass();
					final Intent i = new Intent(action, null, this,
						serviceClass);

					startService(i);
				}
			} else if (id == R.id.prev) {
				// When the service plays this list, prev and next go to the service; otherwise
				// only the playlist's cursor moves and the rows redraw.
				if (isPlayingThisPlaylist()) {
					final String action = audioService.getPreviousAction();
					final Class<?> serviceClass = audioService.getClass();
					final Intent i = new Intent(action, null, this,
						serviceClass);

					startService(i);
				} else {
					if (playlist != null) {
						playlist.previous();
						final BaseAdapter adapter =
							(BaseAdapter) getListAdapter();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					final String action = audioService.getNextAction();
					final Class<?> serviceClass = audioService.getClass();
					final Intent i = new Intent(action, null, this,
						serviceClass);

					startService(i);
				} else {
					if (playlist != null) {
						final AdvanceReason advanceReason =
							AdvanceReason.MANUAL;

						playlist.next(advanceReason);
						final BaseAdapter adapter =
							(BaseAdapter) getListAdapter();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle_box) {
				String userMsg = "";
				final ShuffleMode shuffleMode = getShuffleMode();
				ShuffleMode newShuffleMode;
				// SEQUENTIAL switches to SHUFFLE and any other mode to SEQUENTIAL; the mode is
				// applied and the toast shown only with a playlist present, and the service is not
				// told here.
				if (shuffleMode == ShuffleMode.SEQUENTIAL) {
					newShuffleMode = ShuffleMode.SHUFFLE;

					userMsg = getString(R.string.audio_shuffle_is_on);
				} else {
					newShuffleMode =
						ShuffleMode.SEQUENTIAL;

					userMsg = getString(R.string.audio_shuffle_is_off);
				}
				if (playlist != null) {
					playlist.setShuffleMode(newShuffleMode);
					Toast.makeText(this, userMsg, Toast.LENGTH_SHORT).show();
				}
			} else if (id == R.id.indicator_repeat_box) {
				// Cycles the stored mode OFF, ONE_TRACK, ALL_TRACKS, back to OFF; example: a
				// stored ONE_TRACK becomes ALL_TRACKS with the repeating_all_songs toast. Reading
				// the preference keeps the cycle across restarts.
				final RepeatMode repeatMode = RepeatMode.valueOf(getSharedPreferences("com.talsaza.pirith.SoundBoardActivity", Context.MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name()));

				switch (repeatMode) {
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

	@Override
	public boolean onContextItemSelected(final android.view.MenuItem item)
	{
		boolean result = false;
		// The item id holds the list position and the group id picks the action, matching what
		// onCreateContextMenu added.
		final int listIndex = item.getItemId();

		if (listIndex != -1) {
			// Shifted by indexOffset the same way onCreateContextMenu shifts selectedIndex.
			final int itemIndex = listIndex + indexOffset;
			final int group = item.getGroupId();

			// Groups 1, 2 and 3 set the item as ringtone, notification or alarm sound, each only
			// when its flag is on.
			if (group == 1) {
				if (ringtoneEnabled) {
					final int ringtoneType = RingtoneManager.TYPE_RINGTONE;

					setRingtone(itemIndex, ringtoneType);
				}
			} else if (group == 2) {
				if (notificationEnabled) {
					final int ringtoneType = RingtoneManager.TYPE_NOTIFICATION;

					setRingtone(itemIndex, ringtoneType);
				}
			} else if (group == 3) {
				if (alarmEnabled) {
					final int ringtoneType = RingtoneManager.TYPE_ALARM;

					setRingtone(itemIndex, ringtoneType);
				}
			} else if (group == 4) {
				// Group 4 shares one item's text through a plain-text SEND chooser.
				if (shareEnabled) {
					Intent intent = null;

					if (playlist != null) {
						final AudioItem audioItem =
							playlist.getItem(itemIndex);

						if (audioItem != null) {
							final String safeText =
								getListeningText(audioItem);
							String shareText = safeText;

							// ensure there is some text
							if (shareText.length() == 0) {
								// use default
								String defaultText =
									MenuHelper.getTitle(this,
										theme);

								shareText = getString(
									R.string.listening_to, defaultText);
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
							Toast
								.makeText(this,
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
			} else if (group == 6) {
				// Group 6 stores the item and opens the progress dialog; onPrepareDialog then
				// starts the query for it.
				if (playlist != null) {
					AudioItem audioItem = null;

					audioItem = playlist.getItem(itemIndex);

					if (audioItem != null) {
						audioItem.getType().isLiveStream();

						infoItem = audioItem;
						// Scroll resets to 0 so a new item's info starts at the top.
						trackInfoScrollY = 0;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			} else if (group == 11) {
				// Group 11, download and play, applies only to remote items that are not live
				// streams; without a bound cache service a DOWNLOAD intent with AUTOPLAY true goes
				// out, which AudioCacheServiceReceiver turns into playback.
				if (playlist != null) {
					AudioItem audioItem = null;

					audioItem = playlist.getItem(itemIndex);

					if ((audioItem != null) && audioItem.isRemote()
							&& !audioItem.getType().isLiveStream()) {
						if (cacheService != null) {
							cacheService.download(audioItem.getUri(), false, true);
						} else {
							final String ACTION_DOWNLOAD =
								"com.talsaza.pirith.AudioCache.action.DOWNLOAD";
							final Intent i = new Intent(ACTION_DOWNLOAD,
								null, getApplicationContext(),
								AudioCacheService.class);

							i.putExtra("com.talsaza.pirith.extra.FROM_URI",
								audioItem.getUri());
							i.putExtra("com.talsaza.pirith.extra.AUTOPLAY", true);
							startService(i);
						}
					}
				}
			} else if (group == 12) {
				// Group 12 is the same download without autoplay.
				if (playlist != null) {
					AudioItem audioItem = null;

					audioItem = playlist.getItem(itemIndex);

					if ((audioItem != null) && audioItem.isRemote()
							&& !audioItem.getType().isLiveStream()) {
						if (cacheService != null) {
							cacheService.download(audioItem.getUri(), false, false);
						} else {
							final String ACTION_DOWNLOAD =
								"com.talsaza.pirith.AudioCache.action.DOWNLOAD";
							final Intent i = new Intent(ACTION_DOWNLOAD,
								null, getApplicationContext(),
								AudioCacheService.class);

							i.putExtra("com.talsaza.pirith.extra.FROM_URI",
								audioItem.getUri());
							i.putExtra("com.talsaza.pirith.extra.AUTOPLAY", false);
							startService(i);
						}
					}
				}
			} else if (group == 13) {
				// Group 13 cancels a download and needs a bound cache service.
				if ((playlist != null) && (cacheService != null)) {
					AudioItem audioItem = null;

					audioItem = playlist.getItem(itemIndex);

					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.getUri());
					}
				}
			} else if (group == 14) {
				// Groups 14 (stream) and 15 (play) both go through playTrack.
				playTrack(itemIndex);
			} else if (group == 15) { // Play
				playTrack(itemIndex);
			} else if (group == 16) { // Pause
				// Groups 16 and 17 pause or stop only when the item is the current track of the
				// playlist the service plays.
				boolean isCurrent = false;

				if ((audioService != null) && (playlist != null)) {
					isCurrent = playlist.isSamePlaylist(audioService
						.getPlaylist());
					isCurrent = isCurrent && playlist.isCurrentIndex(itemIndex);

					if (isCurrent) {
						if (audioService != null) {
							audioService.refresh();
							audioService.setManualControl(true);

							final String action = audioService.getPauseAction();
							final Intent intent = new Intent(
								action, null, this, audioService
									.getClass());

							startService(intent);
						}
					}
				}
			} else if (group == 17) { // Stop
				boolean isCurrent = false;

				if ((audioService != null) && (playlist != null)) {
					isCurrent = playlist.isSamePlaylist(audioService
						.getPlaylist());
					isCurrent = isCurrent && playlist.isCurrentIndex(itemIndex);

					if (isCurrent) {
						if (audioService != null) {
							audioService.refresh();
							audioService.setManualControl(true);

							final String action = audioService.getStopAction();
							final Intent intent = new Intent(
								action, null, this, audioService
									.getClass());

							startService(intent);
						}
					}
				}
			} else if (group == 18) { // Rewind
				// Group 18 rewinds: on the playing track the service seeks to 0, and in every case
				// with a cache service the stored progress goes to 0, so playTrack later sends
				// SEEK_TO 0.
				boolean isCurrent = false;

				if ((audioService != null) && (playlist != null)) {
					isCurrent = playlist.isSamePlaylist(audioService
						.getPlaylist());
					isCurrent = isCurrent && playlist.isCurrentIndex(itemIndex);

					boolean isDirty = false;

					if (isCurrent) {
						audioService.refresh();
						audioService.setManualControl(true);
						// ask to seek to zero
						audioService.seekTo(0);
						if (cacheService != null) {
							final String fromUri =
								playlist.getUri(itemIndex);

							cacheService.setProgress(fromUri, 0);
						}
						isDirty = true;
					} else if (cacheService != null) {
						final String fromUri = playlist.getUri(itemIndex);
						cacheService.setProgress(fromUri, 0);
						isDirty = true;
					}
					if (isDirty) {
						final BaseAdapter adapter =
							(BaseAdapter) getListAdapter();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			} else if (group == 19) {
				// Group 19 deletes the cached file, directly or through a DELETE intent; the
				// DELETED broadcast later shows a toast.
				if (playlist != null) {
					final AudioItem audioItem =
						playlist.getItem(itemIndex);

					if (audioItem != null) {
						if (cacheService != null) {
							cacheService.deleteFile(audioItem.getUri());
						} else {
							final String ACTION_DELETE =
								"com.talsaza.pirith.AudioCache.action.DELETE";
							final Intent i = new Intent(ACTION_DELETE,
								null, getApplicationContext(),
								AudioCacheService.class);

							i.putExtra("com.talsaza.pirith.extra.FROM_URI", audioItem.getUri());
							startService(i);
						}
					}
				}
			} else {
				// Unknown groups go to the superclass and skip the result line below.
				return super.onContextItemSelected(item);
			}
			// Known groups report handled even when their flag left them doing nothing.
			result = true;
		} else {
			result = super.onContextItemSelected(item);
		}

		return result;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		// Order: layout, theme, action bar, context menu, background, saved state, then the
		// playlist source, then window setup.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);
		// The theme is looked up only while it is still -1.
		if (theme == -1) {
			theme = MenuHelper.getThemeId((Context) this);
		}
		// Action bar
		final ActionBar actionBar = getSupportActionBar();

		if (actionBar != null) {
			final boolean isLightBackground = false;
			final String defStyle = themeHelper.getStyle(this, "list");

			MenuHelper.setupActionBar(actionBar, isLightBackground, defStyle);
			MenuHelper.applyTheme(this, actionBar, theme);
		}

		// List
		final ListView listView = getListView();

		registerForContextMenu(listView);

		// Background image
		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null) {
			final Resources resources = getResources();
			final int resID = R.drawable.podcast21883_background_image;

			ImageLoader.loadImage(backgroundImage, resources, resID);
		}

		// Recover active track info, if any
		boolean gettingTrackInfo = false;

		if (savedInstanceState != null) {
			// Restores the track info fields and flags written by onSaveInstanceState under the
			// same keys.
			this.showingTrackInfo = savedInstanceState
				.getBoolean("ShowingTrackInfo");
			this.lastBadHtml = savedInstanceState
				.getString("LastBad7Html");

			final String badMsg = "got mLastBad7Html: " + this.lastBadHtml;

			infoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved item, or a dialog that was showing, counts as track info in progress.
			gettingTrackInfo = (infoItem != null) || this.showingTrackInfo;

			this.trackTitle = savedInstanceState
				.getString("TrackInfoTitle");
			this.trackAlbum = savedInstanceState
				.getString("TrackInfoAlbum");
			this.trackArtist = savedInstanceState
				.getString("TrackInfoArtist");
			this.trackYear = savedInstanceState
				.getString("TrackInfoYear");
			this.trackShoutcast = savedInstanceState
				.getString("TrackInfoShoutcast");
			this.trackDescription = savedInstanceState
				.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt(
				"TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");

			if (this.statusText != null) {
				setStatusText(this.statusText);
			}
			this.startProgressWhenReady = savedInstanceState
				.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState
				.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState
				.getBoolean("PlaylistIsExpandable");
		}

		// True when the activity is created without a saved state.
		freshStart = savedInstanceState == null;

		// While the manager is already loading, onCreate waits for its broadcast; only on first
		// creation does it work out expandability and the refresh item, and it shows the spinner
		// if an expansion runs.
		final boolean isLoading = Podcast21883_PlaylistManager
			.isLoading(this);

		if (!isLoading) {
			this.playlistExpandable = Playlist.isExpandable(this,
				R.array.Podcast21883_track_types,
				R.array.Podcast21883_track_files);

			if (this.playlistExpandable) {
				this.needRefreshAction = true;

				// A pending track info request loads with a max age of 0 instead of one day.
				long maxAgeMillis = 0L;

				if (!showingTrackInfo && !gettingTrackInfo) {
					maxAgeMillis = 86400000L; // 1 day
				}

				loadPlaylist(maxAgeMillis);
			} else {
				final PlaylistBuilder builder = new PlaylistBuilder(this);
				final String folderName =
					"Podcast21883/podcast_playlist_522861_352275_21883";
				final ShuffleMode shuffleMode = getShuffleMode();
				// A non-expandable list is built directly from the four resource arrays and bound
				// at once, with no manager round trip.
				playlist = builder
					.setPath(folderName)
					.setTracks(this, R.array.Podcast21883_track_files,
						R.array.Podcast21883_track_titles,
						R.array.Podcast21883_track_descriptions,
						R.array.Podcast21883_track_types)
					.setType(PlaylistType.MANUAL)
					.setShuffleMode(shuffleMode)
					.setRepeatMode(RepeatMode.OFF)
					.setActivityClassName("com.talsaza.pirith.Podcast21883_Episode")
					.build();
				bindListAdapter(listView);
			}
		} else {
			if (savedInstanceState == null) {
				this.playlistExpandable = Playlist.isExpandable(this,
					R.array.Podcast21883_track_types,
					R.array.Podcast21883_track_files);
				this.needRefreshAction = this.playlistExpandable;
			}
			if (Podcast21883_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}
		// Volume keys then control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		final LinearLayout contentLayout =
			(LinearLayout) findViewById(R.id.contentLayout);

		LifecycleHelper.onCreate(this, contentLayout);

		ThemeHelper2.apply(this);

		final WindowManager wm = (WindowManager) getSystemService(
			Context.WINDOW_SERVICE);
		final Display display = wm.getDefaultDisplay();

		if (display != null) {
			// The display rotation at creation is kept in lastRotation.
			final int rotation = display.getRotation();

			this.lastRotation = rotation;
		}
	}

	@Override
	public void onCreateContextMenu(final ContextMenu menu, final View view,
		final ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, view, menuInfo);
		final AdapterView.AdapterContextMenuInfo adapterMenuInfo =
			(AdapterView.AdapterContextMenuInfo) menuInfo;
		// The item's playlist index; the entries' item ids keep the raw position, which
		// onContextItemSelected shifts the same way.
		final int selectedIndex = adapterMenuInfo.position +
			indexOffset;

		if ((playlist != null) && playlist.isValidIndex(selectedIndex)) {
			final AudioItem audioItem = playlist.getItem(selectedIndex);

			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.getTitle());
			} else {
				final int textID = R.string.audio_context_menu_title;

				menu.setHeaderTitle(textID);
			}
			// Without a cache service only share and track info are offered.
			if (cacheService != null) {
				boolean isPlayingThisPlaylist = false;

				// This branch covers remote items with no local or cached copy; the else branch
				// covers local or cached ones and bases play state on the playlist.
				if ((audioItem != null) && audioItem.isRemote()
						&& !audioItem.isLocalFile()
						&& !cacheService
							.isCached(audioItem.getUri())) {
					final int intentID = adapterMenuInfo.position;
					final int itemID = 0;

					if (downloadOptionsEnabled) {
						boolean canDownload = false;

						final String fromUri = audioItem.getUri();
						CacheStatus cacheStatus = null;

						if (cacheService != null) {
							cacheStatus = cacheService.getStatus(fromUri);

							// Download is offered unless the item is queued, downloading,
							// downloaded or playing; download-and-play is also held back while it
							// streams.
							if ((cacheStatus != CacheStatus.QUEUED)
									&& (cacheStatus != CacheStatus.DOWNLOADING)
									&& (cacheStatus != CacheStatus.DOWNLOADED)
									&& (cacheStatus != CacheStatus.PLAYING)) {
								canDownload = true;
							}
						}
						if (canDownload) {
							final String fromUri2 =
								audioItem.getUri();
							CacheStatus cacheStatus2 = null;

							cacheStatus2 = cacheService
								.getStatus(fromUri2);

							if (cacheStatus2 != CacheStatus.STREAMING) {
								final int DOWNLOAD_AND_PLAY = 11;

								menu.add(DOWNLOAD_AND_PLAY, intentID,
									itemID, R.string.audio_context_menu_download_and_play);
							}
							final int DOWNLOAD = 12;

							menu.add(DOWNLOAD, intentID, itemID,
								R.string.audio_context_menu_download);
						}
					}

					final String fromUri3 = audioItem.getUri();
					boolean isDownloading = false;

					if ((cacheService != null)
							&& (cacheService.getStatus(fromUri3) == CacheStatus.DOWNLOADING)) {
						isDownloading = true;
					}
					if (isDownloading) {
						// Example: a downloading item that the service is playing at a position
						// over 0 gets cancel, pause, stop and rewind, then share and track info;
						// stream is held back because it is downloading.
						final int CANCEL_DOWNLOAD = 13;

						menu.add(CANCEL_DOWNLOAD, intentID, itemID,
							R.string.audio_context_menu_cancel_download);
					}

					final String fromUri4 = audioItem.getUri();
					CacheStatus cacheStatus4 = null;
					boolean canStream = false;

					if (cacheService != null) {
						cacheStatus4 = cacheService.getStatus(fromUri4);

						// Stream is offered unless the item is streaming, downloading, downloaded
						// or playing.
						if ((cacheStatus4 != CacheStatus.STREAMING)
								&& (cacheStatus4 != CacheStatus.DOWNLOADING)
								&& (cacheStatus4 != CacheStatus.DOWNLOADED)
								&& (cacheStatus4 != CacheStatus.PLAYING)) {
							canStream = true;
						}
					}
					if (canStream) {
						final int STREAM = 14;

						menu.add(STREAM, intentID, itemID, R.string.audio_context_menu_stream);
					}
					if ((audioService != null) && (playlist != null)) {
						isPlayingThisPlaylist =
							playlist.isSamePlaylist(audioService
								.getPlaylist());
						// Counts as playing only when the service is on this playlist and the item
						// is its current index.
						isPlayingThisPlaylist = isPlayingThisPlaylist &&
							playlist.isCurrentIndex(selectedIndex);
					}
					if (isPlayingThisPlaylist) {
						if (audioService.isPlaying()) {
							final int PAUSE = 16;

							menu.add(PAUSE, intentID, itemID, R.string.audio_context_menu_pause);
						}
					}
					if (isPlayingThisPlaylist
						&& ((audioService.isPlaying()) ||
							(audioService.isPaused()))) {
						final int STOP = 17;

						menu.add(STOP, intentID, itemID,
							R.string.audio_context_menu_stop);

						if (audioService != null && audioService.getPosition() > 0) {
							final int REWIND = 18;

							menu.add(REWIND, intentID,
								itemID, R.string.audio_context_menu_rewind);
						}
					} else if (cacheService
							.getProgress(audioItem
								.getUri()) > 0) {
						// A track that is not current gets rewind when it has saved cache
						// progress.
						final int REWIND = 18;

						menu.add(REWIND, intentID, itemID, R.string.audio_context_menu_rewind);
					}
				} else {
					if ((audioService != null) && (playlist != null)) {
						isPlayingThisPlaylist =
							playlist.isSamePlaylist(audioService
								.getPlaylist());
						isPlayingThisPlaylist = isPlayingThisPlaylist &&
							playlist.isCurrentIndex(selectedIndex);
					}
					// State comes from the playlist, which syncServicePlaylist copies from the
					// service.
					final PlayerState playerState = playlist
						.getPlayerState();

					// Play is offered unless this item is current and Playing; pause needs Playing
					// or Preparing, and stop anything but Stopped.
					if (!isPlayingThisPlaylist ||
						(playerState != PlayerState.Playing)) {
						final int PLAY = 15;
						final int intentID = adapterMenuInfo.position;
						final int itemID = 0;

						menu.add(PLAY, intentID, itemID, R.string.audio_context_menu_play);
					}
					if (isPlayingThisPlaylist) {
						if ((playerState == PlayerState.Playing)
							|| (playerState == PlayerState.Preparing)) {
							final int PAUSE = 16;
							final int intentID = adapterMenuInfo.position;
							final int itemID = 0;

							menu.add(PAUSE, intentID, itemID, R.string.audio_context_menu_pause);
						}
						if (playerState != PlayerState.Stopped) {
							final int STOP = 17;
							final int intentID = adapterMenuInfo.position;
							final int itemID = 0;

							menu.add(STOP, intentID, itemID, R.string.audio_context_menu_stop);
						}

						if (null != audioService
							&& audioService.getPosition() > 0) {
							final int REWIND = 18;
							final int intentID = adapterMenuInfo.position;
							final int itemID = 0;

							menu.add(REWIND, intentID, itemID, R.string.audio_context_menu_rewind);
						}
					} else {
						final int REWIND = 18;
						final int intentID = adapterMenuInfo.position;
						final int itemID = 0;
						if (cacheService.getProgress(audioItem.getUri()) > 0) {
							menu.add(REWIND, intentID, itemID, R.string.audio_context_menu_rewind);
						}
					}

					// Delete appears only for cached items.
					if (audioItem != null && cacheService.isCached(audioItem.getUri())) {
						final int intentID = adapterMenuInfo.position;
						final int itemID = 0;

						menu.add(19, intentID, itemID, R.string.audio_context_menu_delete);
					}
				}
			}
			if (shareEnabled) {
				final int shareGroupID = 4;
				final int intentID = adapterMenuInfo.position;
				final int itemID = 0;

				menu.add(shareGroupID, intentID, itemID,
					R.string.audio_context_menu_share);
			}
			// Track info is always added, with group 6.
			menu.add(6, adapterMenuInfo.position, 0, R.string.audio_context_menu_track_info);
		}
	}

	@Override
	protected Dialog onCreateDialog(final int id)
	{
		Dialog dialog;

		// Builds the three managed dialogs once each; onPrepareDialog fills them every time they
		// are shown, and removeDialog forces a rebuild.
		switch (id) {
			case DIALOG_ABOUT:
				dialog = DialogFactory.create(this);
				break;

			case DIALOG_TRACK_INFO: {
				final LayoutInflater factory = LayoutInflater.from(this);

				// trackInfoView is kept so onPrepareDialog and onSaveInstanceState can reach its
				// fields.
				trackInfoView = factory.inflate(
					R.layout.audio_track_info, null);
				final int titleID = R.string.track_info_dialog_title;
				final int okButtonID = android.R.string.ok;
				final DialogInterface.OnClickListener okButtonListener =
					new InfoDialogOkListener(this);
				final DialogInterface.OnCancelListener cancelListener =
					new InfoDialogCancelListener(this);

				dialog = new AlertDialog.Builder(this).setTitle(titleID)
					.setView(trackInfoView)
					.setPositiveButton(okButtonID, okButtonListener)
					.setOnCancelListener(cancelListener).create();
			}
				break;

			case DIALOG_GETTING_TRACK_INFO: {
				final ProgressDialog progressDialog =
					new ProgressDialog(this);

				dialog = progressDialog;
				int messageID = R.string.getting_track_info;

				progressDialog.setMessage(getString(messageID));
				progressDialog.setIndeterminate(true);

				// Cancelling the progress dialog stops the query through ProgressCancelListener.
				final DialogInterface.OnCancelListener cancelListener =
					new ProgressCancelListener(this);

				progressDialog.setOnCancelListener(cancelListener);
			}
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
		final MenuInflater inflater = getSupportMenuInflater();
		final int menuID = R.menu.podcast_list_options_menu;

		inflater.inflate(menuID, menu);

		// The share provider is given an intent built now; invalidateOptionsMenu calls rebuild it
		// with fresh text.
		if (shareMenuEnabled) {
			final int itemID = R.id.share;
			final MenuItem shareItem = menu.findItem(itemID);

			if (shareItem != null) {
				final ActionProvider actionProvider =
					shareItem.getActionProvider();
				final ShareActionProvider shareProvider =
					(ShareActionProvider) actionProvider;

				if (shareProvider != null) {
					final String historyXmlFile = "share_history.xml";

					shareProvider.setShareHistoryFileName(historyXmlFile);

					final Intent intent = buildShareIntent();

					shareProvider.setShareIntent(intent);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		final boolean showAll = true;
		MenuHelper.addCommonItems(inflater, menu, showAll);

		// refreshMenuItem exists only while the refresh action is kept, and a spinner requested
		// earlier is shown now.
		if (needRefreshAction) {
			final int itemID = R.id.refresh;

			refreshMenuItem = menu.findItem(itemID);

			if (startProgressWhenReady) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;

			final int itemID = R.id.refresh;

			menu.removeItem(itemID);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy()
	{
		LifecycleHelper.onDestroy(this);
		super.onDestroy();
		AudioService audioService2 = audioService;

		// The running info query is cancelled and the service reference dropped; the background
		// drawables are cleared too.
		if (currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}
		infoItem = null;
		audioService = null;

		// Help the GC
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	@Override
	protected void onListItemClick(final ListView listView,
		final View listItem, final int listIndex, final long id)
	{
		// Opens the episode screen for the item, passing only its index; the playlist goes through
		// the manager's static holder, and the start runs through LifecycleHelper.launch.
		final int audioIndex = listIndex + indexOffset;

		if (audioIndex >= 0) {
			final Intent intent = new Intent(this,
				Podcast21883_Episode.class);

			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("TRACK_INDEX", audioIndex);

			Podcast21883_PlaylistManager.setCurrentPlaylist(playlist);
			LifecycleHelper.launch(this,
				new EpisodeRunnable(this, intent));
		}
		super.onListItemClick(listView, listItem, listIndex, id);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		final Intent intent;
		boolean result = false;

		boolean isCurrent = false;
		final int itemID = item.getItemId();

		if (itemID == R.id.refresh) {
			// List state is saved first, so the rebind after expansion restores the scroll
			// position.
			saveListState();
			expandPlaylist();
			result = true;
		} else if (itemID == R.id.share) {
			intent = buildShareIntent();
			startActivity(intent);
			result = true;
		} else if (itemID == R.id.shuffle_mode_on) {
			ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;
		} else if (itemID == R.id.shuffle_mode_off) {
			ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		} else if (itemID == R.id.stop) {
			if (audioService != null) {
				final String action = audioService.getStopAction();
				final Class<?> serviceClass = audioService.getClass();
				intent = new Intent(action, null, this, serviceClass);

				startService(intent);
			}
			result = true;
		} else if (itemID == R.id.repeat_mode_off) {
			RepeatMode repeatMode = RepeatMode.OFF;

			if (playlist != null) {
				setRepeatMode(repeatMode, null);
				result = true;
			}
		} else if (itemID == R.id.repeat_mode_single) {
			RepeatMode repeatMode = RepeatMode.ONE_TRACK;

			if (playlist != null) {
				setRepeatMode(repeatMode, null);
				result = true;
			}
		} else if (itemID == R.id.repeat_mode_all) {
			RepeatMode repeatMode = RepeatMode.ALL_TRACKS;

			if (playlist != null) {
				setRepeatMode(repeatMode, null);
				result = true;
			}
		} else if (itemID == R.id.preferences) {
			intent = new Intent(this, PodcastPreferences.class);
			startActivity(intent);
			result = true;
		} else if (itemID == R.id.goto_current_track) {
			// Opens the current track's episode only when the service plays this playlist and it
			// has a current index; otherwise a toast.
			if ((playlist != null) && (audioService != null)) {
				isCurrent =
					playlist.isSamePlaylist(audioService
						.getPlaylist());

				final int currentTrack = playlist.getCurrentIndex();

				if (isCurrent && (currentTrack != -1)) {
					intent = new Intent(this, Podcast21883_Episode.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("TRACK_INDEX", currentTrack);

					Podcast21883_PlaylistManager.setCurrentPlaylist(playlist);
					startActivity(intent);
				} else {
					Toast.makeText(this, R.string.no_current_track,
						Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			}
			result = true;
		}

		// Items not handled above go to MenuHelper's common items, then to the superclass.
		if (result || MenuHelper.handleMenuItem(this, item)) {
			result = true;
		} else {
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	@Override
	protected void onPause()
	{
		LifecycleHelper.onPause(this);
		super.onPause();
		// The scroll position is saved on every pause, for bindListAdapter to restore.
		saveListState();
		retainedConfig = false;
	}

	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog)
	{
		// Fills the info dialog from the track fields, or for the progress dialog starts the query
		// for infoItem.
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && (trackInfoView != null)) {
				final TextView titleText = (TextView) trackInfoView
					.findViewById(R.id.title_text);

				if (titleText != null) {
					if ((trackTitle != null) && (trackTitle.length() > 0)) {
						titleText.setText(trackTitle);
					} else {
						final String noTitle = getString(
							R.string.track_has_no_title);

						titleText.setText(noTitle);
					}
				}
				final View heading = trackInfoView
					.findViewById(R.id.artist_heading);
				final View line = trackInfoView.findViewById(R.id.artist_line);
				final TextView artistText = (TextView) trackInfoView
					.findViewById(R.id.artist_text);

				// Each optional part shows its heading, divider and text only when the text is
				// non-empty, and hides all three otherwise.
				if ((trackArtist != null) && (trackArtist.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				final View albumLine = trackInfoView.findViewById(R.id.album_line);
				final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

				if ((trackAlbum != null) && (trackAlbum.length() > 0)) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackAlbum);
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

				final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				final View yearLine = trackInfoView.findViewById(R.id.year_line);
				final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

				if ((trackYear != null) && (trackYear.length() > 0)) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackYear);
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

				final View shoutcastHeading = trackInfoView
					.findViewById(R.id.shoutcast_heading);
				final View shoutcastLine = trackInfoView
					.findViewById(R.id.shoutcast_line);
				final TextView shoutcastText = (TextView) trackInfoView
					.findViewById(R.id.shoutcast_text);

				if ((trackShoutcast != null) && (trackShoutcast.length() > 0)) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackShoutcast);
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

				final View descriptionHeading = trackInfoView
					.findViewById(R.id.description_heading);
				final View descriptionLine = trackInfoView
					.findViewById(R.id.description_line);
				final TextView descriptionText = (TextView) trackInfoView
					.findViewById(R.id.description_text);

				if ((trackDescription != null)
					&& (trackDescription.length() > 0)) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackDescription);
						descriptionText.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView) trackInfoView
							.findViewById(R.id.scrollview);

						// The scroll is posted so it runs after the dialog's layout, restoring
						// trackInfoScrollY.
						if (scrollView != null) {
							final Runnable scrollRunnable =
								new ScrollToEndRunnable(this, scrollView);

							scrollView.post(scrollRunnable);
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
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			// A null item closes the dialog with a toast through NoItemRunnable.
			final AudioItem audioItem = infoItem;

			if (audioItem != null) {
				if (audioItem.getType().isLiveStream()) {
					// we have a live stream
					final String fromUri = audioItem.getUri();

					// A stream whose uri is not the last one with empty metadata gets a
					// MetadataTask; the last empty one goes straight to the dialog with empty
					// metadata.
					if (isNewBadHtml(fromUri)) {
						// make the query
						infoItem = audioItem;

						final StreamInfoCallback callback =
							new StreamInfoCallback(this, audioItem);
						final MetadataTask task =
							new MetadataTask(callback);

						currentTask = task;
						task.execute(new String[] { audioItem.getUri() });
					} else { // already got this one
						final StreamMetadata metadata =
							StreamMetadata.empty();

						postTrackInfo(audioItem, metadata);
					}
				} else { // local file
					// A file item is read as an asset or as an external file, and the tags return
					// through FileInfoCallback.
					infoItem = audioItem;

					final FileInfoCallback callback =
						new FileInfoCallback(this, audioItem);

					if (audioItem.isAsset()) { // If it is an asset
						final AssetInfoTask task =
							new AssetInfoTask(callback);

						currentTask = task;
						try {
							String uri = audioItem.getUri();
							// Assets sit under the playlist's folder unless it is null or empty;
							// example: folder "f" and uri "a.mp3" open "f/a.mp3".
							final String assetFolder = playlist != null ? playlist.getFolder() : null;
							final boolean isDefault = assetFolder == null || "".equals(assetFolder);
							if (!isDefault) {
								uri = assetFolder + "/" + uri;
							}
							task.execute(getAssets().openFd(uri));
						} catch (final IOException e) {
							// When the asset cannot be opened, the request is cleared and
							// AssetErrorRunnable closes the dialog with an error toast.
							e.printStackTrace();
							currentTask = null;
							infoItem = null;
							if (handler != null) {
								handler.post(new AssetErrorRunnable(this,
									audioItem));
							}
						}
					} else { // it is an external file
						final FileInfoTask task =
							new FileInfoTask(callback);

						currentTask = task;
						task.execute(new String[] { audioItem.getUri() });
					}
				}
			} else {
				if (handler != null) {
					handler.post(new NoItemRunnable(this));
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu)
	{
		// Go to current track shows only when the service plays this list and it has a current
		// index.
		boolean isCurrent = false;
		final int itemID = R.id.goto_current_track;
		final MenuItem gotoItem = menu.findItem(itemID);

		if (gotoItem != null) {
			if ((playlist != null) && (audioService != null)) {
				isCurrent =
					playlist.isSamePlaylist(audioService
						.getPlaylist());

				final int currentTrack = playlist.getCurrentIndex();

				isCurrent = isCurrent && (currentTrack != -1);
				gotoItem.setVisible(isCurrent);
			} else {
				gotoItem.setVisible(false);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// For expandable lists, an EXPANDED status expands again and a SAVED status reloads with a
		// one-day age; any other status changes nothing.
		if (playlistExpandable) {
			LifecycleHelper.onRestart();

			final PlaylistStatus playlistStatus = Podcast21883_PlaylistManager
				.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				final long maxAgeMillis = 86400000L; // 1 day

				loadPlaylist(maxAgeMillis);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);

		// Kept until onResume, which applies it to the list once.
		listState = savedInstanceState.getParcelable("listState");
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		if (listState != null) {
			final ListView listView = getListView();

			listView.onRestoreInstanceState(listState);
			listState = null;
		}
		LifecycleHelper.onResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance()
	{
		// retainedConfig is set here and reset in onPause.
		retainedConfig = true;
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(final Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// save scroll position of ListView
		final ListView listView = getListView();

		// Stores the list state and the whole track info state under the keys onCreate reads back.
		listState = listView.onSaveInstanceState();
		final String stateKey = "listState";

		outState.putParcelable(stateKey, listState);

		if (infoItem != null) {
			outState.putParcelable("GettingTrackInfo", infoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is captured only while the info dialog shows.
		if (showingTrackInfo && (trackInfoView != null)) {
			final View scrollView =
				trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY",
					trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		LifecycleHelper.onStart(this);

		final ActionBar actionBar = getSupportActionBar();

		MenuHelper.updateActionBar(actionBar, theme);
		// Binds the audio and cache services and registers the four receivers; each receiver is
		// registered only while its field is null, and onStop unregisters and clears it, so the
		// pairs match.
		playerMode = PodcastPreferences.getDefaultPlayMode(this);
		bindAudioService();

		// START binds the cache service; CacheConnection then requests this list's cache file.
		if (!cacheServiceBound && !cacheServiceStarted) {
			cacheServiceStarted = true;

			final String ACTION_START_CACHE =
				"com.talsaza.pirith.AudioCache.action.START";
			final Intent i = new Intent(ACTION_START_CACHE, null, this,
				AudioCacheService.class);

			bindService(i, cacheConnection,
				Context.BIND_AUTO_CREATE);
		}
		if (cacheServiceReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter(
				"com.talsaza.pirith.AudioCache.broadcast.DOWNLOADED");

			intentFilter
				.addAction("com.talsaza.pirith.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter
				.addAction("com.talsaza.pirith.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.talsaza.pirith.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.talsaza.pirith.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.talsaza.pirith.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.talsaza.pirith.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			cacheServiceReceiver = new Podcast21883$AudioCacheServiceReceiver(this);
			if (cacheServiceReceiver != null) {
				registerReceiver(cacheServiceReceiver, intentFilter);
			}
		}
		if (audioServiceReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter(
				"com.talsaza.pirith.broadcast.STATE_CHANGED");
			intentFilter
				.addAction("com.talsaza.pirith.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.talsaza.pirith.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.talsaza.pirith.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.talsaza.pirith.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new Podcast21883$AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (ringtoneReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter(
				"com.talsaza.pirith.SetRingtoneService.RINGTONE_SET");
			intentFilter
				.addAction("com.talsaza.pirith.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new Podcast21883$SetRingtoneReceiver(this);
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, intentFilter);
			}
		}
		if (playlistReceiver == null) {
			final IntentFilter intentFilter =
				new IntentFilter(
					"com.talsaza.pirith.Podcast21883.PlaylistManager.broadcast.PLAYLIST_LOADED");

			intentFilter
				.addAction("com.talsaza.pirith.Podcast21883.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter
				.addAction("com.talsaza.pirith.Podcast21883.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter
				.addAction("com.talsaza.pirith.Podcast21883.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter
				.addAction("com.talsaza.pirith.Podcast21883.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new Podcast21883$PlaylistManagerReceiver(this);
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, intentFilter);
			}
		}
	}

	@Override
	protected void onStop()
	{
		// Saves an expandable playlist unless a save runs, cancels the cache check, unbinds both
		// services and unregisters every receiver.
		super.onStop();

		if (playlistExpandable) {
			final boolean isSaving = Podcast21883_PlaylistManager.isSaving(this);

			if (!isSaving) {
				savePlaylist();
			}
		}
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
		if (audioBound || audioBinding) {
			unbindService(audioConnection);
			audioBound = false;
			audioBinding = false;
		}
		// The adapter lets go of the cache service before it is unbound.
		final PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();

		if (adapter != null) {
			adapter.setCacheService((PlaybackListener) null);
		}
		if (cacheServiceBound || cacheServiceStarted) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
			cacheServiceStarted = false;
		}
		if (cacheServiceReceiver != null) {
			unregisterReceiver(cacheServiceReceiver);
			cacheServiceReceiver = null;
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Views are cleared, so setStatusText looks the title up again and position broadcasts
		// skip the seek bar until it is set again.
		trackTitleView = null;
		seekBar = null;

		hideRefreshProgress();
		LifecycleHelper.onStop(this);
	}

	@Override
	protected void onUserLeaveHint()
	{
		final AudioService audioService2 = audioService;
	}

	/**
	 * Dialog ids for showDialog, onCreateDialog and onPrepareDialog.
	 */
	static final int DIALOG_ABOUT = 0;
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Keeps the bound audio service, then hands it this list's playlist and rebinds the list,
	 * which may start the first track on a fresh start.
	 */
	static class AudioConnection implements ServiceConnection
	{
		private final Podcast21883 activity;

		AudioConnection(final Podcast21883 activity)
		{
			this.activity = activity;
		}

		@Override
		public void onServiceConnected(final ComponentName name, final IBinder binder)
		{
			// The service comes from the local binder; the playlist is synced and the list rebound
			// only when one exists, which may start a fresh-start playback.
			activity.audioService = ((LocalBinder<AudioService>) binder).getService();
			activity.audioBound = true;
			if (activity.playlist != null) {
				activity.syncServicePlaylist(activity.playlist);
				activity.bindListAdapter(activity.getListView());
			}
		}

		@Override
		public void onServiceDisconnected(final ComponentName name)
		{
			// Clearing the flag lets bindAudioService bind again later.
			activity.audioService = null;
			activity.audioBound = false;
		}
	}

	static class CacheConnection implements ServiceConnection
	{
		private final Podcast21883 activity;

		CacheConnection(final Podcast21883 activity)
		{
			this.activity = activity;
		}

		@Override
		public void onServiceConnected(final ComponentName name, final IBinder binder)
		{
			activity.cacheService = ((LocalBinder<AudioCacheService>) binder).getService();
			activity.cacheServiceBound = true;
			// Asks the cache service to load this list's cache file; the LOADED broadcast then
			// runs loadCacheInfo.
			activity.cacheService.requestCache("Podcast21883_cache.dat");
			final PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();

			if (adapter != null) {
				adapter.setCacheService(activity.cacheService);
			}
		}

		@Override
		public void onServiceDisconnected(final ComponentName name)
		{
			activity.cacheService = null;
			activity.cacheServiceBound = false;
		}
	}

	/**
	 * Runs once this list's cache file is loaded: cached tracks whose file is gone from disk are
	 * marked unavailable, then the rows are redrawn.
	 */
	static class CacheLoadTask extends AsyncTask<Void, Void, Void>
	{
		private final Podcast21883 activity;

		CacheLoadTask(final Podcast21883 activity)
		{
			this.activity = activity;
		}

		@Override
		protected Void doInBackground(final Void... params)
		{
			final Playlist playlist = activity.playlist;
			final AudioCacheService cache = activity.cacheService;
			if (playlist != null && cache != null) {
				// Checks isCancelled on each step, so onStop's cancel ends the scan early.
				for (int i = 0; i < playlist.size() && !isCancelled(); i++) {
					final String uri = playlist.getUri(i);
					if (cache.isCached(uri) && !activity.isFileCached(uri)) {
						cache.setAvailable(uri, false);
					}
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(final Void result)
		{
			// Runs after the scan, redrawing rows whose availability changed.
			final BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();

			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	static class StatusCallback implements ProgressTicker.Callback
	{
		private final Podcast21883 activity;

		StatusCallback(final Podcast21883 activity)
		{
			this.activity = activity;
		}

		@Override
		public void onTick()
		{
			// Each tick redraws the rows through followUpRunnable.
			activity.followUpRunnable.run();
		}
	}

	static class FollowUpRunnable implements Runnable
	{
		private final Podcast21883 activity;

		FollowUpRunnable(final Podcast21883 activity)
		{
			this.activity = activity;
		}

		@Override
		public void run()
		{
			// Redraws the rows; a list with no adapter yet is skipped.
			final BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();

			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	static class EpisodeRunnable implements Runnable
	{
		private final Podcast21883 activity;
		private final Intent intent;

		EpisodeRunnable(final Podcast21883 activity, final Intent intent)
		{
			this.activity = activity;
			this.intent = intent;
		}

		@Override
		public void run()
		{
			// Run by LifecycleHelper.launch to open the episode screen.
			activity.startActivity(intent);
		}
	}

	/**
	 * Receives the live stream's metadata. An empty result marks the stream's uri in lastBadHtml,
	 * so it is not fetched again.
	 */
	static class StreamInfoCallback implements StreamMetadataListener
	{
		private final Podcast21883 activity;
		private final AudioItem audioItem;

		StreamInfoCallback(final Podcast21883 activity, final AudioItem audioItem)
		{
			this.activity = activity;
			this.audioItem = audioItem;
		}

		@Override
		public void onStreamMetadata(final StreamMetadata m)
		{
			// Identity with StreamMetadata.empty() marks a failed query.
			if (m == StreamMetadata.empty()) {
				activity.lastBadHtml = audioItem.getUri();
			}
			activity.postTrackInfo(audioItem, m);
		}
	}

	/**
	 * Receives the tags of an asset or file and shows them in the track info dialog. A missing
	 * title falls back to the item's title.
	 */
	static class FileInfoCallback implements TrackInfoListener
	{
		private final Podcast21883 activity;
		private final AudioItem audioItem;

		FileInfoCallback(final Podcast21883 activity, final AudioItem audioItem)
		{
			this.activity = activity;
			this.audioItem = audioItem;
		}

		@Override
		public void onTrackInfo(final String title, final String artist, final String album,
			final String year)
		{
			// Clears the pending request before showing the result, so a saved state no longer
			// holds it.
			activity.currentTask = null;
			activity.infoItem = null;
			activity.trackTitle = title.length() > 0 ? title : audioItem.getTitle();
			activity.trackArtist = artist;
			activity.trackAlbum = album;
			activity.trackYear = year;
			activity.trackShoutcast = "";
			activity.trackDescription = audioItem.getDescription();
			activity.showingTrackInfo = true;
			activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
			activity.showDialog(DIALOG_TRACK_INFO);
		}

		@Override
		public void onTrackInfoError(final String message)
		{
			activity.currentTask = null;
			activity.infoItem = null;
			// Errors use the same Runnable as a failed asset open, showing the item's uri in the
			// message.
			activity.handler.post(new AssetErrorRunnable(activity, audioItem));
		}
	}

	static class TrackInfoRunnable implements Runnable
	{
		private final Podcast21883 activity;
		private final AudioItem audioItem;
		private final StreamMetadata metadata;

		TrackInfoRunnable(final Podcast21883 activity, final AudioItem audioItem,
			final StreamMetadata metadata)
		{
			this.activity = activity;
			this.audioItem = audioItem;
			this.metadata = metadata;
		}

		@Override
		public void run()
		{
			// removeDialog makes the next info request build a new progress dialog and run
			// onPrepareDialog again.
			activity.setTrackInfo(audioItem, metadata);
			activity.showingTrackInfo = true;
			activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
			activity.showDialog(DIALOG_TRACK_INFO);
		}
	}

	static class AssetErrorRunnable implements Runnable
	{
		private final Podcast21883 activity;
		private final AudioItem audioItem;

		AssetErrorRunnable(final Podcast21883 activity, final AudioItem audioItem)
		{
			this.activity = activity;
			this.audioItem = audioItem;
		}

		@Override
		public void run()
		{
			// Closes the progress dialog and shows error_message with the item's uri.
			activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
			Toast.makeText(activity, activity.getString(R.string.error_message, audioItem.getUri()),
				Toast.LENGTH_LONG).show();
		}
	}

	static class NoItemRunnable implements Runnable
	{
		private final Podcast21883 activity;

		NoItemRunnable(final Podcast21883 activity)
		{
			this.activity = activity;
		}

		@Override
		public void run()
		{
			// Closes the progress dialog and shows the could-not-get-item toast.
			activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
			Toast.makeText(activity, R.string.error_could_not_get_selected_item,
				Toast.LENGTH_LONG).show();
		}
	}

	static class ProgressCancelListener implements DialogInterface.OnCancelListener
	{
		private final Podcast21883 activity;

		ProgressCancelListener(final Podcast21883 activity)
		{
			this.activity = activity;
		}

		@Override
		public void onCancel(final DialogInterface dialog)
		{
			// Cancels the running query and clears infoItem, so onSaveInstanceState stops storing
			// a pending request.
			if (activity.currentTask != null) {
				activity.currentTask.cancel(true);
				activity.currentTask = null;
			}
			activity.infoItem = null;
		}
	}

	static class InfoDialogOkListener implements DialogInterface.OnClickListener
	{
		private final Podcast21883 activity;

		InfoDialogOkListener(final Podcast21883 activity)
		{
			this.activity = activity;
		}

		@Override
		public void onClick(final DialogInterface dialog, final int which)
		{
			// Clearing the flag stops onSaveInstanceState from recording the dialog as open.
			activity.showingTrackInfo = false;
		}
	}

	static class InfoDialogCancelListener implements DialogInterface.OnCancelListener
	{
		private final Podcast21883 activity;

		InfoDialogCancelListener(final Podcast21883 activity)
		{
			this.activity = activity;
		}

		@Override
		public void onCancel(final DialogInterface dialog)
		{
			// A cancelled info dialog counts as closed, like the OK button.
			activity.showingTrackInfo = false;
		}
	}

	// restores the track info dialog's scroll offset once its layout is done
	static class ScrollToEndRunnable implements Runnable
	{
		private final Podcast21883 activity;
		private final ScrollView scrollView;

		ScrollToEndRunnable(final Podcast21883 activity, final ScrollView scrollView)
		{
			this.activity = activity;
			this.scrollView = scrollView;
		}

		@Override
		public void run()
		{
			// Scrolls to the saved offset; 0 after a new request shows the top.
			scrollView.scrollTo(0, activity.trackInfoScrollY);
		}
	}
}
