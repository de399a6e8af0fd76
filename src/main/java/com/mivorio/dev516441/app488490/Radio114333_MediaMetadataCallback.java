/*
 * Applies a metadata result for one captured audio item to the radio. It clears trackInfoTask and
 * trackInfoItem, takes title and description from the item and artist, album and year from the
 * metadata, and shows dialog 2 in place of dialog 3.
 */
package com.mivorio.dev516441.app488490;

/**
 * Shows the track info dialog filled from the retrieved media metadata.
 *
 */
final class Radio114333_MediaMetadataCallback implements MetadataCallback {
	final Radio114333 radio;
	final AudioItem item;

	Radio114333_MediaMetadataCallback(Radio114333 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
    public final void onMetadata(MediaMetadata metadata) {
        // 3: progress dialog
        radio.removeDialog(3);
        // The task reference is dropped before any field is written.
        radio.trackInfoTask = null;
        radio.trackInfoTitle = item.title;
        if (metadata != null) {
            radio.trackInfoArtist = metadata.artist;
            radio.trackInfoAlbum = metadata.album;
            radio.trackInfoYear = metadata.year;
        } else {
            // When there is no metadata, these fields are blanked so the dialog does not show
            // values left from an earlier track.
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // Always cleared on this path.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        // Every field is set before showDialog(2) so the dialog opens with this item's values.
        radio.showingTrackInfo = true;
        // trackInfoItem is cleared only after the fields have been filled from the captured item.
        radio.trackInfoItem = null;
        // 2: track info dialog
        radio.showDialog(2);
        // The "MediaMetadata" label keeps this path apart from the error fallback in analytics.
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");		
	}
}
