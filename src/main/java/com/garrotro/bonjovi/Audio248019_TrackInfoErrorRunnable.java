/*
 * Closes dialog 3 and shows a long toast saying track info could not be obtained, using the
 * activity as the Context.
 */
package com.garrotro.bonjovi;

import android.widget.Toast;

final class Audio248019_TrackInfoErrorRunnable implements Runnable {
    final Audio248019 outer;

    Audio248019_TrackInfoErrorRunnable(final Audio248019 audio) {
        outer = audio;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info,
                       Toast.LENGTH_LONG).show();
    }
}
