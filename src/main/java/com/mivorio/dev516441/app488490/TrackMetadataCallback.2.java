package com.mivorio.dev516441.app488490;

final class TrackMetadataCallback implements MetadataCallback {
    final Radio114331 radio;
    final AudioItem item;

    TrackMetadataCallback(Radio114331 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        // Dialog 3 is removed before dialog 2 is shown, so only one of them is open.
        radio.removeDialog(3);
        radio.clearTrackInfoDialog();
        radio.trackInfoTitle = item.title;
        if (metadata != null) {
            radio.trackInfoArtist = metadata.artist;
            radio.trackInfoAlbum = metadata.album;
            radio.trackInfoYear = metadata.year;
        }
        else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // Cleared because this info comes from media metadata, not a Shoutcast lookup.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // All fields must be set before this refresh and before the dialog is shown.
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.hideTrackInfoProgress();
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
