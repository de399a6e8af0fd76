/*
 * Runnable that replaces dialog 3 with dialog 2 when no metadata is available, filling the
 * activity's shared trackInfo fields from the captured AudioItem alone. It clears trackInfoTask
 * and trackInfoItem before the fields are refilled, then logs an analytics event with the error
 * label.
 */
package com.mivorio.dev516441.app488490;

/**
 * Shows the track info dialog without metadata when it could not be read.
 *
 */
final class Radio114333_TrackInfoErrorRunnable implements Runnable {
	/**
	 * The activity whose trackInfo fields and dialogs this runnable changes.
	 */
	final Radio114333 radio;
	/**
	 * Supplies the title and description; every other shown field is blanked.
	 */
	final AudioItem item;

	Radio114333_TrackInfoErrorRunnable(Radio114333 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
    public final void run() {
        // 3: progress dialog
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.trackInfoItem = null;
        // Fills the same fields as the metadata path, with artist, album and year blanked because
        // no metadata could be read.
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // Each item shown starts with its scroll offset at 0.
        radio.trackInfoScrollY = 0;
        // Set before showDialog(2) so the dialog opens with this item's values.
        radio.showingTrackInfo = true;
        // 2: track info dialog
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
