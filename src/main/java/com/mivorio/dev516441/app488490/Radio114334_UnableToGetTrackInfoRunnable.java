/*
 * Runnable that handles a failed lookup on Radio114334 by removing dialog 3 and showing a long
 * toast. It changes no trackInfo field.
 */
package com.mivorio.dev516441.app488490;

import android.widget.Toast;

final class Radio114334_UnableToGetTrackInfoRunnable
    implements Runnable
{

    Radio114334_UnableToGetTrackInfoRunnable(Radio114334 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // Dialog 3 is closed first, so only the toast remains.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Radio114334 activity;
}
