/*
 * Shows dialog 2 for the captured item with only its title and description filled, after removing
 * dialog 3, hiding the refresh action and calling expandPlaylist.
 */
package com.garrotro.bonjovi;

final class Audio248010_ItemInfoRunnable implements Runnable {

   final Audio248010 activity;
   final AudioItem item;

   Audio248010_ItemInfoRunnable(Audio248010 audio, AudioItem item) {
      this.activity = audio;
      this.item = item;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      this.activity.hideRefreshAction();
      this.activity.expandPlaylist();
      this.activity.trackInfoTitle = this.item.title;
      // Artist, album, year and shoutcast are blanked, so no values from an earlier item remain.
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      this.activity.refreshPlaylistView();
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(2);
   }
}
