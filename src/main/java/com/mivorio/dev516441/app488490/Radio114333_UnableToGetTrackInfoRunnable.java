package com.mivorio.dev516441.app488490;

import android.widget.Toast;

/**
 * Closes the progress dialog and reports that no track info is available.
 *
 */
final class Radio114333_UnableToGetTrackInfoRunnable implements Runnable {
	final /* synthetic */ Radio114333 this$0;

	Radio114333_UnableToGetTrackInfoRunnable(Radio114333 radio114333) {
		this$0 = radio114333;
	}

	@Override
    public final void run() {
        // 3: progress dialog
        this$0.removeDialog(3);
        // Only the progress dialog is removed. The track info fields and the track info dialog are
        // left untouched.
        Toast.makeText(
            this$0,
            R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG).show();
	}
}
