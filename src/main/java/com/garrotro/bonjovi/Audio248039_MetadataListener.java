/*
 * Passes the outcome of a metadata fetch for one AudioItem back to the Audio248039 activity. A
 * result goes to showTrackInfo with the captured item. Status codes -3 and -1 keep the returned
 * page text in lastHtml, and other codes change nothing.
 */
package com.garrotro.bonjovi;

final class Audio248039_MetadataListener implements MetadataFetchTask.Listener {
    final /* synthetic */ Audio248039 activity;
    private final /* synthetic */ AudioItem item;

    Audio248039_MetadataListener(Audio248039 audio248039, AudioItem audioItem) {
        this.activity = audio248039;
        this.item = audioItem;
    }

    @Override
    public final void onResult(TrackInfo2 trackInfo) {
        this.activity.showTrackInfo(this.item, trackInfo);
    }

    @Override
    public final void onStatus(String html, int error) {
        switch (error) {
            case -3:
            case -1:
                this.activity.lastHtml = html;
                return;
            default:
                return;
        }
    }
}
