/*
 * Removes the owner's managed dialog 3, then shows the unable_to_get_track_info string as a long
 * toast on the owner's context.
 */
package com.garrotro.bonjovi;

import android.widget.Toast;

final class Audio248023_TrackInfoErrorRunnable implements Runnable
{

    final Audio248023 owner;
    
    Audio248023_TrackInfoErrorRunnable(Audio248023 audio)
    {
        owner = audio;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
