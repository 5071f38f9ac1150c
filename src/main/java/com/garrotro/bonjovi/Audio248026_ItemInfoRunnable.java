/*
 * Shows dialog 2 for a single item without fetched metadata, after clearing dialog 3 and the
 * refresh state.
 */
package com.garrotro.bonjovi;

/**
 * Shows dialog 2 using item's own title and description, with artist, album, year and stream
 * blanked.
 */
final class Audio248026_ItemInfoRunnable implements Runnable
{
	final Audio248026 audio;
	final AudioItem item; 
	Audio248026_ItemInfoRunnable(Audio248026 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
    @Override
    public final void run()
    {
    	audio.removeDialog(3);
    	audio.stopRefresh();
    	// expandPlaylist runs before any field is set, whereas Audio248026_TrackInfoListener calls
    	// it after showingTrackInfo.
    	audio.expandPlaylist();        	
        
    	audio.trackInfoTitle = item.title;
        // Empty strings replace earlier values, so no other track's data remains.
        audio.trackInfoArtist = ""; 
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshList();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
