/*
 * Opens dialog 2 on Radio114371 for one AudioItem whose metadata could not be read, so the user
 * still sees track info built from the item alone.
 */
package com.mivorio.dev516441.app488490;

final class Radio114371_TrackInfoErrorRunnable implements Runnable {

    final Radio114371 radio;
    final AudioItem item;

    Radio114371_TrackInfoErrorRunnable(Radio114371 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Fallback when the asset descriptor fails: only the item's title and description are
        // shown, and every other field is blanked.
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.pendingTrackItem = null;
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
        // Uses a different event label from the metadata callback, so analytics can count
        // fallbacks separately.
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
