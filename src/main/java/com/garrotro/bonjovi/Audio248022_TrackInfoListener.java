/*
 * Handles a TrackInfo lookup result for one AudioItem. It closes dialog 3, fills the activity's
 * track-info fields from the item and the info, refreshes the playlist view, flags
 * showingTrackInfo, then expands the playlist and opens dialog 2.
 */
package com.garrotro.bonjovi;

final class Audio248022_TrackInfoListener
    implements TrackInfoListener {

    final Audio248022 activity;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        activity.removeDialog(3);
        activity.hideRefreshAction();
        // trackInfoTitle is set before refreshPlaylistView and showDialog(2) run.
        activity.trackInfoTitle = item.title;
        // A null trackinfo still opens the dialog, with artist, album and year set to empty
        // strings rather than left at earlier values.
        if(trackinfo != null) {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshPlaylistView();
        activity.showingTrackInfo = true;
        // Here expansion comes after the refresh and the flag, the reverse of the item-only
        // runnable's order.
        activity.expandPlaylist();
        activity.showDialog(2);
    }

    Audio248022_TrackInfoListener(Audio248022 activity, AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }
}
