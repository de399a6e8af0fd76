package com.mivorio.dev516441.app488490;

/**
 * Builds the track info dialog from media metadata. The shoutcast field is always blank on this
 * path.
 */
final class MediaMetadataCallback implements MetadataCallback {
	final Radio114390 radio;
	final AudioItem item;
	
	MediaMetadataCallback(Radio114390 activity, AudioItem i) {
		radio = activity;
		item = i;
	}

	@Override
	public final void onMetadata(MediaMetadata metadata) {
		radio.removeDialog(3); // progress dialog
		radio.clearTrackInfo();
		radio.trackInfoTitle = item.title;
		
		// Null metadata still shows the dialog, with only title and description filled.
		if(metadata != null) {
			radio.trackInfoArtist = metadata.artist;
			radio.trackInfoAlbum = metadata.album;
			radio.trackInfoYear = metadata.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		
		radio.refreshTrackInfo();
		radio.showingTrackInfo = true;
		radio.prepareTrackInfoDialog();
		radio.showDialog(2); // track info dialog
		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}

}
