/*
 * Covers the case where metadata for one AudioItem could not be read. Radio114374 still opens
 * dialog 2, built only from the item's title and description.
 */
package com.mivorio.dev516441.app488490;

final class Radio114374_TrackInfoErrorRunnable implements Runnable
{
    final Radio114374 radio;
    final AudioItem item;

    Radio114374_TrackInfoErrorRunnable(Radio114374 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Falls back to the item's own title and description. The other fields are blanked so no
        // earlier track's values remain.
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        // trackInfoItem is cleared before the fields are set here, whereas the metadata callback
        // clears it just before showDialog(2).
        radio.trackInfoItem = null;
        radio.trackTitle = item.title;
        radio.trackArtist = "";
        radio.trackAlbum = "";
        radio.trackYear = "";
        radio.trackShoutcast = "";
        radio.trackDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
        // Label differs from the metadata path, so the two outcomes stay distinct.
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
