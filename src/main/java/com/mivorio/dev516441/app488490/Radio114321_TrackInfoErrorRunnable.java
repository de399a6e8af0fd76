/*
 * Ends a track info request when metadata is missing. Dialog 3 is removed, both request references
 * are cleared and dialog 2 is shown.
 */
package com.mivorio.dev516441.app488490;

/**
 * This is the fallback when metadata cannot be read. It shows only the item's own title and
 * description.
 */
final class Radio114321_TrackInfoErrorRunnable implements Runnable {
	final Radio114321 radio;
	final AudioItem item;

	Radio114321_TrackInfoErrorRunnable(Radio114321 radio, AudioItem audioItem){
		this.radio = radio;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.pendingTrackInfoItem = null;
		radio.trackInfoTitle = item.title;
		// Every metadata field is cleared so nothing from an earlier track stays in the dialog.
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		// This is set before showDialog(2), so the flag is already true when the dialog is
		// requested.
		radio.showingTrackInfo = true;
		radio.showDialog(2);
		// This label marks the error path in analytics.
		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
