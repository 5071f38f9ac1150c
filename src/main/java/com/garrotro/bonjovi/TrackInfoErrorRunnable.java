package com.garrotro.bonjovi;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows one fixed message, whatever the failure. The track info fields are
 * left as they were. It serves Audio248032 and Audio248040.
 */
final class TrackInfoErrorRunnable implements Runnable {

	//	FIELDS ...

	//	The owning activity.
	final AndromoActivity		owner;

	//	LIFE CYCLE ...

	TrackInfoErrorRunnable( AndromoActivity audio )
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
