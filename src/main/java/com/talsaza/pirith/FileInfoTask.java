/*
 * Extracts four tags from one source in the background and hands them, or the failure text, to a
 * TrackInfoListener on the UI thread. doInBackground opens the retriever on a URL with an empty
 * header map or on a path. read collects the tags through get, and release closes the retriever
 * whether or not reading succeeded. read and release are static and package-visible, so they work
 * on any retriever that has a data source set.
 */
package com.talsaza.pirith;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads title, artist, album and year of a device file or an http(s) URL with
 * MediaMetadataRetriever.
 */
public class FileInfoTask extends AsyncTask<String, Void, String[]> implements TrackInfoTask {
    private final TrackInfoListener listener;
    /**
     * Set on the worker thread just before null is returned; onPostExecute reads it only in that
     * case.
     */
    private String errorMessage;

    public FileInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only http and https sources use the URL overload; anything else is taken as a local
            // path.
            if (uris[0].startsWith("http://") || uris[0].startsWith("https://")) {
                retriever.setDataSource(uris[0], new HashMap<String, String>());
            } else {
                retriever.setDataSource(uris[0]);
            }
            return read(retriever);
        } catch (RuntimeException e) {
            errorMessage = e.toString();
            return null;
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(String[] info) {
        if (info != null) {
            listener.onTrackInfo(info[0], info[1], info[2], info[3]);
        } else {
            listener.onTrackInfoError(errorMessage);
        }
    }

    /** Title, artist (or album artist, or author), album and year (or date); "" where missing. */
    static String[] read(MediaMetadataRetriever retriever) {
        return new String[] {
                get(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE),
                get(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST,
                        MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, MediaMetadataRetriever.METADATA_KEY_AUTHOR),
                get(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM),
                get(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR, MediaMetadataRetriever.METADATA_KEY_DATE)
        };
    }

    /**
     * Tries the keys in order and returns the first non-empty value. For example, an empty artist
     * but a present album artist gives the album artist.
     */
    private static String get(MediaMetadataRetriever retriever, int... keys) {
        for (int key : keys) {
            String value = retriever.extractMetadata(key);
            if (value != null && value.length() > 0) {
                return value;
            }
        }
        return "";
    }

    /**
     * An IOException from release is only printed, so cleanup never changes the task's result.
     */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
