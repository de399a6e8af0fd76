/*
 * Handles the metadata result for one captured audio item. It drops the radio's trackInfoTask and
 * pendingTrackInfoItem, writes the track info fields from the item and the metadata, and swaps
 * dialog 3 for dialog 2.
 */
package com.mivorio.dev516441.app488490;

final class Radio114321_MediaMetadataCallback implements MetadataCallback {
	final Radio114321 radio;
	final AudioItem item;

	Radio114321_MediaMetadataCallback(Radio114321 radio, AudioItem item){
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onMetadata(MediaMetadata paramMediaMetadata) {
		radio.removeDialog(3);
		// The task reference is dropped before any field is written.
		radio.trackInfoTask = null;
		radio.trackInfoTitle = item.title;
		// Without metadata, the fields are blanked so values from an earlier track are not shown.
		if (paramMediaMetadata != null) {
			radio.trackInfoArtist = paramMediaMetadata.artist;
			radio.trackInfoAlbum = paramMediaMetadata.album;
			radio.trackInfoYear = paramMediaMetadata.year;
}
else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
}
		// The Shoutcast field is always cleared on this path. Title and description come from the
		// item itself.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		// This is cleared after the fields are set, and the captured item, not this field,
		// supplies the values.
		radio.pendingTrackInfoItem = null;
		radio.showDialog(2);
		// The "MediaMetadata" label separates this path from the error fallback.
		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
