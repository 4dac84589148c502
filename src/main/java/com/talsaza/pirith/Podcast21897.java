/*
 * Builds this podcast's Playlist from four parallel string arrays and shows it through
 * PlaylistAdapter. Once AudioService is bound, syncServicePlaylist may swap in the service's own
 * instance, so the rows and the transport buttons work on the list that is actually playing. prev
 * and next go to the service only when it plays this exact list; otherwise they move this list's
 * selection, which a later play then starts from. A row click stores the playlist in
 * Podcast21897_PlaylistManager for the episode screen.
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
import android.widget.LinearLayout;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

/**
 * List screen for this podcast's playlist, built from the array resources. A row opens
 * Podcast21897_Episode with the playlist handed over through Podcast21897_PlaylistManager. While
 * started it binds AudioService for the transport buttons and redraws the rows on its broadcasts.
 */
public class Podcast21897 extends SherlockListActivity implements View.OnClickListener {
    /**
     * Shared by all instances; getStyle returns the key as given, here "list".
     */
    private static ThemeHelper themeHelper = new ThemeHelper();

    /**
     * Built in onCreate and replaced by the service's instance when syncServicePlaylist finds a
     * match, so the adapter and this field must always be updated together.
     */
    Playlist playlist;
    AudioService audioService;
    private boolean serviceBound;
    private ServiceConnection audioServiceConnection = new AudioServiceConnection(this);
    private BroadcastReceiver audioServiceReceiver;
    /**
     * Holds MenuHelper.getThemeId rather than a row, and is used again in onStart to restyle the
     * action bar.
     */
    private int selectedIndex = -1;
    private ImageView backgroundImage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);

        selectedIndex = MenuHelper.getThemeId(this);
        ActionBar actionBar = getSupportActionBar();
        MenuHelper.setupActionBar(actionBar, false, themeHelper.getStyle(this, "list"));
        MenuHelper.applyTheme(this, actionBar, selectedIndex);

        backgroundImage = (ImageView) findViewById(R.id.background_image);
        ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.podcast21897_background_image);

        // The four arrays are read in parallel, one entry per track; the playlist is MANUAL,
        // SEQUENTIAL and repeats nothing, and names the episode class that shows a track.
        playlist = new PlaylistBuilder(this).setPath("Podcast21897/podcast_playlist_522861_352275_21897")
                .setTracks(this, R.array.Podcast21897_track_files, R.array.Podcast21897_track_titles, R.array.Podcast21897_track_descriptions, R.array.Podcast21897_track_types)
                .setType(PlaylistType.MANUAL).setShuffleMode(ShuffleMode.SEQUENTIAL).setRepeatMode(RepeatMode.OFF).setActivityClassName("com.talsaza.pirith.Podcast21897_Episode").build();
        // The adapter holds its own reference to the playlist, so replacing the field alone would
        // not change the rows.
        setListAdapter(new PlaylistAdapter(this, playlist, null, R.layout.podcast_list_row_podcast21897));

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Unlike the episode screen, this one passes the content layout to LifecycleHelper.
        LifecycleHelper.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));
        ThemeHelper2.apply(this);
    }

    /** Takes over the service's copy of this playlist, so that the rows show what it plays. */
    void syncServicePlaylist() {
        // Called only from onServiceConnected, so audioService is non-null here.
        Playlist servicePlaylist = audioService.getPlaylist();
        // When isSamePlaylist reports a match, the service's object is adopted so that its current
        // index and player state show in the rows; otherwise the built list stays.
        if (playlist.isSamePlaylist(servicePlaylist)) {
            playlist = servicePlaylist;
            ((PlaylistAdapter) getListAdapter()).setPlaylist(playlist);
        }
    }

    /**
     * The transport buttons of audio_list, once the service is bound. The shuffle and repeat boxes
     * change nothing.
     */
    @Override
    public void onClick(View view) {
        // Before the bind completes, all transport buttons are ignored.
        if (audioService == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            // Hands this list to the service, so that TRACK_INDEX refers to it.
            audioService.setPlaylist(playlist);
            audioService.refresh();
            // Same order as the episode screen: set the playlist, refresh, then manual control,
            // all before the PLAY intent.
            audioService.setManualControl(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, AudioService.class);
            // The track is the list's current index, which prev and next move while the service
            // plays another list.
            intent.putExtra("com.talsaza.pirith.extra.TRACK_INDEX", playlist.getCurrentIndex());
            intent.putExtra("com.talsaza.pirith.extra.PLAYER_TYPE", 2);
            startService(intent);
        }
        else if (id == R.id.pause) {
            // The action strings come from the service, so these intents need the bound instance.
            startService(new Intent(audioService.getPauseAction(), null, this, AudioService.class));
        }
        else if (id == R.id.stop) {
            startService(new Intent(audioService.getStopAction(), null, this, AudioService.class));
        }
        else if (id == R.id.prev || id == R.id.next) {
            // Only when the service plays this very object does skipping go to the service; a list
            // that merely matches by isSamePlaylist but is another object takes the local branch.
            if (playlist.isIdentical(audioService.getPlaylist())) {
                String action = id == R.id.prev ? audioService.getPreviousAction() : audioService.getNextAction();
                startService(new Intent(action, null, this, AudioService.class));
            }
            else {
                // The service plays another list: only the selection moves.
                if (id == R.id.prev) {
                    playlist.previous();
                }
                else {
                    // MANUAL is passed as the reason for this advance; previous takes no reason.
                    playlist.next(AdvanceReason.MANUAL);
                }
                ((PlaylistAdapter) getListAdapter()).notifyDataSetChanged();
            }
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Must come before startActivity, because the episode screen reads the manager in onCreate
        // and onNewIntent.
        Podcast21897_PlaylistManager.setPlaylist(playlist);
        Intent intent = new Intent(this, Podcast21897_Episode.class);
        // If an episode screen is already in the task, the activities above it are cleared rather
        // than a new one being stacked on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The row position is used as the track index.
        intent.putExtra("TRACK_INDEX", position);
        startActivity(intent);
        super.onListItemClick(l, v, position, id);
    }

    @Override
    protected void onStart() {
        super.onStart();
        LifecycleHelper.onStart(this);
        // Restyles the action bar with the value read in onCreate.
        MenuHelper.updateActionBar(getSupportActionBar(), selectedIndex);

        Intent intent = new Intent("com.talsaza.pirith.audio.action.START", null, this, AudioService.class);
        intent.putExtra("com.talsaza.pirith.extra.PLAYER_TYPE", 2);
        // The bind result decides whether onStop unbinds; the service arrives later through
        // AudioServiceConnection.
        serviceBound = bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);

        IntentFilter filter = new IntentFilter("com.talsaza.pirith.broadcast.STATE_CHANGED");
        filter.addAction("com.talsaza.pirith.broadcast.TRACK_CHANGED");
        // Intents that carry CATEGORY_DEFAULT still match, since every category of an intent must
        // appear in the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        audioServiceReceiver = new AudioServiceReceiver(this);
        registerReceiver(audioServiceReceiver, filter);
        ((PlaylistAdapter) getListAdapter()).notifyDataSetChanged();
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
        // Paired with registerReceiver in onStart; after this no broadcast redraws the rows.
        unregisterReceiver(audioServiceReceiver);
        audioServiceReceiver = null;
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
        }
        // Unbinding does not call onServiceDisconnected, so the field is cleared by hand.
        audioService = null;
        LifecycleHelper.onStop(this);
    }

    @Override
    protected void onDestroy() {
        LifecycleHelper.onDestroy(this);
        super.onDestroy();
        // Drops the bitmap so it can be collected.
        backgroundImage.setImageDrawable(null);
        // The view is gone from here on; nothing after onDestroy may use it.
        backgroundImage = null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuHelper.addCommonItems(getSupportMenuInflater(), menu, true);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return MenuHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog id 0 comes from DialogFactory; other ids are handled by the superclass.
        if (id == 0) {
            return DialogFactory.create(this);
        }
        return super.onCreateDialog(id);
    }

    static class AudioServiceConnection implements ServiceConnection {
        private final Podcast21897 activity;

        AudioServiceConnection(Podcast21897 activity) {
            this.activity = activity;
        }

        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            activity.audioService = ((LocalBinder<AudioService>) binder).getService();
            // The sync needs the service, so it can only run once the bind completes.
            activity.syncServicePlaylist();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Called only when the connection is lost, not on unbind.
            activity.audioService = null;
        }
    }

    /** The service updates the playlist it plays before it broadcasts, so a redraw shows the change. */
    static class AudioServiceReceiver extends BroadcastReceiver {
        private final Podcast21897 activity;

        AudioServiceReceiver(Podcast21897 activity) {
            this.activity = activity;
        }

        /**
         * Every matched broadcast redraws all rows; the action and extras are not looked at.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            ((PlaylistAdapter) activity.getListAdapter()).notifyDataSetChanged();
        }
    }
}
