/*
 * Reports a failed track-info lookup on the owner activity: run removes dialog 3, then shows the
 * unable_to_get_track_info message as a long toast.
 */
package com.garrotro.bonjovi;

import android.widget.Toast;

final class Audio248037_TrackInfoErrorRunnable implements Runnable {

    final Audio248037 owner;

    Audio248037_TrackInfoErrorRunnable(Audio248037 audio248037) {
        owner = audio248037;
    }
    
    @Override
    public final void run() {
        owner.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
