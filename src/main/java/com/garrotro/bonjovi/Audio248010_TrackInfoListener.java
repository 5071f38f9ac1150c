package com.garrotro.bonjovi;

final class Audio248010_TrackInfoListener implements TrackInfoListener {

   final Audio248010 this$0;
   final AudioItem val$item;

   Audio248010_TrackInfoListener(Audio248010 audio, AudioItem item) {
      this.this$0 = audio;
      this.val$item = item;
   }

   /**
    * Dialog 3 is removed before dialog 2 is shown. A null trackInfo still shows the dialog, with
    * artist, album and year blank. Title and description always come from the item.
    */
   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      this.this$0.removeDialog(3);
      this.this$0.hideRefreshAction();
      this.this$0.trackInfoTitle = this.val$item.title;
      if(trackInfo != null) {
         this.this$0.trackInfoArtist = trackInfo.artist;
         this.this$0.trackInfoAlbum = trackInfo.album;
         this.this$0.trackInfoYear = trackInfo.year;
      } else {
         this.this$0.trackInfoArtist = "";
         this.this$0.trackInfoAlbum = "";
         this.this$0.trackInfoYear = "";
      }

      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$item.description;
      this.this$0.refreshPlaylistView();
      this.this$0.showingTrackInfo = true;
      this.this$0.expandPlaylist();
      this.this$0.showDialog(2);
   }
}
