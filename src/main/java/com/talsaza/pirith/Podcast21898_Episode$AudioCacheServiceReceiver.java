/*
 * Updates an episode screen from the audio cache service's broadcasts by matching each action
 * string. LOADED checks a cache file name. Every other branch acts only when its uri extra equals
 * the episode's current uri. Handlers work directly on the episode's package-visible fields and
 * helpers: the status text, the shared download progress bar, the menu items and the bound
 * services. A finished or already cached download can start playback through the episode's
 * startAndBind. A deletion schedules a StatusResetTask on the episode's handler. The episode
 * registers the receiver in onStart and unregisters it in onStop.
 */
package com.talsaza.pirith;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

/**
 * Holds the episode it was built with. The episode creates a new instance in each onStart after
 * the previous one was dropped in onStop.
 */
public class Podcast21898_Episode$AudioCacheServiceReceiver extends BroadcastReceiver {
  final Podcast21898_Episode episode;

  public Podcast21898_Episode$AudioCacheServiceReceiver(Podcast21898_Episode episode) {
    this.episode = episode;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    // LOADED carries a cache file name instead of a uri. Only Podcast21898_cache.dat, the name the
    // episode requests on connect and saves in onStop, matters here, because loading it can change
    // which menu items apply.
    if ("com.talsaza.pirith.AudioCache.broadcast.LOADED".equals(action)) {
      String filename = intent.getStringExtra("com.talsaza.pirith.extra.FILENAME");
      if (filename != null && filename.equals("Podcast21898_cache.dat")) {
        episode.updateMenuItems();
      }
    } else if ("com.talsaza.pirith.AudioCache.broadcast.DOWNLOADING".equals(action)) {
      String fromUri = intent.getStringExtra("com.talsaza.pirith.extra.FROM_URI");
      // The non-empty check keeps an empty extra from matching getCurrentUri, which returns an
      // empty string when no item is shown. The same guard recurs in the branches below.
      if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentUri())) {
        episode.updateMenuItems();
      }
    } else if ("com.talsaza.pirith.AudioCache.broadcast.DOWNLOADED".equals(action)
        || "com.talsaza.pirith.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
      String fromUri = intent.getStringExtra("com.talsaza.pirith.extra.FROM_URI");
      if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentUri())) {
        // The bar reference is looked up lazily and shared with FileDownloaderReceiver. Hiding it
        // here ends the download display even if no final PROGRESS broadcast reached the screen.
        if (episode.downloadProgress == null) {
          episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
        }
        if (episode.downloadProgress != null) {
          episode.downloadProgress.setVisibility(View.GONE);
        }
        episode.updateMenuItems();
        // If the autoplay extra is not passed, we just update the status - otherwise we start playing the track
        boolean autoPlay = intent.getBooleanExtra("com.talsaza.pirith.extra.AUTOPLAY", false);
        if (autoPlay) {
          // The play intent names PLAYER_TYPE 2, the type AudioServiceReceiver accepts, so the
          // player's later state broadcasts update this screen.
          Intent playIntent = new Intent("com.talsaza.pirith.audio.action.PLAY", null,
              episode.getApplicationContext(), AudioService.class);
          episode.showStatus(CacheStatus.PLAYING);
          if (episode.cacheService != null && episode.playlist != null) {
            // seekPos stays -1 when no audio service is bound, and then only the status is stored.
            // Otherwise the player's position is stored with it; for example, a player at 42000
            // stores 42000 together with PLAYING.
            int seekPos = -1;
            if (episode.audioService != null) {
              seekPos = episode.audioService.getPosition();
            }
            if (seekPos != -1) {
              episode.cacheService.setProgressAndStatus(fromUri, seekPos, CacheStatus.PLAYING);
            } else {
              episode.cacheService.setStatus(fromUri, CacheStatus.PLAYING);
            }
          }
          // The shown track index is sent rather than the broadcast's uri. Both name the same
          // track, because fromUri matched getCurrentUri above.
          playIntent.putExtra("com.talsaza.pirith.extra.TRACK_INDEX", episode.trackIndex);
          playIntent.putExtra("com.talsaza.pirith.extra.PLAYER_TYPE", 2);
          episode.startAndBind(playIntent);
        } else {
          episode.showStatus(CacheStatus.DOWNLOADED);
          // The same position bookkeeping as the autoplay branch, but it records DOWNLOADED.
          if (episode.cacheService != null && episode.playlist != null) {
            int seekPos = -1;
            if (episode.audioService != null) {
              seekPos = episode.audioService.getPosition();
            }
            if (seekPos != -1) {
              episode.cacheService.setProgressAndStatus(fromUri, seekPos, CacheStatus.DOWNLOADED);
            } else {
              episode.cacheService.setStatus(fromUri, CacheStatus.DOWNLOADED);
            }
          }
        }
      }
    } else if ("com.talsaza.pirith.AudioCache.broadcast.DELETED".equals(action)) {
      String fromUri = intent.getStringExtra("com.talsaza.pirith.extra.FROM_URI");
      if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentUri())) {
        // The deleted text stays for 4500 ms, after which StatusResetTask replaces it with the
        // cache status. The task is only posted while the handler exists.
        episode.setStatusText(context.getString(R.string.status_deleted));
        if (episode.handler != null) {
          episode.handler.postDelayed(new StatusResetTask(this), 4500L);
        }
        Toast.makeText(episode, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
      }
    } else if ("com.talsaza.pirith.AudioCache.broadcast.CANCELLED".equals(action)) {
      String fromUri = intent.getStringExtra("com.talsaza.pirith.extra.FROM_URI");
      if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentUri())) {
        episode.showStatus(CacheStatus.CANCELLED);
        episode.updateMenuItems();
      }
    } else if ("com.talsaza.pirith.AudioCache.broadcast.ERROR".equals(action)) {
      String fromUri = intent.getStringExtra("com.talsaza.pirith.extra.FROM_URI");
      if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentUri())) {
        String errorMessage = intent.getStringExtra("com.talsaza.pirith.extra.ERROR_MESSAGE");
        // A non-empty message is shown inside the error_message string. An empty or missing one
        // falls back to the generic ERROR label.
        if (errorMessage != null && errorMessage.length() > 0) {
          episode.setStatusText(context.getString(R.string.error_message, errorMessage));
        } else {
          episode.showStatus(CacheStatus.ERROR);
        }
        episode.updateMenuItems();
      }
    } else if ("com.talsaza.pirith.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
      String file = intent.getStringExtra("com.talsaza.pirith.extra.FILE");
      if (file != null && file.length() > 0 && file.equals(episode.getCurrentUri())) {
        String statusName = intent.getStringExtra("com.talsaza.pirith.extra.STATUS");
        if (statusName != null) {
          // The extra must hold the name of a CacheStatus constant; Enum.valueOf throws
          // IllegalArgumentException for any other text.
          CacheStatus status = CacheStatus.valueOf(statusName);
          episode.showStatus(status);
          episode.updateMenuItems();
        }
      }
    }
  }

  /**
   * Replaces the deleted message with the shown track's cache status.
   */
  static class StatusResetTask implements Runnable {
    private final Podcast21898_Episode$AudioCacheServiceReceiver receiver;

    StatusResetTask(Podcast21898_Episode$AudioCacheServiceReceiver receiver) {
      this.receiver = receiver;
    }

    @Override
    public void run() {
      // The uri is read when the task runs, not when the deletion happened. If another track was
      // shown during the delay, that track's status appears. Nothing changes if the cache service
      // is unbound by then.
      receiver.episode.updateStatusFor(receiver.episode.getCurrentUri());
    }
  }
}
