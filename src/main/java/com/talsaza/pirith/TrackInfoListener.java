package com.talsaza.pirith;

/** Receives FileInfoTask's and AssetInfoTask's result on the UI thread; missing keys are "". */
public interface TrackInfoListener {
    void onTrackInfo(String title, String artist, String album, String year);

    void onTrackInfoError(String message);
}
