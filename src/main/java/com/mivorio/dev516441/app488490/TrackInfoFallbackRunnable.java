package com.mivorio.dev516441.app488490;

final class TrackInfoFallbackRunnable implements Runnable {
    final Radio114312 radio;
    final AudioItem item;

    TrackInfoFallbackRunnable(Radio114312 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    /**
     * Same display path as the metadata callback, but all metadata fields are blanked so a
     * previous track's values do not remain.
     */
    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.unregisterReceiver();
        radio.unregisterNotificationBroadcastReceiver();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.refreshTrackInfo();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
