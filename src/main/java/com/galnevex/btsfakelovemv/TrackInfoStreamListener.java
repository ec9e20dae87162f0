package com.galnevex.btsfakelovemv;

final class TrackInfoStreamListener implements RemoteMetadataTask.Listener
{
    private final Audio354667 owner;
    private final AudioItem item;
    
    TrackInfoStreamListener(Audio354667 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }
    
    /**
     * Only error codes ERROR_HTTP and ERROR_BAD_PAGE keep the stream's uri; other codes are ignored.
     */
    @Override
    public final void onError(String uri, int errorCode)
    {
        // keep the stream's uri only for error codes ERROR_HTTP and ERROR_BAD_PAGE
        if(errorCode == RemoteMetadataTask.ERROR_HTTP || errorCode == RemoteMetadataTask.ERROR_BAD_PAGE)
        {
            owner.lastBadStreamUri = uri;
        }
    }

    @Override
    public final void onLoaded(final ShoutcastInfo info)
    {
        owner.showTrackInfo(item, info);
    }
}
