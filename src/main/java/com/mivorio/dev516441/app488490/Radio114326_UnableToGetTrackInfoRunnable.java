package com.mivorio.dev516441.app488490;

import android.widget.Toast;

final class Radio114326_UnableToGetTrackInfoRunnable
    implements Runnable
{

            @Override
            public final void run()
            {
                this$0.removeDialog(3);
                // Duration 1 is Toast.LENGTH_LONG.
                Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
            }

            final Radio114326 this$0;

        Radio114326_UnableToGetTrackInfoRunnable(Radio114326 radio114326)
        {
            this$0 = radio114326;
        }
}
