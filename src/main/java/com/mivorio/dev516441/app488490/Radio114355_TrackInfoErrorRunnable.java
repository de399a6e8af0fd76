/*
 * Runnable for the Radio114355 held in outer, used when metadata could not be read. It removes
 * dialog 3, clears pendingTrackInfoTask and pendingTrackInfoItem, fills the trackInfo fields from
 * the AudioItem's title and description, sets showingTrackInfo and opens dialog 2. The values it
 * writes equal those of the metadata callback when its metadata is null.
 */
package com.mivorio.dev516441.app488490;

final class Radio114355_TrackInfoErrorRunnable implements Runnable {
    final Radio114355 outer;
    final AudioItem item;

    Radio114355_TrackInfoErrorRunnable(Radio114355 radio, AudioItem item) {
        this.outer = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.pendingTrackInfoTask = null;
        this.outer.pendingTrackInfoItem = null;
        // Artist, album, year and shoutcast are blanked, so no value from a previous track shows
        // in dialog 2.
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
        // The analytics label separates this path from the metadata path.
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
