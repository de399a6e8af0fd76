/*
 * Failure path for a track info request. Dialog 3 is removed, then a toast shows the
 * unable_to_get_track_info string.
 */
package com.mivorio.dev516441.app488490;

import android.widget.Toast;

final class Radio114317_UnableToGetTrackInfoRunnable implements Runnable {
    final Radio114317 radio;

    Radio114317_UnableToGetTrackInfoRunnable(Radio114317 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG; no info dialog is shown.
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
}
