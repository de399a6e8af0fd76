/*
 * Reports to the user on Radio114376 that track info could not be obtained, closing dialog 3 and
 * leaving every track info field unchanged.
 */
package com.mivorio.dev516441.app488490;

import android.widget.Toast;

final class Radio114376_UnableToGetTrackInfoRunnable implements Runnable {
   final Radio114376 radio;

   Radio114376_UnableToGetTrackInfoRunnable(Radio114376 radio) {
      this.radio = radio;
   }

   @Override
	public final void run() {
      // No track info dialog opens on this path; the user gets a toast instead.
      this.radio.removeDialog(3);
      Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
