/*
 * MetadataCallback that writes one AudioItem and a MediaMetadata, which may be null, into the
 * trackInfo fields of the Radio114355 held in outer, then opens dialog 2 in place of dialog 3.
 * pendingTrackInfoTask and pendingTrackInfoItem are cleared and showingTrackInfo is set true. An
 * analytics event labelled MediaMetadata follows the dialog request.
 */
package com.mivorio.dev516441.app488490;

final class Radio114355_MediaMetadataCallback implements MetadataCallback {
    /**
     * The activity passed to the constructor; every field update goes through it.
     */
    final Radio114355 outer;
    final AudioItem item;

    Radio114355_MediaMetadataCallback(Radio114355 radio, AudioItem item) {
        this.outer = radio;
        this.item = item;
    }

    @Override // MetadataCallback
    public final void onMetadata(MediaMetadata mediaMetadata) {
        this.outer.removeDialog(3);
        this.outer.pendingTrackInfoTask = null;
        this.outer.trackInfoTitle = this.item.title;
        // Null metadata blanks artist, album and year, so no value from a previous track is shown.
        if (mediaMetadata != null) {
            this.outer.trackInfoArtist = mediaMetadata.artist;
            this.outer.trackInfoAlbum = mediaMetadata.album;
            this.outer.trackInfoYear = mediaMetadata.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        // The shoutcast field is always cleared on this path.
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        // The scroll offset is reset to 0 for the new item.
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.pendingTrackInfoItem = null;
        // All fields are set before showDialog(2), so the dialog reads the new values.
        this.outer.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
