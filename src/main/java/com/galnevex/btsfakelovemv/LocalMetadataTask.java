package com.galnevex.btsfakelovemv;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.util.HashMap;

/**
 * Reads the tags of a track that is not bundled: a file path, a file:// URI or a web URL, for the
 * track info dialog. The callback gets null details when the track cannot be read.
 */
public class LocalMetadataTask extends MetadataTask<String, TrackDetails> {

    private final DialogCallback callback;

    public LocalMetadataTask(DialogCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackDetails doInBackground(String... params) {
        String uri = params[0];
        if (uri == null) {
            return null;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri.startsWith("file:") ? Uri.parse(uri).getPath() : uri);
            }
            return readDetails(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackDetails details) {
        callback.onTrackDetails(details);
    }
}
