/*
 * Receives the outcome of a RemoteMetadataTask for one audio item. A successful load hands the
 * item and its ShoutcastInfo to the owner's showTrackInfo. An error opens no dialog, and for some
 * codes it records the failing uri on the owner.
 */
package com.galnevex.btsfakelovemv;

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
    public final void onError(String uri, int errorCode) {
        // Only ERROR_HTTP and ERROR_BAD_PAGE keep the stream's uri in lastBadStreamUri; other codes
        // change nothing.
        switch (errorCode) {
            case RemoteMetadataTask.ERROR_HTTP:
                // Fall through...
            case RemoteMetadataTask.ERROR_BAD_PAGE:
                this.owner.lastBadStreamUri = uri;
                break;
        }
    }
}
