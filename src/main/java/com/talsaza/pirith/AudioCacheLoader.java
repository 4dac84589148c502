/*
 * Loads a saved cache map off the main thread, since an IntentService handles each intent in turn
 * on its worker thread. It answers with a broadcast limited to this app's package. The FILENAME
 * extra is echoed in every reply, so receivers can tell which file a result belongs to.
 */
package com.talsaza.pirith;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads the cache map from the private file FILENAME and broadcasts it with LOADED. A file that
 * does not exist yet gives a new, empty map; a file that cannot be read gives ERROR.
 */
public class AudioCacheLoader extends IntentService {
    private static final String LOADED = "com.talsaza.pirith.AudioCacheLoader.broadcast.LOADED";
    private static final String ERROR = "com.talsaza.pirith.AudioCacheLoader.broadcast.ERROR";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.Extras.FILENAME);
        AudioCacheMap map;
        // Checking existence first means a first run gets a map rather than ERROR, which
        // openFileInput's FileNotFoundException would otherwise cause.
        if (!getFileStreamPath(filename).exists()) {
            map = new AudioCacheMap();
        } else {
            try {
                DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)));
                // The inner finally closes the stream even after a partial read; an IOException
                // from either reading or closing reaches the outer catch and becomes ERROR.
                try {
                    map = AudioCacheMap.read(in);
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                // On error no map is attached, so receivers must treat AUDIO_CACHE as absent.
                broadcast(ERROR, filename, null);
                return;
            }
        }
        broadcast(LOADED, filename, map);
    }

    private void broadcast(String action, String filename, AudioCacheMap map) {
        Intent broadcastIntent = new Intent(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // setPackage keeps the broadcast inside this app.
        broadcastIntent.setPackage(getPackageName());
        broadcastIntent.putExtra(AudioCacheService.Extras.FILENAME, filename);
        if (map != null) {
            broadcastIntent.putExtra(AudioCacheService.Extras.AUDIO_CACHE, map);
        }
        sendBroadcast(broadcastIntent);
    }
}
