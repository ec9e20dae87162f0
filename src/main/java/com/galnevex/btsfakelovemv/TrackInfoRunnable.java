/*
 * Runnable that shows basic track info: it dismisses dialog 3 and the loading dialog, clears the
 * views, and sets the owner's title and description from the item with the other fields blank. It
 * then applies these values and opens dialog 2.
 */
package com.galnevex.btsfakelovemv;

final class TrackInfoRunnable implements Runnable 
{
    private final Audio354667 owner;
    private final AudioItem item;
    
    TrackInfoRunnable(Audio354667 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void run() 
    {
        owner.removeDialog(3);
        owner.hideLoadingDialog();
        owner.clearTrackInfoViews();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.applyTrackInfo();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
