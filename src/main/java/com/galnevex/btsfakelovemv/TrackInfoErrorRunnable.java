/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.galnevex.btsfakelovemv;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	TrackInfoErrorRunnable(final Audio353997 outer) {
		this.outer = outer;
	}
	private final Audio353997 outer;
	
	@Override
	public final void run() {
		outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
