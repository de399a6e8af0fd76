package com.mivorio.dev516441.app488490;

final class TrackInfoMetadataCallback implements MetadataCallback {
	final Radio114324 radio;
	final AudioItem item;

	TrackInfoMetadataCallback(Radio114324 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
			
	@Override
	public final void onMetadata(MediaMetadata metadata) {
		// Removes dialog 3 and shows dialog 2. Null metadata gives empty fields, so no earlier
		// track's values are shown.
		radio.removeDialog(3);
		radio.clearProgressDialog();
		radio.trackInfoTitle = item.title;
		if(metadata != null) {
			radio.trackInfoArtist = metadata.artist;
			radio.trackInfoAlbum = metadata.album;
			radio.trackInfoYear = metadata.year;
		} else{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		// The fields are set first because updateTrackInfoDialog reads them.
		radio.updateTrackInfoDialog();
		radio.showingTrackInfo = true;
		radio.finishTrackInfoRequest();
		radio.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
