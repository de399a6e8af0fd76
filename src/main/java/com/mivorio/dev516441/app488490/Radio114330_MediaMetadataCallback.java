/*
 * Receives the metadata result for one captured item and updates the radio's shared track info
 * state. It clears infoTask and pendingTrackInfoItem and writes the display fields before dialog 2
 * is shown.
 */
package com.mivorio.dev516441.app488490;

final class Radio114330_MediaMetadataCallback implements MetadataCallback {
    final Radio114330 radio;
    final AudioItem item;

    Radio114330_MediaMetadataCallback(Radio114330 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    /**
     * Fills the track info fields from the item and its metadata, then shows dialog 2 after
     * removing dialog 3.
     */
    @Override
    public final void onMetadata(MediaMetadata metadata) {
        this.radio.removeDialog(3);
        // The task reference is dropped before any field is written.
        this.radio.infoTask = null;
        this.radio.trackInfoTitle = this.item.title;
        if(metadata != null) {
            this.radio.trackInfoArtist = metadata.artist;
            this.radio.trackInfoAlbum = metadata.album;
            this.radio.trackInfoYear = metadata.year;
        } else {
            // Null metadata sets artist, album and year to empty strings rather than keeping
            // values from an earlier track.
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }

        // Always empty on this path.
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        // This is cleared after the fields are set, and the captured item, not this field,
        // supplies the values.
        this.radio.pendingTrackInfoItem = null;
        this.radio.showDialog(2);
        // Labelled "MediaMetadata" to keep this path apart from the error fallback.
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
