/*
 * Handles the metadata read for one item on Radio114392. It closes dialog 3 and marks the lookup
 * finished by clearing infoTask. It then copies the title, the description and any artist, album
 * and year into the track fields, and opens dialog 2.
 */
package com.mivorio.dev516441.app488490;

final class Radio114392_MediaMetadataCallback implements MetadataCallback {
	Radio114392_MediaMetadataCallback(Radio114392 radio, AudioItem audioItem) {
		this.radio = radio;
		this.audioItem = audioItem;
	}

	@Override
	public final void onMetadata(MediaMetadata metadata) {
		this.radio.removeDialog(3);
		this.radio.infoTask = null;
		this.radio.trackTitle = this.audioItem.title;
		// Null metadata gives empty strings, so values from an earlier track never show.
		if (metadata != null) {
			this.radio.trackArtist = metadata.artist;
			this.radio.trackAlbum = metadata.album;
			this.radio.trackYear = metadata.year;
		} else {
			this.radio.trackArtist = "";
			this.radio.trackAlbum = "";
			this.radio.trackYear = "";
		}
		this.radio.trackShoutcast = "";
		this.radio.trackDescription = this.audioItem.description;
		this.radio.trackInfoScrollY = 0;
		this.radio.showingTrackInfo = true;
		this.radio.trackInfoItem = null;
		this.radio.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}

	final Radio114392 radio;
	final AudioItem audioItem;
}
