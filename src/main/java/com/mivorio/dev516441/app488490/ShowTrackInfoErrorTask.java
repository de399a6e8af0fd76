package com.mivorio.dev516441.app488490;

/**
 * Fallback when metadata can't be read. The dialog shows only the item's title and description,
 * and the other fields are blanked so no earlier values remain.
 */
final class ShowTrackInfoErrorTask implements Runnable {
    final Radio114388 radio;
    final AudioItem item;

    ShowTrackInfoErrorTask(Radio114388 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.clearRetrieveTrackMetadataTask();
        radio.cleanUpTrackInfoRetrieval();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoGenre = "";
        radio.trackInfoComment = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoText();
        radio.trackInfoLoaded = true;
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
