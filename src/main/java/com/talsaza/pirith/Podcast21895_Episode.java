/*
 * Fills the episode layout from the Playlist that Podcast21895_PlaylistManager holds, and keeps
 * the play and pause buttons in step with AudioService. Three paths update the screen: showTrack
 * from onCreate and onNewIntent, the bind callback once the service is connected, and the
 * broadcast receiver on each state or track change. A play click hands the same playlist object to
 * the service before it starts PLAY with the shown index. The screen reads no state from the
 * service itself; updatePlayButtons asks the playlist, which the service changes in place.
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
import android.os.IBinder;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

/**
 * One episode of the playlist that Podcast21895 hands over through Podcast21895_PlaylistManager:
 * the track at TRACK_INDEX, played and paused through AudioService. The service is bound and the
 * state receiver registered in onStart, and both are undone in onStop.
 */
public class Podcast21895_Episode extends SherlockActivity implements View.OnClickListener {
    /**
     * Shared by all instances; its getStyle returns the key unchanged, so the action bar gets the
     * style named "list".
     */
    private static ThemeHelper themeHelper = new ThemeHelper();

    Playlist playlist;
    /**
     * Stays -1 until showTrack accepts an index, so a click on play before any track is shown
     * fails the isValidIndex check.
     */
    int trackIndex = -1;
    /**
     * Set by AudioServiceConnection and cleared in onStop, so it is non-null only between the bind
     * callback and the next stop.
     */
    AudioService audioService;
    /**
     * Result of bindService; onStop unbinds only when this is true, because unbinding a connection
     * that was never bound throws IllegalArgumentException.
     */
    private boolean serviceBound;
    /**
     * Created once per activity, because bindService and unbindService must be given the same
     * connection object.
     */
    private ServiceConnection audioServiceConnection = new AudioServiceConnection(this);
    private BroadcastReceiver audioServiceReceiver;
    private ImageView backgroundImage;

    /** Shows the track at index of the playlist; an index without an item leaves the screen as it is. */
    void showTrack(int index) {
        // With no playlist from the manager, item is null and nothing changes, so trackIndex keeps
        // its old value.
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) {
            return;
        }
        // Set only after an item is found, so trackIndex always names a shown track or is still
        // -1.
        trackIndex = index;
        ((TextView) findViewById(R.id.title_text)).setText(item.getTitle());
        ((TextView) findViewById(R.id.track_text)).setText(getString(R.string.x_of_y, index + 1, playlist.size()));
        // A null description falls back to the no_description string, so the text never keeps the
        // previous track's description.
        String description = item.getDescription();
        ((TextView) findViewById(R.id.description_text)).setText(description != null ? description : getString(R.string.no_description));
        // Runs after trackIndex changes, because which button shows depends on it.
        updatePlayButtons();
    }

    /** Pause shows while the playlist plays the shown track, play otherwise. */
    void updatePlayButtons() {
        // Both conditions are needed: if the service is playing track 3 of this playlist while the
        // screen shows track 5, play shows.
        boolean playing = playlist != null && playlist.getPlayerState() == PlayerState.Playing
                && playlist.getCurrentIndex() == trackIndex;
        // The two visibilities are always opposite, so exactly one of the buttons is visible.
        findViewById(R.id.play).setVisibility(playing ? View.GONE : View.VISIBLE);
        findViewById(R.id.pause).setVisibility(playing ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.play) {
            // Without a bound service, a playlist or a valid index, the click does nothing at all.
            if (audioService != null && playlist != null && playlist.isValidIndex(trackIndex)) {
                // The service gets this screen's playlist object, so the TRACK_INDEX below indexes
                // the same list that is shown here.
                audioService.setPlaylist(playlist);
                audioService.refresh();
                audioService.setManualControl(true);
                Intent intent = new Intent("com.talsaza.pirith.audio.action.PLAY", null, this, AudioService.class);
                intent.putExtra("com.talsaza.pirith.extra.TRACK_INDEX", trackIndex);
                // Same PLAYER_TYPE value as the bind intent in onStart.
                intent.putExtra("com.talsaza.pirith.extra.PLAYER_TYPE", 2);
                startService(intent);
            }
        }
        else if (view.getId() == R.id.pause) {
            // Sent as a started-service intent, so pause works even while audioService is still
            // null.
            startService(new Intent("com.talsaza.pirith.audio.action.PAUSE", null, this, AudioService.class));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.podcast_episode_podcast21895);

        findViewById(R.id.play).setOnClickListener(this);
        findViewById(R.id.pause).setOnClickListener(this);

        ActionBar actionBar = getSupportActionBar();
        MenuHelper.setupActionBar(actionBar, true, themeHelper.getStyle(this, "list"));
        // The title is looked up under the list screen's class name, so the episode shows the same
        // title as the podcast list.
        MenuHelper.setTitle(actionBar, MenuHelper.getTitle(this, MenuHelper.findTitleIndex(this, "com.talsaza.pirith.Podcast21895")));

        backgroundImage = (ImageView) findViewById(R.id.background_image);
        ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.podcast21895_background_image);

        // The list screen stores the playlist in the manager before it starts this activity; if
        // the manager holds none, showTrack changes nothing.
        playlist = Podcast21895_PlaylistManager.getCurrentPlaylist();
        // Without the extra, index is -1 and showTrack leaves the screen empty.
        int index = getIntent().getIntExtra("TRACK_INDEX", -1);
        if (savedInstanceState != null) {
            // The saved track wins over the extra: after an onNewIntent with no TRACK_INDEX the
            // screen keeps showing, say, track 2, and a rotation restores 2 rather than -1.
            index = savedInstanceState.getInt("Track", index);
        }
        showTrack(index);

        // Volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LifecycleHelper.onCreate(this);
    }

    /** The list and the service's notification reopen this screen with TRACK_INDEX. */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Later calls to getIntent now return the new intent rather than the one the activity was
        // created with.
        setIntent(intent);
        Playlist newPlaylist = Podcast21895_PlaylistManager.getCurrentPlaylist();
        // A null playlist from the manager keeps the one already shown.
        if (newPlaylist != null) {
            playlist = newPlaylist;
        }
        showTrack(intent.getIntExtra("TRACK_INDEX", -1));
    }

    @Override
    protected void onStart() {
        super.onStart();
        LifecycleHelper.onStart(this);

        Intent intent = new Intent("com.talsaza.pirith.audio.action.START", null, this, AudioService.class);
        intent.putExtra("com.talsaza.pirith.extra.PLAYER_TYPE", 2);
        // BIND_AUTO_CREATE creates the service if needed; the connection callback comes later on
        // the main thread, so audioService is still null when onStart returns.
        serviceBound = bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);

        IntentFilter filter = new IntentFilter("com.talsaza.pirith.broadcast.STATE_CHANGED");
        filter.addAction("com.talsaza.pirith.broadcast.TRACK_CHANGED");
        // Intents that carry CATEGORY_DEFAULT still match, because every category of an intent
        // must be listed in the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // A new receiver is made on each start and dropped in onStop, so it never outlives the
        // started state.
        audioServiceReceiver = new AudioServiceReceiver(this);
        registerReceiver(audioServiceReceiver, filter);
        // The player may have changed while the receiver was unregistered, so the buttons are
        // refreshed now rather than waiting for the next broadcast.
        updatePlayButtons();
    }

    @Override
    protected void onResume() {
        super.onResume();
        LifecycleHelper.onResume(this);
    }

    @Override
    protected void onPause() {
        LifecycleHelper.onPause(this);
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Paired with the registration in onStart; calling this without a matching registration
        // would throw.
        unregisterReceiver(audioServiceReceiver);
        audioServiceReceiver = null;
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
        }
        // Cleared here because unbinding does not call onServiceDisconnected.
        audioService = null;
        LifecycleHelper.onStop(this);
    }

    @Override
    protected void onDestroy() {
        LifecycleHelper.onDestroy(this);
        super.onDestroy();
        // Drops the bitmap so it can be collected.
        backgroundImage.setImageDrawable(null);
        // Null after onDestroy, so nothing may touch the image view after this point.
        backgroundImage = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves -1 when no track was ever shown.
        outState.putInt("Track", trackIndex);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuHelper.addCommonItems(getSupportMenuInflater(), menu, true);
        return super.onCreateOptionsMenu(menu);
    }

    /** Up and About come from MenuHelper's common items. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return MenuHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog id 0 is built by DialogFactory; any other id falls through to the default
        // handling.
        if (id == 0) {
            return DialogFactory.create(this);
        }
        return super.onCreateDialog(id);
    }

    /**
     * A static class that holds the activity explicitly, rather than an inner class.
     */
    static class AudioServiceConnection implements ServiceConnection {
        private final Podcast21895_Episode episode;

        AudioServiceConnection(Podcast21895_Episode episode) {
            this.episode = episode;
        }

        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast only holds for a binder from the same process; the LocalBinder hands back
            // the service object itself.
            episode.audioService = ((LocalBinder<AudioService>) binder).getService();
            // Buttons are refreshed once the service is known, because onStart ran before the bind
            // completed.
            episode.updatePlayButtons();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Called only when the service is lost unexpectedly, not on unbind, so onStop clears
            // the field as well.
            episode.audioService = null;
        }
    }

    /** The service sets the state on the playlist it plays before it broadcasts STATE_CHANGED. */
    static class AudioServiceReceiver extends BroadcastReceiver {
        private final Podcast21895_Episode episode;

        AudioServiceReceiver(Podcast21895_Episode episode) {
            this.episode = episode;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // STATE_CHANGED and TRACK_CHANGED get the same handling, and the intent's extras are
            // never read.
            episode.updatePlayButtons();
        }
    }
}
