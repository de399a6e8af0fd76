/*
 * Receives metadata for one audio item and shows it. Dialog 3 is removed, trackInfoTask and
 * trackInfoItem are cleared, the display fields are set from the item and the metadata, and dialog
 * 2 is shown.
 */
package com.mivorio.dev516441.app488490;

final class Radio114317_MediaMetadataCallback implements MetadataCallback {
    final Radio114317 radio;
    final AudioItem item;

    Radio114317_MediaMetadataCallback(Radio114317 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadata(MediaMetadata metaData) {
        radio.removeDialog(3);
        // The task reference is dropped before any display field is written.
        radio.trackInfoTask = null;

        radio.trackInfoTitle = item.title;

        // metaData may be null. The fields are then blanked so the dialog shows no artist, album
        // or year left over from an earlier item.
        if (metaData != null) {
            radio.trackInfoArtist = metaData.artist;
            radio.trackInfoAlbum = metaData.album;
            radio.trackInfoYear = metaData.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }

        // Shoutcast text is always cleared on this path.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        // trackInfoItem is cleared only after the fields are filled, and the captured item, not
        // this field, supplies the values.
        radio.trackInfoItem = null;
        radio.showDialog(2);
        // Logged as "MediaMetadata" to keep this path apart from the error fallback.
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
