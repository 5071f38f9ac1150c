package com.garrotro.bonjovi;

final class Audio248037$17 implements TrackInfoListener {
    final Audio248037 owner;
    final AudioItem   item;

    Audio248037$17(Audio248037 audio248037, AudioItem audioitem) {
        owner = audio248037;
        item = audioitem;
    }
    
    @Override
    public final void onTrackInfoLoaded(TrackInfo trackinfo) {
        // Dialog 3 is removed before dialog 2 is shown with the new info.
        owner.removeDialog(3);
        Audio248037.access$5100(owner);
        owner.trackInfoTitle = item.title;
        // Without track info, artist, album and year are blanked so values from an earlier track
        // don't remain.
        if (trackinfo != null) {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        }
        else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Shoutcast text is always cleared here.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio248037.access$4900(owner);
        owner.showingTrackInfo = true;
        Audio248037.access$5300(owner);
        owner.showDialog(2);
    }
}
