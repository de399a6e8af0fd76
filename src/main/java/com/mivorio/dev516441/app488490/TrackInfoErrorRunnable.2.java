package com.mivorio.dev516441.app488490;

final class TrackInfoErrorRunnable implements Runnable {
	final Radio114324 radio;
	final AudioItem item;

	TrackInfoErrorRunnable(Radio114324 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		// Same dialog flow as the metadata callback, but artist, album and year are cleared so no
		// earlier track's values remain.
		radio.removeDialog(3);
		radio.clearProgressDialog();
		radio.finishTrackInfoRequest();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoDialog();			
		radio.showingTrackInfo = true;
		radio.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
