/*
 * Takes the track info lookup result for the captured item and shows it in the activity's dialog
 * 2, after removing dialog 3 and calling hideRefreshAction.
 */
package com.garrotro.bonjovi;

final class Audio248009_TrackInfoListener implements TrackInfoListener {

   final Audio248009 activity;
   final AudioItem item;

   Audio248009_TrackInfoListener(Audio248009 audio, AudioItem item) {
      this.activity = audio;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      this.activity.removeDialog(3);
      this.activity.hideRefreshAction();
      this.activity.mTrackInfoTitle = this.item.title;
      // A null result blanks artist, album and year, so values from an earlier lookup cannot reach
      // the dialog; title and description always come from the item.
      if(trackInfo != null) {
         this.activity.mTrackInfoArtist = trackInfo.artist;
         this.activity.mTrackInfoAlbum = trackInfo.album;
         this.activity.mTrackInfoYear = trackInfo.year;
      } else {
         this.activity.mTrackInfoArtist = "";
         this.activity.mTrackInfoAlbum = "";
         this.activity.mTrackInfoYear = "";
      }

      this.activity.mTrackInfoShoutcast = "";
      this.activity.mTrackInfoDescription = this.item.description;
      this.activity.refreshAdapter();
      this.activity.mShowingTrackInfo = true;
      this.activity.refreshPlaylist();
      this.activity.showDialog(2);
   }
}
