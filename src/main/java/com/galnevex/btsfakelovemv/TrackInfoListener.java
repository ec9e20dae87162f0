package com.galnevex.btsfakelovemv;

import com.galnevex.btsfakelovemv.RemoteMetadataTask.Listener;

/**
 * Passes fetcher results for one item to the activity.
 */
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
    public void onError(String html, int dialog) {
    	// Only codes -3 and -1 keep the returned html. Any other code discards it.
    	if (dialog == -3 || dialog == -1) {
    		audio.lastBadStreamUri = html;
    	}
    }
}
