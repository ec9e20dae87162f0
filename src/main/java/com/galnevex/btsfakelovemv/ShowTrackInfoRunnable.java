/*
 * Fills Audio353997's track-info fields from the AudioItem alone, blanking artist, album, year and
 * Shoutcast text, then removes dialog 3 and shows dialog 2 with showingTrackInfo set.
 */
package com.galnevex.btsfakelovemv;

final class ShowTrackInfoRunnable implements Runnable {
	ShowTrackInfoRunnable(final Audio353997 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	private final Audio353997 outer;
	private final AudioItem item;
	 
	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.resetTrackInfo();
		outer.resetTrackInfoScroll();
		outer.trackInfoTitle = item.title;
    	outer.trackInfoArtist = "";
    	outer.trackInfoAlbum = "";
    	outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.endTrackInfoFetch();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
