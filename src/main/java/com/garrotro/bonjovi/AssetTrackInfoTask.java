/*
 * Reads the tags of one bundled asset in the background, then hands the result, or null when
 * reading fails, to the listener once the work ends.
 */
package com.garrotro.bonjovi;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track bundled in the assets.
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {

    private final TrackInfoListener listener;

    public AssetTrackInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only files[0] is read; its offset and length pick the asset's bytes out of the
            // shared descriptor.
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // An unreadable source gives null, which onPostExecute passes on like any result.
            return null;
        } finally {
            // The retriever and the descriptor are released on every path, the descriptor after
            // the retriever.
            try {
                retriever.release();
                files[0].close();
            } catch (IOException e) {
                // Nothing is left to do with the file.
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
