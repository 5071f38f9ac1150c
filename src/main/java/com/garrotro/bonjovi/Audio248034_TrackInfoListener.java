/*
 * Takes one playlist item's track-info lookup result and copies it into the owner activity's
 * trackInfo fields, then refreshes the list, starts expandPlaylist and opens dialog 2. The item is
 * fixed when the listener is built. Title and description always come from that item, while
 * artist, album and year come from the result.
 */
package com.garrotro.bonjovi;

final class Audio248034_TrackInfoListener implements TrackInfoListener {
    final Audio248034 owner;
    final AudioItem item;

    Audio248034_TrackInfoListener(Audio248034 audio248034, AudioItem audioItem) {
        this.owner = audio248034;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        this.owner.stopRefreshAnimation();
        this.owner.trackInfoTitle = this.item.title;
        // A null result blanks artist, album and year, so values from an earlier item don't
        // remain.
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
        this.owner.refreshList();
        this.owner.showingTrackInfo = true;
        this.owner.expandPlaylist();
        this.owner.showDialog(2);
    }
}
