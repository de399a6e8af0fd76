/*
 * Runnable for a failed track info lookup on Radio114349. It changes no trackInfo field,
 * trackInfoTask or gettingTrackInfoItem, and acts only on the dialogs and a long toast.
 */
package com.mivorio.dev516441.app488490;

import android.widget.Toast;

final class Radio114349_UnableToGetTrackInfoRunnable implements Runnable {
   final Radio114349 radio;

   Radio114349_UnableToGetTrackInfoRunnable(Radio114349 radio) {
      this.radio = radio;
   }

   @Override
   public final void run() {
      // Closes dialog 3 and shows a toast instead of the track info dialog.
      this.radio.removeDialog(3);
      Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
