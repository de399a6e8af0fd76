package com.mivorio.dev516441.app488490;

/**
 * Shows the track info dialog without metadata when reading the metadata failed.
 */
final class TrackInfoErrorRunnable implements Runnable {
    final Radio114327 radio;
    final AudioItem item;

    TrackInfoErrorRunnable(Radio114327 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Dismiss our "loading metadata. . ." progress dialog.
        radio.removeDialog(3);
        radio.clearLoadingState();
        radio.resetTrackInfoStatus();
        // Only title and description come from the item. The other fields are blanked so values
        // from an earlier track do not show.
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        // This runs after every field is set and before the dialog opens.
        radio.refreshTrackInfoFields();
        radio.showingTrackInfo = true;
        // Track info dialog.
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
