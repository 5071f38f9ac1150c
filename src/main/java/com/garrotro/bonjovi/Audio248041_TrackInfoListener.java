/*
 * Fills the activity's track-info fields for one AudioItem when a lookup finishes and shows dialog
 * 2; title and description always come from the item, and shoutcast is always blank.
 */
package com.garrotro.bonjovi;

final class Audio248041_TrackInfoListener implements TrackInfoListener {
    final Audio248041 activity;
    final AudioItem item;

    Audio248041_TrackInfoListener(Audio248041 activity2, AudioItem item2) {
        activity = activity2;
        item = item2;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        activity.removeDialog(3);
        activity.stopRefreshAnimation();
        activity.trackInfoTitle = item.title;
        // A null lookup still opens the dialog, with artist, album and year as empty strings.
        if(info != null) {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshPlaylistView();
        activity.showingTrackInfo = true;
        activity.expandPlaylist();
        activity.showDialog(2);
    }
}
