/*
 * Runnable for Radio114344 that ends a failed track info lookup by removing dialog 3 and showing a
 * long toast with unable_to_get_track_info. The trackInfo fields are not touched.
 */
package com.mivorio.dev516441.app488490;

import android.widget.Toast;

final class Radio114344_UnableToGetTrackInfoRunnable implements Runnable {

    final Radio114344 radio;

    Radio114344_UnableToGetTrackInfoRunnable(final Radio114344 radio) {
        super();
        this.radio = radio;
    }

    @Override
    public final void run() {
        // Dialog 3 is dismissed and a toast shown; no track-info dialog opens.
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
