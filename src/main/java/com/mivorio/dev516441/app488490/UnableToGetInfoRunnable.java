package com.mivorio.dev516441.app488490;

import android.widget.Toast;

final class UnableToGetInfoRunnable implements Runnable {
    final Radio114373 radio;

    UnableToGetInfoRunnable(Radio114373 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        // Only dismisses dialog 3 and shows a toast; no track info dialog opens on this path.
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
                .show();
    }
}
