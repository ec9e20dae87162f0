package com.galnevex.btsfakelovemv;

/**
 * Receives the tags an AssetMetadataTask or LocalMetadataTask read, on the main thread, to fill
 * the track info dialog.
 */
public interface DialogCallback {

    /**
     * @param details the track's tags, or null when none could be read
     */
    void onTrackDetails(TrackDetails details);
}
