package com.garrotro.bonjovi;

final class Audio248022$18
    implements Runnable {

    final Audio248022 activity;
    final AudioItem item;

    @Override
    public final void run() {
        // Dialog 3 is removed before dialog 2 is shown.
        activity.removeDialog(3);
        Audio248022.access$5100(activity);
        // Unlike the listener path, access$5300 runs here before the fields are filled.
        Audio248022.access$5300(activity);
        activity.trackInfoTitle = item.title;
        // This fills the same fields as the track-info listener but leaves artist, album and year
        // blank.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio248022.access$4900(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    Audio248022$18(Audio248022 activity, AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }
}
