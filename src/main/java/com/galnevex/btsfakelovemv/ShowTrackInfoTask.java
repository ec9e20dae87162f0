/*
 * Shows an item's details without a remote lookup: the title and description come from the item,
 * the artist, album, year and Shoutcast fields are blanked, and dialog 3 gives way to dialog 2.
 */
package com.galnevex.btsfakelovemv;

final class ShowTrackInfoTask implements Runnable {
    final Audio354674 audio;
    final AudioItem item;

    ShowTrackInfoTask(Audio354674 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void run() {
    	audio.removeDialog(3);
        audio.resetTrackInfo();
        audio.refreshTrackInfoView();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.applyTrackInfo();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
