package com.galnevex.btsfakelovemv;

final class TrackInfoLoadListener implements RemoteMetadataTask.Listener {
	TrackInfoLoadListener(final Audio353997 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
		
	}
	private final Audio353997 outer;
	private final AudioItem item;
	
	@Override
	public final void onLoaded(final ShoutcastInfo loadResult) {
		outer.showTrackInfo(item, loadResult);
	}
	@Override
	public final void onError(final String error, final int errorCode) {
		// Only codes -3 and -1 keep the error text in lastBadStreamUri; other codes are ignored.
		switch(errorCode) {
		case -3:
			outer.lastBadStreamUri = error;
			break;
		case -1:
			outer.lastBadStreamUri = error;
			break;
		}  
	}
}
