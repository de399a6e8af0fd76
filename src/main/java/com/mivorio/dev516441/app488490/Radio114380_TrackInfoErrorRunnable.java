/*
 * Opens dialog 2 on Radio114380 for one AudioItem whose metadata could not be read, using only
 * that item's title and description.
 */
package com.mivorio.dev516441.app488490;

final class Radio114380_TrackInfoErrorRunnable implements Runnable {
	final Radio114380 owner;
	final AudioItem item;

	Radio114380_TrackInfoErrorRunnable(Radio114380 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		// Shows info from the item alone. Every metadata field is blanked so that nothing from an
		// earlier track remains.
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		// Cleared before the fields, not after them as in the metadata callback.
		owner.trackInfoItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
		// The label differs from the metadata callback's, so analytics can separate the two
		// outcomes.
		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
