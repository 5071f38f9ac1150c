/*
 * Copies a finished tag lookup for one item into the owner's shared track-info fields and swaps
 * progress dialog 3 for info dialog 2.
 */
package com.garrotro.bonjovi;

final class Audio248016_TrackInfoListener implements TrackInfoListener {
    final Audio248016 owner;
    final AudioItem item;

    Audio248016_TrackInfoListener(Audio248016 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        owner.removeDialog(3);
        owner.hideRefreshAction();

        // Title and description come from the item whatever the tags hold.
        owner.trackInfoTitle = item.title;

        // Without tags, artist, album and year are blanked, so no earlier track's values show.
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        // This path never fills the shoutcast field.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshList();
        // Set before the views are reset and the dialog is shown.
        owner.showingTrackInfo = true;
        owner.expandPlaylist();
        owner.showDialog(2);
    }
}
