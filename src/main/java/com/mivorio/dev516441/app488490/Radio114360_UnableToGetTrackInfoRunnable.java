package com.mivorio.dev516441.app488490;

import android.widget.Toast;

final class Radio114360_UnableToGetTrackInfoRunnable implements Runnable {
    
    final com.mivorio.dev516441.app488490.Radio114360 this$0;

    Radio114360_UnableToGetTrackInfoRunnable(com.mivorio.dev516441.app488490.Radio114360 radio) {
        super();
        this$0 = radio;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is closed and no track info is shown.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

}
