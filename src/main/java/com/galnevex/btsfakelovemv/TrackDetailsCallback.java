/*
 * Fills the track info on the audio screen from looked-up details when they arrive, then replaces
 * dialog 3 with dialog 2.
 */
package com.galnevex.btsfakelovemv;

final class TrackDetailsCallback implements DialogCallback {
    final AudioItem item;
    final Audio354674 audio;

	TrackDetailsCallback(Audio354674 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public void onTrackDetails(TrackDetails details) {
    	audio.removeDialog(3);
    	audio.resetTrackInfo();
    	audio.trackInfoTitle = item.title;
    	// Null details leave artist, album and year blank, while the title and description still
    	// come from the item.
    	if (details != null) {
    		audio.trackInfoArtist = details.artist;
    		audio.trackInfoAlbum = details.album;
    		audio.trackInfoYear = details.year;
    	} else {
        	audio.trackInfoArtist = "";
        	audio.trackInfoAlbum = "";
        	audio.trackInfoYear = "";
    	}
    	audio.trackInfoShoutcast = "";
    	audio.trackInfoDescription = item.description;
    	audio.applyTrackInfo();
    	audio.showingTrackInfo = true;
    	// Refreshed after applyTrackInfo, so the view shows the values just set.
    	audio.refreshTrackInfoView();
    	audio.showDialog(2);
	}
}
