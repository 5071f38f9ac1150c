package com.garrotro.bonjovi;

final class Audio248026_MetadataListener implements MetadataFetchTask.Listener
{
    final Audio248026 audio;
    final AudioItem item; 
    
    Audio248026_MetadataListener(Audio248026 audio, AudioItem item)
    {
    	super();
        this.audio = audio;
        this.item = item;
    }

	@Override
	public final void onResult(TrackInfo2 result)
	{
		audio.showTrackInfo(item, result);
	}

	@Override
	public final void onStatus(String filename, int result)
	{
		// Only codes -3 and -1 record the filename in lastBadHtml. All other codes are ignored.
		switch (result)
		{
		case -3:
		case -1:
			audio.lastBadHtml = filename;
			break;
		default:
			break;
		}
	}
}
