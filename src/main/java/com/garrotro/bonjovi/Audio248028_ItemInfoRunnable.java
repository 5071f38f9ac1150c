/*
 * When run, swaps dialog 3 for dialog 2 for a single item, using no fetched metadata.
 */
package com.garrotro.bonjovi;

final class Audio248028_ItemInfoRunnable implements Runnable {
   Audio248028_ItemInfoRunnable(Audio248028 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   /**
    * Shows dialog 2 with only the item's title and description; artist, album, year and shoutcast
    * stay empty.
    */
   public final void run() {
      this.audio.removeDialog(3);
      // The refresh action is hidden before the fields change and the list is refreshed.
      this.audio.hideRefreshAction();
      this.audio.expandPlaylist();
      this.audio.trackInfoTitle = this.item.title;
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
      this.audio.trackInfoShoutcast = "";
      this.audio.trackInfoDescription = this.item.description;
      // refreshTrackList runs only after every field is assigned, and before showingTrackInfo is
      // set.
      this.audio.refreshTrackList();
      this.audio.showingTrackInfo = true;
      this.audio.showDialog(2);
   }

   /**
    * Both references are set once by the constructor; item must be non-null, since run reads it
    * unchecked.
    */
   final Audio248028 audio;
   final AudioItem item;
}
