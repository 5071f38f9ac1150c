package com.garrotro.bonjovi;

/**
 * The cache of remote audio files: one record per file URI, with the local path the file is
 * downloaded to, its status, its cached flag and the position to resume playing from.
 */
public interface AudioCacheStore {

    boolean contains(String fileUri);

    /** A new local path for the file, in the cache folder. */
    String createFilePath(String fileUri);

    String getCacheDirPath();

    String getFileName(String fileUri);

    String getFilePath(String fileUri);

    CacheItem getItem(String fileUri);

    CacheItem.CacheItemStatus getStatus(String fileUri);

    /** True when the record says the file is in the cache. */
    boolean isCached(String fileUri);

    void setFilePath(String fileUri, String filePath);

    /** Sets the cached flag. */
    void setFlag(String fileUri, boolean newFlag);

    void setItemStatus(String fileUri, int duration, CacheItem.CacheItemStatus status);

    void setListener(CacheStatusListener listener);

    void setPosition(String fileUri, int position);

    void setStatus(String fileUri, CacheItem.CacheItemStatus status);
}
