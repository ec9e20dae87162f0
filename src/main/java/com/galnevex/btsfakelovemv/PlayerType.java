package com.galnevex.btsfakelovemv;

/**
 * How the audio screens play their tracks.
 */
public enum PlayerType {
    STREAM
}
