package com.galnevex.btsfakelovemv;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * The base of the tasks that fetch a track's info for the track info dialog in the background.
 * The screens keep the running task in a field and cancel it when the dialog goes away; results
 * arrive on the main thread.
 */
public abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /**
     * Reads title, artist, album and year from a retriever whose data source is set. A missing
     * tag becomes "".
     */
    static TrackDetails readDetails(MediaMetadataRetriever retriever) {
        TrackDetails details = new TrackDetails();
        details.title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
        details.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        details.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        details.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        return details;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return (value != null) ? value : "";
    }
}
