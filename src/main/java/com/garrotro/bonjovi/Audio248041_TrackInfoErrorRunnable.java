/*
 * Reports a failed track info lookup on the given Audio248041 activity by clearing its dialog and
 * then showing a long toast message.
 */
package com.garrotro.bonjovi;

import android.widget.Toast;

final class Audio248041_TrackInfoErrorRunnable implements Runnable {
    final Audio248041 activity;

    Audio248041_TrackInfoErrorRunnable(Audio248041 activity2) {
        activity = activity2;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        // Dialog 3 is removed before reporting the failure.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
