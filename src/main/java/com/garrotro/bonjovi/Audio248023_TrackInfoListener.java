/*
 * Copies a fetched TrackInfo for one AudioItem into the owner's trackInfo fields, then opens
 * dialog 2. Dialog 3 and the refresh progress are removed first. Title and description always come
 * from the item, the Shoutcast text is cleared, and a null result blanks artist, album and year.
 * The list is then refreshed and the playlist expanded before the dialog opens.
 */
package com.garrotro.bonjovi;

final class Audio248023_TrackInfoListener implements TrackInfoListener
{

    final Audio248023 owner;
    final AudioItem item;
    
    Audio248023_TrackInfoListener(Audio248023 audio, AudioItem audioitem)
    {
        owner = audio;
        item = audioitem;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        owner.removeDialog(3);
        owner.hideRefreshProgress();
        owner.trackInfoTitle = item.title;
        if (trackinfo != null) {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else {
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
