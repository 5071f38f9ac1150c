package com.garrotro.bonjovi;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast saying track info couldn't be fetched.
 */
final class Audio248010_TrackInfoErrorRunnable implements Runnable {

   final Audio248010 activity;

   Audio248010_TrackInfoErrorRunnable(Audio248010 audio) {
      this.activity = audio;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      Toast toast = Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
      toast.show();
   }
}
