/*
 * Handles the outcome of a RemoteMetadataTask for one AudioItem: a successful load passes the
 * Shoutcast info and the item to the owner's showTrackInfo, while an error can at most update
 * lastBadStreamUri.
 */
package com.galnevex.btsfakelovemv;

final class Audio354676_StreamInfoListener implements RemoteMetadataTask.Listener {
    final Audio354676 owner;
    final AudioItem item;

    Audio354676_StreamInfoListener(Audio354676 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded(ShoutcastInfo shoutcastInfo) {
        this.owner.showTrackInfo(this.item, shoutcastInfo);
    }

    @Override
    public final void onError(String uri, int errorCode) {
        // Only ERROR_BAD_PAGE and ERROR_HTTP record the stream's uri. Any other code leaves
        // lastBadStreamUri unchanged.
        switch (errorCode) {
            case RemoteMetadataTask.ERROR_BAD_PAGE:
            case RemoteMetadataTask.ERROR_HTTP:
                this.owner.lastBadStreamUri = uri;
            // The default branch is empty, so falling through after the assignment has no further
            // effect.
            default:
        }
    }
}
