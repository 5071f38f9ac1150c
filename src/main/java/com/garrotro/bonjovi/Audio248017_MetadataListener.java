package com.garrotro.bonjovi;

/**
 * Passes a metadata result to Audio248017 together with the item it was requested for.
 */
final class Audio248017_MetadataListener implements MetadataFetchTask.Listener {

	Audio248017_MetadataListener(Audio248017 a, AudioItem audioItem) {
		outer = a;
		item = audioItem;
	}

	@Override
	public final void onResult(TrackInfo2 info) {
		outer.showTrackInfo(item, info);
	}

	@Override
	public final void onStatus(String msg, int errorCode) {
		// Only codes -1 and -3 keep the message in lastBadHtml; all other codes are dropped.
		switch (errorCode) {
			case -1:
			case -3:
			{
				outer.lastBadHtml = msg;
				break;
			}
			default:
				break;
		}
	}

	final AudioItem item;

	final Audio248017 outer;
}
