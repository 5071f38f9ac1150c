/*
 * Reports a failed track info lookup on the given Audio248044 activity by clearing its dialog and
 * then showing a long toast message.
 */
package com.garrotro.bonjovi;

import android.widget.Toast;

final class Audio248044_TrackInfoErrorRunnable implements Runnable {
    final Audio248044 activity;

    Audio248044_TrackInfoErrorRunnable(Audio248044 audio248044) {
        activity = audio248044;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        // Dialog 3 is removed before reporting the failure.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
