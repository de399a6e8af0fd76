/*
 * MetadataCallback for Radio114344 that turns a MediaMetadata, which may be null, into the
 * trackInfo fields and opens dialog 2. Title and description always come from the captured
 * AudioItem, so they are set even when the metadata is null. currentTask and pendingItem are both
 * cleared, trackInfoShowing is set true, and an analytics event marks the metadata path.
 */
package com.mivorio.dev516441.app488490;

final class Radio114344_MediaMetadataCallback implements MetadataCallback {

    final Radio114344 radio;

    final AudioItem item;

    Radio114344_MediaMetadataCallback(final Radio114344 radio, final AudioItem item) {
        super();
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadata(final MediaMetadata metadata) {
        // Dialog 3 is removed before the track fields are rebuilt and dialog 2 is shown.
        this.radio.removeDialog(3);
        this.radio.currentTask = null;
        this.radio.trackInfoTitle = this.item.title;
        // Without metadata, artist, album and year become empty strings rather than null, so the
        // bound views show blanks.
        if (metadata != null) {
            this.radio.trackInfoArtist = metadata.artist;
            this.radio.trackInfoAlbum = metadata.album;
            this.radio.trackInfoYear = metadata.year;
        }
        else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        // The scroll offset restarts at 0 for each newly shown item.
        this.radio.trackInfoScrollY = 0;
        this.radio.trackInfoShowing = true;
        this.radio.pendingItem = null;
        this.radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
