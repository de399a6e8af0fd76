/*
 * Fallback when metadata cannot be read for one item on Radio114392. It still ends the lookup and
 * opens dialog 2, but fills only the title and description from the item.
 */
package com.mivorio.dev516441.app488490;

final class Radio114392_TrackInfoErrorRunnable implements Runnable {
	Radio114392_TrackInfoErrorRunnable(Radio114392 radio, AudioItem audioItem) {
		this.radio = radio;
		this.audioItem = audioItem;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		this.radio.infoTask = null;
		this.radio.trackInfoItem = null;
		this.radio.trackTitle = this.audioItem.title;
		// These fields are blanked rather than left as they were, so the previous track's values
		// are not shown.
		this.radio.trackArtist = "";
		this.radio.trackAlbum = "";
		this.radio.trackYear = "";
		this.radio.trackShoutcast = "";
		this.radio.trackDescription = this.audioItem.description;
		this.radio.trackInfoScrollY = 0;
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}

	final Radio114392 radio;
	final AudioItem audioItem;
}
