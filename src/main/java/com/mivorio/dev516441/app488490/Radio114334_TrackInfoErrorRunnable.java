/*
 * Runnable that opens dialog 2 for Radio114334 without any metadata. It removes dialog 3, clears
 * trackInfoTask and pendingTrackItem, fills the trackInfo fields from the AudioItem with the other
 * fields empty, and logs an analytics event. It sets the same fields as the metadata callback, so
 * dialog 2 gets a full set of values on either path.
 */
package com.mivorio.dev516441.app488490;

final class Radio114334_TrackInfoErrorRunnable
    implements Runnable
{
    final AudioItem item;

    Radio114334_TrackInfoErrorRunnable(Radio114334 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // This is the fallback with only the item title and description.
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.pendingTrackItem = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
        // The label marks this path as the error case.
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

    final Radio114334 activity;
}
