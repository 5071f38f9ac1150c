/*
 * Forwards the outcome of a metadata fetch for one AudioItem to its Audio248036 owner. A result
 * goes to showTrackInfo together with the item captured at construction. A status with code -1 or
 * -3 stores its page text in the owner's lastBadHtml, and every other code is ignored.
 */
package com.garrotro.bonjovi;

final class Audio248036_MetadataListener implements MetadataFetchTask.Listener {
    final Audio248036 owner;
    final AudioItem item;

    Audio248036_MetadataListener(Audio248036 audio248036, AudioItem audioItem) {
        this.owner = audio248036;
        this.item = audioItem;
    }

    @Override
    public final void onResult(TrackInfo2 audioResult) {
        this.owner.showTrackInfo(this.item, audioResult);
    }

    @Override
    public final void onStatus(String html, int code) {
        // keep the returned page text for the error codes -1 and -3
        switch (code) {
            case -3:
            case -1:
                this.owner.lastBadHtml = html;
                return;
            default:
                return;
        }
    }
}
