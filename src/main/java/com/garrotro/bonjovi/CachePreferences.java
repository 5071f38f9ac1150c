package com.garrotro.bonjovi;

/**
 * The caching settings, in their plainest form: values that hold for the whole app.
 */
public final class CachePreferences {

    /** Remote tracks may be downloaded to the cache. */
    static volatile boolean cachingEnabled = true;

    /** Downloads that were queued are started again on their own. */
    static volatile boolean autoDownloadEnabled = true;

    public static boolean isCachingEnabled() {
        return cachingEnabled;
    }

    public static boolean isAutoDownloadEnabled() {
        return autoDownloadEnabled;
    }
}
