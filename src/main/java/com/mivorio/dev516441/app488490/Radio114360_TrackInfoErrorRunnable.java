/*
 * Handles a failed metadata read for one AudioItem by filling Radio114360's track info from the
 * item alone and opening dialog 2, so the user still sees the title and description.
 */
package com.mivorio.dev516441.app488490;

/**
 * Shows track info with only the item's title and description, clearing the other fields. Unlike
 * Radio114360_MediaMetadataCallback, it clears the pending item before the fields are set.
 */
final class Radio114360_TrackInfoErrorRunnable implements Runnable {
    
    final Radio114360 radio;

    Radio114360_TrackInfoErrorRunnable(Radio114360 radio, AudioItem item) {
        super();
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.asyncTask = null;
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
        // The "Error (AssetFileDescriptor)" label separates this fallback from the success
        // callback's "MediaMetadata" label in the analytics events.
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

    final AudioItem item;

}
