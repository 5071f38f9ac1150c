/*
 * Removes dialog 3 on the owning Audio248028 and shows the unable_to_get_track_info message there
 * as a long toast.
 */
package com.garrotro.bonjovi;

import android.widget.Toast;

final class Audio248028_TrackInfoErrorRunnable implements Runnable {
   Audio248028_TrackInfoErrorRunnable(Audio248028 audio) {
      this.audio = audio;
   }

   public final void run() {
      this.audio.removeDialog(3);
      Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }

   final Audio248028 audio;
}
