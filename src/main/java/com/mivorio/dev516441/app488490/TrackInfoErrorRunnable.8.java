package com.mivorio.dev516441.app488490;

final class TrackInfoErrorRunnable implements Runnable {
    TrackInfoErrorRunnable(Radio114405 _context, AudioItem _item) {
        context = _context;
        item = _item;
    }

    @Override
    public final void run() {
        // remove the dialog, if required
        context.removeDialog(3);
        // Reset before anything is set, so nothing from an earlier track survives.
        Radio114405.resetTrackInfo(context);

        // set details for Track Info Dialog
        Radio114405.prepareTrackInfoDialog(context);
        // Only title and description are known on this path. The other fields are blanked, and
        // prepareTrackInfoDialog has already run above.
        context.trackInfoTitle = item.title;
        context.trackInfoArtist = "";
        context.trackInfoAlbum = "";
        context.trackInfoYear = "";
        context.trackInfoShoutcast = "";
        context.trackInfoDescription = item.description;

        Radio114405.updateTrackInfoViews(context);
        context.showingTrackInfo = true;
        context.showDialog(2);

        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

    private final Radio114405 context;
    private final AudioItem item;
}
