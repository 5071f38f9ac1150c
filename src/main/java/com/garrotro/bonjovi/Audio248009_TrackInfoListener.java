package com.garrotro.bonjovi;

final class Audio248009_TrackInfoListener implements TrackInfoListener {

   final Audio248009 this$0;
   final AudioItem val$item;

   Audio248009_TrackInfoListener(Audio248009 audio, AudioItem item) {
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
      this.this$0.mTrackInfoTitle = this.val$item.title;
      if(trackInfo != null) {
         this.this$0.mTrackInfoArtist = trackInfo.artist;
         this.this$0.mTrackInfoAlbum = trackInfo.album;
         this.this$0.mTrackInfoYear = trackInfo.year;
      } else {
         this.this$0.mTrackInfoArtist = "";
         this.this$0.mTrackInfoAlbum = "";
         this.this$0.mTrackInfoYear = "";
      }

      this.this$0.mTrackInfoShoutcast = "";
      this.this$0.mTrackInfoDescription = this.val$item.description;
      this.this$0.refreshAdapter();
      this.this$0.mShowingTrackInfo = true;
      this.this$0.refreshPlaylist();
      this.this$0.showDialog(2);
   }
}
