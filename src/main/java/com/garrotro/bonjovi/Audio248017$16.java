package com.garrotro.bonjovi;

/**
 * Passes a metadata result to Audio248017 together with the item it was requested for.
 */
final class Audio248017$16 implements MetadataFetchTask.Listener {

	Audio248017$16(Audio248017 a, AudioItem audioItem) {
		outer = a;
		item = audioItem;
	}

	@Override
	public final void onResult(TrackInfo2 info) {
		Audio248017.access$3100(outer, item, info);
	}

	@Override
	public final void onError(String msg, int errorCode) {
		// Only codes -1 and -3 keep the message in lastMetadataError; all other codes are dropped.
		switch (errorCode) {
			case -1:
			case -3:
			{
				outer.lastMetadataError = msg;
				break;
			}
			default:
				break;
		}
	}

	final AudioItem item;

	final Audio248017 outer;
}
