/*
 * Failure path on Radio114412. It neither clears currentTask or trackForInfo nor touches the
 * trackInfo fields; its only visible result is the long toast.
 */
package com.mivorio.dev516441.app488490;

import android.widget.Toast;

/**
 * Used when no track info can be shown: removes dialog 3 and shows a message instead.
 */
final class Radio114412_UnableToGetTrackInfoRunnable
    implements Runnable
{

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Radio114412 radio;

    Radio114412_UnableToGetTrackInfoRunnable(Radio114412 radio)
    {
        this.radio = radio;
    }
}
