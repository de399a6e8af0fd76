package com.mivorio.dev516441.app488490;

import android.widget.Toast;

final class Radio114358_UnableToGetTrackInfoRunnable implements Runnable {
	final Radio114358 this$0;
	Radio114358_UnableToGetTrackInfoRunnable(Radio114358 radio) { this.this$0 = radio; }

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
