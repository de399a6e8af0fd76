/*
 * Runnable that ends a failed track info request for Radio114333 by removing dialog 3 and showing
 * a long toast with the unable_to_get_track_info string, using the activity as the toast's
 * Context.
 */
package com.mivorio.dev516441.app488490;

import android.widget.Toast;

/**
 * Closes the progress dialog and reports that no track info is available.
 *
 */
final class Radio114333_UnableToGetTrackInfoRunnable implements Runnable {
	final Radio114333 radio;

	Radio114333_UnableToGetTrackInfoRunnable(Radio114333 radio) {
		this.radio = radio;
	}

	@Override
    public final void run() {
        // 3: progress dialog
        radio.removeDialog(3);
        // Only the progress dialog is removed. The track info fields and the track info dialog are
        // left untouched.
        Toast.makeText(
            radio,
            R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG).show();
	}
}
