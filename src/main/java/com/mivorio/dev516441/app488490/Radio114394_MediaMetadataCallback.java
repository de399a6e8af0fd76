/*
 * Completes a metadata lookup for one item on Radio114394 by writing the trackInfo fields and then
 * calling showDialog(2). The item is fixed when the callback is built, so a result that arrives
 * late still describes the track it was started for.
 */
package com.mivorio.dev516441.app488490;

/**
 * Callback that fills the track info dialog from the metadata (if any) and
 * shows it.
 */
final class Radio114394_MediaMetadataCallback implements MetadataCallback {
    final Radio114394 outer;
    final AudioItem item;

	Radio114394_MediaMetadataCallback(Radio114394 outer, AudioItem item) {
        this.outer = outer;
		this.item = item;
    }

	@Override
	public final void onMetadata(MediaMetadata metadata) {
        // Remove the loading dialog
        outer.removeDialog(3);

        // The lookup has ended.
        outer.trackInfoTask = null;

		// Update the track data from the metadata
		outer.trackInfoTitle = item.title;
		// Without metadata, artist, album and year are blanked so values from the previous track
		// do not carry over.
		if (metadata != null) {
			// Metadata values are copied as given, so a null artist inside non-null metadata
			// passes through unchanged.
			outer.trackInfoArtist = metadata.artist;
			outer.trackInfoAlbum = metadata.album;
			outer.trackInfoYear = metadata.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		// Cleared in every case on this path.
		outer.trackInfoShoutcast = "";
		// Like the title, the description is taken from the item whatever the metadata holds.
		outer.trackInfoDescription = item.description;
		
		// The description opens scrolled to the top.
        outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;

        // Display the contents of the dialog
        outer.trackInfoItem = null;
        outer.showDialog(2);

		// Record in analytics
		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
