package com.mivorio.dev516441.app488490;

/**
 * Fills the owner's track info fields for one item from its metadata, then shows the track info
 * dialog.
 */
final class Radio114399_MetadataCallback implements MetadataCallback {
	final AudioItem item;
	final Radio114399 owner;

	Radio114399_MetadataCallback(Radio114399 target, AudioItem value) {
		owner = target;
		item = value;
	}

	/* (non-Javadoc)
	 * @see com.mivorio.dev516441.app488490.MetadataCallback#onMetadata(com.mivorio.dev516441.app488490.MediaMetadata)
	 */
	@Override
	public final void onMetadata(MediaMetadata mediaMetadata) {
		owner.removeDialog(3); // loading dialog
		owner.resetTrackInfo();
		owner.trackInfoTitle = item.title;
		if (mediaMetadata != null) {
			owner.trackInfoArtist = mediaMetadata.artist;
			owner.trackInfoAlbum = mediaMetadata.album;
			owner.trackInfoYear = mediaMetadata.year;
		}
		else {
			// Null metadata still shows the dialog, with empty artist, album and year.
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// On this path the shoutcast field is always empty.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.applyTrackInfo();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2); // track info dialog
		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
