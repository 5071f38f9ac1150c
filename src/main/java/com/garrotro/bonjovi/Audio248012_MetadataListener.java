/*
 * Hands a fetched result for the captured item to showTrackInfo; statuses -3 and -1 store the HTML
 * in lastBadHtml, and other statuses change nothing.
 */
package com.garrotro.bonjovi;

final class Audio248012_MetadataListener implements MetadataFetchTask.Listener {
   final AudioItem item;
   final Audio248012 audio;

   Audio248012_MetadataListener(Audio248012 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onResult(TrackInfo2 trackInfo) {
      audio.showTrackInfo(this.item, trackInfo);
   }

   @Override
   public final void onStatus(String html, int errorCode) {
      switch(errorCode) {
      case -3:
      case -1:
         audio.lastBadHtml = html;
      default:
      }
   }
}
