/*
 * Ends a failed track info lookup by dismissing dialog 3 and showing a long toast. No track info
 * field is changed.
 */
package com.mivorio.dev516441.app488490;

import android.widget.Toast;

final class Shoutcastradio_1580736854_38f44051f9_UnableToGetTrackInfoRunnable implements Runnable {
   final Shoutcastradio_1580736854_38f44051f9 outer;

   Shoutcastradio_1580736854_38f44051f9_UnableToGetTrackInfoRunnable(Shoutcastradio_1580736854_38f44051f9 outer) {
      this.outer = outer;
   }

   @Override
   public final void run() {
      this.outer.removeDialog(3);
      Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
