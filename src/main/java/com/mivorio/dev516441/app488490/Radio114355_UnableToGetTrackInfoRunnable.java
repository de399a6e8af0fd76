/*
 * Runnable for the Radio114355 in outer that removes dialog 3 and shows a long
 * unable_to_get_track_info toast, changing no trackInfo field.
 */
package com.mivorio.dev516441.app488490;

import android.widget.Toast;

final class Radio114355_UnableToGetTrackInfoRunnable implements Runnable {
    final Radio114355 outer;

    Radio114355_UnableToGetTrackInfoRunnable(Radio114355 radio) {
        this.outer = radio;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
