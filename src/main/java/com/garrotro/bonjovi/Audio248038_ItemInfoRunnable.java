package com.garrotro.bonjovi;

final class Audio248038_ItemInfoRunnable implements Runnable {
    final /* synthetic */ Audio248038 activity;
    private final /* synthetic */ AudioItem item;

    Audio248038_ItemInfoRunnable(Audio248038 audio248038, AudioItem audioItem) {
        this.activity = audio248038;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.hideRefreshAction();
        // The playlist refresh starts first; title and description are set afterwards, and
        // artist, album, year and shoutcast stay blank.
        this.activity.expandPlaylist();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.refreshPlaylistView();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
