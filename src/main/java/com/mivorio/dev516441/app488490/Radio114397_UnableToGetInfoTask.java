package com.mivorio.dev516441.app488490;

import android.widget.Toast;

final class Radio114397_UnableToGetInfoTask implements Runnable {
   final Radio114397 owner;

   Radio114397_UnableToGetInfoTask(Radio114397 radio) {
      this.owner = radio;
   }

   @Override
   public final void run() {
      this.owner.removeDialog(3);

      // 1 equals Toast.LENGTH_LONG.
      Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
   }
}
