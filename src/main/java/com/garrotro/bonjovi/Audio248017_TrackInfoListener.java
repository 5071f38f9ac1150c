/*
 * Puts a track info lookup result for the captured item into the outer activity's fields and shows
 * dialog 2, after removing dialog 3 and hiding the refresh action.
 */
package com.garrotro.bonjovi;

final class Audio248017_TrackInfoListener implements TrackInfoListener {

	Audio248017_TrackInfoListener(Audio248017 a, AudioItem audioItem) {
		outer = a;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		outer.hideRefreshAction();

		outer.trackInfoTitle = item.title;
		if (null != trackInfo) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		}
		else {
			// Blank out the strings just in case
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		// Whichever branch ran, shoutcast is cleared and the description comes from the item.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.refreshList();

		outer.showingTrackInfo = true;
		outer.expandPlaylist();
		outer.showDialog(2);
	}

	final AudioItem item;

	final Audio248017 outer;
}
