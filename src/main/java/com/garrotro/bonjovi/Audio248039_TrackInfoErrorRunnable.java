package com.garrotro.bonjovi;

import android.widget.Toast;

final class Audio248039_TrackInfoErrorRunnable implements Runnable {
    final /* synthetic */ Audio248039 activity;

    Audio248039_TrackInfoErrorRunnable(Audio248039 audio248039) {
        this.activity = audio248039;
    }

    @Override
    public final void run() {
        // Dialog 3 is closed before a long toast reports the failure.
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
