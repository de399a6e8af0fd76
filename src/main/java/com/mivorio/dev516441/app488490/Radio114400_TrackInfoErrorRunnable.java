/*
 * Fallback on Radio114400 when metadata cannot be read. It ends the lookup and still opens dialog
 * 2, with the title and description from the item and every other field blank.
 */
package com.mivorio.dev516441.app488490;

// Shows the track info dialog without metadata after an error.

final class Radio114400_TrackInfoErrorRunnable implements Runnable {

	private final Radio114400 radio;
	private final AudioItem item;

	Radio114400_TrackInfoErrorRunnable(Radio114400 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.infoTask = null;
		// Here the pending item is cleared before the fields are filled.
		radio.trackInfoItem = null;
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
		// This label separates the fallback from the MediaMetadata path in analytics.
		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
