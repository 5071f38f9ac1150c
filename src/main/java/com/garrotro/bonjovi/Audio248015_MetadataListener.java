/*
 * Forwards a fetched result for the item fixed at construction to showTrackInfoDialog. Only
 * statuses -3 and -1 store the HTML in lastBadHtml; every other status is dropped.
 */
package com.garrotro.bonjovi;

final class Audio248015_MetadataListener implements MetadataFetchTask.Listener {
    final Audio248015 owner;
    final AudioItem item;

    Audio248015_MetadataListener(Audio248015 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(TrackInfo2 info) {
        owner.showTrackInfoDialog(item, info);
    }

    @Override
    public final void onStatus(String html, int status) {
        switch (status) {
            case -3:
            case -1:
                owner.lastBadHtml = html;          // remember the last failed response
                break;
            default:
                break;
        }
    }
}
