/*
 * Applies audio cache service broadcasts to the episode screen it was built for. Every action
 * except LOADED acts only when the broadcast's URI extra equals the URI of the track on screen, so
 * events for other tracks are dropped. Download completion hides the progress bar and refreshes
 * the download menu items. It then either starts playback through the audio service or records the
 * track as downloaded, in both cases keeping the player's position when the audio service is
 * bound. All state it touches lives in the activity's package-level fields and is changed through
 * the activity's update methods.
 */
package com.talsaza.pirith;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

public class Podcast21888_Episode$AudioCacheServiceReceiver extends BroadcastReceiver {
  /**
   * The screen whose fields and methods every branch reads and changes; it is set once in the
   * constructor.
   */
  final Podcast21888_Episode activity;

  public Podcast21888_Episode$AudioCacheServiceReceiver(Podcast21888_Episode activity) {
    super();
    this.activity = activity;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    final String action = intent.getAction();

    // LOADED is keyed on the FILENAME extra, not on a track URI. It is compared with the cache
    // file name the activity passes to requestCache and saveCache, so it refreshes the menu
    // whichever track is shown.
    if ("com.talsaza.pirith.AudioCache.broadcast.LOADED".equals(action)) {
      String fromUri = intent.getStringExtra("com.talsaza.pirith.extra.FILENAME"); // Saved filename.
      if (fromUri != null && fromUri.equals("Podcast21888_cache.dat")) {
        // Update Download option state.
        activity.updateDownloadMenuItems();
      }
    }
    else if ("com.talsaza.pirith.AudioCache.broadcast.DOWNLOADING".equals(action)) {
      String fromUri = intent.getStringExtra("com.talsaza.pirith.extra.FROM_URI");
      // This guard is repeated in the later branches. A null or empty extra never matches, and
      // getCurrentUri returns an empty string when no track is shown, so nothing matches then
      // either.
      if (fromUri != null && fromUri.length() > 0 && fromUri.equals(activity.getCurrentUri())) {
        // Update Download option state.
        activity.updateDownloadMenuItems();
      }
    }
    else if ("com.talsaza.pirith.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.talsaza.pirith.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
      // DOWNLOADED and ALREADY_IN_CACHE take the same path, because either way the file is now
      // local for the shown track.
      String fromUri = intent.getStringExtra("com.talsaza.pirith.extra.FROM_URI");
      if (fromUri != null && fromUri.length() > 0 && fromUri.equals(activity.getCurrentUri())) {
        // Hide download progress.
        if (activity.downloadProgress == null)
          activity.downloadProgress = (ProgressBar) activity.findViewById(R.id.download_progress);
        // The bar is looked up lazily and kept in the activity field for the other receivers. If
        // the layout has no such view, nothing is hidden.
        if (activity.downloadProgress != null)
          activity.downloadProgress.setVisibility(View.GONE);

        activity.updateDownloadMenuItems();
        // Auto-play track?
        boolean autoplay = intent.getBooleanExtra("com.talsaza.pirith.extra.AUTOPLAY", false);
        // AUTOPLAY defaults to false, so a broadcast without it only marks the track downloaded.
        // The activity's fallback intents set it true for Download and Play and false for
        // Download.
        if (autoplay) {
          // The intent is built here but sent only after the status has been written, so the cache
          // already holds PLAYING when the service gets the request.
          Intent playIntent = new Intent("com.talsaza.pirith.audio.action.PLAY", null, activity.getApplicationContext(), AudioService.class);
          activity.updateStatus(CacheStatus.PLAYING);
          // Set playback position.
          if (fromUri != null && activity.audioCache != null && activity.playlist != null) {
            // -1 means no position is known. It stays -1 while the audio service is unbound, and
            // then only the status is stored, leaving any cached progress as it was. Example:
            // service bound at 42000 ms gives setProgressAndStatus(uri, 42000, PLAYING).
            int progress = -1;
            if (activity.audioService != null)
              progress = activity.audioService.getPosition();
            if (progress != -1)
              activity.audioCache.setProgressAndStatus(fromUri, progress, CacheStatus.PLAYING);
            else
              activity.audioCache.setStatus(fromUri, CacheStatus.PLAYING);
          }
          // Uses the same track index and player type 2 as the play intents in startPlayback; the
          // state receiver requires type 2 before it updates the controls.
          playIntent.putExtra("com.talsaza.pirith.extra.TRACK_INDEX", activity.trackIndex);
          playIntent.putExtra("com.talsaza.pirith.extra.PLAYER_TYPE", 2);
          // startAudioService starts the service and binds it when it is not yet bound.
          activity.startAudioService(playIntent);
        }
        else { // Downloaded for later playback (do not play).
          // Download-only case: same position handling as above, but the stored and shown status
          // is DOWNLOADED.
          activity.updateStatus(CacheStatus.DOWNLOADED);
          // Set playback position.
          if (fromUri != null && activity.audioCache != null && activity.playlist != null) {
            int progress = -1;
            if (activity.audioService != null)
              progress = activity.audioService.getPosition();
            if (progress != -1)
              activity.audioCache.setProgressAndStatus(fromUri, progress, CacheStatus.DOWNLOADED);
            else
              activity.audioCache.setStatus(fromUri, CacheStatus.DOWNLOADED);
          }
        }
      }
    }
    else if ("com.talsaza.pirith.AudioCache.broadcast.DELETED".equals(action)) {
      String fromUri = intent.getStringExtra("com.talsaza.pirith.extra.FROM_URI");
      if (fromUri != null && fromUri.length() > 0 && fromUri.equals(activity.getCurrentUri())) {
        activity.showStatus(context.getString(R.string.status_deleted));

        // The clear is posted 4500 ms later. If another status is shown in the meantime, the
        // runnable still blanks it.
        if (activity.handler != null) {
          // Clear status.
          activity.handler.postDelayed(new ClearStatusRunnable(this), 4500);
        }
        Toast.makeText(activity, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
      }
    }
    else if ("com.talsaza.pirith.AudioCache.broadcast.CANCELLED".equals(action)) {
      String fromUri = intent.getStringExtra("com.talsaza.pirith.extra.FROM_URI");
      if (fromUri != null && fromUri.length() > 0 && fromUri.equals(activity.getCurrentUri())) {
        activity.updateStatus(CacheStatus.CANCELLED);
        activity.updateDownloadMenuItems();
      }
    }
    else if ("com.talsaza.pirith.AudioCache.broadcast.ERROR".equals(action)) {
      String fromUri = intent.getStringExtra("com.talsaza.pirith.extra.FROM_URI");
      if (fromUri != null && fromUri.length() > 0 && fromUri.equals(activity.getCurrentUri())) {
        // A non-empty message is shown through the error_message format; otherwise the generic
        // ERROR label comes from updateStatus.
        String errorMessage = intent.getStringExtra("com.talsaza.pirith.extra.ERROR_MESSAGE");
        if (errorMessage != null && errorMessage.length() > 0)
          activity.showStatus(context.getString(R.string.error_message, errorMessage));
        else
          activity.updateStatus(CacheStatus.ERROR);
        activity.updateDownloadMenuItems();
      }
    }
    else if ("com.talsaza.pirith.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
      // STATUS_CHANGE carries its URI in the FILE extra, not FROM_URI.
      String fileUri = intent.getStringExtra("com.talsaza.pirith.extra.FILE");
      if (fileUri != null && fileUri.length() > 0 && fileUri.equals(activity.getCurrentUri())) {
        String statusString = intent.getStringExtra("com.talsaza.pirith.extra.STATUS");
        if (statusString != null) {
          // valueOf throws IllegalArgumentException for a string that is not a CacheStatus
          // constant name, and it is not caught here.
          CacheStatus status = CacheStatus.valueOf(statusString);
          activity.updateStatus(status);
          activity.updateDownloadMenuItems();
        }
      }
    }
  }

  /**
   * Posted by the DELETED branch; it holds the receiver only to reach its activity.
   */
  static class ClearStatusRunnable implements Runnable {
    private final Podcast21888_Episode$AudioCacheServiceReceiver receiver;

    ClearStatusRunnable(Podcast21888_Episode$AudioCacheServiceReceiver receiver) {
      this.receiver = receiver;
    }

    @Override
    public void run() {
      // Blanks the status text whatever it shows at that moment.
      receiver.activity.showStatus("");
    }
  }
}
