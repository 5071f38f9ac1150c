/*
 * Shows dialog 2 for the captured item using only its title and description, with artist, album,
 * year and shoutcast blanked. It first removes dialog 3 and calls hideRefreshAction.
 * mShowingTrackInfo is set just before showDialog(2).
 */
package com.garrotro.bonjovi;

final class Audio248009_ItemInfoRunnable implements Runnable {

   final Audio248009 activity;
   final AudioItem item;

   Audio248009_ItemInfoRunnable(Audio248009 audio, AudioItem item) {
      this.activity = audio;
      this.item = item;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      this.activity.hideRefreshAction();
      this.activity.refreshPlaylist();
      this.activity.mTrackInfoTitle = this.item.title;
      this.activity.mTrackInfoArtist = "";
      this.activity.mTrackInfoAlbum = "";
      this.activity.mTrackInfoYear = "";
      this.activity.mTrackInfoShoutcast = "";
      this.activity.mTrackInfoDescription = this.item.description;
      this.activity.refreshAdapter();
      this.activity.mShowingTrackInfo = true;
      this.activity.showDialog(2);
   }
}
