/*
 * Runs instead of the metadata callback when metadata cannot be read on Radio114410. It leaves the
 * same state that callback leaves for null metadata; only the analytics label differs.
 */
package com.mivorio.dev516441.app488490;

final class Radio114410_TrackInfoErrorRunnable implements Runnable {
	final Radio114410 radio;
	final AudioItem item;

	Radio114410_TrackInfoErrorRunnable(Radio114410 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		// Clearing trackInfoLoader marks the lookup as finished.
		radio.trackInfoLoader = null;

		radio.pendingTrackItem = null;
		// Fallback when metadata can't be read. Only title and description are shown, and the
		// other fields are blanked to drop earlier values.
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);

		Analytics
				.trackEvent("Radio", "Show Track Info",
						"Error (AssetFileDescriptor)");
	}
}
