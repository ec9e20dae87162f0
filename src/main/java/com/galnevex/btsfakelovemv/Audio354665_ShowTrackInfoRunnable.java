/*
 * Fills the owner's track-info fields from the AudioItem alone: its title and description, with
 * artist, album, year and Shoutcast text blank. It then marks track info as showing and swaps
 * dialog 3 for dialog 2.
 */
package com.galnevex.btsfakelovemv;

final class Audio354665_ShowTrackInfoRunnable implements Runnable {

    final Audio354665 owner;
    final AudioItem item;

    Audio354665_ShowTrackInfoRunnable(Audio354665 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.resetTrackInfoScroll();
        owner.trackInfoTitle = item.title;

        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // The fetch is ended before showingTrackInfo is set and the dialog opens.
        owner.endTrackInfoFetch();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
