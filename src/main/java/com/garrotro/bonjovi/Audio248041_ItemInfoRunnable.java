package com.garrotro.bonjovi;

final class Audio248041_ItemInfoRunnable implements Runnable {
    final Audio248041 activity;
    final AudioItem item;

    Audio248041_ItemInfoRunnable(Audio248041 activity2, AudioItem item2) {
        activity = activity2;
        item = item2;
    }

    @Override
    public final void run() {
        // Shows the item's title and description with every other field empty. Unlike the
        // listener, expandPlaylist runs before these fields and showingTrackInfo are set.
        activity.removeDialog(3);
        activity.stopRefreshAnimation();
        activity.expandPlaylist();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshPlaylistView();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
