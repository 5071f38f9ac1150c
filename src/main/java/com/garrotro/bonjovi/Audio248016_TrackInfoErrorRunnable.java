/*
 * Closes dialog 3 on the owner screen and shows a long toast saying track info could not be
 * fetched.
 */
package com.garrotro.bonjovi;

import android.widget.Toast;

final class Audio248016_TrackInfoErrorRunnable implements Runnable {
    final Audio248016 owner;

    Audio248016_TrackInfoErrorRunnable(Audio248016 owner) {
        this.owner = owner;
    }

    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
