package com.mivorio.dev516441.app488490;

import android.widget.Toast;

/**
 * Shows a message that the track info could not be retrieved.
 */
final class UnableToGetTrackInfoRunnable implements Runnable {
    final Radio114327 radio;

    UnableToGetTrackInfoRunnable(Radio114327 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        // Dismiss our "loading metadata. . ." progress dialog.
        radio.removeDialog(3);
        // Uses radio as the toast's context. No track info fields are changed on this path.
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
