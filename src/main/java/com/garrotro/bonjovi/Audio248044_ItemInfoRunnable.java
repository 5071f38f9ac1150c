package com.garrotro.bonjovi;

final class Audio248044_ItemInfoRunnable implements Runnable {
    final Audio248044 activity;
    final AudioItem item;

    Audio248044_ItemInfoRunnable(Audio248044 audio248044, AudioItem item2) {
        activity = audio248044;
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
