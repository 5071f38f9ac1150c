package com.garrotro.bonjovi;

import android.widget.Toast;

final class Audio248039_TrackInfoErrorRunnable implements Runnable {
    final /* synthetic */ Audio248039 this$0;

    Audio248039_TrackInfoErrorRunnable(Audio248039 audio248039) {
        this.this$0 = audio248039;
    }

    @Override
    public final void run() {
        // Dialog 3 is closed before a long toast (duration 1) reports the failure.
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
