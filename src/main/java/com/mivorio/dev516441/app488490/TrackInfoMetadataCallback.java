package com.mivorio.dev516441.app488490;

final class TrackInfoMetadataCallback implements MetadataCallback {

    final Radio114323 radio;

    final AudioItem item;

    TrackInfoMetadataCallback(Radio114323 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(MediaMetadata metadata) {
        // Null metadata blanks artist, album and year. Every field is set and the views loaded
        // before the dialog is prepared and shown.
        radio.removeDialog(3);
        radio.clearTrackInfo();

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

        radio.loadTrackInfoViews();
        radio.showingTrackInfo = true;

        radio.prepareTrackInfoDialog();
        radio.showDialog(2);

        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }

}
