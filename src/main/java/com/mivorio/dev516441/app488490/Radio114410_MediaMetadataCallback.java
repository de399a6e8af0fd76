/*
 * Completes a metadata lookup for one item on Radio114410. It clears trackInfoLoader and
 * pendingTrackItem so nothing stays pending, fills the trackInfo fields, and replaces dialog 3
 * with dialog 2.
 */
package com.mivorio.dev516441.app488490;

final class Radio114410_MediaMetadataCallback implements MetadataCallback {
	final Radio114410 radio;
	final AudioItem item;

	Radio114410_MediaMetadataCallback(Radio114410 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onMetadata(MediaMetadata metadata) {
		radio.removeDialog(3);
		radio.trackInfoLoader = null;

		radio.trackInfoTitle = item.title;

		// Null metadata still shows the dialog. Artist, album and year are blanked so values from
		// an earlier track don't remain.
		if (metadata != null) {
			radio.trackInfoArtist = metadata.artist;
			radio.trackInfoAlbum = metadata.album;
			radio.trackInfoYear = metadata.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}

		// Always cleared, so dialog 2 never shows a leftover value here.
		radio.trackInfoShoutcast = "";
		// Title and description always come from the item, whatever the metadata holds.
		radio.trackInfoDescription = item.description;
		// Reset so the description opens at the top.
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;

		radio.pendingTrackItem = null;
		radio.showDialog(2);

		Analytics
				.trackEvent("Radio", "Show Track Info",
						"MediaMetadata");
	}
}
