/*
 * Relays a metadata fetch's outcome to the activity. onResult passes the TrackInfo2 with the
 * stored item to showTrackInfo; onStatus records the response in lastBadHtml for codes -3 and -1.
 */
package com.garrotro.bonjovi;

final class Audio248022_MetadataListener implements MetadataFetchTask.Listener {
    final Audio248022 activity;
    final AudioItem item;

    Audio248022_MetadataListener(Audio248022 activity, AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(TrackInfo2 result) {
        activity.showTrackInfo(item, result);
    }

    @Override
    public final void onStatus(String response, int code) {
        switch(code) {
            default:
                break;

            // Both codes share one branch; default being listed first does not change which codes
            // it catches.
            case -3: 
            case -1: 
                activity.lastBadHtml = response;
                break;
        }
    }
}
