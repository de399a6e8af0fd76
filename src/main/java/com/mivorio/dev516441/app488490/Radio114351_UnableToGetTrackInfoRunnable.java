/*
 * Runnable for Radio114351 that removes dialog 3 and shows a long unable_to_get_track_info toast,
 * leaving infoTask and the trackInfo fields as they are.
 */
package com.mivorio.dev516441.app488490;

import android.widget.Toast;

    final class Radio114351_UnableToGetTrackInfoRunnable implements Runnable
{
    final Radio114351 radio;

    Radio114351_UnableToGetTrackInfoRunnable(Radio114351 radio)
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
