/*
 * Fills the owner's track info from the audio item alone: title and description come from the
 * item, and artist, album, year and shoutcast are blanked. It closes the progress dialog and
 * resets the owner's track info and scroll. It then writes the fields, ends the fetch, sets
 * showingTrackInfo and shows the track info dialog.
 */
package com.galnevex.btsfakelovemv;

final class Audio352967_ShowTrackInfoRunnable implements Runnable {
    
    final Audio352967 owner;
    final AudioItem audioItem;

    Audio352967_ShowTrackInfoRunnable(Audio352967 owner, AudioItem audioItem) {
        this.owner = owner;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        // DIALOG_GETTING_TRACK_INFO is removed before DIALOG_TRACK_INFO is shown.
        this.owner.removeDialog(Audio352967.DIALOG_GETTING_TRACK_INFO);

        this.owner.resetTrackInfo();
        this.owner.resetTrackInfoScroll();
        this.owner.trackInfoTitle = this.audioItem.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.audioItem.description;

        this.owner.endTrackInfoFetch();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(Audio352967.DIALOG_TRACK_INFO);
    }
}
