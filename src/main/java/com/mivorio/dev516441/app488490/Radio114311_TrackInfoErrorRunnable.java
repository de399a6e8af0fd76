/*
 * Runs when no metadata is available for an item. It clears the pending request and shows dialog 2
 * with only the item's title and description, blanking every other track info field.
 */
package com.mivorio.dev516441.app488490;

final class Radio114311_TrackInfoErrorRunnable implements Runnable {
    final Radio114311 radio;
    final AudioItem item;

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.pendingTrackItem = null;
        radio.trackInfoTitle = item.title;
        // These fields are blanked explicitly, so values from an earlier track cannot show.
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

    Radio114311_TrackInfoErrorRunnable(Radio114311 radio, AudioItem item) {
        super();
        this.radio = radio;
        this.item = item;
    }
}
