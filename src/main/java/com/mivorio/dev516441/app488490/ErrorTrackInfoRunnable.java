package com.mivorio.dev516441.app488490;

final class ErrorTrackInfoRunnable implements Runnable {
    final Radio114373 radio;
    final AudioItem item;

    ErrorTrackInfoRunnable(Radio114373 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio114373.access$5200(radio);
        Radio114373.access$5400(radio);
        // Matches the metadata path with no metadata: title and description come from the item,
        // and the rest are blanked.
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio114373.access$5000(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
