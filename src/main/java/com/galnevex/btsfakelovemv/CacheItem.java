package com.galnevex.btsfakelovemv;

/**
 * One record of the audio cache: where the downloaded file of a URI lives, whether that file is
 * there, and the state of the track in the cache and the player.
 */
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, PAUSED, STOPPED, STREAMING
    }

    public String path = "";
    public boolean downloaded;
    public CacheState state = CacheState.NONE;
    public int progress;

    private static final CacheItem EMPTY = new CacheItem();

    /**
     * The item for "no record": no path, no file, state NONE. One shared instance; do not change it.
     */
    public static CacheItem empty() {
        return EMPTY;
    }
}
