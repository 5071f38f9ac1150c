/*
 * Shows an AudioItem's own title and description as track info, with no fetched metadata. Dialog 3
 * is closed, artist, album, year and shoutcast are blanked, the adapter is refreshed and dialog 2
 * is opened.
 */
package com.garrotro.bonjovi;

final class Audio248020_ItemInfoRunnable implements Runnable {
    final Audio248020 outer;
    final AudioItem item;

    Audio248020_ItemInfoRunnable(final Audio248020 audio, final AudioItem obj) {
        outer = audio;
        item = obj;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.hideRefreshAction();
        // Here the playlist expands before the fields are set, unlike the listener path.
        outer.expandPlaylist();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // This refresh runs only after every field above is assigned, so it picks up the new
        // values.
        outer.refreshAdapter();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
