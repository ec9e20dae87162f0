/*
 * Receives track details and copies them into Audio353997's track-info fields along with the
 * item's title and description. When details is null, it blanks artist, album and year instead of
 * failing. Like the runnable variant, it removes dialog 3, clears the Shoutcast text, resets the
 * scroll and shows dialog 2.
 */
package com.galnevex.btsfakelovemv;

final class TrackInfoDialogCallback implements DialogCallback {
	TrackInfoDialogCallback(final Audio353997 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	private final Audio353997 outer;
	private final AudioItem item;
	
	@Override
	public final void onTrackDetails(final TrackDetails details) {
		outer.removeDialog(3);
		
		outer.resetTrackInfo();
		
    	outer.trackInfoTitle = item.title;
    	if(details != null) { 
        	outer.trackInfoArtist = details.artist;
        	outer.trackInfoAlbum = details.album;            			
        	outer.trackInfoYear = details.year;
    	} else {
    		// Details are not available, but we can still show what we have
        	outer.trackInfoArtist = "";
        	outer.trackInfoAlbum = "";            			
        	outer.trackInfoYear = "";
    		
    	}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;

    	outer.endTrackInfoFetch(); 

		outer.showingTrackInfo = true;
		outer.resetTrackInfoScroll();
		outer.showDialog(2);
	}			
}
