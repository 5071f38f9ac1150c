package com.garrotro.bonjovi;

final class Audio248012_TrackInfoListener implements TrackInfoListener {
   final AudioItem item;
   final Audio248012 audio;

   Audio248012_TrackInfoListener(Audio248012 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   /**
    * When trackInfo is null, artist, album and year are blanked so values from an earlier track
    * are not shown. All fields are set before refreshPlaylistView and showDialog(2), so the
    * dialog displays them.
    */
   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      audio.removeDialog(3);
      this.audio.stopRefreshAnimation();
      this.audio.trackInfoTitle = this.item.title;
      if (trackInfo != null) {
         this.audio.trackInfoArtist = trackInfo.artist;
         this.audio.trackInfoAlbum = trackInfo.album;
         this.audio.trackInfoYear = trackInfo.year;
      } else {
         this.audio.trackInfoArtist = "";
         this.audio.trackInfoAlbum = "";
         this.audio.trackInfoYear = "";
      }

      this.audio.trackInfoShoutcast = "";
      this.audio.trackInfoDescription = this.item.description;
      this.audio.refreshPlaylistView();
      this.audio.showingTrackInfo = true;
      this.audio.expandPlaylist();
      this.audio.showDialog(2);
   }
}
