/*
 * Handles an item whose metadata cannot be read. It ends the radio's pending request and opens
 * dialog 2 with only the item's title and description.
 */
package com.mivorio.dev516441.app488490;

final class Radio114330_TrackInfoErrorRunnable implements Runnable {
    final Radio114330 radio;
    final AudioItem item;

    Radio114330_TrackInfoErrorRunnable(Radio114330 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    /**
     * Sets the same fields as the metadata path but with no artist, album or year; the pending item
     * is cleared here before the fields are set rather than after.
     */
    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.infoTask = null;
        this.radio.pendingTrackInfoItem = null;
        this.radio.trackInfoTitle = this.item.title;
        // These are emptied so values from an earlier track do not show.
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
        // The error label lets analytics count this path separately.
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
