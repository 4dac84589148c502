/*
 * Mirrors audio-cache broadcasts onto the episode screen that created it. Every branch except
 * LOADED first checks that the broadcast's URI matches episode.getCurrentUri(), so events for
 * other tracks are ignored. That URI is FROM_URI, or FILE for STATUS_CHANGE. LOADED instead
 * matches the cache file name the screen saves in onStop and requests on connect. Matching events
 * update the status line and the download menu items. DOWNLOADED and ALREADY_IN_CACHE also hide
 * the download bar and record the new status in the cache. When AUTOPLAY is set, they start
 * playback through the episode's startAudioService.
 */
package com.talsaza.pirith;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

public class Podcast21894_Episode$AudioCacheServiceReceiver
  extends BroadcastReceiver
{
  /**
   * Screen whose package-visible fields and views every branch reads and updates directly; set
   * once in the constructor.
   */
  final Podcast21894_Episode episode;

  public Podcast21894_Episode$AudioCacheServiceReceiver(Podcast21894_Episode episode) {
    this.episode = episode;
  }
  
  @Override
  public void onReceive(Context context, Intent intent)
  {
    String action = intent.getAction();
    // Only the cache file this screen saves and requests triggers a menu refresh, since cached
    // states decide which download items are shown.
    if ("com.talsaza.pirith.AudioCache.broadcast.LOADED".equals(action))
    {
      String fileName = intent.getStringExtra("com.talsaza.pirith.extra.FILENAME");
      if ((fileName != null) && (fileName.equals("Podcast21894_cache.dat"))) {
        this.episode.updateDownloadMenuItems();
      }
    }
    else if ("com.talsaza.pirith.AudioCache.broadcast.DOWNLOADING".equals(action))
    {
      String uri = intent.getStringExtra("com.talsaza.pirith.extra.FROM_URI");
      if ((uri != null) && (uri.length() > 0) && (uri.equals(this.episode.getCurrentUri()))) {
        this.episode.updateDownloadMenuItems();
      }
    }
    else if (("com.talsaza.pirith.AudioCache.broadcast.DOWNLOADED".equals(action)) || ("com.talsaza.pirith.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)))
    {
      String uri = intent.getStringExtra("com.talsaza.pirith.extra.FROM_URI");
      if ((uri == null) || (uri.length() <= 0) || (!uri.equals(this.episode.getCurrentUri()))) {
        return;
      }
      // The view reference is kept on the episode the first time any receiver needs it; if the
      // layout has no such view it stays null and hiding is skipped.
      if (this.episode.downloadProgress == null) {
    	  this.episode.downloadProgress = ((ProgressBar)this.episode.findViewById(R.id.download_progress));
      }
      if (this.episode.downloadProgress != null) {
    	  this.episode.downloadProgress.setVisibility(View.GONE);
      }
      this.episode.updateDownloadMenuItems();
      // AUTOPLAY decides between starting playback of the now-cached track and only showing
      // DOWNLOADED; a missing extra counts as false. The intent-based request from the
      // download-and-play item sets it true.
      if (intent.getBooleanExtra("com.talsaza.pirith.extra.AUTOPLAY", false))
      {
        Intent playIntent = new Intent("com.talsaza.pirith.audio.action.PLAY", null, this.episode.getApplicationContext(), AudioService.class);
        this.episode.updateStatusText(CacheStatus.PLAYING);
        if ((uri != null) && (this.episode.audioCache != null) && (this.episode.playlist != null)) {
          // -1 means no position is known: with no bound player only the status is stored,
          // otherwise the player's current position is stored with it. The same pattern repeats in
          // the DOWNLOADED-only branch below.
          int currentPosition = -1;
          if (this.episode.audioService != null) {
            currentPosition = this.episode.audioService.getPosition();
          }
          if (currentPosition != -1) {
            this.episode.audioCache.setProgressAndStatus(uri, currentPosition, CacheStatus.PLAYING);
          }
          else {
            this.episode.audioCache.setStatus(uri, CacheStatus.PLAYING);
          }
        }
        playIntent.putExtra("com.talsaza.pirith.extra.TRACK_INDEX", this.episode.currentTrackIndex);
        playIntent.putExtra("com.talsaza.pirith.extra.PLAYER_TYPE", 2);
        this.episode.startAudioService(playIntent);
      }
      else
      {
        this.episode.updateStatusText(CacheStatus.DOWNLOADED);
        if ((uri != null) && (this.episode.audioCache != null) && (this.episode.playlist != null))
        {
          int currentPosition = -1;
          if (this.episode.audioService != null) {
            currentPosition = this.episode.audioService.getPosition();
          }
          if (currentPosition != -1) {
            this.episode.audioCache.setProgressAndStatus(uri, currentPosition, CacheStatus.DOWNLOADED);
          }
          else {
            this.episode.audioCache.setStatus(uri, CacheStatus.DOWNLOADED);
          }
        }
      }
    }
    else if ("com.talsaza.pirith.AudioCache.broadcast.DELETED".equals(action))
    {
      String uri = intent.getStringExtra("com.talsaza.pirith.extra.FROM_URI");
      if ((uri != null) && (uri.length() > 0) && (uri.equals(this.episode.getCurrentUri())))
      {
        this.episode.setStatusText(context.getString(R.string.status_deleted));
        if (this.episode.handler != null) {
          this.episode.handler.postDelayed(new ClearStatusRunnable(this), 4500L);
        }
        Toast.makeText(this.episode, context.getString(R.string.downloaded_file_deleted), 1).show();
      }
    }
    else if ("com.talsaza.pirith.AudioCache.broadcast.CANCELLED".equals(action))
    {
      String uri = intent.getStringExtra("com.talsaza.pirith.extra.FROM_URI");
      if ((uri != null) && (uri.length() > 0) && (uri.equals(this.episode.getCurrentUri())))
      {
        this.episode.updateStatusText(CacheStatus.CANCELLED);
        this.episode.updateDownloadMenuItems();
      }
    }
    else if ("com.talsaza.pirith.AudioCache.broadcast.ERROR".equals(action))
    {
      String uri = intent.getStringExtra("com.talsaza.pirith.extra.FROM_URI");
      if ((uri != null) && (uri.length() > 0) && (uri.equals(this.episode.getCurrentUri())))
      {
        String errorMessage = intent.getStringExtra("com.talsaza.pirith.extra.ERROR_MESSAGE");
        // A non-empty message from the service is shown through the error_message format; a
        // missing or empty one falls back to the generic ERROR label.
        if ((errorMessage != null) && (errorMessage.length() > 0)) {
          this.episode.setStatusText(context.getString(R.string.error_message, new Object[] { errorMessage }));
        } else {
          this.episode.updateStatusText(CacheStatus.ERROR);
        }
        this.episode.updateDownloadMenuItems();
      }
    }
    else if ("com.talsaza.pirith.AudioCache.broadcast.STATUS_CHANGE".equals(action))
    {
      String uri = intent.getStringExtra("com.talsaza.pirith.extra.FILE");
      if ((uri != null) && (uri.length() > 0) && (uri.equals(this.episode.getCurrentUri())))
      {
        String statusStr = intent.getStringExtra("com.talsaza.pirith.extra.STATUS");
        if (statusStr != null)
        {
          // The STATUS extra must be the exact name of a CacheStatus constant; Enum.valueOf throws
          // IllegalArgumentException for any other string.
          CacheStatus status = CacheStatus.valueOf(statusStr);
          this.episode.updateStatusText(status);
          this.episode.updateDownloadMenuItems();
        }
      }
    }
  }

  /**
   * Clears the deleted message from the status line.
   */
  static class ClearStatusRunnable implements Runnable
  {
    private final Podcast21894_Episode$AudioCacheServiceReceiver receiver;

    ClearStatusRunnable(Podcast21894_Episode$AudioCacheServiceReceiver receiver)
    {
      this.receiver = receiver;
    }

    @Override
    public void run()
    {
      // Clears whatever status text is showing when it runs, not only the deleted message, if
      // another update replaced it in the meantime.
      this.receiver.episode.setStatusText("");
    }
  }
}
