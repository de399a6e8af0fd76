package com.mivorio.dev516441.app488490;

import android.widget.Toast;

final class Radio114316_UnableToGetTrackInfoRunnable implements Runnable
{
    final /* synthetic */ Radio114316 this$0;
    
    Radio114316_UnableToGetTrackInfoRunnable(final Radio114316 this$0) {
        this.this$0 = this$0;
    }
    
    @Override
    public final void run() {
        // The pending dialog 3 is removed before the toast so both are not shown at once.
        this.this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
