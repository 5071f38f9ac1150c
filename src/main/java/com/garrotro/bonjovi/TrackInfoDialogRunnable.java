package com.garrotro.bonjovi;

/**
 * Shows dialog 2 with only the item's title and description; the other fields are blanked.
 */
final class TrackInfoDialogRunnable implements Runnable {

	//	FIELDS ...

	//	The owning activity.
	final Audio248032		owner;

	//	The item whose basic info is shown.
	final AudioItem		item;

	//	LIFE CYCLE ...

	TrackInfoDialogRunnable( Audio248032 audio, AudioItem item )
	{
		this.owner	= audio;
		this.item	= item;
	}

	//	RUNNABLE ...

	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run()
	{
		owner.removeDialog( 3 );

		owner.hideRefreshItem();
		// The playlist is expanded here, before showingTrackInfo is set to true.
		owner.expandPlaylist();

		owner.trackInfoTitle		= item.title;
		owner.trackInfoArtist		= "";
		owner.trackInfoAlbum		= "";
		owner.trackInfoYear			= "";
		owner.trackInfoShoutcast	= "";
		owner.trackInfoDescription	= item.description;

		owner.setupPlaylistList();

		owner.showingTrackInfo = true;

		//	Track info dialog.
		owner.showDialog( 2 );
	}

}
