package com.galnevex.btsfakelovemv;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: its texts, its URI (an asset name relative to the playlist folder, a
 * file path or a web URL) and its type. It travels in intents and saved state as a Parcelable.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of a track, named in a screen's track types array ("audio" or "live"; "playlist"
     * entries are expanded into their tracks when the playlist is built).
     */
    public enum Type {
        AUDIO, LIVE;

        /**
         * @return true for a live stream, which has no end and cannot be downloaded.
         */
        public boolean isLive() {
            return this == LIVE;
        }
    }

    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public String uri;
    public Type type = Type.AUDIO;

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.title = in.readString();
            item.description = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.uri = in.readString();
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    /**
     * @return an item with no texts and no URI, standing for "no current item".
     */
    public static AudioItem empty() {
        return new AudioItem();
    }

    /**
     * @return true when both are null or both name the same track.
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == null ? b == null : a.matches(b);
    }

    /**
     * @return true when the other item has the same URI and title.
     */
    public boolean matches(AudioItem other) {
        return other != null && equal(uri, other.uri) && equal(title, other.title);
    }

    /**
     * @return true for a bundled asset: a URI with neither a scheme nor a leading slash.
     */
    public boolean isAsset() {
        return uri != null && !uri.isEmpty() && !uri.contains("://") && !uri.startsWith("/");
    }

    /**
     * @return true when the URI is a web URL.
     */
    public boolean isRemote() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /**
     * @return true when the track may be downloaded to the cache: a web URL that is not live.
     */
    public boolean isDownloadable() {
        return isRemote() && !type.isLive();
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(uri);
        out.writeString(type.name());
    }
}
