/*
 * Handles arriving track info for one AudioItem: title and description come from the item, artist,
 * album and year come from the info, and shoutcast is always blank; it then refreshes the view,
 * expands the playlist and shows dialog 2.
 */
package com.garrotro.bonjovi;

final class TrackInfoLoadedListener implements TrackInfoListener {
    final Audio248040 activity;
    final AudioItem item;
    TrackInfoLoadedListener(Audio248040 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        activity.removeDialog(3);
        activity.stopRefreshAnimation();

        activity.trackInfoTitle = item.title;
        // A null info still shows the dialog, with artist, album and year blank so earlier values
        // don't remain.
        if (info != null) {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        }
        else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;

        // Update the track info and show the dialog.
        activity.refreshPlaylistView();
        // The fields are filled before this flag and showDialog, so they are ready when the dialog
        // appears.
        activity.showingTrackInfo = true;
        activity.expandPlaylist();
        activity.showDialog(2);
    }
}
