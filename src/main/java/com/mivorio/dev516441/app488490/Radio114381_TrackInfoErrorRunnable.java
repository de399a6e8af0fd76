/*
 * Covers a failed metadata read for one AudioItem. Radio114381 closes dialog 3, clears fetchTask
 * and pendingItem, and still opens dialog 2 with track info built from the item.
 */
package com.mivorio.dev516441.app488490;

final class Radio114381_TrackInfoErrorRunnable implements Runnable {
    final Radio114381 radio;
    final AudioItem item;

    Radio114381_TrackInfoErrorRunnable(Radio114381 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    /**
     * Shows only the item's title and description with every other field blank.
     */
    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.fetchTask = null;
        radio.pendingItem = null;

        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
        // The event label tells this fallback apart from the metadata callback.
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
