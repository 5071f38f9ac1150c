package com.garrotro.bonjovi;

/**
 * Passes the downloaded result for the captured item to the activity. For statuses -3 and -1 the
 * HTML is kept in mLastBad7Html, and other statuses are ignored.
 */
final class Audio248009_MetadataListener implements MetadataFetchTask.Listener {

   final Audio248009 this$0;
   final AudioItem val$item;

   Audio248009_MetadataListener(Audio248009 audio, AudioItem item) {
      this.this$0 = audio;
      this.val$item = item;
   }

   @Override
   public final void onResult(TrackInfo2 result) {
      this.this$0.showTrackInfoAndShow(this.val$item, result);
   }

   @Override
   public final void onStatus(String html, int status) {
      switch(status) {
         case -3:
         case -1:
            this.this$0.mLastBad7Html = html;
      default:
      }
   }
}
