package com.mivorio.dev516441.app488490;

/**
 * Callback that shows the track info dialog once the media metadata has been read.
 */
final class MetadataLoadCallback implements MetadataCallback {
    final Radio114327 radio;
    final AudioItem item;

    MetadataLoadCallback(Radio114327 radio, AudioItem item){
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadata(MediaMetadata metadata) {
        // Dismiss our "loading metadata. . ." progress dialog.
        radio.removeDialog(3);
        radio.clearLoadingState();
        // Title and description come from the item whether or not metadata was found.
        radio.trackInfoTitle = item.title;

        // Display the metadata, if any, to the user.
        if (metadata != null) {
            radio.trackInfoArtist = metadata.artist;
            radio.trackInfoAlbum = metadata.album;
            radio.trackInfoYear = metadata.year;
        } else {
            // No metadata was found.
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // The Shoutcast field is always blanked here, so a value from an earlier stream does not
        // carry over.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // All fields are set before the refresh, and the refresh runs before the dialog is shown.
        radio.refreshTrackInfoFields();
        radio.showingTrackInfo = true;
        radio.resetTrackInfoStatus();
        // Track info dialog.
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
