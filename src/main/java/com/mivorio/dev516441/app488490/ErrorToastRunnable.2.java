package com.mivorio.dev516441.app488490;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast in place of the track info.
 */
final class ErrorToastRunnable implements Runnable {
	final Shoutcastradio_1580737217_eede31a36a outer;

	ErrorToastRunnable(Shoutcastradio_1580737217_eede31a36a shoutcastradio_1580737217_eede31a36a) {
		outer = shoutcastradio_1580737217_eede31a36a;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
