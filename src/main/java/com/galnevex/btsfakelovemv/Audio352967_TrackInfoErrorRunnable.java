package com.galnevex.btsfakelovemv;

import android.widget.Toast;

/**
 * Failure path: removes DIALOG_GETTING_TRACK_INFO and shows a long toast saying track info is
 * unavailable.
 */
final class Audio352967_TrackInfoErrorRunnable implements Runnable {
    
    final Audio352967 owner;

    Audio352967_TrackInfoErrorRunnable(Audio352967 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(Audio352967.DIALOG_GETTING_TRACK_INFO);

        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
    
}
