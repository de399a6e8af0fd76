/*
 * Failure path for a track info request. It removes dialog 3 and shows a toast, leaving every
 * track info field and request reference untouched.
 */
package com.mivorio.dev516441.app488490;

import android.widget.Toast;

final class Radio114325_UnableToGetTrackInfoRunnable implements Runnable {
   final Radio114325 radio;

   Radio114325_UnableToGetTrackInfoRunnable(Radio114325 radio114325) {
      super();
      radio = radio114325;
   }

   @Override
   public final void run() {
      radio.removeDialog(3);
      // Dialog 3 is dismissed first. The duration value 1 is Toast.LENGTH_LONG.
      Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
   }
}
