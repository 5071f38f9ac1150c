package com.garrotro.bonjovi;

/**
 * What a track's tags tell of it.
 */
public class TrackInfo {
    public String artist = "";
    public String album = "";
    public String year = "";
    public String genre = "";
}
