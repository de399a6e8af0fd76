package com.mivorio.dev516441.app488490;

// Shows the track info dialog from the metadata result.

final class Radio114400$16 implements MetadataCallback {

	private final Radio114400 radio;
	private final AudioItem item;

	Radio114400$16(Radio114400 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onMetadata(MediaMetadata info) {
		// Dialog 3 is removed before dialog 2 is shown.
		radio.removeDialog(3);
		Radio114400.clearTrackInfo(radio);
		radio.trackInfoTitle = item.title;
		// Null metadata leaves artist, album and year as empty strings rather than null.
		if (info != null) {
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio114400.updateTrackInfoViews(radio);
		radio.showingTrackInfo = true;
		// Reset runs after the views are updated and showingTrackInfo is set.
		Radio114400.resetTrackInfoState(radio);
		radio.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}
	
}
