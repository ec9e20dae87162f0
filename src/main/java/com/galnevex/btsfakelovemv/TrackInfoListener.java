/*
 * Passes remote metadata results for one item back to the audio screen. A successful load shows
 * the item together with its Shoutcast info, and an error only records the stream's uri for two
 * error codes.
 */
package com.galnevex.btsfakelovemv;

import com.galnevex.btsfakelovemv.RemoteMetadataTask.Listener;

final class TrackInfoListener implements Listener {
    final AudioItem item;
    final Audio354674 audio;

    TrackInfoListener(Audio354674 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void onLoaded(final ShoutcastInfo shoutcastInfo) {
    	audio.showTrackInfo(item, shoutcastInfo);
    }

    @Override
    public void onError(String uri, int errorCode) {
    	// Only codes ERROR_HTTP and ERROR_BAD_PAGE keep the stream's uri. Any other code discards it.
    	if (errorCode == RemoteMetadataTask.ERROR_HTTP || errorCode == RemoteMetadataTask.ERROR_BAD_PAGE) {
    		audio.lastBadStreamUri = uri;
    	}
    }
}
