/*
 * Drives AudioService through its start intents, with ShadowMediaPlayer standing in for the player
 * of three remote tracks of 3000 ms each. The test checks the STATE_CHANGED and other broadcasts,
 * the playlist's state, and the foreground notification. setUp registers a real AudioCacheService
 * behind a LocalBinder before the service is created, because creating it binds the cache. It then
 * gives the service a playlist of those tracks. states() clears the recorded broadcasts, so each
 * call reports only what happened since the previous one.
 */
package com.talsaza.pirith;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

/**
 * The service driven through its start intents, with Robolectric's MediaPlayer playing three
 * remote tracks of 3 s each (streamed, as nothing is cached).
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Tracks are this prefix plus 0, 1 or 2 and ".wav"; the same strings are registered with the
     * shadow player and put into the playlist, so each data source is found.
     */
    private static final String URL = "http://localhost:8080/Podcast21882/track";
    private static final String BROADCAST = "com.talsaza.pirith.broadcast.";
    private static final String EXTRA = "com.talsaza.pirith.extra.";

    private Application app;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The host's part: the service binds the cache service in onCreate.
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // Any bindService for this component now gets the LocalBinder around the cache instance;
        // this must happen before AudioService is created.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class),
                new LocalBinder<AudioCacheService>(cache));
        for (int i = 0; i < 3; i++) {
            // Each track gets a duration of 3000 ms and no preparation delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL + i + ".wav"), new MediaInfo(3000, 0));
        }
        playlist = newPlaylist();
        service = Robolectric.buildService(AudioService.class).create().get();
        // Lets the binding callbacks that creating the service queued on the main looper run
        // before the playlist is set.
        idle();
        service.setPlaylist(playlist);
        service.refresh();
        service.setManualControl(true);
    }

    private Playlist newPlaylist() {
        String[] files = {URL + "0.wav", URL + "1.wav", URL + "2.wav"};
        String[] types = {"remote", "remote", "remote"};
        // The descriptions array is empty, so the tracks have no descriptions.
        return new PlaylistBuilder("Podcast21882/podcast_playlist_522861_352275_21882", "Podcast")
                .addTracks(files, new String[] {"One", "Two", "Three"}, new String[0], types).build();
    }

    /**
     * A negative trackIndex or seekTo leaves the matching extras out; PLAYER_TYPE 2 goes with the
     * track index and comes back in STATE_CHANGED.
     */
    private void send(String action, int trackIndex, int seekTo) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        if (trackIndex >= 0) {
            intent.putExtra(EXTRA + "TRACK_INDEX", trackIndex);
            intent.putExtra(EXTRA + "PLAYER_TYPE", 2);
        }
        if (seekTo >= 0) {
            intent.putExtra(EXTRA + "SEEK_TO", seekTo);
        }
        // The intent goes straight to onStartCommand with start id 1, as no started service is
        // delivered by the host.
        service.onStartCommand(intent, 0, 1);
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void idleFor(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private List<Intent> broadcasts(String name) {
        List<Intent> found = new ArrayList<Intent>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ((BROADCAST + name).equals(intent.getAction())) {
                // Every matching broadcast must carry CATEGORY_DEFAULT, or the test fails here.
                assertTrue(intent.hasCategory(Intent.CATEGORY_DEFAULT));
                found.add(intent);
            }
        }
        return found;
    }

    /** The STATE extras of all STATE_CHANGED broadcasts so far, in order, then cleared. */
    private String states() {
        StringBuilder states = new StringBuilder();
        for (Intent intent : broadcasts("STATE_CHANGED")) {
            states.append(states.length() > 0 ? "," : "").append(intent.getStringExtra(EXTRA + "STATE"));
        }
        shadowOf(app).clearBroadcastIntents();
        return states.toString();
    }

    @Test
    public void playPauseResumeAndStop() {
        // Before the looper runs, the track is only Preparing; the idle() below completes
        // preparation and the state moves to Playing.
        send(service.getPlayAction(), 1, -1);
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(PlayerState.Preparing, playlist.getPlayerState());
        assertEquals(1, broadcasts("TRACK_CHANGED").get(0).getIntExtra(EXTRA + "TRACK_INDEX", -1));
        Intent preparing = broadcasts("STATE_CHANGED").get(0);
        assertEquals(2, preparing.getIntExtra(EXTRA + "PLAYER_TYPE", 0));
        assertTrue(playlist.getItem(1).isSameItem((AudioItem) preparing.getParcelableExtra(EXTRA + "CURRENT_ITEM")));
        idle();
        assertEquals("Preparing,Playing", states());
        assertTrue(service.isPlaying() && service.isActive() && service.isPrepared() && service.isStreaming());
        assertEquals(PlayerState.Playing, playlist.getPlayerState());
        assertEquals(3000, service.getDuration());
        assertEquals("Two", service.getNowPlayingText());

        // The ongoing notification opens the episode screen on the current track.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notification);
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("com.talsaza.pirith.Podcast21882_Episode", open.getComponent().getClassName());
        assertEquals(1, open.getIntExtra("TRACK_INDEX", -1));
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, open.getFlags());

        // Advancing the looper clock by 1500 ms produces position broadcasts; the first one
        // already reports at least 1000 ms.
        idleFor(1500);
        Intent position = broadcasts("POSITION_CHANGED").get(0);
        assertEquals(URL + "1.wav", position.getStringExtra(EXTRA + "FILE"));
        assertTrue(position.getIntExtra(EXTRA + "SEEK_POSITION", -1) >= 1000);

        send(service.getPauseAction(), -1, -1);
        assertEquals("Paused", states());
        assertTrue(service.isPaused() && service.isActive());
        // Pausing keeps the service in the foreground; only stop leaves it.
        assertFalse(shadowOf(service).isForegroundStopped());

        // PLAY of the loaded track resumes it at SEEK_TO instead of loading it again.
        send(service.getPlayAction(), 1, 500);
        assertTrue(broadcasts("TRACK_CHANGED").isEmpty());
        assertEquals(500, broadcasts("POSITION_CHANGED").get(0).getIntExtra(EXTRA + "SEEK_POSITION", -1));
        assertEquals("Playing", states());
        idle();
        // idle() does not advance the clock, so the position is still exactly the 500 that was
        // sought to.
        assertEquals(500, service.getPosition());

        send(service.getStopAction(), -1, -1);
        assertEquals("Stopped", states());
        assertTrue(service.isStopped() && !service.isActive() && !service.isPrepared());
        assertEquals(PlayerState.Stopped, playlist.getPlayerState());
        assertEquals(1, playlist.getCurrentIndex());
        // Stop clears the current item to an empty URI and position 0, while the playlist keeps
        // index 1.
        assertEquals("", service.getCurrentItem().getUri());
        assertEquals(0, service.getPosition());
        assertEquals(app.getString(R.string.no_track), service.getNowPlayingText());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void pauseWhilePreparingHoldsTheTrackUntilPlay() {
        // Pause arrives before the looper has run preparation, so preparation ends in Paused, and
        // the later PLAY goes straight to Playing with no second Preparing.
        send(service.getPlayAction(), 0, -1);
        send(service.getPauseAction(), -1, -1);
        idle();
        assertEquals("Preparing,Paused", states());
        assertTrue(service.isPrepared() && service.isPaused());
        send(service.getPlayAction(), 0, -1);
        assertEquals("Playing", states());
    }

    @Test
    public void errorsStopAndBroadcastError() {
        // A data source that cannot be opened.
        ShadowMediaPlayer.addException(DataSource.toDataSource(URL + "2.wav"), new IOException("gone"));
        send(service.getPlayAction(), 2, -1);
        // One ERROR and a bare Stopped: no Preparing state is broadcast when the source cannot be
        // opened.
        assertEquals(1, broadcasts("ERROR").size());
        assertNotNull(broadcasts("ERROR").get(0).getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertEquals("Stopped", states());

        // An error of the player while playing.
        MediaInfo failing = new MediaInfo(3000, 0);
        // Replaces track 0's media info with one that raises a player error 1000 ms into playback,
        // inside the 1500 ms advanced below.
        failing.scheduleErrorAtOffset(1000, 1, -1004);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL + "0.wav"), failing);
        send(service.getPlayAction(), 0, -1);
        idleFor(1500);
        // The count is still 1 because states() at the end of the first case cleared the earlier
        // broadcasts.
        assertEquals(1, broadcasts("ERROR").size());
        assertEquals("Preparing,Playing,Stopped", states());
        assertTrue(service.isStopped());
    }

    @Test
    public void anEqualPlaylistTakesOverWithoutInterruptingPlayback() {
        send(service.getPlayAction(), 1, -1);
        idle();
        Playlist reloaded = newPlaylist();
        // An equal playlist pointing at the loaded track takes over as Playing, and the old
        // playlist is set to Stopped.
        reloaded.setCurrentIndex(1);
        service.setPlaylist(reloaded);
        service.refresh();
        assertSame(reloaded, service.getPlaylist());
        assertEquals(PlayerState.Playing, reloaded.getPlayerState());
        assertEquals(PlayerState.Stopped, playlist.getPlayerState());
        assertTrue(service.isPlaying());

        // A playlist whose current track is not the loaded one is not playing.
        Playlist other = newPlaylist();
        // Index 0 differs from the loaded track 1, so this playlist is left Stopped.
        other.setCurrentIndex(0);
        service.setPlaylist(other);
        service.refresh();
        assertEquals(PlayerState.Stopped, other.getPlayerState());
    }
}
