/*
 * Reacts to broadcasts from the audio cache service for the list activity it holds. A status
 * change redraws the list rows. A finished or already cached download of a track in the current
 * playlist can start playback of that track through the audio service. A deletion of a playlist
 * track shows a notice, and the load of the activity's own cache file starts a background check of
 * cached files. An error broadcast shows its message. The receiver reads and writes the activity's
 * package-visible fields directly, and the activity registers it in onStart and unregisters it in
 * onStop.
 */
package com.talsaza.pirith;

public class Podcast21884$AudioCacheServiceReceiver extends android.content.BroadcastReceiver
{
    /**
     * The activity whose playlist, list adapter and services every branch works on.
     */
    final com.talsaza.pirith.Podcast21884 activity;

    public Podcast21884$AudioCacheServiceReceiver(com.talsaza.pirith.Podcast21884 activity)
    {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(android.content.Context context, android.content.Intent intent)
    {
        // Actions are compared by string equality, so an action outside the handled set passes
        // through every branch with no effect.
        String action = intent.getAction();
        if ("com.talsaza.pirith.AudioCache.broadcast.STATUS_CHANGE".equals(action))
        {
            // The adapter is null until populateList has set one, so a redraw before the list
            // exists is skipped.
            android.widget.BaseAdapter adapter = (android.widget.BaseAdapter)activity.getListAdapter();
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }
        else
        {
            // A completed download and a file that was already cached lead to the same auto-play
            // handling.
            if ("com.talsaza.pirith.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.talsaza.pirith.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                String fromUri = intent.getStringExtra("com.talsaza.pirith.extra.FROM_URI");
                // A missing or empty source URI cannot be matched to a track, so the broadcast is
                // dropped.
                if ((fromUri != null) && (fromUri.length() > 0))
                {
                    int index = -1;
                    if (activity.playlist != null)
                    {
                        // The track is found by URI. With no playlist, or a URI from another
                        // playlist, the index stays -1 and nothing plays.
                        index = activity.playlist.indexOfUri(fromUri);
                    }
                    if (index != -1)
                    {
                        // Only downloads requested with auto-play start playback. The "download
                        // and play" context action sends true and plain download sends false.
                        boolean autoPlay = intent.getBooleanExtra("com.talsaza.pirith.extra.AUTOPLAY", false);
                        if (autoPlay)
                        {
                            // A bound service is first given this playlist, so the track index in
                            // the play intent refers to the same list.
                            if (activity.audioService != null)
                            {
                                activity.audioService.setPlaylist(activity.playlist);
                                activity.audioService.refresh();
                                activity.audioService.setManualControl(true);
                            }
                            // The play intent is sent even when the service is not bound yet.
                            // startService creates the service, and bindAudioService then connects
                            // to it unless a bind is already under way. Player type 2 is the value
                            // every play and bind intent in the activity uses.
                            android.content.Intent serviceIntent = new android.content.Intent("com.talsaza.pirith.audio.action.PLAY", null, activity, com.talsaza.pirith.AudioService.class);
                            serviceIntent.putExtra("com.talsaza.pirith.extra.TRACK_INDEX", index);
                            serviceIntent.putExtra("com.talsaza.pirith.extra.PLAYER_TYPE", 2);
                            activity.startService(serviceIntent);
                            activity.bindAudioService();
                        }
                    }
                }
            }
            else
            {
                if ("com.talsaza.pirith.AudioCache.broadcast.DELETED".equals(action))
                {
                    // The deletion notice is shown only when the deleted file belongs to a track
                    // of the current playlist.
                    String fromUri = intent.getStringExtra("com.talsaza.pirith.extra.FROM_URI");
                    if ((fromUri != null) && (fromUri.length() > 0))
                    {
                        if (activity.playlist != null)
                        {
                            int index = activity.playlist.indexOfUri(fromUri);
                            if (index != -1)
                            {
                                // The literal 1 is the value of Toast.LENGTH_LONG.
                                android.widget.Toast.makeText(activity, R.string.downloaded_file_deleted, 1).show();
                            }
                        }
                    }
                }
                else
                {
                    if ("com.talsaza.pirith.AudioCache.broadcast.LOADED".equals(action))
                    {
                        String filename = intent.getStringExtra("com.talsaza.pirith.extra.FILENAME");
                        // Only the cache file name that AudioCacheConnection requests when the
                        // cache service connects triggers the check. LOADED broadcasts for other
                        // names are ignored.
                        if ((filename != null) && filename.equals("Podcast21884_cache.dat"))
                        {
                            // A new task is made each time because an AsyncTask can run only once.
                            // onStop cancels whichever task is stored here.
                            activity.metadataTask = new com.talsaza.pirith.Podcast21884.PodcastLoadTask(activity);
                            if (activity.metadataTask != null)
                            {
                                activity.metadataTask.execute(new Void[0]);
                            }
                            // Rows are redrawn at once with the loaded cache state, and again in
                            // the task's onPostExecute after the files have been checked.
                            android.widget.BaseAdapter adapter = (android.widget.BaseAdapter)activity.getListAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    else
                    {
                        // CANCELLED is tested first, so it never reaches the error branch and
                        // changes nothing.
                        if (!"com.talsaza.pirith.AudioCache.broadcast.CANCELLED".equals(action))
                        {
                            if ("com.talsaza.pirith.AudioCache.broadcast.ERROR".equals(action))
                            {
                                String errorMessage = intent.getStringExtra("com.talsaza.pirith.extra.ERROR_MESSAGE");
                                // An empty error message shows no toast.
                                if ((errorMessage != null) && (errorMessage.length() > 0))
                                {
                                    android.widget.Toast.makeText(activity, errorMessage, 1).show();
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
