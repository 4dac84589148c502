/*
 * Runs on the IntentService worker thread, one intent at a time, so the blocking copy stays off
 * the main thread. The intent names the item, an optional asset folder and a RingtoneManager type;
 * store writes the bytes into a pending MediaStore entry and publishes it, and only then is the
 * default sound changed. Exactly one broadcast goes out per intent, whatever happens.
 */
package com.talsaza.pirith;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies an asset or device-file item to the public ringtones, notifications or alarms folder,
 * adds it to the MediaStore and makes it the default sound of that type. Broadcasts RINGTONE_SET,
 * or ERROR for remote items, without the WRITE_SETTINGS grant, or when copying fails.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("com.talsaza.pirith.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.talsaza.pirith.SetRingtoneService.AUDIO_FOLDER");
        // A missing type extra means TYPE_RINGTONE.
        int type = intent.getIntExtra("com.talsaza.pirith.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Stays ERROR unless every step up to setting the default succeeds.
        String action = "com.talsaza.pirith.SetRingtoneService.ERROR";
        // Items that fail this check get no copy at all and go straight to the ERROR broadcast.
        if (item.isLocal() && Settings.System.canWrite(this)) {
            try {
                String path = item.getUri();
                InputStream in;
                // Assets are opened under the folder when one is given: folder "sounds" and uri
                // "bell.mp3" open "sounds/bell.mp3"; an empty or null folder opens the uri as it
                // is.
                if (item.isAsset()) {
                    in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + path : path);
                } else {
                    in = new FileInputStream(path);
                }
                // store closes the stream in all cases, so it is not closed here.
                RingtoneManager.setActualDefaultRingtoneUri(this, type, store(in, item, type));
                action = "com.talsaza.pirith.SetRingtoneService.RINGTONE_SET";
            } catch (IOException | RuntimeException e) {
                // Any IOException or RuntimeException ends here, and the ERROR broadcast follows.
                e.printStackTrace();
            }
        }
        Intent broadcastIntent = new Intent(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(broadcastIntent);
    }

    private Uri store(InputStream in, AudioItem item, int type) throws IOException {
        // The last path segment of the item's uri becomes the file name, for example "bell.mp3"
        // from "a/b/bell.mp3".
        String name = new File(item.getUri()).getName();
        // Any type other than notification or alarm goes to the ringtones folder.
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        ContentValues values = new ContentValues();
        // A null or empty title falls back to the file name.
        values.put(MediaStore.MediaColumns.TITLE, item.getTitle() != null && item.getTitle().length() > 0 ? item.getTitle() : name);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE,
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
        // The entry stays pending while it is written, which keeps it hidden from other apps until
        // the copy is complete.
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);
        ContentResolver resolver = getContentResolver();
        Uri uri = null;
        try {
            uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            OutputStream out = resolver.openOutputStream(uri);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
        } catch (IOException e) {
            // A failed copy removes the entry it made, so no half-written file is left behind, and
            // the error is passed on to onHandleIntent.
            if (uri != null) {
                resolver.delete(uri, null, null);
            }
            throw e;
        } finally {
            // The input stream is closed on both success and failure.
            in.close();
        }
        // Only the pending flag is updated, so the earlier columns are cleared from values first.
        values.clear();
        values.put(MediaStore.MediaColumns.IS_PENDING, 0);
        resolver.update(uri, values, null, null);
        return uri;
    }
}
