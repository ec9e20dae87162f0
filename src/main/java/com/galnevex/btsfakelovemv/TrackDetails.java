package com.galnevex.btsfakelovemv;

/**
 * The tags read from a track's file: title, artist, album and year ("" where a tag is missing).
 */
public class TrackDetails {

    public String title;
    public String artist;
    public String album;
    public String year;
}
