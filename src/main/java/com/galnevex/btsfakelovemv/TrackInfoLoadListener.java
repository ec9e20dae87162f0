/*
 * Passes Shoutcast info for the item to showTrackInfo when remote metadata loads. On an HTTP or
 * bad-page error, it records the failing uri in lastBadStreamUri.
 */
package com.galnevex.btsfakelovemv;

final class TrackInfoLoadListener implements RemoteMetadataTask.Listener {
	TrackInfoLoadListener(final Audio353997 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
		
	}
	private final Audio353997 outer;
	private final AudioItem item;
	
	@Override
	public final void onLoaded(final ShoutcastInfo info) {
		outer.showTrackInfo(item, info);
	}
	@Override
	public final void onError(final String uri, final int errorCode) {
		// Only ERROR_HTTP and ERROR_BAD_PAGE keep the stream's uri; other codes are ignored.
		switch(errorCode) {
		case RemoteMetadataTask.ERROR_HTTP:
			outer.lastBadStreamUri = uri;
			break;
		case RemoteMetadataTask.ERROR_BAD_PAGE:
			outer.lastBadStreamUri = uri;
			break;
		}  
	}
}
