package com.garrotro.bonjovi;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports failure in a long toast. The track info fields are left as they
 * were.
 */
final class TrackInfoErrorRunnable implements Runnable {
    final Audio248040 activity;
    TrackInfoErrorRunnable(Audio248040 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
