package com.garrotro.bonjovi;

/**
 * Shows dialog 2 with the info for item after removing dialog 3.
 */
final class Audio248026$17 implements TrackInfoListener
{
	final Audio248026 audio;
	final AudioItem item; 
	Audio248026$17(Audio248026 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        audio.removeDialog(3);
        Audio248026.access$5100(audio);
    	audio.infoTitle = item.title;
    	
        // Without trackInfo, artist, album and genre are blanked so that no earlier track's values
        // remain.
        if (trackInfo != null) 
        {
        	audio.infoArtist = trackInfo.artist;
        	audio.infoAlbum = trackInfo.album;
        	audio.infoGenre = trackInfo.genre;
        }
        else
        {
        	audio.infoArtist = "";
        	audio.infoAlbum = "";
        	audio.infoGenre = "";
        }

        audio.infoComment = "";
        audio.infoDescription = item.description;            	

        Audio248026.access$4900(audio);

        audio.trackInfoVisible = true;
        Audio248026.access$5300(audio);
        audio.showDialog(2);
    }
}
