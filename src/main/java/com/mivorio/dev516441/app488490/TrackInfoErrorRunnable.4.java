package com.mivorio.dev516441.app488490;

/**
 * Fallback when reading the track fails: it shows only the item's title and description.
 */
final class TrackInfoErrorRunnable implements Runnable {

    private final Radio114331 radio;
    private final AudioItem item;

    TrackInfoErrorRunnable(Radio114331 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.clearTrackInfoDialog();
        radio.hideTrackInfoProgress();
        radio.trackInfoTitle = item.title;
        // Blanked so the dialog shows no values left over from an earlier track.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
