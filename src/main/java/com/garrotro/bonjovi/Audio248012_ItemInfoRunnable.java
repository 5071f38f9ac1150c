/*
 * Shows dialog 2 for the captured item from its own title and description, after removing dialog
 * 3, stopping the refresh animation and calling expandPlaylist.
 */
package com.garrotro.bonjovi;

final class Audio248012_ItemInfoRunnable implements Runnable {
   final AudioItem item;
   final Audio248012 audio;

   Audio248012_ItemInfoRunnable(Audio248012 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void run() {
      this.audio.removeDialog(3);
      this.audio.stopRefreshAnimation();
      this.audio.expandPlaylist();
      this.audio.trackInfoTitle = this.item.title;
      // The other fields are blanked so none carry over from a previous item.
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
      this.audio.trackInfoShoutcast = "";
      this.audio.trackInfoDescription = this.item.description;
      this.audio.refreshPlaylistView();
      this.audio.showingTrackInfo = true;
      this.audio.showDialog(2);
   }
}
