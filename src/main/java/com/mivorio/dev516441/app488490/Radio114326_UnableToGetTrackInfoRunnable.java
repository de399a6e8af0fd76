/*
 * Failure path for a track info request. It removes DIALOG_GETTING_TRACK_INFO and shows a toast,
 * while currentTask, pendingItem and the track info fields stay as they were.
 */
package com.mivorio.dev516441.app488490;

import android.widget.Toast;

final class Radio114326_UnableToGetTrackInfoRunnable
    implements Runnable
{

            @Override
            public final void run()
            {
                radio.removeDialog(Radio114326.DIALOG_GETTING_TRACK_INFO);
                // Duration 1 is Toast.LENGTH_LONG.
                Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
            }

            final Radio114326 radio;

        Radio114326_UnableToGetTrackInfoRunnable(Radio114326 radio114326)
        {
            radio = radio114326;
        }
}
