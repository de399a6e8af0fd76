/*
 * Completes a metadata lookup for one item on Radio114400. It ends the lookup by clearing
 * infoTask, fills the trackInfo fields from the item and the metadata, and swaps dialog 3 for
 * dialog 2.
 */
package com.mivorio.dev516441.app488490;

// Shows the track info dialog from the metadata result.

final class Radio114400_MediaMetadataCallback implements MetadataCallback {

	private final Radio114400 radio;
	private final AudioItem item;

	Radio114400_MediaMetadataCallback(Radio114400 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onMetadata(MediaMetadata info) {
		// Dialog 3 is removed before dialog 2 is shown.
		radio.removeDialog(3);
		radio.infoTask = null;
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
		// Blanked even when metadata is present, so a Shoutcast value from an earlier track never
		// shows.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		// Each showing starts at the top of the description.
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		// The pending item is cleared after showingTrackInfo is set.
		radio.trackInfoItem = null;
		radio.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}
	
}
