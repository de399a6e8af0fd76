package com.mivorio.dev516441.app488490;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {

    final Radio114323 radio;

    UnableToGetTrackInfoRunnable(Radio114323 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        // Shows a long toast instead of the track info dialog.
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
