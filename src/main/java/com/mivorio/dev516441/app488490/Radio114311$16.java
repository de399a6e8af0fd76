package com.mivorio.dev516441.app488490;

final class Radio114311$16 implements MetadataCallback {
    final Radio114311 radio;
    final AudioItem item;

    Radio114311$16(Radio114311 radio, AudioItem item) {
        super();
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        // Closes dialog 3, fills in the track info fields and shows dialog 2.
        radio.removeDialog(3);
        Radio114311.access$5200(radio);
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
        Radio114311.access$5000(radio);
        radio.showingTrackInfo = true;
        Radio114311.access$5400(radio);
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
