package com.galnevex.btsfakelovemv;

import android.widget.Toast;

final class Audio354665_TrackInfoErrorRunnable implements Runnable {

    final Audio354665 this$0;

    Audio354665_TrackInfoErrorRunnable(Audio354665 audio354665) {
        this$0 = audio354665;
    }

    @Override
    public final void run() {
        // Dialog 3 is closed before the message appears.
        this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
