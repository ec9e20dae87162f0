/*
 * Callback that shows track details: it dismisses dialog 3 and the loading dialog, then copies the
 * item's title and description onto the owner. It takes artist, album and year from the details,
 * or blanks them, then applies them, marks track info as showing and opens dialog 2.
 */
package com.galnevex.btsfakelovemv;

final class TrackInfoDetailsCallback implements DialogCallback
{
    private final Audio354667 owner; 
    private final AudioItem item;

    TrackInfoDetailsCallback(Audio354667 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onTrackDetails(final TrackDetails track)
    {
        owner.removeDialog(3);
        owner.hideLoadingDialog();
        owner.trackInfoTitle = item.title;
        // With null details, artist, album and year become empty strings, so none keeps a value
        // from an earlier call.
        if(track != null)
        {
            owner.trackInfoArtist = track.artist;
            owner.trackInfoAlbum = track.album;
            owner.trackInfoYear = track.year;
        } 
        else 
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.applyTrackInfo();
        owner.showingTrackInfo = true;
        owner.clearTrackInfoViews();
        owner.showDialog(2);
    }
}
