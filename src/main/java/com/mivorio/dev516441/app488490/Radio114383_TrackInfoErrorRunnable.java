/*
 * Handles one AudioItem whose metadata could not be read by opening dialog 2 on Radio114383 with
 * only the item's title and description filled in.
 */
package com.mivorio.dev516441.app488490;

final class Radio114383_TrackInfoErrorRunnable implements Runnable {

	final Radio114383 radio;
	final AudioItem item;

	Radio114383_TrackInfoErrorRunnable(final Radio114383 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		// Fallback when the metadata cannot be read. It shows only title and description and
		// clears every other field before opening dialog 2.
		this.radio.removeDialog(3);
		this.radio.trackInfoTask = null;
		this.radio.pendingTrackItem = null;
		this.radio.trackInfoTitle = this.item.title;
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		// Reset to 0, as on the metadata path.
		this.radio.trackInfoScrollY = 0;
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
		// The label is distinct from the metadata callback's, so analytics can count this fallback
		// separately.
		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
