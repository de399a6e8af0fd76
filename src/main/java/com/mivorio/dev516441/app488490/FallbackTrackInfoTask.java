package com.mivorio.dev516441.app488490;

/**
 * Shows the dialog with only the item's title and description; analytics logs it as an
 * AssetFileDescriptor error.
 */
final class FallbackTrackInfoTask implements Runnable {
	final Radio114390 radio;
	final AudioItem item;
	
	FallbackTrackInfoTask(Radio114390 activity, AudioItem i) {
		radio = activity;
		item = i;
	}

	@Override
	public final void run() {
		radio.removeDialog(3); // progress dialog
		radio.clearTrackInfo();
		radio.prepareTrackInfoDialog();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.refreshTrackInfo();
		radio.showingTrackInfo = true;
		radio.showDialog(2); // track info dialog
		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}

}
