/*
 * Handles the result of a RemoteMetadataTask for one AudioItem: loaded Shoutcast info goes, with
 * the item, to owner.showTrackInfo; errors only record the failing uri on the owner.
 */
package com.galnevex.btsfakelovemv;

final class Audio354665_StreamInfoListener implements RemoteMetadataTask.Listener {

    final Audio354665 owner;
    final AudioItem item;

    Audio354665_StreamInfoListener(Audio354665 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded(ShoutcastInfo shoutcastInfo) {
        // The item travels with the info, so the owner knows which track it belongs to.
        owner.showTrackInfo(item, shoutcastInfo);
    }

    @Override
    public final void onError(String uri, int errorCode) {
        // Only ERROR_HTTP and ERROR_BAD_PAGE keep the stream's uri as lastBadStreamUri; other codes
        // are ignored.
        switch (errorCode) {
            case RemoteMetadataTask.ERROR_HTTP:
            case RemoteMetadataTask.ERROR_BAD_PAGE:
                owner.lastBadStreamUri = uri;
                break;
        }
    }
}
