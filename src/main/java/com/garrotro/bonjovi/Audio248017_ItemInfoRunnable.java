/*
 * Shows dialog 2 for the captured item using just its title and description, after removing dialog
 * 3, hiding the refresh action and calling expandPlaylist; the other fields are cleared.
 */
package com.garrotro.bonjovi;

final class Audio248017_ItemInfoRunnable implements Runnable {

	Audio248017_ItemInfoRunnable(Audio248017 a, AudioItem audioitem) {
		outer = a;
		item = audioitem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.hideRefreshAction();
		outer.expandPlaylist();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;

		outer.refreshList();

		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

	final AudioItem item;

	final Audio248017 outer;
}
