package com.mivorio.dev516441.app488490;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {

    private final Radio114331 radio;

    UnableToGetTrackInfoRunnable(Radio114331 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before the toast so it does not stay open after the failure.
        radio.removeDialog(3);
        // 1 is Toast.LENGTH_LONG.
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
}
