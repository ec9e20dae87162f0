package com.galnevex.btsfakelovemv;

import android.content.Context;

/**
 * Player preferences of the audio screens.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /** Streaming is the only player type this app has. */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
