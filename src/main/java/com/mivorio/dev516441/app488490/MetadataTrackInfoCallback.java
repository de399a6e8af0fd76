package com.mivorio.dev516441.app488490;

final class MetadataTrackInfoCallback implements MetadataCallback {
    final Radio114373 radio;
    final AudioItem item;

    MetadataTrackInfoCallback(Radio114373 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadata(MediaMetadata metadata) {
        radio.removeDialog(3);
        Radio114373.access$5200(radio);
        radio.trackInfoTitle = item.title;
        // Null metadata blanks artist, album and year, so values from the previous track are not
        // shown.
        if (metadata != null) {
            radio.trackInfoArtist = metadata.artist;
            radio.trackInfoAlbum = metadata.album;
            radio.trackInfoYear = metadata.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // Always cleared on this path, since metadata supplies no Shoutcast text.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio114373.access$5000(radio);
        radio.showingTrackInfo = true;
        Radio114373.access$5400(radio);
        // All fields are assigned before showDialog so that the dialog is built from this item's
        // values.
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
