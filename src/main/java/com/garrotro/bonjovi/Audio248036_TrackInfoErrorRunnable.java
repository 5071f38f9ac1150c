/*
 * Reports a failed track-info lookup on the owner activity: run removes the owner's dialog 3, then
 * shows the unable_to_get_track_info message as a long toast.
 */
package com.garrotro.bonjovi;

import android.widget.Toast;

final class Audio248036_TrackInfoErrorRunnable implements Runnable {
    final Audio248036 owner;

    Audio248036_TrackInfoErrorRunnable(Audio248036 audio248036) {
        this.owner = audio248036;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
