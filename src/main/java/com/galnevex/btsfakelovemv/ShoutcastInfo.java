package com.galnevex.btsfakelovemv;

/**
 * The status a Shoutcast-style stream server reports for its stream: whether it is on the air,
 * its listener counts, its bitrate and the song it is playing. empty() stands for "no info" and is
 * compared by identity.
 */
public class ShoutcastInfo {

    public int streamStatus;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private final String songTitle;

    private static final ShoutcastInfo EMPTY = new ShoutcastInfo("");

    public ShoutcastInfo(String songTitle) {
        this.songTitle = (songTitle != null) ? songTitle : "";
    }

    /**
     * The song the server is playing; "" when it names none.
     */
    public String getSongTitle() {
        return songTitle;
    }

    /**
     * The info for "none": one shared instance, compared by identity. Do not change it.
     */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }
}
