/*
 * Closes dialog 3 and shows a long toast saying track info could not be obtained, with the
 * activity supplying the Context.
 */
package com.garrotro.bonjovi;

import android.widget.Toast;

final class Audio248022_TrackInfoErrorRunnable
    implements Runnable {

    final Audio248022 activity;

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio248022_TrackInfoErrorRunnable(Audio248022 activity) {
        super();
        this.activity = activity;
    }
}
