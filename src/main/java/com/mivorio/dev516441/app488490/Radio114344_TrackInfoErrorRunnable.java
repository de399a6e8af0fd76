/*
 * Runnable for Radio114344, taken when metadata could not be read. It removes dialog 3, clears
 * currentTask and pendingItem, fills the trackInfo fields from the AudioItem alone, sets
 * trackInfoShowing, opens dialog 2 and logs an analytics event with the error label. Its field
 * values match the metadata callback's null branch.
 */
package com.mivorio.dev516441.app488490;

final class Radio114344_TrackInfoErrorRunnable implements Runnable {

    final Radio114344 radio;

    final AudioItem item;

    Radio114344_TrackInfoErrorRunnable(final Radio114344 radio, final AudioItem item) {
        super();
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Shows dialog 2 with only the item's title and description. Artist, album, year and
        // Shoutcast text are blanked.
        this.radio.removeDialog(3);
        this.radio.currentTask = null;
        this.radio.pendingItem = null;
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.trackInfoScrollY = 0;
        this.radio.trackInfoShowing = true;
        this.radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
