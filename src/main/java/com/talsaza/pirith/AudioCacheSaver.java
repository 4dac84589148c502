/*
 * Persists a cache map on the IntentService worker thread, in the binary layout that
 * AudioCacheMap.write produces and AudioCacheLoader reads back. It reports the outcome through a
 * broadcast limited to this package that echoes FILENAME, so receivers can match each reply to its
 * file.
 */
package com.talsaza.pirith;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the cache map AUDIO_CACHE to the private file FILENAME. Broadcasts SAVED, CANCELLED when
 * no map was given, or ERROR.
 */
public class AudioCacheSaver extends IntentService {
    private static final String SAVED = "com.talsaza.pirith.AudioCacheSaver.broadcast.SAVED";
    private static final String CANCELLED = "com.talsaza.pirith.AudioCacheSaver.broadcast.CANCELLED";
    private static final String ERROR = "com.talsaza.pirith.AudioCacheSaver.broadcast.ERROR";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.Extras.FILENAME);
        // getParcelableExtra yields null when the extra is missing; that takes the CANCELLED path
        // and leaves any existing file as it was.
        AudioCacheMap map = intent.getParcelableExtra(AudioCacheService.Extras.AUDIO_CACHE);
        if (map == null) {
            broadcast(CANCELLED, filename);
            return;
        }
        try {
            // MODE_PRIVATE replaces any earlier contents of the file rather than appending.
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
            // Closing in finally flushes the buffer; an IOException from writing or from the final
            // flush in close leads to ERROR instead of SAVED.
            try {
                map.write(out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            broadcast(ERROR, filename);
            return;
        }
        broadcast(SAVED, filename);
    }

    private void broadcast(String action, String filename) {
        Intent broadcastIntent = new Intent(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.setPackage(getPackageName());
        broadcastIntent.putExtra(AudioCacheService.Extras.FILENAME, filename);
        sendBroadcast(broadcastIntent);
    }
}
