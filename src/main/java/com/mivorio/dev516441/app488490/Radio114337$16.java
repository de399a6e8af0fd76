package com.mivorio.dev516441.app488490;

final class Radio114337$16 implements MetadataCallback {
    final Radio114337 radio;
    final AudioItem item;

    Radio114337$16(Radio114337 radio114337, AudioItem audioItem) {
        this.radio = radio114337;
        this.item = audioItem;
    }

    @Override
    public final void onMetadata(MediaMetadata mediaMetadata) {
        // Old track fields are cleared first so nothing from a previous track remains.
        this.radio.removeDialog(3);
        Radio114337.clearTrackInfo(this.radio);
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
        Radio114337.refreshTrackInfo(this.radio);
        // All fields are filled and the flag is set before the display update and the dialog
        // below.
        this.radio.showingTrackInfo = true;
        Radio114337.updateTrackInfoDisplay(this.radio);
        this.radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
