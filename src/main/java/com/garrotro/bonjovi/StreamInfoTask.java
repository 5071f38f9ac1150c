/*
 * doInBackground opens only the first URL with a MediaMetadataRetriever and turns its metadata
 * into a TrackInfo through readTags. onPostExecute then hands that result, or null on failure, to
 * the listener.
 */
package com.garrotro.bonjovi;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote track from its URL.
 */
public class StreamInfoTask extends TrackInfoTask<String, TrackInfo> {

    private final TrackInfoListener listener;

    public StreamInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The empty header map sends the request with no extra HTTP headers.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // A source that cannot be read yields null, and the listener receives that null.
            return null;
        } finally {
            // Released on both paths so the retriever's resources are always freed.
            try {
                retriever.release();
            } catch (IOException e) {
                // Nothing is left to do with the source.
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
