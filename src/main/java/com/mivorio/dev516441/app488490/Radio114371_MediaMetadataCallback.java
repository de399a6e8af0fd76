/*
 * Turns a metadata read for one AudioItem into Radio114371's track info state and opens dialog 2.
 * The item supplies title and description, the metadata supplies artist, album and year when it is
 * not null, and the Shoutcast field is always emptied.
 */
package com.mivorio.dev516441.app488490;

final class Radio114371_MediaMetadataCallback implements MetadataCallback {
	
	final Radio114371 radio;
	final AudioItem item;

	Radio114371_MediaMetadataCallback(Radio114371 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onMetadata(MediaMetadata metadata) {
		// Dialog 3 is removed before the fields are filled and dialog 2 is shown; dialog 2 reads
		// these fields.
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.trackInfoTitle = item.title;
		if (metadata != null) {
			radio.trackInfoArtist = metadata.artist;
			radio.trackInfoAlbum = metadata.album;
			radio.trackInfoYear = metadata.year;
		} else {
			// With no metadata the fields become empty strings, not null.
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		// pendingTrackItem is set to null only after the fields are filled, just before the dialog
		// opens.
		radio.pendingTrackItem = null;
		radio.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}
	
}
