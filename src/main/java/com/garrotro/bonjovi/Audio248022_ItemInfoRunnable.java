/*
 * Shows an AudioItem's own title and description as track info, with no fetched metadata. It
 * closes dialog 3, blanks artist, album, year and shoutcast, refreshes the playlist view, sets
 * showingTrackInfo and opens dialog 2. The activity and item are fixed in the constructor.
 */
package com.garrotro.bonjovi;

final class Audio248022_ItemInfoRunnable
    implements Runnable {

    final Audio248022 activity;
    final AudioItem item;

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.hideRefreshAction();
        // Unlike the listener path, expandPlaylist runs here before the fields are filled.
        activity.expandPlaylist();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // The view refresh runs once every field is assigned, so it shows the new values.
        activity.refreshPlaylistView();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    Audio248022_ItemInfoRunnable(Audio248022 activity, AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }
}
