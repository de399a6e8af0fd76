package com.mivorio.dev516441.app488490;

/**
 * Runs when the metadata could not be read. It shows the track info dialog
 * with the item's own title and description.
 */
final class Radio114394$17 implements Runnable {
    final Radio114394 outer;
    final AudioItem item;

	Radio114394$17(Radio114394 outer, AudioItem item) {
        this.outer = outer;
		this.item = item;
    }

	@Override
	public final void run() {
        // Remove the loading dialog
        outer.removeDialog(3);

        // Clear the dialog references so it is re-created with the data below.
        Radio114394.clearTrackDialog(outer);

        // Unlike the metadata callback, the view is reset here before the fields are filled.
        Radio114394.resetTrackView(outer);

		// Update the track data with the item's title and description
		outer.trackTitle = item.title;
		// Everything but title and description is blanked, so nothing from the previous track
		// shows.
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackYear = "";
		outer.trackShoutcast = "";
		outer.trackDescription = item.description;
		
		// Refresh the dialog with these details
        Radio114394.refreshTrackFields(outer);
		outer.showingTrackInfo = true;
        outer.showDialog(2);

		// Record in analytics
		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
