package com.garrotro.bonjovi;

final class Audio248026$16 implements TrackDownloader.DownloadListener
{
    final Audio248026 audio;
    final AudioItem item; 
    
    Audio248026$16(Audio248026 audio, AudioItem item)
    {
    	super();
        this.audio = audio;
        this.item = item;
    }

	@Override
	public final void onResult(AudioResult result)
	{
		Audio248026.access$3100(audio, item, result);
	}

	@Override
	public final void onStatus(String filename, int result)
	{
		// Only codes -3 and -1 record the filename in failedFilename. All other codes are ignored.
		switch (result)
		{
		case -3:
		case -1:
			audio.failedFilename = filename;
			break;
		default:
			break;
		}
	}
}
