/*
 * Failure path on Shoutcastradio_1580736672_e0a54a6668 that reports only through a long toast.
 * infoTask, pendingItem and the trackInfo fields keep their values, and dialog 2 is not opened.
 */
package com.mivorio.dev516441.app488490;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast when track info is unavailable.
 */
final class Shoutcastradio_1580736672_e0a54a6668_UnableToGetTrackInfoRunnable implements Runnable {
    final Shoutcastradio_1580736672_e0a54a6668 radio;

    Shoutcastradio_1580736672_e0a54a6668_UnableToGetTrackInfoRunnable(Shoutcastradio_1580736672_e0a54a6668 radio)
    {
        this.radio = radio;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
