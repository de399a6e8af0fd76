package com.mivorio.dev516441.app488490;

final class MetadataResultCallback implements MetadataCallback {
    final Radio114396 owner;
    final AudioItem item;

    MetadataResultCallback(Radio114396 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * A null result still shows dialog 2, with empty artist, album and year. Fields are set and
     * applied before showingTrackInfo and updateTrackInfoState.
     */
    @Override public final void onMetadata(TrackMetadata md) {
        owner.removeDialog(3);
        owner.resetTrackInfo();

        owner.trackInfoTitle = item.title;
        if (md != null) {
            owner.trackInfoArtist = md.artist;
            owner.trackInfoAlbum = md.album;
            owner.trackInfoYear = md.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.applyTrackInfo();

        owner.showingTrackInfo = true;
        owner.updateTrackInfoState();
        owner.showDialog(2);

        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
