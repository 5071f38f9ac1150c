package com.garrotro.bonjovi;

/**
 * Shows dialog 2 with only the item's title and description. The other shared fields are cleared
 * so values from an earlier track don't appear.
 */
final class Audio248009_ItemInfoRunnable implements Runnable {

   final Audio248009 this$0;
   final AudioItem val$item;

   Audio248009_ItemInfoRunnable(Audio248009 audio, AudioItem item) {
      this.this$0 = audio;
      this.val$item = item;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      this.this$0.hideRefreshAction();
      this.this$0.refreshPlaylist();
      this.this$0.mTrackInfoTitle = this.val$item.title;
      this.this$0.mTrackInfoArtist = "";
      this.this$0.mTrackInfoAlbum = "";
      this.this$0.mTrackInfoYear = "";
      this.this$0.mTrackInfoShoutcast = "";
      this.this$0.mTrackInfoDescription = this.val$item.description;
      this.this$0.refreshAdapter();
      this.this$0.mShowingTrackInfo = true;
      this.this$0.showDialog(2);
   }
}
