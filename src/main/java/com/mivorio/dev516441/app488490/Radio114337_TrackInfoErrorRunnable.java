/*
 * Runnable for Radio114337 that shows dialog 2 when metadata could not be read. It writes the same
 * trackInfo fields as the metadata callback, so dialog 2 is filled the same way. infoTask and
 * trackInfoItem are set to null first, and an analytics event with the error label is logged after
 * the dialog is requested.
 */
package com.mivorio.dev516441.app488490;

final class Radio114337_TrackInfoErrorRunnable implements Runnable {
    final Radio114337 radio;
    final AudioItem item;

    Radio114337_TrackInfoErrorRunnable(Radio114337 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Without metadata, only title and description come from the item; the rest stay blank.
        this.radio.removeDialog(3);
        this.radio.infoTask = null;
        this.radio.trackInfoItem = null;
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
