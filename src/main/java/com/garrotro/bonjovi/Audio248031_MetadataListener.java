/*
 * Routes metadata callbacks for one AudioItem to its Audio248031. Results go to showShoutcastInfo,
 * and a status string is kept in lastBadHtml for codes -3 and -1 only.
 */
package com.garrotro.bonjovi;

final class Audio248031_MetadataListener implements MetadataFetchTask.Listener {
   Audio248031_MetadataListener(Audio248031 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onResult(TrackInfo2 info) {
      this.audio.showShoutcastInfo(this.item, info);
   }

   @Override
   public final void onStatus(String html, int code) {
      switch(code) {
      case -3:
      case -1:
         this.audio.lastBadHtml = html;
      default:
      }
   }

   final Audio248031 audio;
   final AudioItem item;
}
