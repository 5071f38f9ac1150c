/*
 * Passes the outcome of a metadata fetch for one AudioItem back to the Audio248038 activity. A
 * result goes to showTrackInfo with the item captured at construction. Status codes -3 and -1 keep
 * the returned page text in lastBadHtml, and other codes are ignored.
 */
package com.garrotro.bonjovi;

final class Audio248038_MetadataListener implements MetadataFetchTask.Listener {
    final /* synthetic */ Audio248038 activity;
    private final /* synthetic */ AudioItem item;

    Audio248038_MetadataListener(Audio248038 audio248038, AudioItem audioItem) {
        this.activity = audio248038;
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
                this.activity.lastBadHtml = html;
                return;
            default:
                return;
        }
    }
}
