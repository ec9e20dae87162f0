/*
 * Reports a failed track info fetch for owner: run removes dialog 3, then shows the
 * unable_to_get_track_info string as a long toast.
 */
package com.galnevex.btsfakelovemv;

import android.widget.Toast;

final class Audio354665_TrackInfoErrorRunnable implements Runnable {

    final Audio354665 owner;

    Audio354665_TrackInfoErrorRunnable(Audio354665 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Dialog 3 is closed before the message appears.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
