package com.garrotro.bonjovi;

/**
 * A live stream's status, as its server's status page gives it: whether the stream is up, its
 * listeners, its bitrate and the song on air.
 */
public class TrackInfo2 {

    private static final TrackInfo2 EMPTY = new TrackInfo2();

    /** 1 while the stream is up, 0 when it is down. */
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /** In kbit/s. */
    public int bitrate;
    String songTitle = "";

    /** The shared status that stands for none known. */
    public static TrackInfo2 empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
