package com.mivorio.dev516441.app488490;

/**
 * Fills the track info fields from the metadata result and then shows dialog 2.
 */
final class TrackMetadataCallback implements MetadataCallback {
        final Radio114388 radio;
        final AudioItem item;

        TrackMetadataCallback(Radio114388 radio, AudioItem item) {
            this.radio = radio;
            this.item = item;
        }

        @Override
        public final void onMetadata(MediaMetadata mediaMetadata) {
            radio.removeDialog(3);
            radio.clearRetrieveTrackMetadataTask();
            radio.trackInfoTitle = item.title;
            if (mediaMetadata != null) {
                radio.trackInfoArtist = mediaMetadata.artist;
                radio.trackInfoAlbum = mediaMetadata.album;
                radio.trackInfoGenre = mediaMetadata.genre;
            } else {
                radio.trackInfoArtist = "";
                radio.trackInfoAlbum = "";
                radio.trackInfoGenre = "";
            }
            radio.trackInfoComment = "";
            radio.trackInfoDescription = item.description;
            radio.updateTrackInfoText();
            radio.trackInfoLoaded = true;
            radio.cleanUpTrackInfoRetrieval();
            radio.showDialog(2);
            Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
        }
    }
