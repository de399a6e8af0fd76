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
        this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    final Radio114412 this$0;

    Radio114412_UnableToGetTrackInfoRunnable(Radio114412 radio)
    {
        this$0 = radio;
    }
}
