package com.garrotro.bonjovi;

final class Audio248015_ItemInfoRunnable implements Runnable {
    final Audio248015 owner;
    final AudioItem item;

    Audio248015_ItemInfoRunnable(Audio248015 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * Shows dialog 2 with only the item's title and description; every other field is blanked. The
     * playlist refresh starts before the fields are filled.
     */
    public final void run() {
        owner.removeDialog(3);
        owner.stopRefreshAnimation();
        owner.expandPlaylist();
        owner.trackInfoTitle = item.title;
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
