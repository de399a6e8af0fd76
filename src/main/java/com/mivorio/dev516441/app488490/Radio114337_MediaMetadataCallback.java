/*
 * MetadataCallback for Radio114337 that closes dialog 3, clears infoTask and trackInfoItem, copies
 * the AudioItem's title and description plus any metadata into the trackInfo fields, and opens
 * dialog 2. The scroll position is reset to 0 and the shoutcast field emptied whatever the
 * metadata holds, and an analytics event labelled MediaMetadata is sent last.
 */
package com.mivorio.dev516441.app488490;

final class Radio114337_MediaMetadataCallback implements MetadataCallback {
    final Radio114337 radio;
    final AudioItem item;

    Radio114337_MediaMetadataCallback(Radio114337 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadata(MediaMetadata mediaMetadata) {
        this.radio.removeDialog(3);
        this.radio.infoTask = null;
        this.radio.trackInfoTitle = this.item.title;
        // Null metadata leaves artist, album and year empty rather than stale.
        if (mediaMetadata != null) {
            this.radio.trackInfoArtist = mediaMetadata.artist;
            this.radio.trackInfoAlbum = mediaMetadata.album;
            this.radio.trackInfoYear = mediaMetadata.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.trackInfoScrollY = 0;
        // showingTrackInfo is set before showDialog(2), because onPrepareDialog fills the view only
        // while it is true.
        this.radio.showingTrackInfo = true;
        this.radio.trackInfoItem = null;
        this.radio.showDialog(2);
        // Sent only after showDialog(2) has been called.
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
