/*
 * Closes dialog 3 on Radio114375 and tells the user that track info could not be obtained, leaving
 * all track fields unchanged.
 */
package com.mivorio.dev516441.app488490;

import android.widget.Toast;

final class Radio114375_UnableToGetTrackInfoRunnable implements Runnable {
	Radio114375_UnableToGetTrackInfoRunnable(Radio114375 radio) {
		outer = radio;
	}

	@Override
	public final void run() {
		// showDialog(2) is not called here; only a long toast is shown.
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Radio114375 outer;
}
