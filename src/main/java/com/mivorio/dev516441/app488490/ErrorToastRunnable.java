package com.mivorio.dev516441.app488490;

import android.widget.Toast;

/**
 * Shows a Toast, so it must run on a thread with a Looper.
 */
final class ErrorToastRunnable implements Runnable {
    final Radio114312 radio;

    ErrorToastRunnable(Radio114312 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
