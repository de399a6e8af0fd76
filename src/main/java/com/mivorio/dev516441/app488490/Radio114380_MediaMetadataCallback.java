/*
 * Fills Radio114380's track info from a metadata read for one AudioItem and opens dialog 2. The
 * item supplies title and description, and artist, album and year come from the metadata, or
 * become empty strings when it is null.
 */
package com.mivorio.dev516441.app488490;

/** Receives the metadata of an audio item and shows it as track info. */
final class Radio114380_MediaMetadataCallback implements MetadataCallback {
	final Radio114380 owner;
	final AudioItem item;

	Radio114380_MediaMetadataCallback(Radio114380 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadata(MediaMetadata metadata) {
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.trackInfoTitle = item.title;
		if (metadata != null) {
			owner.trackInfoArtist = metadata.artist;
			owner.trackInfoAlbum = metadata.album;
			owner.trackInfoYear = metadata.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		// Cleared only after every field is set, just before dialog 2 opens.
		owner.trackInfoItem = null;
		owner.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
