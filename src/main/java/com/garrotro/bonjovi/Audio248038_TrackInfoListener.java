/*
 * Takes one playlist item's track-info lookup result and fills the owner activity's trackInfo
 * fields from it and from the item. It then refreshes the playlist view, starts expandPlaylist and
 * opens dialog 2. The item is fixed when the listener is built, so the title and description
 * always belong to that item.
 */
package com.garrotro.bonjovi;

final class Audio248038_TrackInfoListener implements TrackInfoListener {
    final /* synthetic */ Audio248038 activity;
    private final /* synthetic */ AudioItem item;

    Audio248038_TrackInfoListener(Audio248038 audio248038, AudioItem audioItem) {
        this.activity = audio248038;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 and the refresh progress are removed first, then the fields are set.
        this.activity.removeDialog(3);
        this.activity.hideRefreshAction();
        this.activity.trackInfoTitle = this.item.title;
        // A null result blanks artist, album and year, so values from an earlier item don't
        // remain.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.refreshPlaylistView();
        this.activity.showingTrackInfo = true;
        this.activity.expandPlaylist();
        // Dialog 2 is opened last, after every field and showingTrackInfo are set.
        this.activity.showDialog(2);
    }
}
