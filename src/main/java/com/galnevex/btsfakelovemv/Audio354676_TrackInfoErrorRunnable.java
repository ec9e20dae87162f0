/*
 * Dismisses the owner's DIALOG_GETTING_TRACK_INFO dialog and shows the owner the
 * unable_to_get_track_info message as a long toast, with the owner as the toast's context.
 */
package com.galnevex.btsfakelovemv;

import android.widget.Toast;

final class Audio354676_TrackInfoErrorRunnable implements Runnable {
    final Audio354676 owner;

    Audio354676_TrackInfoErrorRunnable(Audio354676 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // DIALOG_GETTING_TRACK_INFO is removed before the toast.
        this.owner.removeDialog(Audio354676.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
