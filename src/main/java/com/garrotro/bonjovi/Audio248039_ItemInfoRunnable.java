/*
 * Opens the owner activity's dialog 2 for one item when no metadata is looked up. Run closes
 * dialog 3, stops the refresh animation and starts expandPlaylist, then keeps only the item's
 * title and description.
 */
package com.garrotro.bonjovi;

final class Audio248039_ItemInfoRunnable implements Runnable {
    final /* synthetic */ Audio248039 activity;
    private final /* synthetic */ AudioItem item;

    Audio248039_ItemInfoRunnable(Audio248039 audio248039, AudioItem audioItem) {
        this.activity = audio248039;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.stopRefreshAnimation();
        this.activity.expandPlaylist();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.refreshList();
        this.activity.showingTrackInfo = true;
        // Dialog 2 opens last, after every field and showingTrackInfo are set.
        this.activity.showDialog(2);
    }
}
