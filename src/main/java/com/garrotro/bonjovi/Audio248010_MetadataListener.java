/*
 * Passes a fetched result for the captured item to showTrackInfo; statuses -3 and -1 keep the
 * given HTML in lastPageHtml, and any other status is ignored.
 */
package com.garrotro.bonjovi;

final class Audio248010_MetadataListener implements MetadataFetchTask.Listener {

   final Audio248010 activity;
   final AudioItem item;

   Audio248010_MetadataListener(Audio248010 audio, AudioItem item) {
      this.activity = audio;
      this.item = item;
   }

   @Override
   public final void onResult(TrackInfo2 result) {
      this.activity.showTrackInfo(this.item, result);
   }

   @Override
   public final void onStatus(String html, int status) {
      switch(status) {
         case -3:
         case -1:
            this.activity.lastPageHtml = html;
      default:
      }
   }
}
