/*
 * Turns a TrackDetails result for one AudioItem into the owner's track-info fields and shows
 * dialog 2 in place of dialog 3. The title and description always come from the item.
 */
package com.galnevex.btsfakelovemv;

final class Audio354665_TrackDetailsCallback implements DialogCallback {

    final Audio354665 owner;
    final AudioItem item;

    Audio354665_TrackDetailsCallback(Audio354665 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackDetails(TrackDetails trackDetails) {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.trackInfoTitle = item.title;
        // A null result blanks artist, album and year, so values from an earlier track are not
        // shown.
        if (trackDetails != null) {
            owner.trackInfoArtist = trackDetails.artist;
            owner.trackInfoAlbum = trackDetails.album;
            owner.trackInfoYear = trackDetails.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Shoutcast text is always cleared here, since this path has no stream info.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.endTrackInfoFetch();
        owner.showingTrackInfo = true;
        owner.resetTrackInfoScroll();
        owner.showDialog(2);
    }
}
