/*
 * Handles a failed track info lookup on Radio114380 by closing dialog 3 and showing a long toast.
 * Dialog 2 is never opened from here.
 */
package com.mivorio.dev516441.app488490;

import android.widget.Toast;

final class Radio114380_UnableToGetTrackInfoRunnable implements Runnable {
	final Radio114380 owner;

	Radio114380_UnableToGetTrackInfoRunnable(Radio114380 owner) {
		this.owner = owner;
	}

    @Override
    public final void run() {
		// Only the dialog is removed. The track info fields are left as they were.
		owner.removeDialog(3);
        // Give user an indication that we couldn't get the information.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
