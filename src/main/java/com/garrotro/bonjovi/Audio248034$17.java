package com.garrotro.bonjovi;

final class Audio248034$17 implements TrackInfoListener {
    final Audio248034 owner;
    final AudioItem item;

    Audio248034$17(Audio248034 audio248034, AudioItem audioItem) {
        this.owner = audio248034;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        Audio248034.access$5100(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        // Shoutcast is cleared whether or not trackInfo arrived.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Audio248034.access$4900(this.owner);
        this.owner.showingTrackInfo = true;
        Audio248034.access$5300(this.owner);
        this.owner.showDialog(2);
    }
}
