package com.galnevex.btsfakelovemv;

/**
 * Forwards fetched stream metadata for audioItem to the owner.
 */
final class Audio352967_StreamInfoListener implements RemoteMetadataTask.Listener {
    
    final Audio352967 owner;
    final AudioItem audioItem;
    
    Audio352967_StreamInfoListener(Audio352967 owner, AudioItem audioItem) {
        this.owner = owner;
        this.audioItem = audioItem;
    }
    
    @Override
    public final void onLoaded(ShoutcastInfo shoutcastInfo) {
        this.owner.showTrackInfo(audioItem, shoutcastInfo);
    }
    
    @Override
    public final void onError(String html, int errorCode) {
        // Only error codes -3 and -1 keep the returned HTML in lastBadStreamUri; other codes change
        // nothing.
        switch (errorCode) {
            case -3:
                // Fall through...
            case -1:
                this.owner.lastBadStreamUri = html;
                break;
        }
    }
}
