/*
 * Forwards a metadata fetch's callbacks to the activity. onResult hands the TrackInfo2 and stored
 * item to showTrackInfo; onStatus keeps the HTML in lastBadHtml only for codes -3 and -1.
 */
package com.garrotro.bonjovi;

final class Audio248020_MetadataListener implements MetadataFetchTask.Listener
{
	final Audio248020 outer;
	final AudioItem item;
	
	Audio248020_MetadataListener(final Audio248020 audio, final AudioItem audiodata) 
	{
		outer = audio;
		item = audiodata;
	}

	@Override
	public final void onResult(final TrackInfo2 info)
	{
		outer.showTrackInfo(item, info);
	}
	
	@Override
	public final void onStatus(final String html, final int id)
	{
		switch (id) {
		case -3:
		case -1:
			outer.lastBadHtml = html;
			break;
		default:
			break;
		}
	}
}
