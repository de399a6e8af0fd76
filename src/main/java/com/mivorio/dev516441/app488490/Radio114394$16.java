package com.mivorio.dev516441.app488490;

/**
 * Callback that fills the track info dialog from the metadata (if any) and
 * shows it.
 */
final class Radio114394$16 implements MetadataCallback {
    final Radio114394 outer;
    final AudioItem item;

	Radio114394$16(Radio114394 outer, AudioItem item) {
        this.outer = outer;
		this.item = item;
    }

	@Override
	public final void onMetadata(MediaMetadata metadata) {
        // Remove the loading dialog
        outer.removeDialog(3);

        // Clear the dialog references so it is re-created - this takes the data from the variable that this
        // class has been updated with, probably by another callback.
        Radio114394.clearTrackDialog(outer);

		// Update the track data from the metadata
		outer.trackTitle = item.title;
		// Without metadata, artist, album and year are blanked so values from the previous track
		// do not carry over.
		if (metadata != null) {
			outer.trackArtist = metadata.artist;
			outer.trackAlbum = metadata.album;
			outer.trackYear = metadata.year;
		} else {
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackYear = "";
		}
		// Cleared in every case on this path.
		outer.trackShoutcast = "";
		// Like the title, the description is taken from the item whatever the metadata holds.
		outer.trackDescription = item.description;
		
		// Refresh the dialog with these details
        Radio114394.refreshTrackFields(outer);
		outer.showingTrackInfo = true;

        // Display the contents of the dialog
        Radio114394.resetTrackView(outer);
        outer.showDialog(2);

		// Record in analytics
		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}
