package com.mivorio.dev516441.app488490;

import android.widget.Toast;

    final class Radio114351_UnableToGetTrackInfoRunnable implements Runnable
{
    final Radio114351 this$0;

    Radio114351_UnableToGetTrackInfoRunnable(Radio114351 radio114351)
    {
        this$0 = radio114351;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // 1 is the value of Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
