package com.garrotro.bonjovi;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows one fixed message, whatever the failure.
 */
final class TrackInfoErrorRunnable implements Runnable {

	//	FIELDS ...

	//	The owning activity.
	final Audio248032		owner;

	//	LIFE CYCLE ...

	TrackInfoErrorRunnable( Audio248032 audio )
	{
		this.owner	= audio;
	}

	//	RUNNABLE ...

	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run()
	{
		owner.removeDialog( 3 );
		Toast.makeText( owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
	}

}
