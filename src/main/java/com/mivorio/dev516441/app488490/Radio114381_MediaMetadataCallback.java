/*
 * Takes the metadata read for one AudioItem and writes it into Radio114381's track info fields
 * before opening dialog 2. Dialog 3 is closed and fetchTask cleared first. Title and description
 * always come from the item, and the Shoutcast field is always emptied.
 */
package com.mivorio.dev516441.app488490;

final class Radio114381_MediaMetadataCallback implements MetadataCallback {
    final Radio114381 radio;
    final AudioItem item;

    Radio114381_MediaMetadataCallback(Radio114381 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadata(MediaMetadata metadata) {
        radio.removeDialog(3);
        radio.fetchTask = null;
        radio.trackInfoTitle = item.title;
        // A null metadata result still opens dialog 2, with artist, album and year blank.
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

        // pendingItem is cleared just before showDialog(2), after the fields. The error runnable
        // clears it earlier.
        radio.pendingItem = null;
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
