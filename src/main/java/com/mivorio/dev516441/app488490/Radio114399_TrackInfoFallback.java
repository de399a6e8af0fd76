package com.mivorio.dev516441.app488490;

/**
 * Shows the track info dialog with only the item's title and description when no metadata could be
 * read.
 */
final class Radio114399_TrackInfoFallback implements Runnable {
	final AudioItem item;
	final Radio114399 owner;

	Radio114399_TrackInfoFallback(Radio114399 target, AudioItem value) {
		owner = target;
		item = value;
	}

	@Override
	public final void run() {
		owner.removeDialog(3); // loading dialog
		owner.resetTrackInfo();
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = ""; // unable to retrieve shoutcast info
		owner.trackInfoDescription = item.description;
		owner.applyTrackInfo();
		owner.showingTrackInfo = true;
		owner.showDialog(2); // track info dialog
		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
