/*
 * Receives track info for one AudioItem and shows it in the Audio248037 owner's dialog. It closes
 * dialog 3 and stops the refresh animation, copies artist, album and year from the result, and
 * blanks the stream field. Title and description come from the item. It then refreshes the list,
 * expands the playlist and opens dialog 2.
 */
package com.garrotro.bonjovi;

final class Audio248037_TrackInfoListener implements TrackInfoListener {
    final Audio248037 owner;
    final AudioItem   item;

    Audio248037_TrackInfoListener(Audio248037 audio248037, AudioItem audioitem) {
        owner = audio248037;
        item = audioitem;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        owner.removeDialog(3);
        owner.stopRefreshAnimation();
        owner.trackInfoTitle = item.title;
        // A null result leaves artist, album and year as empty strings rather than reading fields
        // from null.
        if (trackinfo != null) {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        }
        else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshPlaylistView();
        owner.showingTrackInfo = true;
        owner.expandPlaylist();
        owner.showDialog(2);
    }
}
