/*
 * Shows the track-info dialog for an item using only its title and description. It dismisses the
 * getting-track-info dialog, resets the info and its scroll, blanks artist, album, year and
 * Shoutcast, ends the fetch, then opens DIALOG_TRACK_INFO.
 */
package com.galnevex.btsfakelovemv;

final class Audio354676_ShowTrackInfoRunnable implements Runnable {
    final Audio354676 owner;
    final AudioItem item;

    Audio354676_ShowTrackInfoRunnable(Audio354676 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(Audio354676.DIALOG_GETTING_TRACK_INFO);
        this.owner.resetTrackInfo();
        this.owner.resetTrackInfoScroll();
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.endTrackInfoFetch();
        // Set before showDialog so the flag is already true when the dialog opens.
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(Audio354676.DIALOG_TRACK_INFO);
    }
}
