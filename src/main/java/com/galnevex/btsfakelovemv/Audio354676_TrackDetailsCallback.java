/*
 * Handles the result of a track-details request for one AudioItem: it closes the fetching dialog,
 * fills the owner's track-info fields and then opens the track-info dialog.
 */
package com.galnevex.btsfakelovemv;

final class Audio354676_TrackDetailsCallback implements DialogCallback {
    final Audio354676 owner;
    final AudioItem item;

    Audio354676_TrackDetailsCallback(Audio354676 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackDetails(TrackDetails details) {
        this.owner.removeDialog(Audio354676.DIALOG_GETTING_TRACK_INFO);
        this.owner.resetTrackInfo();
        this.owner.trackInfoTitle = this.item.title;
        // Without details, the artist, album and year become empty strings, while the title and
        // description still come from the item.
        if (details != null) {
            this.owner.trackInfoArtist = details.artist;
            this.owner.trackInfoAlbum = details.album;
            this.owner.trackInfoYear = details.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.endTrackInfoFetch();
        this.owner.showingTrackInfo = true;
        this.owner.resetTrackInfoScroll();
        // DIALOG_TRACK_INFO opens only after every trackInfo field and showingTrackInfo are set.
        this.owner.showDialog(Audio354676.DIALOG_TRACK_INFO);
    }
}
