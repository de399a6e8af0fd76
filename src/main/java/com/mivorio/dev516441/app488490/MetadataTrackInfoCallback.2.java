package com.mivorio.dev516441.app488490;

final class MetadataTrackInfoCallback implements MetadataCallback {
    MetadataTrackInfoCallback(Radio114405 _context, AudioItem _item) {
        context = _context;
        item = _item;
    }

    @Override
    public final void onMetadataLoaded(MediaMetadata metadata) {
        // in case it was displayed
        context.removeDialog(3);
        // Reset first, so the fields set below are not cleared by it.
        Radio114405.resetTrackInfo(context);

        // set details for Track Info Dialog
        context.trackInfoTitle = item.title;
        // Null metadata leaves artist, album and year empty, while title and description still
        // come from the item.
        context.trackInfoArtist = (metadata != null) ? metadata.artist : "";
        context.trackInfoAlbum = (metadata != null) ? metadata.album : "";
        context.trackInfoYear = (metadata != null) ? metadata.year : "";
        context.trackInfoShoutcast = "";
        context.trackInfoDescription = item.description;

        Radio114405.updateTrackInfoViews(context);
        context.showingTrackInfo = true;
        // Called after the views are updated and showingTrackInfo is set, and before
        // showDialog(2).
        Radio114405.prepareTrackInfoDialog(context);

        context.showDialog(2);

        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }

    private final Radio114405 context;
    private final AudioItem item;
}
