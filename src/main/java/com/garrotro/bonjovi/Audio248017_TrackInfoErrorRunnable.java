/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.garrotro.bonjovi;

import android.widget.Toast;

final class Audio248017_TrackInfoErrorRunnable implements Runnable {

	Audio248017_TrackInfoErrorRunnable(Audio248017 a) {
		outer = a;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio248017 outer;
}
