/*
 * Writes the metadata of one AudioItem into Radio114383's track info fields and opens dialog 2 to
 * display them. Dialog 3 is closed and trackInfoTask cleared first. The item supplies title and
 * description, and the metadata supplies artist, album and year when present.
 */
package com.mivorio.dev516441.app488490;

final class Radio114383_MediaMetadataCallback implements MetadataCallback {

    final Radio114383 radio;
    final AudioItem item;

    Radio114383_MediaMetadataCallback(final Radio114383 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadata(final MediaMetadata metadata) {
        this.radio.removeDialog(3);
        this.radio.trackInfoTask = null;
        this.radio.trackInfoTitle = this.item.title;
        // Null metadata blanks artist, album and year so no values from an earlier track remain.
        // The Shoutcast field is always cleared, since this info comes from MediaMetadata.
        if (metadata != null) {
            this.radio.trackInfoArtist = metadata.artist;
            this.radio.trackInfoAlbum = metadata.album;
            this.radio.trackInfoYear = metadata.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        // pendingTrackItem is cleared only after all fields hold the new values, right before
        // dialog 2 is shown. The error runnable clears it before the fields.
        this.radio.pendingTrackItem = null;
        this.radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
