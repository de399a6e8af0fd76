/*
 * MetadataCallback for Radio114347 that copies the captured AudioItem and any MediaMetadata into
 * the activity's trackInfo fields, clears trackInfoTask and trackInfoItem, and opens dialog 2
 * after removing dialog 3. showingTrackInfo is set true before showDialog(2) is called.
 */
package com.mivorio.dev516441.app488490;

final class Radio114347_MediaMetadataCallback implements MetadataCallback {
	
	final Radio114347 radio;

	final AudioItem item;

	Radio114347_MediaMetadataCallback(Radio114347 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onMetadata(final MediaMetadata mediaMetadata) {
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.trackInfoTitle = item.title;
		// With no metadata, the fields are blanked so the dialog shows nothing left over from an
		// earlier track.
		if (mediaMetadata != null) {
			radio.trackInfoArtist = mediaMetadata.artist;
			radio.trackInfoAlbum = mediaMetadata.album;
			radio.trackInfoYear = mediaMetadata.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		// The scroll position starts at 0 for each item shown.
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.trackInfoItem = null;
		radio.showDialog(2);
		// The label marks that the info came from MediaMetadata, as opposed to the fallback path.
		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}

}
