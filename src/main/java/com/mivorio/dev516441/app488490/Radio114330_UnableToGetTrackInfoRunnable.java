/*
 * Failure path for a track info request. Dialog 3 is removed and a long toast is shown, with
 * infoTask, pendingTrackInfoItem and the display fields left unchanged.
 */
package com.mivorio.dev516441.app488490;

import android.widget.Toast;

final class Radio114330_UnableToGetTrackInfoRunnable implements Runnable {
    final Radio114330 radio;

    Radio114330_UnableToGetTrackInfoRunnable(Radio114330 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
