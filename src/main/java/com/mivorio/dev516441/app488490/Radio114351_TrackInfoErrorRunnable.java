/*
 * Runnable for Radio114351 that shows dialog 2 without metadata. After removing dialog 3 it clears
 * infoTask and pendingTrackItem, writes the item's title and description, empties artist, album,
 * year and shoutcast, resets the scroll offset, and sets showingTrackInfo before calling
 * showDialog(2).
 */
package com.mivorio.dev516441.app488490;

    final class Radio114351_TrackInfoErrorRunnable implements Runnable
{
    final Radio114351 radio;
    final AudioItem item;

    Radio114351_TrackInfoErrorRunnable(Radio114351 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // This fallback shows only the item's own title and description. The analytics label marks
        // that this path was used.
        radio.removeDialog(3);
        radio.infoTask = null;
        radio.pendingTrackItem = null;
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
