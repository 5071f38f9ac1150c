package com.garrotro.bonjovi;

/**
 * How the app plays remote tracks: streamed as they play.
 */
public enum PlayerType {
    STREAM
}
