package com.garrotro.bonjovi;

final class TrackInfoCallback implements TrackInfoListener {

	//	FIELDS ...

	//	The owning activity.
	final Audio248032		owner;

	//	The item whose track info is requested.
	final AudioItem		item;

	//	LIFE CYCLE ...

	TrackInfoCallback( Audio248032 audio, AudioItem item )
	{
		this.owner	= audio;
		this.item	= item;
	}

	//	CALLBACK API ...

	/* (non-Javadoc)
	 * @see com.garrotro.bonjovi.TrackInfoListener#onTrackInfo(com.garrotro.bonjovi.TrackInfo)
	 */
	@Override
	public final void onTrackInfo( TrackInfo trackInfo )
	{
		// Dialog 3 is removed before dialog 2 is shown at the end.
		owner.removeDialog( 3 );

		// Progress is hidden first and then every field is filled, so nothing carries over from an
		// earlier item.
		owner.hideRefreshItem();

		owner.trackInfoTitle		= item.title;

		if( trackInfo != null )
		{
			owner.trackInfoArtist		= trackInfo.artist;
			owner.trackInfoAlbum		= trackInfo.album;
			owner.trackInfoYear			= trackInfo.year;
		}
		else
		{
			// A null trackInfo gives empty strings rather than nulls.
			owner.trackInfoArtist		= "";
			owner.trackInfoAlbum		= "";
			owner.trackInfoYear			= "";
		}

		owner.trackInfoShoutcast	= "";
		owner.trackInfoDescription	= item.description;

		owner.setupPlaylistList();

		owner.showingTrackInfo = true;
		owner.expandPlaylist();

		//	Track info dialog.
		owner.showDialog( 2 );
	}

}
