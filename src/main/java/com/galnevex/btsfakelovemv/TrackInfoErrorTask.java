/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.galnevex.btsfakelovemv;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    final Audio354674 audio;

    TrackInfoErrorTask(Audio354674 audio) {
        this.audio = audio;
    }

    @Override
    public void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
