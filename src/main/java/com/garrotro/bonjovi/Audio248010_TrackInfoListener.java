/*
 * Fills the activity's track info fields from a lookup result for the captured item, then shows
 * dialog 2 after removing dialog 3 and hiding the refresh action.
 */
package com.garrotro.bonjovi;

final class Audio248010_TrackInfoListener implements TrackInfoListener {

   final Audio248010 activity;
   final AudioItem item;

   Audio248010_TrackInfoListener(Audio248010 audio, AudioItem item) {
      this.activity = audio;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      this.activity.removeDialog(3);
      this.activity.hideRefreshAction();
      this.activity.trackInfoTitle = this.item.title;
      // Without a result, artist, album and year become empty strings rather than keeping an
      // earlier track's values.
      if(trackInfo != null) {
         this.activity.trackInfoArtist = trackInfo.artist;
         this.activity.trackInfoAlbum = trackInfo.album;
         this.activity.trackInfoYear = trackInfo.year;
      } else {
         this.activity.trackInfoArtist = "";
         this.activity.trackInfoAlbum = "";
         this.activity.trackInfoYear = "";
      }

      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      this.activity.refreshPlaylistView();
      this.activity.showingTrackInfo = true;
      this.activity.expandPlaylist();
      this.activity.showDialog(2);
   }
}
