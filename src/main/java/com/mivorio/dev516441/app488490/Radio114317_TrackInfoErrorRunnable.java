/*
 * Runs when an item's metadata is unavailable. It ends the pending request on the radio and opens
 * dialog 2 for the captured item.
 */
package com.mivorio.dev516441.app488490;

final class Radio114317_TrackInfoErrorRunnable implements Runnable {
    final Radio114317 radio;
    final AudioItem item;

    Radio114317_TrackInfoErrorRunnable(Radio114317 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        // Both request references are cleared before any field is written.
        radio.trackInfoItem = null;
        // This shows the same dialog as the metadata path, with every metadata field blanked. Only
        // the item's title and description remain.
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
        // The error label lets analytics count this path apart from the metadata one.
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
