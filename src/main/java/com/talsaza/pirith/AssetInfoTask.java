/*
 * Reads track tags from an asset on a background thread with MediaMetadataRetriever, then hands
 * either the tags or an error message to the listener on the main thread. The failure reason
 * travels from doInBackground to onPostExecute through the errorMessage field.
 */
package com.talsaza.pirith;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads title, artist, album and year of an asset through its AssetFileDescriptor, which is
 * closed afterwards.
 */
public class AssetInfoTask extends AsyncTask<AssetFileDescriptor, Void, String[]> implements TrackInfoTask {
    private final TrackInfoListener listener;
    /**
     * Set only when reading fails, and read in onPostExecute when the result is null; AsyncTask
     * makes this write visible on the main thread.
     */
    private String errorMessage;

    public AssetInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(AssetFileDescriptor... fds) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first descriptor is used; the offset and length pick out the asset's bytes
            // within the file that the descriptor refers to.
            retriever.setDataSource(fds[0].getFileDescriptor(), fds[0].getStartOffset(), fds[0].getLength());
            return FileInfoTask.read(retriever);
        } catch (RuntimeException e) {
            errorMessage = e.toString();
            // A failure becomes a null result, which sends onPostExecute down the error branch.
            return null;
        } finally {
            // The retriever is released and the descriptor closed on both the success and the
            // failure path; an error while closing is only printed.
            FileInfoTask.release(retriever);
            try {
                fds[0].close();
            } catch (IOException e) {
                e.printStackTrace();
            }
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
}
