/*
 * Holds one Audio248028 and one AudioItem and turns a fetched TrackInfo into the owner's
 * track-info fields. Title and description always come from the item. Artist, album and year come
 * from the info, or are empty strings when it is null, and the Shoutcast text is cleared. It then
 * refreshes the track list, expands the playlist, sets showingTrackInfo and shows dialog 2.
 */
package com.garrotro.bonjovi;

final class Audio248028_TrackInfoListener implements TrackInfoListener {
   Audio248028_TrackInfoListener(Audio248028 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   /**
    * Removes dialog 3 and the refresh progress first, then refills the fields from the item and the
    * fetched info.
    */
   @Override
   public final void onTrackInfo(TrackInfo info) {
      this.audio.removeDialog(3);
      this.audio.hideRefreshAction();
      this.audio.trackInfoTitle = this.item.title;
      if(info != null) {
         this.audio.trackInfoArtist = info.artist;
         this.audio.trackInfoAlbum = info.album;
         this.audio.trackInfoYear = info.year;
      } else {
         this.audio.trackInfoArtist = "";
         this.audio.trackInfoAlbum = "";
         this.audio.trackInfoYear = "";
      }

      this.audio.trackInfoShoutcast = "";
      this.audio.trackInfoDescription = this.item.description;
      this.audio.refreshTrackList();
      this.audio.showingTrackInfo = true;
      this.audio.expandPlaylist();
      this.audio.showDialog(2);
   }

   final Audio248028 audio;
   final AudioItem item;
}
