package com.garrotro.bonjovi;

/**
 * Passes fetch results to the owning activity. It keeps the requested item so the result is shown
 * against that item.
 */
final class MetadataCallback implements MetadataFetchTask.Listener {

	//	FIELDS ...

	//
	//	The item whose track info is requested.
	//
	final AudioItem				item;


	//	OWNING CLASS ...

	final Audio248032		owner;


	//	LIFE CYCLE ...

	/**
	 * @param audio		The owning activity.
	 * @param item		The item whose track info is requested.
	 */
	MetadataCallback( Audio248032 audio, AudioItem item )
	{
		this.owner		= audio;
		this.item		= item;
	}

	//	CALLBACK API ...

	/* (non-Javadoc)
	 * @see com.garrotro.bonjovi.MetadataFetchTask.Listener#onResult(com.garrotro.bonjovi.TrackInfo2)
	 */
	@Override
	public final void onResult( TrackInfo2 trackInfo )
	{
		owner.showTrackInfo( item, trackInfo );
	}

	/* (non-Javadoc)
	 * @see com.garrotro.bonjovi.MetadataFetchTask.Listener#onStatus(java.lang.String, int)
	 */
	@Override
	public final void onStatus( String html, int resultCode )
	{
		//
		//	Only these result codes keep the text.
		//
		switch( resultCode )
		{
			// Only codes -3 and -1 store the html. Any other code leaves the owner's previous text
			// unchanged.
			case -3	:	// fall-through.
			case -1	:	{
							owner.lastTrackInfoHtml	= html;
							break;
						}
			default	:	break;
		}
	}

}
