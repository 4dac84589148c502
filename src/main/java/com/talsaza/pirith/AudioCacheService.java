/*
 * Keeps a map of audio files keyed by their URI and drives their download, deletion and
 * persistence by starting helper services (FileDownloader, AudioCacheSaver, AudioCacheLoader).
 * Results come back as broadcasts to three receivers registered in onCreate. Each receiver updates
 * the map or the in-flight state and re-broadcasts under this service's own action names.
 * savingFile and loadingFile mark the save or load in progress, autoSaveFile is the file the
 * current map came from, and pendingLoadFile holds a load that must wait until the current map has
 * been saved. Bound clients reach the map through the PlaybackListener methods, which delegate to
 * it.
 */
package com.talsaza.pirith;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements PlaybackListener by forwarding each call to the current cache map, which a successful
 * load can replace and onDestroy sets to null.
 */
public class AudioCacheService extends Service implements PlaybackListener {
	private final Handler handler = new Handler();
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * Cache file a save is running for. Saver broadcasts naming any other file are ignored, and
	 * saveCache refuses a second save of this same name until it is reset to empty.
	 */
	String savingFile;
	boolean saving;
	/**
	 * Cache file a load is running for. It plays the same role for loader broadcasts and loadCache
	 * that savingFile plays for saves.
	 */
	String loadingFile;
	boolean loading;
	/**
	 * File the current map was loaded from, set only when a load succeeds. requestCache saves to
	 * it before switching files, and onDestroy saves to it. Empty means nothing has been loaded
	 * yet.
	 */
	String autoSaveFile = "";
	/**
	 * File to load once the running save ends, whether it ends saved, cancelled or in error. Empty
	 * means no load is waiting.
	 */
	String pendingLoadFile = "";
	CacheListener listener;
	PlaybackListener cache = new AudioCacheMap();

	@Override
	public IBinder onBind(Intent intent) {
		// Returns a LocalBinder wrapping this instance, so bound clients call the service's
		// methods directly instead of sending intents.
		return new LocalBinder<AudioCacheService>(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks the system to call onRebind when clients bind again after all have
		// unbound.
		return true;
	}

	/**
	 * Sends ERROR with both the file and the message. broadcastError sends only an empty file, so
	 * listeners can tell the two cases apart by the ERROR_MESSAGE extra.
	 */
	final void broadcastErrorMessage(String file, String message) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BroadcastActions.ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(Extras.ERROR_MESSAGE, message);
		broadcastIntent.putExtra(Extras.FILE, file);
		sendBroadcast(broadcastIntent);
	}

	final void broadcastSaved(String file) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BroadcastActions.SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(Extras.FILENAME, file);
		sendBroadcast(broadcastIntent);
	}

	/**
	 * Turns FileDownloader broadcasts into status changes on the map and into this service's own
	 * broadcasts. Any event whose URI is null, empty or not in the map is dropped.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		final AudioCacheService service;

		public FileDownloaderReceiver(AudioCacheService service){
			this.service = service;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.talsaza.pirith.FileDownloader.broadcast.DOWNLOADING".equals(action)){
				String fromUri = intent.getStringExtra(Extras.FROM_URI);
				if (fromUri != null && fromUri.length() > 0 && service.cache.contains(fromUri)){
					String toPath = intent.getStringExtra(Extras.TO_PATH);
					service.cache.setStatus(fromUri, CacheStatus.DOWNLOADING);
					service.broadcastDownloading(fromUri, toPath);
				}
			}
			// On DOWNLOADED the entry is marked available and then DOWNLOADED. The autoplay flag
			// sent with the request in download() is passed back to listeners here.
			if ("com.talsaza.pirith.FileDownloader.broadcast.DOWNLOADED".equals(action)){
				String fromUri = intent.getStringExtra(Extras.FROM_URI);
				if (fromUri != null && fromUri.length() > 0 && service.cache.contains(fromUri)){
					String toPath = intent.getStringExtra(Extras.TO_PATH);
					service.cache.setAvailable(fromUri, true);
					service.cache.setStatus(fromUri, CacheStatus.DOWNLOADED);
					boolean autoPlay = intent.getBooleanExtra(Extras.AUTOPLAY, false);
					service.broadcastDownloaded(fromUri, toPath, autoPlay);
				}
			} else if ("com.talsaza.pirith.FileDownloader.broadcast.CANCELLED".equals(action)){
				String fromUri = intent.getStringExtra(Extras.FROM_URI);
				if (fromUri != null && fromUri.length() > 0 && service.cache.contains(fromUri)){
					service.cache.setStatus(fromUri, CacheStatus.CANCELLED);
				}
			} else if ("com.talsaza.pirith.FileDownloader.broadcast.ERROR".equals(action)){
				String fromUri = intent.getStringExtra(Extras.FROM_URI);
				if (fromUri != null && fromUri.length() > 0 && service.cache.contains(fromUri)){
					service.cache.setStatus(fromUri, CacheStatus.ERROR);
					String errorMessage = intent.getStringExtra(Extras.ERROR_MESSAGE);
					// Without a message, the anonymous broadcastError is used, so listeners are
					// not told which URI failed.
					if (errorMessage != null && errorMessage.length() > 0){
						service.broadcastErrorMessage(fromUri, errorMessage);
					} else {
						service.broadcastError();
					}
				}
			}
		}
	}

	/**
	 * Sends ERROR naming the file but carrying no message.
	 */
	final void broadcastErrorFile(String file) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BroadcastActions.ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(Extras.FILE, file);
		sendBroadcast(broadcastIntent);
	}

	/**
	 * Switches the map to another cache file, saving the current one first. Example: with
	 * autoSaveFile "a.dat", a request for "b.dat" stores it as pending and saves "a.dat"; the
	 * saver receiver then loads "b.dat". A second request for "a.dat" only clears any pending
	 * load. If nothing has been loaded yet, the load starts at once.
	 */
	public final void requestCache(String filename){
		// 1st time : no local file is loaded
		// or if request is for same file, ignore!
		if (filename == null || filename.length() == 0){
			return;
		}
		if (autoSaveFile == null || autoSaveFile.length() == 0){
			loadCache(filename);
		} else {
			if (!filename.equals(autoSaveFile)){
				pendingLoadFile = filename;
				saveCache(autoSaveFile);
			} else {
				pendingLoadFile = "";
			}
		}
	}

	/**
	 * Starts AudioCacheLoader for the file. The loaded map arrives later through
	 * AudioCacheLoaderReceiver. A request for the name already loading is dropped.
	 */
	final void loadCache(String filename){
		if (filename == null || filename.length() == 0 || cache == null
		|| filename.equals(loadingFile)){
			return;
		}
		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra(Extras.FILENAME, filename);
		loading = true;
		loadingFile = filename;
		startService(intent);
		// Clearing the pending name here keeps the saver receiver from starting this same load a
		// second time.
		if (filename.equals(pendingLoadFile)){
			pendingLoadFile = "";
		}
	}

	/**
	 * Hands the current map to AudioCacheSaver in the intent, so cache must be an AudioCacheMap
	 * for the cast to succeed. A second save of the name already being saved is dropped.
	 */
	final void saveCache(String filename){
		if (filename == null || filename.length() == 0 || cache == null
		|| filename.equals(savingFile)){
			return;
		}
		Intent intent = new Intent(this, AudioCacheSaver.class);
		intent.putExtra(Extras.AUDIO_CACHE, (AudioCacheMap)cache);
		intent.putExtra(Extras.FILENAME, filename);
		saving = true;
		savingFile = filename;
		startService(intent);
	}

	/**
	 * Replaces a null or EMPTY map with a fresh one, attaches the service listener, and registers
	 * each receiver once. Flags are reset at registration, so no save or load counts as running at
	 * start.
	 */
	@Override
	public void onCreate() {
		if (cache == null || cache == AudioCacheMap.EMPTY){
			cache = new AudioCacheMap();
		}
		cache.setListener(new ServiceCacheListener(this));
		if (downloaderReceiver == null){
			IntentFilter filter = new IntentFilter(
			"com.talsaza.pirith.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.talsaza.pirith.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.talsaza.pirith.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.talsaza.pirith.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver(this);
			if (downloaderReceiver != null){
				registerAppReceiver(downloaderReceiver, filter);
			}
		}
		if (saverReceiver == null){
			IntentFilter filter = new IntentFilter(
			"com.talsaza.pirith.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.talsaza.pirith.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.talsaza.pirith.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver(this);
			if (saverReceiver != null){
				registerAppReceiver(saverReceiver, filter);
				saving = false;
				savingFile = "";
			}
		}
		if (loaderReceiver == null){
			IntentFilter filter = new IntentFilter(
			"com.talsaza.pirith.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.talsaza.pirith.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.talsaza.pirith.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver(this);
			if (loaderReceiver != null){
				registerAppReceiver(loaderReceiver, filter);
				loading = false;
				loadingFile = "";
			}
		}
	}

	/**
	 * From API 33 the receiver is registered as not exported, so broadcasts from other apps are
	 * not delivered to it. Earlier versions use the plain overload.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter){
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	/**
	 * Returns false when nothing can be done: no map, empty URI, no external storage, or a URI
	 * that is not cached. Otherwise it returns true, even when no delete runs. The actual removal
	 * is done by FileDeleteTask, whose result goes to a FileDeleteListener built with the URI and
	 * the path.
	 */
	public final boolean deleteFile(String uri){
		if (cache == null || uri == null || uri.length() <= 0
		|| !StorageChecker.isExternalStorageAvailable() || !cache.isCached(uri)){
			return false;
		}
		final String localPath = cache.getLocalPath(uri);
		// An entry with no local path counts as deleted, since there is nothing to remove.
		if (localPath == null || localPath.length() <= 0){
			return true;
		}
		// If the file is already gone, the entry is reset to unavailable and READY without
		// starting a task.
		if (!new File(localPath).exists()){
			cache.setAvailable(uri, false);
			cache.setStatus(uri, CacheStatus.READY);
			return true;
		}
		FileDeleteTask task = new FileDeleteTask(new FileDeleteListener(
		this, uri, localPath));
		task.execute(localPath);
		return true;
	}

	final void broadcastLoaded(String file) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BroadcastActions.LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(Extras.FILENAME, file);
		sendBroadcast(broadcastIntent);
	}

	final void broadcastDeleted(String file, String localPath) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BroadcastActions.DELETED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(Extras.FROM_URI, file);
		broadcastIntent.putExtra(Extras.TO_PATH, localPath);
		sendBroadcast(broadcastIntent);
	}

	/**
	 * Sends a CANCEL intent to FileDownloader only when the entry is DOWNLOADING. QUEUED and every
	 * other status return without action. The outcome returns as a CANCELLED broadcast to
	 * FileDownloaderReceiver.
	 */
	public final void cancelDownload(String uri){
		if (cache == null || uri == null || uri.length() <= 0){
			return;
		}
		// cancel only a running download
		CacheStatus status = cache.getStatus(uri);
		if (status == CacheStatus.QUEUED){
			return;
		}
		if (status != CacheStatus.DOWNLOADING){
			return;
		}
		Intent intent = new Intent("com.talsaza.pirith.FileDownloader.action.CANCEL", null,
		getApplicationContext(), FileDownloader.class);
		intent.putExtra(Extras.FROM_URI, uri);
		startService(intent);
	}

	/**
	 * Returns true when the file is already present (an ALREADY_IN_CACHE broadcast is sent) or a
	 * download has been started. Returns false for a missing map, an empty URI, or unavailable
	 * external storage.
	 */
	public final boolean download(String uri, boolean overwrite, boolean autoPlay){
		if (cache == null || uri == null || uri.length() <= 0){
			return false;
		}
		// With overwrite set, this check is skipped and the file is fetched again even when it
		// exists.
		if (!overwrite && cache.isCached(uri)){
			String localPath = cache.getLocalPath(uri);
			File file = new File(localPath);
			if (file.exists()){
				cache.setStatus(uri, CacheStatus.READY);
				Intent intent = new Intent();
				intent.setAction(BroadcastActions.ALREADY_IN_CACHE);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(Extras.FROM_URI, uri);
				intent.putExtra(Extras.TO_PATH, localPath);
				intent.putExtra(Extras.AUTOPLAY, autoPlay);
				sendBroadcast(intent);
				return true;
			}
		}
		if (!StorageChecker.isExternalStorageAvailable()){// storage not available
			return false;
		}

		// The entry becomes QUEUED before the downloader starts. It changes to DOWNLOADING only
		// when FileDownloader reports back.
		cache.setStatus(uri, CacheStatus.QUEUED);
		File cacheDir = new File(cache.getCacheDirPath());
		cacheDir.mkdirs();

		// The pending path is stored as the entry's local path, so TO_PATH read back below is that
		// same pending path.
		String localPath = cache.getPendingPath(uri);
		cache.setLocalPath(uri, localPath);

		Intent intent = new Intent(this, FileDownloader.class);
		intent.putExtra(Extras.FROM_URI, uri);
		intent.putExtra(Extras.TO_PATH, cache.getLocalPath(uri));
		intent.putExtra(Extras.ACCEPT_HEADER, "audio/*");
		intent.putExtra(Extras.AUTOPLAY, autoPlay);
		intent.putExtra(Extras.OVERWRITE, false);
		ArrayList<String> unacceptables = new ArrayList<String>();
		unacceptables.add("text/html");// usually web page, not audio
		intent.putStringArrayListExtra(Extras.UNACCEPTABLE_MIME_TYPES, unacceptables);
		startService(intent);

		return true;
	}

	/**
	 * Handles SAVED, CANCELLED and ERROR from the saver for the current savingFile. Each one
	 * clears the save state and then starts any pending load, so a file switch goes ahead even
	 * when the save failed.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		final AudioCacheService service;

		public AudioCacheSaverReceiver(AudioCacheService service){
			this.service = service;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.talsaza.pirith.AudioCacheSaver.broadcast.SAVED".equals(action)){
				String savedFile = intent.getStringExtra(Extras.FILENAME);
				// A broadcast naming another file, such as one left from an earlier save, is
				// ignored.
				if (savedFile == null || !savedFile.equals(service.savingFile)){
					return;
				}
				service.broadcastSaved(savedFile);
				service.saving = false;
				service.savingFile = "";

				if (service.pendingLoadFile != null && service.pendingLoadFile.length() > 0){
					service.loadCache(service.pendingLoadFile);
					service.pendingLoadFile = "";
				}
			} else if ("com.talsaza.pirith.AudioCacheSaver.broadcast.CANCELLED".equals(action)){
				String cancelledFile = intent.getStringExtra(Extras.FILENAME);
				if (cancelledFile == null || !cancelledFile.equals(service.savingFile)){
					return;
				}
				service.broadcastCancelled(cancelledFile);
				service.saving = false;
				service.savingFile = "";

				if (service.pendingLoadFile != null && service.pendingLoadFile.length() > 0){
					service.loadCache(service.pendingLoadFile);
					service.pendingLoadFile = "";
				}
			} else if ("com.talsaza.pirith.AudioCacheSaver.broadcast.ERROR".equals(action)){
				String errorFile = intent.getStringExtra(Extras.FILENAME);
				if (errorFile == null || !errorFile.equals(service.savingFile)){
					return;
				}
				service.broadcastError();
				service.saving = false;
				service.savingFile = "";

				if (service.pendingLoadFile != null && service.pendingLoadFile.length() > 0){
					service.loadCache(service.pendingLoadFile);
					service.pendingLoadFile = "";
				}
			}
		}
	}


	/**
	 * On LOADED, the map from the broadcast replaces cache and its file becomes autoSaveFile.
	 * Cancel and error only clear the load state, so the previous map and autoSaveFile stay in
	 * use.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		final AudioCacheService service;

		public AudioCacheLoaderReceiver(AudioCacheService service){
			this.service = service;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.talsaza.pirith.AudioCacheLoader.broadcast.LOADED".equals(action)){
				String loadedFile = intent.getStringExtra(Extras.FILENAME);
				// Only the result for the file being loaded is accepted; results for other files
				// are ignored.
				if (loadedFile == null || !loadedFile.equals(service.loadingFile)){
					return;
				}
				service.autoSaveFile = loadedFile;
				// From here on, every delegating method and receiver works on the loaded map.
				service.cache = (AudioCacheMap) intent.getParcelableExtra(Extras.AUDIO_CACHE);
				if (loadedFile.equals(service.pendingLoadFile)){
					service.pendingLoadFile = "";
				}
				service.cache.setListener(new LoadedCacheListener(this));
				service.broadcastLoaded(loadedFile);
				service.loading = false;
				service.loadingFile = "";
			} else if ("com.talsaza.pirith.AudioCacheLoader.broadcast.CANCELLED".equals(action)){
				String cancelledFile = intent.getStringExtra(Extras.FILENAME);
				if (cancelledFile == null || !cancelledFile.equals(service.loadingFile)){
					return;
				}
				service.broadcastCancelled(cancelledFile);
				service.loading = false;
				service.loadingFile = "";
			} else if ("com.talsaza.pirith.AudioCacheLoader.broadcast.ERROR".equals(action)){
				String errorFile = intent.getStringExtra(Extras.FILENAME);
				if (errorFile == null || !errorFile.equals(service.loadingFile)){
					return;
				}
				service.broadcastError();
				service.loading = false;
				service.loadingFile = "";
			}
		}
	}

	/**
	 * The PlaybackListener methods below forward to cache. When cache is null, as after onDestroy,
	 * they return a neutral value: an empty item, an empty string, NONE, -1 or false, and the
	 * setters do nothing.
	 */
	@Override
	public final CacheItem getItem(String uri) {
		return (cache != null)
		? cache.getItem(uri) : CacheItem.empty();
	}

	@Override
	public final String getCacheDirPath() {
		return (cache != null)
		? cache.getCacheDirPath() : "";
	}

	@Override
	public final void setProgressAndStatus(String uri, int progress, CacheStatus status) {
		if (cache != null){
			cache.setProgressAndStatus(uri, progress, status);
		}
	}

	@Override
	public final void setProgress(String uri, int progress) {
		if (cache != null){
			cache.setProgress(uri, progress);
		}

	}

	@Override
	public final void setStatus(String uri, CacheStatus status){
		if (cache != null){
			cache.setStatus(uri, status);
		}
	}

	@Override
	public final void setAvailable(String uri, boolean available) {
		if (cache != null){
			cache.setAvailable(uri, available);
		}
	}

	@Override
	public final void setLocalPath(String uri, String localPath) {
		if (cache != null){
			cache.setLocalPath(uri, localPath);
		}
	}

	@Override
	public final CacheStatus getStatus(String uri) {
		return (cache != null)
		? cache.getStatus(uri) : CacheStatus.NONE;
	}

	@Override
	public final int getProgress(String uri) {
		return (cache != null)
		? cache.getProgress(uri) : -1;
	}

	@Override
	public final boolean isCached(String uri){
		return (cache != null)
		? cache.isCached(uri) : false;
	}

	@Override
	public final String getDisplayName(String uri) {
		return (cache != null)
		? cache.getDisplayName(uri) : "";
	}

	@Override
	public final String getPendingPath(String uri) {
		return (cache != null)
		? cache.getPendingPath(uri) : "";
	}

	@Override
	public final String getLocalPath(String uri) {
		return (cache != null)
		? cache.getLocalPath(uri) : "";
	}

	/**
	 * The listener is kept on the service and not passed to the map, which keeps the listener set
	 * in onCreate or on load.
	 */
	@Override
	public final void setListener(CacheListener listener) {
		this.listener = listener;
	}

	@Override
	public final boolean contains(String uri){
		return (cache != null)
		? cache.contains(uri) : false;
	}

	/**
	 * Unregisters the receivers, then saves to autoSaveFile; saveCache does nothing when that name
	 * is empty. Clearing savingFile first means a save already running for the same file does not
	 * block this final one. The save must come before cache is set to null, because saveCache
	 * returns early without a map.
	 */
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null){
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null){
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFile = "";
		}
		if (loaderReceiver != null){
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFile = "";
		}
		saveCache(autoSaveFile);
		if (cache != null){
			cache.setListener(null);
		}
		cache = null;
	}

	/**
	 * Dispatches on the intent action. SAVE_CACHE and LOAD_CACHE fall back to CACHE_FILE when no
	 * name is given, while START and SET_ITEM do nothing. START_NOT_STICKY means the system does
	 * not restart the service just to resume after it is killed.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
 		String action = intent.getAction();
		if (action.equals(START)){
			return START_NOT_STICKY;
		} else if (action.equals(SAVE_CACHE)){
			String cacheFile = intent.getStringExtra(Extras.FILENAME);
			if (cacheFile == null || cacheFile.length() == 0){
				cacheFile = CACHE_FILE;
			}
			saveCache(cacheFile);
		} else if (action.equals(LOAD_CACHE)){
			String cacheFile = intent.getStringExtra(Extras.FILENAME);
			if (cacheFile == null || cacheFile.length() == 0){
				cacheFile = CACHE_FILE;
			}
			loadCache(cacheFile);
		} else if (action.equals(SET_ITEM)){
			return START_NOT_STICKY;
		} else if (action.equals(DOWNLOAD)){
			String uri = intent.getStringExtra(Extras.FROM_URI);
			boolean overwrite = intent.getBooleanExtra(Extras.OVERWRITE, false);
			boolean autoPlay = intent.getBooleanExtra(Extras.AUTOPLAY, false);
			download(uri, overwrite, autoPlay);
		} else if (action.equals(DELETE)){
			String uri = intent.getStringExtra(Extras.FROM_URI);
			deleteFile(uri);
		}
		return START_NOT_STICKY;
	}

	final void broadcastDownloading(String file, String localPath) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BroadcastActions.DOWNLOADING);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(Extras.FROM_URI, file);
		broadcastIntent.putExtra(Extras.TO_PATH, localPath);
		sendBroadcast(broadcastIntent);
	}

	final void broadcastDownloaded(String file, String localPath, boolean autoPlay) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BroadcastActions.DOWNLOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(Extras.FROM_URI, file);
		broadcastIntent.putExtra(Extras.TO_PATH, localPath);
		broadcastIntent.putExtra(Extras.AUTOPLAY, autoPlay);
		sendBroadcast(broadcastIntent);
	}

	/**
	 * The status travels as its enum name, which CacheStatus.valueOf turns back into the constant.
	 */
	final void broadcastStatusChange(String file, CacheStatus newStatus) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BroadcastActions.STATUS_CHANGE);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(Extras.STATUS, newStatus.name());// enum name
		broadcastIntent.putExtra(Extras.FILE, file);
		sendBroadcast(broadcastIntent);
	}

	final void broadcastError() {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BroadcastActions.ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The empty file marks an error that is not tied to any one file.
		broadcastIntent.putExtra(Extras.FILE, "");// broadcast anonymously
		sendBroadcast(broadcastIntent);
	}

	/**
	 * Uses the FILENAME extra, as SAVED and LOADED do, whereas the ERROR broadcasts use FILE.
	 */
	final void broadcastCancelled(String file) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BroadcastActions.CANCELLED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(Extras.FILENAME, file);
		sendBroadcast(broadcastIntent);
	}

	/**
	 * Actions accepted by onStartCommand.
	 */
	public static final String SAVE_CACHE = "com." +
	"talsaza.pirith.AudioCache.action.SAVE_CACHE";

	public static final String LOAD_CACHE = "com." +
	"talsaza.pirith.AudioCache.action.LOAD_CACHE";

	public static final String START = "com." +
	"talsaza.pirith.AudioCache.action.START";

	public static final String DELETE = "com." +
	"talsaza.pirith.AudioCache.action.DELETE";

	public static final String SET_ITEM = "com." +
	"talsaza.pirith.AudioCache.action.SET_ITEM";

	public static final String DOWNLOAD = "com." +
	"talsaza.pirith.AudioCache.action.DOWNLOAD";

	/**
	 * Default cache file name used by SAVE_CACHE and LOAD_CACHE when the intent carries none.
	 */
	public static final String CACHE_FILE = "com." +
	"talsaza.pirith_cache.dat";

	/**
	 * Actions of the broadcasts this service sends, each with CATEGORY_DEFAULT added.
	 */
	public static class BroadcastActions {
		public static final String ALREADY_IN_CACHE = "com." +
		"talsaza.pirith.AudioCache.broadcast.ALREADY_IN_CACHE";

		public static final String ERROR = "com." +
		"talsaza.pirith.AudioCache.broadcast.ERROR";

		public static final String DOWNLOADED = "com." +
		"talsaza.pirith.AudioCache.broadcast.DOWNLOADED";

		public static final String DELETED = "com." +
		"talsaza.pirith.AudioCache.broadcast.DELETED";

		public static final String LOADED = "com." +
		"talsaza.pirith.AudioCache.broadcast.LOADED";

		public static final String SAVED = "com." +
		"talsaza.pirith.AudioCache.broadcast.SAVED";

		public static final String CANCELLED = "com." +
		"talsaza.pirith.AudioCache.broadcast.CANCELLED";

		public static final String DOWNLOADING = "com." +
		"talsaza.pirith.AudioCache.broadcast.DOWNLOADING";

		public static final String STATUS_CHANGE = "com." +
		"talsaza.pirith.AudioCache.broadcast.STATUS_CHANGE";
	}

	/**
	 * Keys for intent extras. The package-private ones can be used only by code in this package.
	 */
	public static class Extras {
		public static final String ERROR_MESSAGE = "com." +
		"talsaza.pirith.extra.ERROR_MESSAGE";

		public static final String AUTOPLAY = "com." +
		"talsaza.pirith.extra.AUTOPLAY";

		public static final String FILENAME = "com." +
		"talsaza.pirith.extra.FILENAME";

		public static final String STATUS = "com." +
		"talsaza.pirith.extra.STATUS";

		public static final String	FILE = "com." +
		"talsaza.pirith.extra.FILE";

		static final String AUDIO_CACHE = "com." +
		"talsaza.pirith.extra.AUDIO_CACHE";

		static final String UNACCEPTABLE_MIME_TYPES = "com." +
		"talsaza.pirith.extra.UNACCEPTABLE_MIME_TYPES";

		static final String ACCEPT_HEADER = "com." +
		"talsaza.pirith.extra.ACCEPT_HEADER";

		static final String OVERWRITE = "com." +
		"talsaza.pirith.extra.OVERWRITE";

		static final String	TO_PATH = "com." +
		"talsaza.pirith.extra.TO_PATH";

		static final String	FROM_URI = "com." +
		"talsaza.pirith.extra.FROM_URI";
	}
}
