/*
 * Handles the case where no track info could be obtained on Radio114374 by closing dialog 3 and
 * showing a long toast instead of dialog 2.
 */
package com.mivorio.dev516441.app488490;

import android.widget.Toast;

final class Radio114374_UnableToGetTrackInfoRunnable implements Runnable
{
    final Radio114374 radio;

    Radio114374_UnableToGetTrackInfoRunnable(Radio114374 radio)
    {
        this.radio = radio;
    }

    @Override
    public final void run()
    {
        // Only closes dialog 3 and shows a toast. The stored track fields stay unchanged.
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
