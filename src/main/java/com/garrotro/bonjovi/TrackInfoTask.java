package com.garrotro.bonjovi;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * A background task that finds what is known of a track; a screen keeps the one running so that
 * it can cancel it.
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {

    /** The artist, album, year and genre of the source the retriever was given. */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        info.genre = tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE);
        return info;
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }
}
