/*
 * Covers a failed metadata read for one AudioItem by opening dialog 2 on Radio114363 with the
 * item's title and description and every other field blank.
 */
package com.mivorio.dev516441.app488490;

/**
 * Fallback that shows track info with only the item's own title and description when no metadata
 * could be read.
 */
final class Radio114363_TrackInfoErrorRunnable implements Runnable {
	final Radio114363 radio;
    final AudioItem item;
    Radio114363_TrackInfoErrorRunnable(Radio114363 radio, AudioItem item) {
    	this.radio = radio;
    	this.item = item;
    }
    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        // Cleared before the fields are set here, while the metadata callback clears it just
        // before showDialog(2). Either way it is null once dialog 2 opens.
        radio.pendingTrackItem = null;
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.trackInfoShowing = true;
        radio.showDialog(2);
        // This event label separates this fallback from the metadata path.
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
