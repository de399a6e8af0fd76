package com.mivorio.dev516441.app488490;

// Shows the track info dialog without metadata after an error.

final class Radio114400$17 implements Runnable {

	private final Radio114400 radio;
	private final AudioItem item;

	Radio114400$17(Radio114400 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio114400.clearTrackInfo(radio);
		// Here the reset runs before the fields are filled.
		Radio114400.resetTrackInfoState(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio114400.updateTrackInfoViews(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
