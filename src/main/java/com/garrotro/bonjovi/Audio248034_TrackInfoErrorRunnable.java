/*
 * Reports a failed track-info lookup on the owner activity: run removes the owner's dialog 3, then
 * shows the unable_to_get_track_info message as a long toast.
 */
package com.garrotro.bonjovi;

import android.widget.Toast;

final class Audio248034_TrackInfoErrorRunnable implements Runnable {
    final Audio248034 owner;

    Audio248034_TrackInfoErrorRunnable(Audio248034 audio248034) {
        this.owner = audio248034;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
