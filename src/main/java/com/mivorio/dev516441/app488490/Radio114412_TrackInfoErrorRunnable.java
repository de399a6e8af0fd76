/*
 * Runs in place of the metadata callback when the read fails on Radio114412. It leaves the same
 * state that callback leaves for null metadata; only the analytics label differs.
 */
package com.mivorio.dev516441.app488490;

/**
 * Shows the same track-info dialog as the metadata path with only title and description. Artist,
 * album, year and Shoutcast are blank.
 */
final class Radio114412_TrackInfoErrorRunnable
    implements Runnable
{

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        // Clearing currentTask and trackForInfo marks the lookup as finished before the dialog
        // opens.
        radio.currentTask = null;
        radio.trackForInfo = null;
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // Resets the scroll so the description opens at the top.
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
        // The label separates this fallback from the MediaMetadata path in analytics.
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

    final Radio114412 radio;
    final AudioItem item;

    Radio114412_TrackInfoErrorRunnable(Radio114412 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }
}
