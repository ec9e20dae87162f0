/*
 * Callback bound to one owner and audio item that turns the result of a track detail lookup into
 * the owner's track info dialog.
 */
package com.galnevex.btsfakelovemv;

/**
 * Runs after the track detail lookup: removes DIALOG_GETTING_TRACK_INFO, fills the track info
 * fields, then shows DIALOG_TRACK_INFO.
 */
final class Audio352967_TrackDetailsCallback implements DialogCallback {
    
    final Audio352967 owner;
    final AudioItem audioItem;

    Audio352967_TrackDetailsCallback(Audio352967 owner, AudioItem audioItem) {
        this.owner = owner;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackDetails(TrackDetails trackDetails) {
        this.owner.removeDialog(Audio352967.DIALOG_GETTING_TRACK_INFO);

        this.owner.resetTrackInfo();
        this.owner.trackInfoTitle = this.audioItem.title;
        // A null result still opens the dialog, with empty artist, album and year; the title and
        // description always come from the item.
        if (trackDetails != null) {
            this.owner.trackInfoArtist = trackDetails.artist;
            this.owner.trackInfoAlbum = trackDetails.album;
            this.owner.trackInfoYear = trackDetails.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        // This path carries no stream metadata, so the shoutcast field is always cleared.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.audioItem.description;

        this.owner.endTrackInfoFetch();
        this.owner.showingTrackInfo = true;
        // Unlike the item-only runnable, the scroll here is reset after the fields are written and
        // the fetch has ended, just before the dialog is shown.
        this.owner.resetTrackInfoScroll();
        this.owner.showDialog(Audio352967.DIALOG_TRACK_INFO);
    }
    
}
