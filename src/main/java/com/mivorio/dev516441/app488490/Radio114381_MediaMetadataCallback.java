package com.mivorio.dev516441.app488490;

final class Radio114381_MediaMetadataCallback implements MetadataCallback {
    final Radio114381 radio;
    final AudioItem item;

    Radio114381_MediaMetadataCallback(Radio114381 radio1, AudioItem audioitem) {
        radio = radio1;
        item = audioitem;
    }

    @Override
    public final void onMetadata(MediaMetadata mediametadata) {
        radio.removeDialog(3);
        radio.fetchTask = null;
        radio.trackInfoTitle = item.title;
        // A null metadata result still opens dialog 2, with artist, album and year blank.
        if (mediametadata != null) {
            radio.trackInfoArtist = mediametadata.artist;
            radio.trackInfoAlbum = mediametadata.album;
            radio.trackInfoYear = mediametadata.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;

        radio.pendingItem = null;
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
