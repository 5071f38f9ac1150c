package com.garrotro.bonjovi;

final class Audio248038_MetadataListener implements MetadataFetchTask.Listener {
    final /* synthetic */ Audio248038 this$0;
    private final /* synthetic */ AudioItem val$item;

    Audio248038_MetadataListener(Audio248038 audio248038, AudioItem audioItem) {
        this.this$0 = audio248038;
        this.val$item = audioItem;
    }

    @Override
    public final void onResult(TrackInfo2 trackInfo) {
        this.this$0.showTrackInfo(this.val$item, trackInfo);
    }

    @Override
    public final void onStatus(String html, int error) {
        // Only error codes -3 and -1 keep the returned html on the activity; every other code is
        // dropped without effect.
        switch (error) {
            case -3:
            case -1:
                this.this$0.lastBadHtml = html;
                return;
            default:
                return;
        }
    }
}
