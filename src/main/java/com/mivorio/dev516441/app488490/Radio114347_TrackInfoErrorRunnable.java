/*
 * Runnable for Radio114347 that shows dialog 2 from the AudioItem's title and description alone
 * when metadata is unavailable. It blanks artist, album, year and shoutcast, clears trackInfoTask
 * and trackInfoItem, and logs an analytics event with the error label.
 */
package com.mivorio.dev516441.app488490;

final class Radio114347_TrackInfoErrorRunnable implements Runnable {
	
	final Radio114347 radio;

	final AudioItem item;

	Radio114347_TrackInfoErrorRunnable(Radio114347 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.trackInfoItem = null;
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}

}
