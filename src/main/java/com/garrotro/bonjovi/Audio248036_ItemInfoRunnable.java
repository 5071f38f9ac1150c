/*
 * Opens the owner activity's dialog 2 for one item without any looked-up metadata. Run closes
 * dialog 3, stops the refresh animation and starts expandPlaylist. It then keeps only the item's
 * title and description and blanks every other track-info field.
 */
package com.garrotro.bonjovi;

final class Audio248036_ItemInfoRunnable implements Runnable {
    final Audio248036 owner;
    final AudioItem item;

    Audio248036_ItemInfoRunnable(Audio248036 audio248036, AudioItem audioItem) {
        this.owner = audio248036;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.stopRefreshAnimation();
        this.owner.expandPlaylist();
        this.owner.trackInfoTitle = this.item.title;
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
