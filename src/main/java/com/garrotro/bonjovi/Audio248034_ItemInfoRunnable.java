/*
 * On run, stops the owner's refresh animation, expands the playlist, fills the owner's track-info
 * fields from one item's title and description, refreshes the list, then swaps dialog 3 for dialog
 * 2.
 */
package com.garrotro.bonjovi;

final class Audio248034_ItemInfoRunnable implements Runnable {
    final Audio248034 owner;
    final AudioItem item;

    Audio248034_ItemInfoRunnable(Audio248034 audio248034, AudioItem audioItem) {
        this.owner = audio248034;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.stopRefreshAnimation();
        this.owner.expandPlaylist();
        this.owner.trackInfoTitle = this.item.title;
        // Artist, album, year and shoutcast are set to empty strings, which clears any values left
        // from an earlier item.
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.refreshList();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
