package com.mivorio.dev516441.app488490;

import android.widget.Toast;

/**
 * Only removes dialog 3 and shows a toast. The track info fields and trackInfoLoaded stay
 * untouched.
 */
final class UnableToGetTrackInfoTask implements Runnable {
    final Radio114388 radio;

    UnableToGetTrackInfoTask(Radio114388 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
