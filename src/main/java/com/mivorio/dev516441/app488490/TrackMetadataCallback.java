package com.mivorio.dev516441.app488490;

final class TrackMetadataCallback implements MetadataCallback {
    final Radio114312 radio;
    final AudioItem item;

    TrackMetadataCallback(Radio114312 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    /**
     * Closes dialog 3 before showing dialog 2. Null metadata blanks artist, album and year so
     * values from a previous track are not shown. Fields are filled before refreshTrackInfo.
     */
    @Override
    public final void onMetadata(MediaMetadata metadata) {
        radio.removeDialog(3);
        radio.unregisterReceiver();
        radio.trackInfoTitle = item.title;
        if (metadata != null) {
            radio.trackInfoArtist = metadata.artist;
            radio.trackInfoAlbum = metadata.album;
            radio.trackInfoYear = metadata.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.refreshTrackInfo();
        radio.showingTrackInfo = true;
        radio.unregisterNotificationBroadcastReceiver();
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
