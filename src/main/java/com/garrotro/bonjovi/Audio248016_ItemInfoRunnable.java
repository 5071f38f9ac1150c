/*
 * Shows dialog 2 for the captured item with only its title and description, after removing dialog
 * 3, hiding the refresh action and calling expandPlaylist.
 */
package com.garrotro.bonjovi;

final class Audio248016_ItemInfoRunnable implements Runnable {
    final Audio248016 owner;
    final AudioItem item;

    Audio248016_ItemInfoRunnable(Audio248016 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    public final void run() {
        owner.removeDialog(3);
        owner.hideRefreshAction();
        owner.expandPlaylist();
        owner.trackInfoTitle = item.title;
        // The remaining fields are emptied so an earlier item's values do not show.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshList();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
