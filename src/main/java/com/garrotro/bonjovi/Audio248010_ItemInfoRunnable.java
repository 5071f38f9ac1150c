package com.garrotro.bonjovi;

/**
 * Shows dialog 2 with only the item's title and description. The other shared fields are cleared
 * so values from an earlier track don't appear.
 */
final class Audio248010_ItemInfoRunnable implements Runnable {

   final Audio248010 this$0;
   final AudioItem val$item;

   Audio248010_ItemInfoRunnable(Audio248010 audio, AudioItem item) {
      this.this$0 = audio;
      this.val$item = item;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      this.this$0.hideRefreshAction();
      this.this$0.expandPlaylist();
      this.this$0.trackInfoTitle = this.val$item.title;
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$item.description;
      this.this$0.refreshPlaylistView();
      this.this$0.showingTrackInfo = true;
      this.this$0.showDialog(2);
   }
}
