package com.garrotro.bonjovi;

/**
 * The caching settings, in their plainest form: values that hold for the whole app.
 */
public final class CachePreferences {

    /** Remote tracks may be downloaded to the cache. */
    static volatile boolean cachingEnabled = true;

    public static boolean isCachingEnabled() {
        return cachingEnabled;
    }
}
