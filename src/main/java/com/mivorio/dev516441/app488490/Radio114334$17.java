package com.mivorio.dev516441.app488490;

final class Radio114334$17
    implements Runnable
{
    final AudioItem item;

    Radio114334$17(Radio114334 radio114334, AudioItem audioitem)
    {
        activity = radio114334;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // This is the fallback with only the item title and path. Here the dialog is prepared
        // before the fields are filled.
        activity.removeDialog(3);
        Radio114334.resetTrackInfo(activity);
        Radio114334.prepareTrackInfoDialog(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoGenre = "";
        activity.trackInfoDetails = "";
        activity.trackInfoPath = item.uri;
        Radio114334.updateTrackInfoViews(activity);
        activity.trackInfoReady = true;
        activity.showDialog(2);
        // The label marks this path as the error case.
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

    final Radio114334 activity;
}
