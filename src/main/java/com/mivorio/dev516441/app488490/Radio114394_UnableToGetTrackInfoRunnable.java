/*
 * Failure path of a track-info request on Radio114394. Unlike the error runnable, it leaves
 * trackInfoTask, trackInfoItem and the trackInfo fields as they are.
 */
package com.mivorio.dev516441.app488490;

import android.widget.Toast;

final class Radio114394_UnableToGetTrackInfoRunnable implements Runnable {
    final Radio114394 outer;

	Radio114394_UnableToGetTrackInfoRunnable(Radio114394 outer) {
        this.outer = outer;
    }

	@Override
	public final void run() {
        // Removes the same dialog the other callbacks remove, then shows a long toast.
        outer.removeDialog(3);
 	    Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
