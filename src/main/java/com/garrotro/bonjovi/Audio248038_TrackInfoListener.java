package com.garrotro.bonjovi;

final class Audio248038_TrackInfoListener implements TrackInfoListener {
    final /* synthetic */ Audio248038 this$0;
    private final /* synthetic */ AudioItem val$item;

    Audio248038_TrackInfoListener(Audio248038 audio248038, AudioItem audioItem) {
        this.this$0 = audio248038;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 and the refresh progress are removed first, then the fields are set.
        this.this$0.removeDialog(3);
        this.this$0.hideRefreshAction();
        this.this$0.trackInfoTitle = this.val$item.title;
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.refreshPlaylistView();
        this.this$0.showingTrackInfo = true;
        this.this$0.expandPlaylist();
        this.this$0.showDialog(2);
    }
}
