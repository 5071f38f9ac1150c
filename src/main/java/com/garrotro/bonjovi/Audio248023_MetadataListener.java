/*
 * Passes metadata-fetch callbacks for one AudioItem back to its Audio248023. A result goes to
 * showTrackInfo together with that item, and a status string is stored in lastBadHtml only for
 * codes -3 and -1.
 */
package com.garrotro.bonjovi;

final class Audio248023_MetadataListener implements MetadataFetchTask.Listener
{
    final Audio248023 owner;
    final AudioItem item;
    
    Audio248023_MetadataListener(Audio248023 audio, AudioItem audioitem)
    {
        owner = audio;
        item = audioitem;
    }

    @Override
    public final void onResult(TrackInfo2 audioresult) {
        owner.showTrackInfo(item, audioresult);
    }

    @Override
    public final void onStatus(String s, int i) {
        switch (i) {
            case -3:
            case -1:
                owner.lastBadHtml = s;
                break;
            default:
                break;
        }
    }
}
