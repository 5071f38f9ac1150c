/*
 * Passes a fetched TrackInfo2 for one AudioItem to the activity's showTrackInfo, and on status
 * callbacks saves the html only for reasons -3 and -1.
 */
package com.garrotro.bonjovi;

final class TrackInfoFetchListener implements MetadataFetchTask.Listener {
    final Audio248040 activity;
    final AudioItem item;

    TrackInfoFetchListener(Audio248040 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(TrackInfo2 info) {
        activity.showTrackInfo(item, info);
    }

    @Override
    public final void onStatus(String html, int reason) {
        // Any other reason is ignored and leaves lastBad7Html as it was.
        switch (reason) {
        case -3:
        case -1:
            // keep the raw html for these error codes
            activity.lastBad7Html = html;
            break;
        }
    }
}
