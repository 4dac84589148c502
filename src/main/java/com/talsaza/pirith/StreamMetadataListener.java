package com.talsaza.pirith;

/** Receives MetadataTask's result on the UI thread; StreamMetadata.empty() when the lookup failed. */
public interface StreamMetadataListener {
    void onStreamMetadata(StreamMetadata m);
}
