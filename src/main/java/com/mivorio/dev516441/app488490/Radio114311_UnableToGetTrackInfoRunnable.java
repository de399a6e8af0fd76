/*
 * Gives up on track info. Dialog 3 is removed and a long toast is shown, with no dialog 2 and no
 * track info field changed.
 */
package com.mivorio.dev516441.app488490;

import android.widget.Toast;

final class Radio114311_UnableToGetTrackInfoRunnable implements Runnable {
    final Radio114311 radio;

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Radio114311_UnableToGetTrackInfoRunnable(Radio114311 radio) {
        super();
        this.radio = radio;
    }
}
