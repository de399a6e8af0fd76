/*
 * Failure path for a track info request. The task reference, the pending item and the track info
 * fields are left unchanged.
 */
package com.mivorio.dev516441.app488490;

import android.widget.Toast;

/**
 * Gives up on track info. It removes dialog 3 and shows a toast, where 1 is Toast.LENGTH_LONG.
 */
final class Radio114319_UnableToGetTrackInfoRunnable
implements Runnable {

    Radio114319_UnableToGetTrackInfoRunnable(Radio114319 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        // Dialog 2 is not shown on this path, so the toast is the only feedback.
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }

    private final Radio114319 radio;
}
