package com.garrotro.bonjovi;

/**
 * One record of the audio cache.
 */
public class CacheItem {

    public enum CacheItemStatus {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR,
        PLAYING, PAUSED, STOPPED, STREAMING
    }

    private static final CacheItem EMPTY = new CacheItem();

    public String filePath = "";
    public CacheItemStatus state = CacheItemStatus.NONE;
    /** The file is in the cache. */
    public boolean cached;
    /** Where to resume playing, in milliseconds. */
    public int position;
    /** In milliseconds, 0 when unknown. */
    public int duration;

    /** The shared record of a file the cache does not hold. */
    public static CacheItem empty() {
        return EMPTY;
    }
}
