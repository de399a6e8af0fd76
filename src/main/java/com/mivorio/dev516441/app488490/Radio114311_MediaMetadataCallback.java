/*
 * Turns the metadata result for one captured audio item into the radio's track info state. It
 * clears the request fields trackInfoTask and pendingTrackItem, writes the display fields and
 * shows dialog 2.
 */
package com.mivorio.dev516441.app488490;

final class Radio114311_MediaMetadataCallback implements MetadataCallback {
    final Radio114311 radio;
    final AudioItem item;

    Radio114311_MediaMetadataCallback(Radio114311 radio, AudioItem item) {
        super();
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadata(MediaMetadata metadata) {
        // Closes dialog 3, fills in the track info fields and shows dialog 2.
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.trackInfoTitle = item.title;
        // Null metadata blanks artist, album and year, so nothing from an earlier track remains.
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
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.pendingTrackItem = null;
        radio.showDialog(2);
        // The "MediaMetadata" label keeps this path apart from the error fallback in analytics.
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
