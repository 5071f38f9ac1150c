package com.garrotro.bonjovi;

/**
 * Told what a track's tags hold, or null when they could not be read.
 */
public interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
