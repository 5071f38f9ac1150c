/*
 * Handles a TrackInfo lookup result for one AudioItem. It closes dialog 3, fills the activity's
 * track-info fields, refreshes the adapter, marks track info as showing, then expands the playlist
 * and opens dialog 2.
 */
package com.garrotro.bonjovi;

final class Audio248019_TrackInfoListener implements TrackInfoListener
{
	final Audio248019 outer;
	final AudioItem item;

	Audio248019_TrackInfoListener(final Audio248019 audio, final AudioItem audiodata) 
	{
		outer = audio;
		item = audiodata;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo info)
	{
		outer.removeDialog(3);
		outer.hideRefreshAction();
        outer.trackInfoTitle = item.title;
        // A null info gives empty strings, not nulls, for artist, album and year; title and
        // description always come from the item.
        if (info != null) {
            outer.trackInfoArtist      = info.artist;
            outer.trackInfoAlbum       = info.album;
            outer.trackInfoYear        = info.year;
        } else {
            outer.trackInfoArtist      = "";
            outer.trackInfoAlbum       = "";
            outer.trackInfoYear        = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer. refreshAdapter();
        outer.showingTrackInfo     = true;
        // Here expansion follows the field updates and the refresh.
        outer.expandPlaylist();
        outer.showDialog(2);
	}
}
