/*
 * Copies a fetched TrackInfo for one AudioItem into the owner's trackInfo fields and opens dialog
 * 2. Dialog 3 is removed and the refresh animation stopped first. Title and description always
 * come from the item, the Shoutcast text is cleared, and a null result blanks artist, album and
 * year. The list is then refreshed and the playlist expanded.
 */
package com.garrotro.bonjovi;

final class Audio248024_TrackInfoListener implements TrackInfoListener
{

    final Audio248024 owner;
    final AudioItem item;
    
    Audio248024_TrackInfoListener(Audio248024 audio, AudioItem audioitem)
    {
        owner = audio;
        item = audioitem;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        owner.removeDialog(3);
        owner.stopRefreshAnimation();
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
        owner.refreshList();
        owner.showingTrackInfo = true;
        owner.expandPlaylist();
        owner.showDialog(2);
    }
}
