package com.garrotro.bonjovi;

final class Audio248038_ItemInfoRunnable implements Runnable {
    final /* synthetic */ Audio248038 this$0;
    private final /* synthetic */ AudioItem val$item;

    Audio248038_ItemInfoRunnable(Audio248038 audio248038, AudioItem audioItem) {
        this.this$0 = audio248038;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.hideRefreshAction();
        // The playlist refresh starts first; title and description are set afterwards, and
        // artist, album, year and shoutcast stay blank.
        this.this$0.expandPlaylist();
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.refreshPlaylistView();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
