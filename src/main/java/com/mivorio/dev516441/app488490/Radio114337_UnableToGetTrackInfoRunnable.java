package com.mivorio.dev516441.app488490;

import android.widget.Toast;

final class Radio114337_UnableToGetTrackInfoRunnable implements Runnable {
    final Radio114337 radio;

    Radio114337_UnableToGetTrackInfoRunnable(Radio114337 radio114337) {
        this.radio = radio114337;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        // The duration 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
    }
}
