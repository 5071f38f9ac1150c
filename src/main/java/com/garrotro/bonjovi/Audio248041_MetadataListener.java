/*
 * Relays MetadataFetchTask callbacks for one AudioItem to the activity, pairing any fetched result
 * with that item for showTrackInfo.
 */
package com.garrotro.bonjovi;

final class Audio248041_MetadataListener implements MetadataFetchTask.Listener {
    final Audio248041 activity;
    final AudioItem item;

    Audio248041_MetadataListener(Audio248041 activity2, AudioItem item2) {
        activity = activity2;
        item = item2;
    }

    @Override
    public final void onStatus(String page, int reason) {
        switch(reason) {
            // Only reasons -3 and -1 keep the page as lastErrorHtml, then fall into the default
            // return; other reasons are ignored.
            case -3: 
            case -1:
                activity.lastErrorHtml = page;
        default:
            return;
        }
    }

    @Override
    public final void onResult(TrackInfo2 result) {
        activity.showTrackInfo(item, result);
    }
}
