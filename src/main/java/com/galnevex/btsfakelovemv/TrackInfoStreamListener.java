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
     * Only error codes -3 and -1 keep the reply; other codes are ignored.
     */
    @Override
    public final void onError(String html, int errorCode)
    {
        // keep the reply only for error codes -3 and -1
        if(errorCode == -3 || errorCode == -1)
        {
            owner.lastBadStreamUri = html;
        }
    }

    @Override
    public final void onLoaded(final ShoutcastInfo info)
    {
        owner.showTrackInfo(item, info);
    }
}
