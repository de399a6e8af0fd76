/*
 * Ends a failed track info lookup by removing the lookup dialog and showing a long toast. The
 * track info fields are left as they were.
 */
package com.mivorio.dev516441.app488490;

import android.widget.Toast;

final class Shoutcastradio_1580736751_04787d6533_UnableToGetTrackInfoRunnable implements Runnable {
   final Shoutcastradio_1580736751_04787d6533 outer;

   Shoutcastradio_1580736751_04787d6533_UnableToGetTrackInfoRunnable(Shoutcastradio_1580736751_04787d6533 outer) {
      this.outer = outer;
   }

   @Override
   public final void run() {
      this.outer.removeDialog(Shoutcastradio_1580736751_04787d6533.DIALOG_GET_TRACK_INFO);
      Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
