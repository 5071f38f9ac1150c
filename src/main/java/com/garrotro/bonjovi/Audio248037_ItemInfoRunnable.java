/*
 * Shows the info dialog for one AudioItem on an Audio248037 owner without any fetched metadata. It
 * closes dialog 3, stops the refresh animation and starts expandPlaylist. It then takes title and
 * description from the item, leaves the other fields blank, refreshes the list, marks the dialog
 * as showing and opens dialog 2.
 */
package com.garrotro.bonjovi;

final class Audio248037_ItemInfoRunnable implements Runnable {
    final Audio248037 owner;
    final AudioItem   item;

    Audio248037_ItemInfoRunnable(Audio248037 audio248037, AudioItem audioitem) {
        owner = audio248037;
        item = audioitem;
    }
    
    @Override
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
        owner.refreshPlaylistView();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
