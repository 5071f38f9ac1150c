package com.garrotro.bonjovi;

/**
 * Told of every status change of a cache record.
 */
public interface CacheStatusListener {
    void onStatusChanged(String fileUri, CacheItem.CacheItemStatus status);
}
