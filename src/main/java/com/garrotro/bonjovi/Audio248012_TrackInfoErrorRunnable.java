/*
 * Closes progress dialog 3 and tells the user, with a long toast, that the track info could not be
 * fetched.
 */
package com.garrotro.bonjovi;

import android.widget.Toast;

final class Audio248012_TrackInfoErrorRunnable implements Runnable {
   final Audio248012 audio;

   Audio248012_TrackInfoErrorRunnable(Audio248012 audio) {
      this.audio = audio;
   }

   /**
    * Dismisses dialog 3 and shows a toast. The 1 is Toast.LENGTH_LONG.
    */
   @Override
   public final void run() {
      // removeDialog drops the saved dialog, so the next showDialog(3) builds it again.
      this.audio.removeDialog(3);
      Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
