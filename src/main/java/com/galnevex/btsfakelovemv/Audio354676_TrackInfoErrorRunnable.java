package com.galnevex.btsfakelovemv;

import android.widget.Toast;

final class Audio354676_TrackInfoErrorRunnable implements Runnable {
    final /* synthetic */ Audio354676 this$0;

    Audio354676_TrackInfoErrorRunnable(Audio354676 activity) {
        this.this$0 = activity;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before the toast. The duration 1 is Toast.LENGTH_LONG.
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
