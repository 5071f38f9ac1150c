/*
 * Fills the owner's trackInfo fields for one AudioItem once a TrackInfo arrives, then opens dialog
 * 2. It removes dialog 3 and stops the refresh first. Title and description come from the item
 * whatever the result, and the Shoutcast text is cleared. It then refreshes the list and expands
 * the playlist, and only after that marks the info as shown and shows the dialog.
 */
package com.garrotro.bonjovi;

final class Audio248026_TrackInfoListener implements TrackInfoListener
{
	final Audio248026 audio;
	final AudioItem item; 
	Audio248026_TrackInfoListener(Audio248026 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        audio.removeDialog(3);
        audio.stopRefresh();
    	audio.trackInfoTitle = item.title;
    	
        // Without trackInfo, artist, album and year are blanked so that no earlier track's values
        // remain.
        if (trackInfo != null) 
        {
        	audio.trackInfoArtist = trackInfo.artist;
        	audio.trackInfoAlbum = trackInfo.album;
        	audio.trackInfoYear = trackInfo.year;
        }
        else
        {
        	audio.trackInfoArtist = "";
        	audio.trackInfoAlbum = "";
        	audio.trackInfoYear = "";
        }

        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;            	

        audio.refreshList();

        audio.showingTrackInfo = true;
        audio.expandPlaylist();
        audio.showDialog(2);
    }
}
