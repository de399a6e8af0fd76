/*
 * Runnable that removes dialog 3 on Radio114337 and shows a long toast saying track info is
 * unavailable, leaving all track fields as they were.
 */
package com.mivorio.dev516441.app488490;

import android.widget.Toast;

final class Radio114337_UnableToGetTrackInfoRunnable implements Runnable {
    final Radio114337 radio;

    Radio114337_UnableToGetTrackInfoRunnable(Radio114337 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
