/*
 * MetadataCallback for Radio114358 that removes dialog 3, clears infoTask and pendingItem, fills
 * the trackInfo fields from the AudioItem and any MediaMetadata, sets showingTrackInfo and opens
 * dialog 2, then logs an analytics event labelled MediaMetadata. The shoutcast field is emptied
 * and the scroll offset set to 0 on every call.
 */
package com.mivorio.dev516441.app488490;

final class Radio114358_MediaMetadataCallback implements MetadataCallback {
	final Radio114358 radio;
	final AudioItem item;
	Radio114358_MediaMetadataCallback(Radio114358 radio, AudioItem item) { this.radio = radio; this.item = item; }

	@Override
	public final void onMetadata(MediaMetadata metadata) {
		radio.removeDialog(3);
		radio.infoTask = null;
		radio.trackInfoTitle = item.title;
		if (metadata != null) {
			radio.trackInfoArtist = metadata.artist;
			radio.trackInfoAlbum = metadata.album;
			radio.trackInfoYear = metadata.year;
		} else {
			// With no metadata, the fields are blanked rather than left holding the previous
			// track's values.
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.pendingItem = null;
		radio.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
