package com.talsaza.pirith;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.File;

/**
 * Bound and started service that plays the tracks of the playlist handed to it. Transport
 * commands arrive as start intents; clients read the state through the binder. The playlist is
 * the caller's own object: its current index and player state are set before every broadcast,
 * so list rows drawn from it follow playback.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    private static final String ACTION = "com.talsaza.pirith.audio.action.";
    private static final String BROADCAST = "com.talsaza.pirith.broadcast.";
    private static final String EXTRA = "com.talsaza.pirith.extra.";
    private static final String CHANNEL = "playback";
    private static final int NOTIFICATION_ID = 1;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final AudioItem emptyItem = new AudioItem("", null, null, null, 0, null, null, null, TrackType.ASSET);
    private MediaPlayer player;
    private AudioCacheService cache;
    private Playlist playlist;
    private AudioItem currentItem;
    private String currentSource;
    private PlayerState state = PlayerState.Stopped;
    private boolean prepared;
    private boolean streaming;
    private boolean manualControl;
    private int pendingSeek = -1;
    private int playerType = 2;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cache = ((LocalBinder<AudioCacheService>) binder).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cache = null;
        }
    };

    /** Broadcasts the position about every second while playing. */
    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            broadcastPosition(getPosition());
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        bindService(new Intent(AudioCacheService.START, null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(ticker);
        unbindService(cacheConnection);
        player.release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * PLAY resumes the item already loaded at TRACK_INDEX, else loads it; without a playlist it
     * is ignored. NEXT and PREVIOUS move the playlist's index and play it. START only creates the
     * service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (getPlayAction().equals(action)) {
            playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", 2);
            if (playlist != null) {
                int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", playlist.getCurrentIndex());
                play(playlist.isValidIndex(index) ? index : 0, intent.getIntExtra(EXTRA + "SEEK_TO", -1));
            }
        } else if (getPauseAction().equals(action)) {
            if (state == PlayerState.Playing || state == PlayerState.Preparing) {
                if (prepared) {
                    player.pause();
                }
                setState(PlayerState.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
            stopSelf();
        } else if (getNextAction().equals(action) && playlist != null) {
            playlist.next(AdvanceReason.MANUAL);
            playCurrent();
        } else if (getPreviousAction().equals(action) && playlist != null) {
            playlist.previous();
            playCurrent();
        }
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    /** Keeps the very object; a playlist handed over in its place is no longer playing. */
    public void setPlaylist(Playlist playlist) {
        if (this.playlist != null && this.playlist != playlist) {
            this.playlist.setPlayerState(PlayerState.Stopped);
        }
        this.playlist = playlist;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public String getPlaylistId() {
        return playlist != null ? playlist.getId() : null;
    }

    /**
     * Re-syncs the playlist just handed over without touching playback: it takes the player
     * state if its current item is the one loaded, else Stopped.
     */
    public void refresh() {
        if (playlist != null) {
            AudioItem item = playlist.getCurrentItem();
            playlist.setPlayerState(item != null && sourceOf(item).equals(currentSource) ? state : PlayerState.Stopped);
        }
    }

    /** Set by every user action; only then does a completed track advance through the playlist. */
    public void setManualControl(boolean manualControl) {
        this.manualControl = manualControl;
    }

    public void setRepeatMode(RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.setRepeatMode(repeatMode);
        }
    }

    public RepeatMode getRepeatMode() {
        return playlist != null ? playlist.getRepeatMode() : RepeatMode.OFF;
    }

    public ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.getShuffleMode() : ShuffleMode.SEQUENTIAL;
    }

    /** In ms; before the player is prepared the position is applied on prepare. */
    public void seekTo(int ms) {
        if (prepared) {
            player.seekTo(ms);
            broadcastPosition(ms);
        } else {
            pendingSeek = ms;
        }
    }

    public PlayerState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    /** An item is loaded: preparing, playing or paused. */
    public boolean isActive() {
        return state != PlayerState.Stopped;
    }

    public boolean isPrepared() {
        return prepared;
    }

    /** The loaded item, or an empty item (uri "") when idle; never null. */
    public AudioItem getCurrentItem() {
        return currentItem != null ? currentItem : emptyItem;
    }

    public int getTrackIndex() {
        return playlist != null ? playlist.getCurrentIndex() : -1;
    }

    /** In ms, 0 until prepared. */
    public int getPosition() {
        return prepared ? player.getCurrentPosition() : 0;
    }

    /** In ms, 0 until prepared and for live streams. */
    public int getDuration() {
        return prepared && !currentItem.getType().isLiveStream() ? player.getDuration() : 0;
    }

    /** The loaded item plays from the network. */
    public boolean isStreaming() {
        return currentItem != null && streaming;
    }

    /** The loaded item plays from the device: an asset, a file or a cached download. */
    public boolean isPlayingLocal() {
        return currentItem != null && !streaming;
    }

    public String getNowPlayingText() {
        if (currentItem == null) {
            return getString(R.string.no_track);
        }
        String title = currentItem.getTitle();
        return title != null && title.length() > 0 ? title : currentItem.getUri();
    }

    /** Resumes the item at index if it is loaded, else loads it. */
    private void play(int index, int seekTo) {
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        if (state != PlayerState.Stopped && sourceOf(item).equals(currentSource)) {
            playlist.setCurrentIndex(index);
            if (seekTo >= 0) {
                seekTo(seekTo);
            }
            if (prepared) {
                player.start();
                setState(PlayerState.Playing);
            } else {
                setState(PlayerState.Preparing);
            }
        } else {
            load(index, seekTo);
        }
    }

    private void playCurrent() {
        int index = playlist.getCurrentIndex();
        if (playlist.isValidIndex(index)) {
            load(index, -1);
        } else {
            stop();
        }
    }

    /**
     * Assets open at folder + "/" + uri, remote items play from their cached copy when there is
     * one and are streamed otherwise.
     */
    private void load(int index, int seekTo) {
        AudioItem item = playlist.getItem(index);
        player.reset();
        prepared = false;
        pendingSeek = seekTo;
        streaming = false;
        playlist.setCurrentIndex(index);
        currentItem = item;
        currentSource = sourceOf(item);
        Intent intent = broadcastIntent("TRACK_CHANGED");
        intent.putExtra(EXTRA + "TRACK_INDEX", index);
        sendBroadcast(intent);
        sendBroadcast(broadcastIntent("NOW_PLAYING_TEXT_CHANGED"));
        try {
            String uri = item.getUri();
            if (item.isAsset()) {
                AssetFileDescriptor afd = getAssets().openFd(currentSource);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else if (cache != null && cache.isCached(uri) && new File(cache.getLocalPath(uri)).exists()) {
                player.setDataSource(cache.getLocalPath(uri));
            } else {
                streaming = item.isRemote();
                player.setDataSource(uri);
            }
            setState(PlayerState.Preparing);
            player.prepareAsync();
        } catch (Exception e) {
            fail();
        }
    }

    private void stop() {
        player.reset();
        prepared = false;
        pendingSeek = -1;
        setState(PlayerState.Stopped);
        currentItem = null;
        currentSource = null;
        sendBroadcast(broadcastIntent("NOW_PLAYING_TEXT_CHANGED"));
    }

    /** Stops, then reports the error, so that the screens show it over the stopped state. */
    private void fail() {
        Intent intent = broadcastIntent("ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.error_message, getCurrentItem().getUri()));
        stop();
        sendBroadcast(intent);
    }

    private String sourceOf(AudioItem item) {
        String folder = playlist.getFolder();
        return !item.isAsset() || folder == null || folder.length() == 0 ? item.getUri() : folder + "/" + item.getUri();
    }

    /** Sets the playlist's player state, then broadcasts it; the notification follows the state. */
    private void setState(PlayerState state) {
        this.state = state;
        if (playlist != null) {
            playlist.setPlayerState(state);
        }
        Intent intent = broadcastIntent("STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", state.name());
        intent.putExtra(EXTRA + "PLAYER_TYPE", playerType);
        intent.putExtra(EXTRA + "CURRENT_ITEM", getCurrentItem());
        sendBroadcast(intent);
        handler.removeCallbacks(ticker);
        if (state == PlayerState.Playing) {
            handler.post(ticker);
        }
        if (state == PlayerState.Stopped) {
            stopForeground(true);
        } else {
            startForeground(NOTIFICATION_ID, buildNotification());
        }
    }

    /** Tapping it opens the playlist's episode screen on the current track. */
    private Notification buildNotification() {
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CHANNEL) : new Notification.Builder(this);
        builder.setSmallIcon(android.R.drawable.ic_media_play).setContentTitle(getNowPlayingText()).setOngoing(true);
        String activity = playlist != null ? playlist.getActivityClassName() : null;
        if (activity != null) {
            Intent intent = new Intent().setClassName(getPackageName(), activity);
            intent.putExtra("TRACK_INDEX", playlist.getCurrentIndex());
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        return builder.build();
    }

    private void broadcastPosition(int ms) {
        Intent intent = broadcastIntent("POSITION_CHANGED");
        intent.putExtra(EXTRA + "SEEK_POSITION", ms);
        intent.putExtra(EXTRA + "FILE", currentItem.getUri());
        sendBroadcast(intent);
    }

    private Intent broadcastIntent(String name) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /** Applies a pending seek and starts, unless a pause came while preparing. */
    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        if (pendingSeek >= 0) {
            player.seekTo(pendingSeek);
            pendingSeek = -1;
        }
        if (state != PlayerState.Paused) {
            player.start();
            setState(PlayerState.Playing);
        }
    }

    /** Follows the repeat mode through the playlist; the end of the list stops. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (manualControl && playlist != null) {
            playlist.next(AdvanceReason.COMPLETED);
            playCurrent();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        return true;
    }
}
