/*
 * Runs in place of the metadata callback when the read fails on
 * Shoutcastradio_1580736672_e0a54a6668. It leaves the same fields that callback leaves for null
 * metadata; only the analytics label differs.
 */
package com.mivorio.dev516441.app488490;

/**
 * Fallback used when metadata cannot be read. It shows only the item's title and description, with
 * all other fields empty.
 */
final class Shoutcastradio_1580736672_e0a54a6668_TrackInfoErrorRunnable implements Runnable {
    final Shoutcastradio_1580736672_e0a54a6668
            radio;
    final AudioItem item;

    Shoutcastradio_1580736672_e0a54a6668_TrackInfoErrorRunnable(Shoutcastradio_1580736672_e0a54a6668 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        // Clearing infoTask marks the lookup as finished.
        radio.infoTask = null;
        // Unlike the metadata callback, the pending item is cleared here before the fields are assigned.
        radio.pendingItem = null;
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
        // The label tells this fallback apart from the MediaMetadata path.
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
