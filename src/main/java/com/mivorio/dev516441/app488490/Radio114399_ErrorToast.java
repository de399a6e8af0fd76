package com.mivorio.dev516441.app488490;

/**
 * Closes the loading dialog and shows a long toast saying the track info could not be retrieved.
 */
final class Radio114399_ErrorToast implements Runnable {
	final Radio114399 owner;
	
	Radio114399_ErrorToast(Radio114399 target) {
		owner = target;
	}

	@Override
	public final void run() {
		owner.removeDialog(3); // loading dialog
		android.widget.Toast.makeText(
				owner, 
				R.string.unable_to_get_track_info, 
				android.widget.Toast.LENGTH_LONG).show();
		
		return;
	}
}
