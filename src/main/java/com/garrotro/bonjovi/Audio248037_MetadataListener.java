/*
 * Relays a metadata fetch for one AudioItem back to its Audio248037 owner. A result is passed to
 * showTrackInfo with the captured item. Status codes -1 and -3 save the returned text in
 * lastBadHtml, and any other code is dropped.
 */
package com.garrotro.bonjovi;

final class Audio248037_MetadataListener implements MetadataFetchTask.Listener {
    
    final Audio248037 owner;
    final AudioItem   item;

    Audio248037_MetadataListener(Audio248037 audio248037, AudioItem audioitem) {
        owner = audio248037;
        item = audioitem;
    }
    
    @Override
    public final void onResult(TrackInfo2 audioresult) {
        owner.showTrackInfo(item, audioresult);
    }
    
    @Override
    public final void onStatus(String lastHtml, int error) {
        switch (error) {
            case -1:
            case -3:
                owner.lastBadHtml = lastHtml;
                break;
        }
    }
}
