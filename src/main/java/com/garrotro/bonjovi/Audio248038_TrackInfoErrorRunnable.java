package com.garrotro.bonjovi;

import android.widget.Toast;

final class Audio248038_TrackInfoErrorRunnable implements Runnable {
    final /* synthetic */ Audio248038 activity;

    Audio248038_TrackInfoErrorRunnable(Audio248038 audio248038) {
        this.activity = audio248038;
    }

    @Override
    public final void run() {
        // Dialog 3 is closed before a long toast reports the failure.
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
