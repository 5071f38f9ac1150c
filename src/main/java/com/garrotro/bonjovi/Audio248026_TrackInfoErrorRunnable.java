/*
 * Removes dialog 3 from the Audio248026 it was built with and shows the unable_to_get_track_info
 * string there as a long toast.
 */
package com.garrotro.bonjovi;

import android.widget.Toast;

final class Audio248026_TrackInfoErrorRunnable implements Runnable
{
     final Audio248026 audio; 
    Audio248026_TrackInfoErrorRunnable(Audio248026 dpclient)
    {
        super();
        audio = dpclient;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
