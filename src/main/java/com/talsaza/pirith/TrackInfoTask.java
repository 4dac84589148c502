package com.talsaza.pirith;

/**
 * What the list screens hold of a running track-info lookup (MetadataTask, FileInfoTask or
 * AssetInfoTask), so that they can cancel it; a cancelled task delivers nothing.
 */
public interface TrackInfoTask {
    boolean cancel(boolean mayInterruptIfRunning);
}
