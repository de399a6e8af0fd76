/*
 * Informs the user on Radio114381 that track info could not be obtained. The stored track info
 * fields and fetchTask are not touched.
 */
package com.mivorio.dev516441.app488490;

import android.widget.Toast;

final class Radio114381_UnableToGetTrackInfoRunnable implements Runnable {
    final Radio114381 radio;

    Radio114381_UnableToGetTrackInfoRunnable(Radio114381 radio) {
        this.radio = radio;
    }

    /**
     * Dismisses dialog 3 and shows a long toast instead of dialog 2.
     */
    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
