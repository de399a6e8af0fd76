/*
 * Runs in place of the metadata callback when the metadata read fails on Radio114394. It leaves
 * Radio114394 in the same state that callback leaves for null metadata; only the analytics label
 * differs.
 */
package com.mivorio.dev516441.app488490;

/**
 * Runs when the metadata could not be read. It shows the track info dialog
 * with the item's own title and description.
 */
final class Radio114394_TrackInfoErrorRunnable implements Runnable {
    final Radio114394 outer;
    final AudioItem item;

	Radio114394_TrackInfoErrorRunnable(Radio114394 outer, AudioItem item) {
        this.outer = outer;
		this.item = item;
    }

	@Override
	public final void run() {
        // Remove the loading dialog
        outer.removeDialog(3);

        // The lookup has ended.
        outer.trackInfoTask = null;

        // Unlike the metadata callback, the pending item is cleared here before the fields are filled.
        outer.trackInfoItem = null;

		// Update the track data with the item's title and description
		outer.trackInfoTitle = item.title;
		// Everything but title and description is blanked, so nothing from the previous track
		// shows.
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		
		// The description opens scrolled to the top.
        outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
        // Called only after all the trackInfo fields have been written.
        outer.showDialog(2);

		// Record in analytics
		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
