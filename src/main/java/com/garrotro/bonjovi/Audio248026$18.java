package com.garrotro.bonjovi;

/**
 * Shows dialog 2 using item's own title and description, with artist, album, genre and comment
 * blanked.
 */
final class Audio248026$18 implements Runnable
{
	final Audio248026 audio;
	final AudioItem item; 
	Audio248026$18(Audio248026 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
    @Override
    public final void run()
    {
    	audio.removeDialog(3);
    	Audio248026.access$5100(audio);
    	Audio248026.access$5300(audio);        	
        
    	audio.infoTitle = item.title;
        audio.infoArtist = ""; 
        audio.infoAlbum = "";
        audio.infoGenre = "";
        audio.infoComment = "";
        audio.infoDescription = item.description;
        Audio248026.access$4900(audio);
        audio.trackInfoVisible = true;
        audio.showDialog(2);
    }
}
