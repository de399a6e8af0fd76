/*
 * Runnable for Radio114358, used when metadata is unavailable. It replaces dialog 3 with dialog 2,
 * clears infoTask and pendingItem, fills the trackInfo fields from the item's title and
 * description with the rest empty, then logs the analytics event with the error label.
 */
package com.mivorio.dev516441.app488490;

final class Radio114358_TrackInfoErrorRunnable implements Runnable {
	final Radio114358 radio;
	final AudioItem item;
	Radio114358_TrackInfoErrorRunnable(Radio114358 radio, AudioItem item) { this.radio = radio; this.item = item; }

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.infoTask = null;
		radio.pendingItem = null;
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
